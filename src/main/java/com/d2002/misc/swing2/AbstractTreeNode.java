package com.d2002.misc.swing2;

import com.d2002.misc.SwingWorker;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.MutableTreeNode;

/**
 * Tree node that is its own user object. Only a root holds a weak reference to its JTree2; other
 * nodes find the tree through their parent chain.
 */
public abstract class AbstractTreeNode extends DefaultMutableTreeNode {
	public static enum MouseEventType {
		pressed, released, clicked
	}
	
	private boolean sortChildren;
	private WeakReference<JTree2> jTreeWR;
	
	/**
	 * Returns the caption of this node, also used as its string representation.
	 */
	protected abstract String getCaption();
	
	/**
	 * This method must be implemented to return a static visual representation of the node.
	 */
	protected abstract Component getRendererComponent(DefaultTreeCellRenderer cell, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus);
	
	/** This method is called when this node is selected in the current tree. */
	protected void onSelection() {	}
	
	/**
	 * Notified when user click on a treenode
	 * 
	 * @param mouseEvent
	 * @param eventType
	 * @param selectedRow the row that was selected prior to this MouseEvent being fired
	 */
	protected void onClick(MouseEvent mouseEvent, MouseEventType eventType, int selectedRow) { }
	
	private JPopupMenu jPopupMenu = null;
	
	/**
	 * Constructor for root nodes 
	 */
	AbstractTreeNode(JTree2 tree, boolean sortChildren) {
		super(null);
		setUserObject(this);
		this.sortChildren = sortChildren;
		this.jTreeWR = new WeakReference<JTree2>(tree);
	}
	
	public AbstractTreeNode(boolean sortChildren) {		
		super(null);
		setUserObject(this);
		this.sortChildren = sortChildren;
		this.jTreeWR = null;
	}
	
	@Override
	public String toString() {		
		return getCaption();
	}
	
	@Override
	public boolean isRoot() {		
		if (jTreeWR != null) return true;
		return false;
	}
	
	/**
	 * Returns null for a node in a subtree not yet attached to a root, or once the tree has been
	 * collected.
	 */
	public JTree2 getTree() {		
		if (jTreeWR != null) return jTreeWR.get();
		if (AbstractTreeNode.class.isInstance(getParent())) return ((AbstractTreeNode)getParent()).getTree();
		return null;
	}
	
	/**
	 * Return the child node whose caption equals caption, ignoring case
	 * @param caption the string to search
	 * @return the child node or null if not found
	 */
	public AbstractTreeNode getChild(String caption) {
		for (int i=0; i<getChildCount(); i++) {
			AbstractTreeNode node = (AbstractTreeNode)getChildAt(i);
			if (node.getCaption().equalsIgnoreCase(caption)) return node;
		}
		return null;
	}

	/**
	 * A node can have only one parent, so a child that is already attached is rejected. With
	 * sorting, the child goes before the first sibling whose caption compares greater, ignoring
	 * case. Equal captions keep insertion order: with "a","b","c", adding "B" gives index 2. The
	 * position is fixed at insertion and is not updated when a caption changes later.
	 */
	public void add(final AbstractTreeNode newChild) {
		if (newChild.getParent() != null) throw new IllegalArgumentException("node is already owned by a tree.");				
		if (sortChildren) {						
			int lastNodeIndex = getChildCount();
			boolean alreadyInserted = false;			
			String newNodeString = newChild.toString(); /* capture the value here, to avoid calling toString all the time below. */
			if(lastNodeIndex!=0) {
				for(int i=0; i<lastNodeIndex; ++i) {
					String tempNodeString = getChildAt(i).toString();
					int test = newNodeString.compareToIgnoreCase(tempNodeString);
					if(test<0) {
						insertNodeInto(newChild,i);
						alreadyInserted = true;
						break;
					}					
				}				
				if(!alreadyInserted)				
					insertNodeInto(newChild,lastNodeIndex);			
			} 
			else insertNodeInto(newChild,0);			
		} 
		else insertNodeInto(newChild, getChildCount());		
	}
	
	/**
	 * When attached, the insert goes through the tree model so the view receives the insert event.
	 * A detached node is changed directly.
	 */
	private void insertNodeInto(MutableTreeNode newChild,int index) {
		if (getTree() != null) 
			getTree().getModel().insertNodeInto(newChild,this,index);
		else insert(newChild,index); 
	}
	
	public void remove(AbstractTreeNode child) {
		if (!(child.getParent().equals(this))) throw new IllegalArgumentException("node is not a child.");
		
		if (getTree() != null)
			getTree().getModel().removeNodeFromParent(child);
		else 
			remove(getIndex(child));
	}
	
	public void remove() {
		if (getParent() != null) ((AbstractTreeNode)getParent()).remove(this);
	}
	
	/**
	 * These three methods need the node to be attached to a tree, since getTree() is dereferenced.
	 */
	public boolean isCollapsed() {
		return getTree().isCollapsed(getTree().getTreePath(this));
	}
	
	public boolean isExpanded() {
		return getTree().isExpanded(getTree().getTreePath(this));
	}
	
	public void nodeChanged() {
		getTree().getModel().nodeChanged(this);
	}
	
	/**
	 * Notify this NodeObject that it is selected in the current tree.
	 * onSelection is called asynchronously, using a SwingWorker.
	 */
	void notifyOnSelection() {
		// onSelection runs asynchronously, so the caller does not wait for it.
		new SwingWorker() {
        	public Object construct() {
        		onSelection();
        		return null;
        	}
		}.start();
	}
		
	/**
	 * Notify this NodeObject that it is clicked in the current tree.
	 * 
	 * @param mouseEvent mouse event
	 * @param eventType type of mouse event
	 * @param selectedRow the row that was selected prior to this MouseEvent being fired
	 */
	void notifyOnClick(final MouseEvent mouseEvent, final MouseEventType eventType, final int selectedRow) {
		// The popup trigger may come on press or release depending on the platform. An empty menu
		// lets the event fall through to onClick.
		if(mouseEvent.isPopupTrigger() && 
				getJPopupMenu().getComponentCount()>0) {
			// Selects the node first, so the popup actions apply to it.
			if (!isRoot()) getTree().setSelectionPath(this);
			getJPopupMenu().show(mouseEvent.getComponent(),mouseEvent.getX(),mouseEvent.getY());
		}
		else {
			new SwingWorker() {
	        	public Object construct() {
	        		onClick(mouseEvent,eventType,selectedRow);
	        		return null;
	        	}
			}.start();
		}
	}
	
	/**
	 * Created on first use. Subclasses add their items to this menu.
	 */
	public JPopupMenu getJPopupMenu() {
		if(jPopupMenu == null)	jPopupMenu = new JPopupMenu();
		return jPopupMenu;
	}
}
