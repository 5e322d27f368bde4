package com.d2002.misc.swing2.renderer;

import com.d2002.misc.PersistentEventNotifier;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

/**
 * This class provides a combobox model that and a corresponding renderer
 * that use a tree model.  This allows for the combobox list to show a tree
 * as its list.
 * <br><br>
 * In some cases, the tree model may underlying the tree model may change from 
 * its listeners thread.  The ensure the combobox models data stays up-to-date, 
 * the comboboxes renderer needs to be set to a ComboBoxListCellRendererTreeCellRenderer.
 */
public class ComboBoxModelTreeModel
  extends PersistentEventNotifier<ListDataListener>implements ComboBoxModel
{
  // INSTANCE VARIABLES
  private TreeModel treeModel = null;
  /**
   * Only null or values currently in nodeList can be stored here, but a reload does not clear it.
   */
  private Object selectedItem = null;
  private ArrayList<ComboBoxModelTreeModelNode> nodeList = null;
  
  
  /**
   * Constructor.
   * 
   * @param treeModel the treemodel to use for the combobox data list
   */
  public ComboBoxModelTreeModel(final TreeModel treeModel)
  {
    super();
    
    // Check inputs
    if (treeModel == null)
    {
      throw new InvalidParameterException("treeModel cannot be null");
    }
    
    // Assignments
    this.treeModel = treeModel;
    
    // Load the model
    this.loadTreeModel();
    
    // Add the listener so the cblist model gets upated
    this.treeModel.addTreeModelListener(new TreeModelListener(){
      // A change to node contents leaves the structure intact, so only listeners are told; nothing
      // is reloaded.
      @Override
      public void treeNodesChanged(TreeModelEvent e)
      {
        notifyContentsChanged(e.getSource());
      }

      // Inserts, removals and structure changes rebuild the whole flattened list before listeners
      // are notified, so getSize is already current when they run.
      @Override
      public void treeNodesInserted(TreeModelEvent e)
      {
        loadTreeModel();
        notifyContentsChanged(e.getSource());
      }

      @Override
      public void treeNodesRemoved(TreeModelEvent e)
      {
        loadTreeModel();
        notifyContentsChanged(e.getSource());
      }

      @Override
      public void treeStructureChanged(TreeModelEvent e)
      {
        loadTreeModel();
        notifyContentsChanged(e.getSource());
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getSelectedItem()
  {
    return this.selectedItem;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setSelectedItem(Object anItem)
  {
    System.out.println(anItem);
    if (anItem == null)
    {
      selectedItem = null;
      notifyContentsChanged(this);
      return;
    }
    for (ComboBoxModelTreeModelNode node : this.nodeList)
    {
      System.out.println(node.value);
      // Only values in the flattened list can be selected. Any other value throws
      // InvalidParameterException and keeps the previous selection.
      if (node.value.equals(anItem))
      {
        selectedItem = anItem;
        notifyContentsChanged(this);
        return;
      }
    }
    
    throw new InvalidParameterException("Cannot select an item not listed");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addListDataListener(ListDataListener l)
  {
    this.addListener(l);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Object getElementAt(int index)
  {
    return this.nodeList.get(index).value;
  }  
  
  /**
   * Used by the renderer to read each row's depth.
   */
  ComboBoxModelTreeModelNode getComboBoxModelTreeModelNodeAt(int index)
  {
    return this.nodeList.get(index);
  }  

  /**
   * {@inheritDoc}
   */
  @Override
  public int getSize()
  {
    return this.nodeList.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeListDataListener(ListDataListener l)
  {
    this.removeListener(l);    
  }
  
  /**
   * Loads the model with tree data.
   */
  public void loadTreeModel()
  {
    // A fresh list replaces the old one, so indexes from before a reload do not carry over.
    this.nodeList = new ArrayList<ComboBoxModelTreeModelNode>();
    
    this.loadTreeNode(treeModel.getRoot(), 0);
  }
  
  /**
   * Called by loadTreeModel to process the nodes of the tree.
   * 
   * @param node the node to process
   * @param depth the depth of the not
   */
  private void loadTreeNode(Object node, int depth)
  {
    // Depth-first pre-order, with the root at depth 0 and always included. For example, a root
    // with children A (which has child A1) and B gives root 0, A 1, A1 2, B 1.
    this.nodeList.add(new ComboBoxModelTreeModelNode(node, depth));
    
    // Go through each node's child
    for (int i = 0; i < this.treeModel.getChildCount(node); i++)
    {
      loadTreeNode(this.treeModel.getChild(node, i), depth + 1);
    }
  }
    
  /**
   * Notifies that the combobox list contents have changed.
   *
   * @param source the tree model that is responsible for the change
   */
  private void notifyContentsChanged(Object source)
  {
    ListDataEvent event = new ListDataEvent(source, ListDataEvent.CONTENTS_CHANGED, 0, getSize());
    // The name matches ListDataListener.contentsChanged.
    notifyEvent("contentsChanged", event);
  }
  
  class ComboBoxModelTreeModelNode
  {
    Object value;
    int depth;
    
    ComboBoxModelTreeModelNode(Object value, int depth)
    {
      this.value = value;
      this.depth = depth;
    }
  }
}
