package com.d2002.misc.swing2;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * JPanel whose preferred size is at least the configured preferred width and height.
 */
public class JPanelPreferredSize extends JPanel {

	public JPanelPreferredSize() {
		super();
	}

	public JPanelPreferredSize(LayoutManager layout) {
		super(layout);
	}

	public JPanelPreferredSize(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	public JPanelPreferredSize(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

	private int preferredWidth = 0;

	private int preferredHeight = 0;

	public Dimension getPreferredSize() {

		Dimension dim = super.getPreferredSize();
		if (dim.width < preferredWidth)
			dim.width = preferredWidth;
		if (dim.height < preferredHeight)
			dim.height = preferredHeight;

		return dim;
	}

	/**
	 * @return Returns the preferredHeight.
	 */
	public int getPreferredHeight() {
		return preferredHeight;
	}

	/**
	 * @param preferredHeight
	 *            The preferredHeight to set.
	 */
	public void setPreferredHeight(int preferredHeight) {

		// Skipping an unchanged value avoids a property change event.
		if (this.preferredHeight == preferredHeight)
			return;

		// Captured before the field changes so listeners get the true old and new sizes.
		Dimension old = getPreferredSize();

		this.preferredHeight = preferredHeight;

		firePropertyChange("preferredSize", old, getPreferredSize());
	}

	/**
	 * @return Returns the preferredWidth.
	 */
	public int getPreferredWidth() {
		return preferredWidth;
	}

	/**
	 * @param preferredWidth
	 *            The preferredWidth to set.
	 */
	public void setPreferredWidth(int preferredWidth) {

		if (this.preferredWidth == preferredWidth)
			return;

		Dimension old = getPreferredSize();

		this.preferredWidth = preferredWidth;

		firePropertyChange("preferredSize", old, getPreferredSize());
	}
}
