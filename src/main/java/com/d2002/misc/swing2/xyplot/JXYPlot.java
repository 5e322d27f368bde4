/*
 * Swing panel that shows a JFreeChart line-and-shape chart of the series held in a private
 * StackXYDataset. Each part is built lazily on first request. The constructor asks for the chart
 * panel, which asks for the plot, which creates the dataset and both axes, so that one call wires
 * the whole chain. Callers add or clear series through this panel and feed samples to the returned
 * StackXYSerie objects, and the dataset's change events make the plot redraw.
 */
package com.d2002.misc.swing2.xyplot;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

public class JXYPlot extends JPanel {
	private static final long serialVersionUID = 6659590030990460481L;

	private ChartPanel chartPanel;
	private XYPlot xyPlot;
	private StackXYDataset stackXYDataset;
	private NumberAxis xNumberAxis;
	private NumberAxis yNumberAxis;

	public JXYPlot() {
		super(new BorderLayout(0,0));
		this.setOpaque(false);
		this.add(this.getChartPanel(), BorderLayout.CENTER);
	}

	public ChartPanel getChartPanel() {
		if (chartPanel == null) {
			// The last argument, true, adds a legend listing each series key.
			JFreeChart chartSpeedGraph = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, this.getXYPlot(), true);
			chartSpeedGraph.setBackgroundPaint(Color.white);
			
			chartPanel = new ChartPanel(chartSpeedGraph);
			chartPanel.setOpaque(false);
		}
		return chartPanel;
	}

	public XYPlot getXYPlot() {
		if (xyPlot == null) {
			XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
			// Only series 0 gets hollow shapes; later series keep the renderer's base setting.
			renderer.setSeriesShapesFilled(0, false);

			xyPlot = new XYPlot(this.getStackXYDataset(), this.getXNumberAxis(), this.getYNumberAxis(), null);
			xyPlot.setRenderer(renderer);
			xyPlot.setOrientation(PlotOrientation.VERTICAL);
		}
		return xyPlot;
	}

	private StackXYDataset getStackXYDataset() {
		if (stackXYDataset == null) {
			stackXYDataset = new StackXYDataset();
		}
		return stackXYDataset;
	}

	public StackXYSerie addSerie(Comparable key, int sampleCount, double defaultValue) {
		return this.getStackXYDataset().addSerie(key, sampleCount, defaultValue);
	}

	public void removeAllSeries() {
		this.getStackXYDataset().removeAllSeries();
	}

	public NumberAxis getXNumberAxis() {
		if (xNumberAxis == null) {
			xNumberAxis = new NumberAxis();

			xNumberAxis.setRange(1, 100.0);
			xNumberAxis.setLabel("x-axis");
			xNumberAxis.setAutoRangeIncludesZero(false);
			// With auto-range off, the axis stays fixed at 1 to 100 whatever the data, and samples
			// outside it fall out of view.
			xNumberAxis.setAutoRange(false);
		}

		return xNumberAxis;
	}

	public NumberAxis getYNumberAxis() {
		if (yNumberAxis == null) {
			yNumberAxis = new NumberAxis();

			yNumberAxis.setRange(0, 100);
			yNumberAxis.setLabel("y-axis");
			yNumberAxis.setAutoRangeIncludesZero(false);
			yNumberAxis.setAutoRange(false);
		}

		return yNumberAxis;
	}
}
