/*
 * Implements a tree node whose label is a mutable caption and whose icon replaces the renderer's
 * icon. Setters push changes to the owning tree's model through nodeChanged.
 */
package com.d2002.misc.swing2;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultTreeCellRenderer;

public class BasicTreeNode extends AbstractTreeNode {
	private static final long serialVersionUID = -1981738413674647781L;
	
	private String caption = "";
	private ImageIcon icon = null;

	public BasicTreeNode(boolean sortChildren, String caption, ImageIcon icon) {
		super(sortChildren);
		this.caption = caption;
		this.icon = icon;
	}

	public ImageIcon getIcon() {
		return icon;
	}

	/**
	 * nodeChanged goes through getTree().getModel(), so the node must already be reachable from a
	 * JTree2 root, or this throws NullPointerException.
	 */
	public void setIcon(ImageIcon icon) {
		this.icon = icon;
		nodeChanged();
	}
	
	public void setCaption(String caption) {
	    this.caption = caption;
	    nodeChanged();
	}

	@Override
	protected String getCaption() {
		return caption;
	}

	/**
	 * Reuses the supplied renderer. With a null icon, the renderer keeps whatever icon it already
	 * had.
	 */
	@Override
	protected Component getRendererComponent(DefaultTreeCellRenderer cell,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {		
		if (icon != null) {
			cell.setIcon(icon);
		}
		return cell;
	}

	@Override
	protected void onSelection() {
		
	}

}
