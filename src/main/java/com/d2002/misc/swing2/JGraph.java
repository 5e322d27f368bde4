package com.d2002.misc.swing2;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * A table of points with values 0 to 255, such as the 28 entries of a DCC speed table, drawn as a
 * line from the first point to the last. The selected point is drawn in red. Unless locked, a
 * click or drag sets the nearest point to the value under the mouse.
 */
public class JGraph extends JPanel {

	private static final long serialVersionUID = -6329171424470913380L;

	public static final int MAXVALUE = 255;

	private int[] values;
	private int selectedPoint = -1;
	private boolean locked = false;

	public JGraph(int pointCount) {
		super();
		values = new int[pointCount];
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				edit(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				edit(e);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/**
	 * Returns a copy: change it and hand it back through setValues.
	 */
	public int[] getValues() {
		return values.clone();
	}

	public void setValues(int[] values) {
		this.values = values.clone();
		repaint();
	}

	public int getSelectedPoint() {
		return selectedPoint;
	}

	public void setSelectedPoint(int selectedPoint) {
		this.selectedPoint = selectedPoint;
		repaint();
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	private int getX(int point, Insets in, int w) {
		return in.left + (values.length < 2 ? w / 2 : point * w / (values.length - 1));
	}

	private int getY(int value, Insets in, int h) {
		return in.top + h - value * h / MAXVALUE;
	}

	private void edit(MouseEvent e) {
		if (locked || values.length == 0)
			return;
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right - 1;
		int h = getHeight() - in.top - in.bottom - 1;
		if (w <= 0 || h <= 0)
			return;
		int point = values.length < 2 ? 0 : Math.round((e.getX() - in.left) * (values.length - 1) / (float) w);
		point = Math.max(0, Math.min(values.length - 1, point));
		values[point] = Math.max(0, Math.min(MAXVALUE, (in.top + h - e.getY()) * MAXVALUE / h));
		setSelectedPoint(point);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right - 1;
		int h = getHeight() - in.top - in.bottom - 1;
		if (w <= 0 || h <= 0)
			return;
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(in.left, in.top, w, h);
		g.setColor(getForeground());
		for (int i = 0; i < values.length; i++) {
			int x = getX(i, in, w), y = getY(values[i], in, h);
			if (i > 0)
				g.drawLine(getX(i - 1, in, w), getY(values[i - 1], in, h), x, y);
			g.fillRect(x - 1, y - 1, 3, 3);
		}
		if (selectedPoint >= 0 && selectedPoint < values.length) {
			int x = getX(selectedPoint, in, w), y = getY(values[selectedPoint], in, h);
			g.setColor(Color.RED);
			g.drawLine(x, in.top, x, in.top + h);
			g.fillOval(x - 3, y - 3, 7, 7);
		}
	}
}
