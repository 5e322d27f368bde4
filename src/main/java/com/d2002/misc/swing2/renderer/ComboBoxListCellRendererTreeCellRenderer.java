package com.d2002.misc.swing2.renderer;

import com.d2002.misc.Classes;

import java.awt.Component;
import java.awt.FlowLayout;
import java.security.InvalidParameterException;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * List cell renderer that draws combo box items with a tree cell renderer,
 * indented by the depth of the item in a ComboBoxModelTreeModel.
 */
public class ComboBoxListCellRendererTreeCellRenderer
  extends JPanel
  implements ListCellRenderer
{
  /**
   * Indented tree-style rendering only applies when the list's model is a ComboBoxModelTreeModel;
   * with any other model the depth is 0 and there is no indent.
   */
  private static final long serialVersionUID = 7156640064521238813L;
  
  // INSTANCE VARIABLES
  private TreeCellRenderer treeCellRenderer = null;  
  private JTree jTree = null;
  private IndentBorder indentBorder = null;
  
  /** 
   * Constructor.
   * 
   * @param treeCellRenderer a non null instance of the TreeCellRenderer
   *                         used to render cells in the combo list
   */
  public ComboBoxListCellRendererTreeCellRenderer(final TreeCellRenderer treeCellRenderer) 
  {
    super();
    
    // Check the inputs
    if (treeCellRenderer == null)
    {
      throw new InvalidParameterException("treeCellRenderer cannot be null");
    }
    
    // Assignments
    this.treeCellRenderer = treeCellRenderer;
    
    // JTree passed to the treeCellRenderer when rendering
    this.jTree = new JTree();
    
    this.indentBorder = new IndentBorder();
    
    // Create the panel
    this.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    this.setBorder(indentBorder);
    this.setOpaque(false);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    // A null value yields this panel with no children, so the cell is drawn empty.
    if (value == null)
    {
      this.removeAll();
      return this;
    }
    
    // Every item is rendered as an expanded leaf, and the list index is passed as the tree row.
    Component comp = this.treeCellRenderer.getTreeCellRendererComponent(this.jTree, value, isSelected, true, true, index, cellHasFocus); 
         
    if (comp instanceof JComponent)
    {
      JComponent jComponent = (JComponent)comp;
      jComponent.setOpaque(false);
    }
    if (comp instanceof DefaultTreeCellRenderer)
    {      
      // The background is filled for list rows and selected items, but not for the combo box's own
      // display, which Swing renders with index -1.
      Classes.setPrivateField(comp, "fillBackground", isSelected || index >= 0);      
    }

    // The renderer component may be the same object on every call, so the panel's previous child
    // is removed before it is added again.
    this.removeAll();
    this.add(comp);
    
    if (list.getModel() instanceof ComboBoxModelTreeModel)
    {
      ComboBoxModelTreeModel model = (ComboBoxModelTreeModel)list.getModel();
      
      // Index -1 is the combo box display rather than a row, so it has no node to take a depth
      // from.
      if (index < 0)
      {
        this.indentBorder.setDepth(0);
      }
      else
      {
        this.indentBorder.setDepth(model.getComboBoxModelTreeModelNodeAt(index).depth);
      }
    }
    else
    {
      this.indentBorder.setDepth(0);
    }
        
    return this;
  }
  
  class IndentBorder 
    extends EmptyBorder
  {
    private static final long serialVersionUID = 5501759218563354161L;
    
    /**
     * Read once when the border is created, so a later look-and-feel change does not update it.
     * UIManager returns 0 if the key is missing, and then nothing is indented.
     */
    int indent = UIManager.getInt("Tree.leftChildIndent");
    
    public IndentBorder()
    {
      super(0, 0, 0, 0);
    }
    
    // Sets the left inset to the tree indent for the given depth
    public void setDepth(int depth)
    {
      // For example, an indent of 7 and a depth of 3 give a left inset of 21 pixels.
      left = indent * depth;
    }
  }
}
