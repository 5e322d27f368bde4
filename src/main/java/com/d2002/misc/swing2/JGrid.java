package com.d2002.misc.swing2;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A panel laid out by GridLayout2: children are added with GridConstraints strings such as
 * ",1,0,3,1", and the borders and backgrounds those strings give are painted around each child.
 */
public class JGrid extends JPanel {

	private static final long serialVersionUID = 3310522869134977915L;

	public JGrid(int columnCount) {
		super(new GridLayout2(columnCount));
	}

	public void setColumnWeights(double[] columnWeights) {
		((GridLayout2) getLayout()).setColumnWeights(columnWeights);
	}

	/**
	 * The constraints paint in this panel's coordinates, which are the children's bounds, before
	 * the children paint over them.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		GridLayout2 layout = (GridLayout2) getLayout();
		for (Component child : getComponents()) {
			layout.getGridConstraints(child).paint(child, g);
		}
	}
}
