/*
 * Wraps JTree around a DefaultTreeModel whose anonymous root, captioned "Root", stays hidden, so
 * nodes added through add or addRootNode show as the top level. A selection listener and a mouse
 * listener pass events on to the AbstractTreeNode involved. Selection calls notifyOnSelection, and
 * a click, press or release calls notifyOnClick on the node under the pointer with its row, or on
 * the hidden root with -1 when no row is hit. The cell renderer lets each node adjust the shared
 * DefaultTreeCellRenderer before it is painted.
 */
package com.d2002.misc.swing2;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class JTree2 extends JTree
{

	private static final long serialVersionUID = 4785895201458122016L;

	/**
	 * Hidden parent of every node added through add or addRootNode; it also receives mouse events
	 * that land outside any row.
	 */
	private AbstractTreeNode root = new AbstractTreeNode(this, true) {

		private static final long serialVersionUID = 6878999211859513032L;

		@Override
		protected String getCaption()
		{
			return "Root";
		}

		@Override
		protected Component getRendererComponent(DefaultTreeCellRenderer component, boolean selected,
				boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			return component;
		}

		@Override
		protected void onSelection()
		{
		}

	};

	/**
	 * Declared after root because field initializers run in textual order; placed above root it
	 * would be built with a null root.
	 */
	private DefaultTreeModel model = new DefaultTreeModel(root);

	/**
	 * Returns the field with its DefaultTreeModel type, so callers can fire model events without
	 * casting.
	 */
	@Override
	public DefaultTreeModel getModel()
	{
		return model;
	}

	/**
	 * Call this after changing a node's children directly so the view reloads that node's subtree.
	 */
	public void nodeStructureChanged(AbstractTreeNode node)
	{
		model.nodeStructureChanged(node);
	}

	private TreeCellRenderer cellRenderer;

	public JTree2()
	{
		super();
		// Field initializers have run by this point, so model and root exist; this replaces the
		// default model that super() installed.
		this.setModel(model);
		this.cellRenderer = new TreeCellRenderer();
		this.setCellRenderer(this.cellRenderer);
		// With the root hidden, its children become the first visible rows and the "Root" caption
		// is never shown.
		this.setRootVisible(false);
		// Single selection means getLastSelectedPathComponent below identifies the one selected
		// node.
		this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		this.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e)
			{

				AbstractTreeNode node = (AbstractTreeNode) getLastSelectedPathComponent();

				// Null when the selection is cleared, for example after the selected node is
				// removed.
				if (node == null) {
					return;
				}

				node.notifyOnSelection();
			}
		});

		this.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// getRowForLocation gives -1 and getPathForLocation gives null when the point is
				// on no row, which is why the else branch passes -1 to the root.
				int selRow = JTree2.this.getRowForLocation(e.getX(), e.getY());
				TreePath selPath = JTree2.this.getPathForLocation(e.getX(), e.getY());
				if (selPath != null) {
					if (selPath.getLastPathComponent() instanceof AbstractTreeNode)
						((AbstractTreeNode) selPath.getLastPathComponent()).notifyOnClick(e,
								AbstractTreeNode.MouseEventType.clicked, selRow);
				} else {
					root.notifyOnClick(e, AbstractTreeNode.MouseEventType.clicked, -1);
				}
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				int selRow = JTree2.this.getRowForLocation(e.getX(), e.getY());
				TreePath selPath = JTree2.this.getPathForLocation(e.getX(), e.getY());
				if (selPath != null) {
					if (selPath.getLastPathComponent() instanceof AbstractTreeNode)
						((AbstractTreeNode) selPath.getLastPathComponent()).notifyOnClick(e,
								AbstractTreeNode.MouseEventType.pressed, selRow);
				} else {
					root.notifyOnClick(e, AbstractTreeNode.MouseEventType.pressed, -1);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				int selRow = JTree2.this.getRowForLocation(e.getX(), e.getY());
				TreePath selPath = JTree2.this.getPathForLocation(e.getX(), e.getY());

				if (selPath != null) {
					if (selPath.getLastPathComponent() instanceof AbstractTreeNode)
						((AbstractTreeNode) selPath.getLastPathComponent()).notifyOnClick(e,
								AbstractTreeNode.MouseEventType.released, selRow);
				} else {
					root.notifyOnClick(e, AbstractTreeNode.MouseEventType.released, -1);
				}
			}
		});
	}

	/**
	 * Appends after the existing children: with 3 children the new node goes in at index 3. The
	 * structure reload then refreshes the whole top level.
	 */
	public void add(AbstractTreeNode newChild)
	{
		model.insertNodeInto(newChild, root, root.getChildCount());
		model.nodeStructureChanged(root);
	}

	/**
	 * Index 0 puts the node first. After the reload, the view scrolls so the new node is visible.
	 */
	public void add(AbstractTreeNode newChild, int index)
	{
		model.insertNodeInto(newChild, root, index);
		model.nodeStructureChanged(root);
		this.scrollPathToVisible(newChild);
	}

	public void remove(AbstractTreeNode child)
	{
		// DefaultTreeModel fires the removal event itself, so no reload is needed; a node without
		// a parent makes it throw IllegalArgumentException.
		model.removeNodeFromParent(child);
	}

	public void removeAllChildren()
	{
		// Children are removed from the node directly, without model events, so the explicit
		// structure reload is what updates the view.
		root.removeAllChildren();
		model.nodeStructureChanged(root);
	}

	/**
	 * The path starts at the hidden root and ends at the given node.
	 */
	public TreePath getTreePath(AbstractTreeNode child)
	{
		return new TreePath(model.getPathToRoot(child));
	}

	public void scrollPathToVisible(AbstractTreeNode child)
	{
		this.scrollPathToVisible(new TreePath(model.getPathToRoot(child)));
	}

	/**
	 * When the selection changes, the selection listener also runs the node's notifyOnSelection.
	 */
	public void setSelectionPath(AbstractTreeNode child)
	{
		TreePath path = new TreePath(model.getPathToRoot(child));
		this.setSelectionPath(path);
		this.scrollPathToVisible(path);
	}

	/**
	 * Returns a snapshot of the top-level nodes; nodes added later do not appear in the returned
	 * array.
	 */
	public AbstractTreeNode[] getChildren()
	{
		AbstractTreeNode[] res = new AbstractTreeNode[root.getChildCount()];
		for (int i = 0; i < res.length; i++)
			res[i] = (AbstractTreeNode) root.getChildAt(i);
		return res;
	}

	/**
	 * Compares captions case-insensitively and returns the first matching top-level node, or null
	 * if none matches.
	 */
	public AbstractTreeNode getChild(String caption)
	{
		for (int i = 0; i < root.getChildCount(); i++) {
			AbstractTreeNode node = (AbstractTreeNode) root.getChildAt(i);
			if (node.getCaption().equalsIgnoreCase(caption))
				return node;
		}
		return null;
	}

	public AbstractTreeNode addRootNode(String caption, boolean sorted)
	{
		AbstractTreeNode rootNode = new RootNode(caption, sorted);
		add(rootNode);
		return rootNode;
	}

	public JPopupMenu getJPopupMenu()
	{
		return this.root.getJPopupMenu();
	}

	/**
	 * Top-level node with a fixed caption; its renderer shows only that caption as text and keeps
	 * the default icon and colours.
	 */
	class RootNode extends AbstractTreeNode
	{

		private static final long serialVersionUID = -7259438095342269948L;
		private String caption;

		RootNode(String caption, boolean sorted)
		{
			super(sorted);
			this.caption = caption;
		}

		@Override
		protected String getCaption()
		{
			return caption;
		}

		@Override
		protected Component getRendererComponent(DefaultTreeCellRenderer cell, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus)
		{
			cell.setText(caption);
			return cell;
		}

		@Override
		protected void onSelection()
		{
		}

	}

	class TreeCellRenderer extends DefaultTreeCellRenderer implements javax.swing.tree.TreeCellRenderer
	{

		private static final long serialVersionUID = -3002023655011804116L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus)
		{
			// The super call first sets the default text, icon and colours, which a node's
			// getRendererComponent can then change; values that are not AbstractTreeNode keep that
			// default rendering.
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

			if (AbstractTreeNode.class.isInstance(value)) {
				AbstractTreeNode node = (AbstractTreeNode) value;
				return node.getRendererComponent(this, selected, expanded, leaf, row, hasFocus);
			}
			return this;
		}
	}

}
