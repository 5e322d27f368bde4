/*
 * Fills the band of the dial between the inner and outer radius, from the angle of the lower bound
 * to that of the upper bound, with the range's paint; the shape is built afresh on every draw from
 * the plot's scale.
 */
package com.d2002.sdmu;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialScale;
import org.jfree.chart.plot.dial.StandardDialRange;

/**
 * A dial range drawn as a filled ring sector between the inner and outer radius (the standard
 * range only strokes the two arcs).
 */
public class FilledDialRange extends StandardDialRange
{
	private static final long serialVersionUID = -1753592733958419451L;

	public FilledDialRange(double lower, double upper, Paint paint)
	{
		super(lower, upper, paint);
	}

	@Override
	public void draw(Graphics2D g2, DialPlot plot, Rectangle2D frame, Rectangle2D view)
	{
		DialScale scale = plot.getScale(getScaleIndex());
		// A range whose scale index has no scale in the plot draws nothing.
		if (scale == null)
		{
			return;
		}
		double angleMin = scale.valueToAngle(getLowerBound());
		double angleMax = scale.valueToAngle(getUpperBound());

		Rectangle2D outer = DialPlot.rectangleByRadius(frame, getOuterRadius(), getOuterRadius());
		Rectangle2D inner = DialPlot.rectangleByRadius(frame, getInnerRadius(), getInnerRadius());
		// The inner pie wedge is cut out of the outer one, leaving only the band; both use the
		// same start angle and extent angleMax - angleMin.
		Area ring = new Area(new Arc2D.Double(outer, angleMin, angleMax - angleMin, Arc2D.PIE));
		ring.subtract(new Area(new Arc2D.Double(inner, angleMin, angleMax - angleMin, Arc2D.PIE)));

		g2.setPaint(getPaint());
		g2.fill(ring);
	}
}
