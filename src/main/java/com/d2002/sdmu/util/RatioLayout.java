/*
 * Lays out every child as the largest square that fits inside the insets, centred both ways, so
 * all children get the same bounds and overlap. The preferred size takes the widest and the
 * tallest child preference separately and adds the insets. The minimum size is the insets alone.
 */
package com.d2002.sdmu.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Keeps a 1:1 ratio: every child is laid out as the largest square centred in the container. The
 * preferred size is the largest preferred size of the children.
 */
public class RatioLayout implements LayoutManager
{
	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		Dimension dim = new Dimension(0, 0);
		for (Component comp : parent.getComponents())
		{
			Dimension pref = comp.getPreferredSize();
			dim.width = Math.max(dim.width, pref.width);
			dim.height = Math.max(dim.height, pref.height);
		}
		Insets insets = parent.getInsets();
		dim.width += insets.left + insets.right;
		dim.height += insets.top + insets.bottom;
		return dim;
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		Insets insets = parent.getInsets();
		return new Dimension(insets.left + insets.right, insets.top + insets.bottom);
	}

	public void layoutContainer(Container parent)
	{
		Insets insets = parent.getInsets();
		int width = parent.getWidth() - insets.left - insets.right;
		int height = parent.getHeight() - insets.top - insets.bottom;
		// Math.max keeps the side at zero rather than negative when the insets exceed the
		// container. For example, 300 by 200 with zero insets gives side 200 at x 50, y 0; with
		// 301 wide, the odd pixel goes to the right.
		int side = Math.max(0, Math.min(width, height));
		for (Component comp : parent.getComponents())
		{
			comp.setBounds(insets.left + (width - side) / 2, insets.top + (height - side) / 2, side, side);
		}
	}
}
