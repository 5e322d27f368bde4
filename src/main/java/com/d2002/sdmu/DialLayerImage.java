package com.d2002.sdmu;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.dial.AbstractDialLayer;
import org.jfree.chart.plot.dial.DialPlot;

/**
 * A dial layer showing an image centred on a point given as fractions (0 to 1) of the dial frame,
 * for example (0.5, 0.85) for the middle of the lower part.
 */
public class DialLayerImage extends AbstractDialLayer
{
	private static final long serialVersionUID = 4011367519016328011L;

	private transient Image image;
	private double x;
	private double y;

	public DialLayerImage(Image image, double x, double y)
	{
		this.image = image;
		this.x = x;
		this.y = y;
	}

	public boolean isClippedToWindow()
	{
		return false;
	}

	public void draw(Graphics2D g2, DialPlot plot, Rectangle2D frame, Rectangle2D view)
	{
		if (image == null)
		{
			return;
		}
		double cx = frame.getX() + frame.getWidth() * x;
		double cy = frame.getY() + frame.getHeight() * y;
		g2.drawImage(image, (int) (cx - image.getWidth(null) / 2.0), (int) (cy - image.getHeight(null) / 2.0), null);
	}
}
