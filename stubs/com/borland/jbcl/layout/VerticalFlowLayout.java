/*
 * Stand-in for com.borland.jbcl.layout.VerticalFlowLayout (Borland JBuilder's JBCL layout library, served by
 * no package registry). Written from the callers: a FlowLayout that stacks the visible components in one
 * column, with TOP/MIDDLE/BOTTOM alignment, horizontal and vertical fill and the FlowLayout gaps.
 */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

public class VerticalFlowLayout extends FlowLayout {

	private static final long serialVersionUID = 1L;

	public static final int TOP = 0;
	public static final int MIDDLE = 1;
	public static final int BOTTOM = 2;

	private boolean horizontalFill;
	private boolean verticalFill;

	/** Top aligned, gaps of 5, components stretched to the width, none stretched in height. */
	public VerticalFlowLayout() {
		super(TOP, 5, 5);
		this.horizontalFill = true;
		this.verticalFill = false;
	}

	public void setHorizontalFill(boolean fill) {
		this.horizontalFill = fill;
	}

	/** With vertical fill the last visible component takes the height left over. */
	public void setVerticalFill(boolean fill) {
		this.verticalFill = fill;
	}

	public boolean getVerticalFill() {
		return verticalFill;
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			int width = 0;
			int height = 0;
			int count = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				width = Math.max(width, d.width);
				height += d.height;
				count++;
			}
			if (count > 1) height += (count - 1) * getVgap();
			Insets insets = target.getInsets();
			return new Dimension(width + insets.left + insets.right + 2 * getHgap(),
					height + insets.top + insets.bottom + 2 * getVgap());
		}
	}

	@Override
	public void layoutContainer(Container target) {
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			int x = insets.left + getHgap();
			int availableWidth = target.getWidth() - insets.left - insets.right - 2 * getHgap();
			int availableHeight = target.getHeight() - insets.top - insets.bottom - 2 * getVgap();

			Component last = null;
			int total = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) continue;
				if (last != null) total += getVgap();
				total += c.getPreferredSize().height;
				last = c;
			}
			if (last == null) return;

			int extra = Math.max(0, availableHeight - total);
			int y = insets.top + getVgap();
			if (verticalFill) {
				// the last component absorbs the extra height, so the column always starts at the top
			} else if (getAlignment() == MIDDLE) {
				y += extra / 2;
			} else if (getAlignment() == BOTTOM) {
				y += extra;
			}

			for (Component c : target.getComponents()) {
				if (!c.isVisible()) continue;
				Dimension d = c.getPreferredSize();
				int h = d.height;
				if (verticalFill && c == last) h += extra;
				int w = horizontalFill ? availableWidth : Math.min(d.width, availableWidth);
				c.setBounds(x, y, w, h);
				y += h + getVgap();
			}
		}
	}
}
