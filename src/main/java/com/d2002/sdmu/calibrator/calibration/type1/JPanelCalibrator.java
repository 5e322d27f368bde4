/*
 * Swing panel that lays out the calibration display: a speed dial, a speed graph, a scrolling
 * progress list, a card panel and a log panel, placed on a four-column grid. Each component is
 * created by its getter on the first call and reused afterwards. The constructor calls getJGrid,
 * which pulls in every other getter, so the whole tree exists once construction ends. The card
 * panel switches between a JGraph, two 0–255 sliders and an XY plot. drawSpeedTableAnalysis and
 * drawBrakingDistances both draw on that XY plot and share one box annotation field, so only one
 * red box is on it at a time.
 */
package com.d2002.sdmu.calibrator.calibration.type1;

import com.d2002.misc.JLogPanel;
import com.d2002.misc.swing2.JGraph;
import com.d2002.misc.swing2.JGrid;
import com.d2002.misc.swing2.xyplot.JXYPlot;
import com.d2002.misc.swing2.xyplot.StackXYSerie;
import com.d2002.sdmu.JSpeedDial;
import com.d2002.sdmu.Scales;
import com.d2002.sdmu.resources.Messages;
import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.security.InvalidParameterException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;

import org.jfree.chart.annotations.XYBoxAnnotation;
import org.jfree.chart.axis.NumberTickUnit;

public class JPanelCalibrator extends JPanel
{

	private static final long serialVersionUID = 1L;

	private JGrid jGrid = null;
	private JSpeedDial jSpeedDial = null;
	private JGraph jGraph = null;
	private JPanel jPanelProgress = null;
	private JScrollPane jScrollPanePanelProgress = null;
	private JPanel jPanelCVS = null;
	
	/**
	 * Plot inside the card named CARDXYPLOT; it is separate from jXYPlotSpeedGraph, which sits in
	 * the grid's top row.
	 */
	private JXYPlot jXYPlot;
	private JPanel jPanelVhighmid = null;
	private JPanel jPanelVhigh = null;
	private JPanel jPanelVmid = null;
	private JLabel jLabelVmid = null;
	private JLabel jLabelVhigh = null;
	private JSlider jSliderVmid = null;
	private JSlider jSliderVhigh = null;

	/**
	 * Card keys; they must match the names used in getJPanelCVS, or setPanelCVSCard shows nothing
	 * new. The XY plot card is registered under the key "Gamma".
	 */
	public static final String CARDSPEEDTABLE = "SpeedTable"; //$NON-NLS-1$
	public static final String CARDVHIGH = "Vhigh";
	public static final String CARDXYPLOT = "Gamma"; //$NON-NLS-1$

	private JXYPlot jXYPlotSpeedGraph;
	
	/**
	 * This is the default constructor
	 */
	public JPanelCalibrator()
	{
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize()
	{
		this.setOpaque(false);
		this.setLayout(new BorderLayout());
		// This single call builds the full component tree, because getJGrid calls each child
		// getter in turn.
		this.add(getJGrid(), BorderLayout.CENTER);
	}

	/**
	 * This method initializes jGrid	
	 * 	
	 * @return com.d2002.misc.swing2.JGrid	
	 */
	public JGrid getJGrid()
	{
		if (jGrid == null)
		{
			jGrid = new JGrid(4);
			// Four equal weights give each of the grid's four columns the same share of extra
			// width.
			jGrid.setColumnWeights(new double[]{1,1,1,1});
			jGrid.setOpaque(false);
			jGrid.add(getJSpeedDial(), ",0,0,1,1");
			jGrid.add(getJXYPlotSpeedGraph(), ",1,0,3,1");
			jGrid.add(getJScrollPanePanelProgress(), ",0,1,2,1");
			jGrid.add(getJPanelCVS(), ",2,1,2,1");
			jGrid.add(getJLogPanel(), ",0,2,4,1");
		}
		return jGrid;
	}

	/**
	 * This method initializes jSpeedDial	
	 * 	
	 * @return com.d2002.sdmu.JSpeedDial	
	 */
	public JSpeedDial getJSpeedDial()
	{
		if (jSpeedDial == null)
		{
			jSpeedDial = new JSpeedDial();
			// Only the red band is visible at first; calibration code turns the yellow band on
			// later.
			jSpeedDial.getRangeGreenDial().setVisible(false);
			jSpeedDial.getRangeYellowDial().setVisible(false);
			jSpeedDial.getRangeRedDial().setVisible(true);
			jSpeedDial.setOpaque(false);
			jSpeedDial.setBackground(Color.WHITE);
			jSpeedDial.setPreferredSize(new Dimension(250, 250));
		}
		return jSpeedDial;
	}

	/**
	 * This method initializes jGraph	
	 * 	
	 * @return com.d2002.misc.swing2.JGraph	
	 */
	public JGraph getJGraph()
	{
		if (jGraph == null)
		{
			jGraph = new JGraph(28);
			jGraph.setOpaque(false);
			jGraph.setLocked(true);
			jGraph.setName("jGraph");
			jGraph.setPreferredSize(new Dimension(200, 200));
		}
		return jGraph;
	}

	/**
	 * This method initializes jScrollPanePanelProgress	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	public JScrollPane getJScrollPanePanelProgress()
	{
		if (jScrollPanePanelProgress == null)
		{
			// Both the scroll pane and its viewport are made non-opaque so the progress panel does
			// not paint an opaque background.
			jScrollPanePanelProgress = new JScrollPane(getJPanelProgress());
			jScrollPanePanelProgress.setPreferredSize(new Dimension(200, 200));
			jScrollPanePanelProgress.setOpaque(false);
			jScrollPanePanelProgress.getViewport().setOpaque(false);
		}
		return jScrollPanePanelProgress;
	}

	/**
	 * This method initializes jPanelProgress	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	public JPanel getJPanelProgress()
	{
		if (jPanelProgress == null)
		{
			jPanelProgress = new JPanel();
			// VerticalFlowLayout stacks the progress labels that the calibration adds one under
			// another.
			jPanelProgress.setLayout(new VerticalFlowLayout());
			jPanelProgress.setOpaque(false);
		}
		return jPanelProgress;
	}

	/**
	 * This method initializes jPanelCVS	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	public JPanel getJPanelCVS()
	{
		if (jPanelCVS == null)
		{
			jPanelCVS = new JPanel();
			jPanelCVS.setLayout(new CardLayout());
			// CardLayout shows the first card added, so the JGraph card is visible until
			// setPanelCVSCard is called.
			jPanelCVS.add(getJGraph(), CARDSPEEDTABLE);
			jPanelCVS.add(getJPanelVhighmid(), CARDVHIGH);
			jPanelCVS.add(getJPanelGamma(), CARDXYPLOT);
			jPanelCVS.setOpaque(false);
		}
		return jPanelCVS;
	}

	public void setPanelCVSCard(String name)
	{
		// The cast relies on the CardLayout set in getJPanelCVS. CardLayout.show leaves the
		// current card in place when no card has the given name.
		CardLayout layout = (CardLayout) getJPanelCVS().getLayout();
		layout.show(getJPanelCVS(), name);
	}

	/**
	 * This method initializes jPanelVhighmid	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	public JPanel getJPanelVhighmid()
	{
		if (jPanelVhighmid == null)
		{
			jPanelVhighmid = new JPanel();
			jPanelVhighmid.setLayout(new VerticalFlowLayout());
			jPanelVhighmid.setOpaque(false);
			jPanelVhighmid.add(getJPanelVhigh(), null);
			jPanelVhighmid.add(getJPanelVmid(), null);
		}
		return jPanelVhighmid;
	}

	/**
	 * This method initializes jPanelVhigh	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	public JPanel getJPanelVhigh()
	{
		if (jPanelVhigh == null)
		{
			// The label is created inside this getter, so jLabelVhigh stays null until
			// getJPanelVhigh has run.
			jLabelVhigh = new JLabel();
			jLabelVhigh.setText(Messages.getString("JPanelCalibrator.0")); //$NON-NLS-1$
			jPanelVhigh = new JPanel();
			jPanelVhigh.setLayout(new VerticalFlowLayout());
			jPanelVhigh.setOpaque(false);
			jPanelVhigh.add(jLabelVhigh, null);
			jPanelVhigh.add(getJSliderVhigh(), null);
			jPanelVhigh.setOpaque(false);
		}
		return jPanelVhigh;
	}

	/**
	 * This method initializes jPanelVmid	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	public JPanel getJPanelVmid()
	{
		if (jPanelVmid == null)
		{
			jLabelVmid = new JLabel();
			jLabelVmid.setText(Messages.getString("JPanelCalibrator.10")); //$NON-NLS-1$
			jPanelVmid = new JPanel();
			jPanelVmid.setLayout(new VerticalFlowLayout());
			jPanelVmid.setOpaque(false);
			jPanelVmid.add(jLabelVmid, null);
			jPanelVmid.add(getJSliderVmid(), null);
			jPanelVmid.setOpaque(false);
		}
		return jPanelVmid;
	}

	/**
	 * This method initializes jSliderVmid	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	public JSlider getJSliderVmid()
	{
		if (jSliderVmid == null)
		{
			// Both sliders use the same 0 to 255 range, with default starting values.
			jSliderVmid = new JSlider(0, 255);
			jSliderVmid.setOpaque(false);
		}
		return jSliderVmid;
	}

	/**
	 * This method initializes jSliderVhigh	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	public JSlider getJSliderVhigh()
	{
		if (jSliderVhigh == null)
		{
			jSliderVhigh = new JSlider(0, 255);
			jSliderVhigh.setOpaque(false);
		}
		return jSliderVhigh;
	}

	private JLogPanel jLogPanel = null;
	private JPanel jPanelGamma = null;
	
	/**
	 * This method initializes jXYPlotSpeedGraph	
	 * 	
	 * @return com.d2002.misc.swing2.xyplot.JXYPlot	
	 */
	public JXYPlot getJXYPlotSpeedGraph()
	{
		if (jXYPlotSpeedGraph == null)
		{
			jXYPlotSpeedGraph = new JXYPlot();
			jXYPlotSpeedGraph.setPreferredSize(new Dimension(400, 180));
			jXYPlotSpeedGraph.getYNumberAxis().setLabel("km/h"); //$NON-NLS-1$
		}
		return jXYPlotSpeedGraph;
	}

	/**
	 * This method initializes jLogPanel	
	 * 	
	 * @return com.d2002.misc.JLogPanel	
	 */
	public JLogPanel getJLogPanel()
	{
		if (jLogPanel == null)
		{
			jLogPanel = new JLogPanel();
			jLogPanel.setOpaque(false);
			jLogPanel.setPreferredSize(new Dimension(120, 120));
		}
		return jLogPanel;
	}

	/**
	 * Holds the red box last added to jXYPlot by either draw method, so the next draw can remove
	 * it before adding a new one.
	 */
	private XYBoxAnnotation box2;

	
	/**
	 * This method initializes jPanelGamma	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelGamma()
	{
		if (jPanelGamma == null)
		{
			jPanelGamma = new JPanel();
			jPanelGamma.setOpaque(false);
			jPanelGamma.setLayout(new BorderLayout(0, 0));
			jPanelGamma.add(getJXYPlot(), BorderLayout.CENTER);
		}
		return jPanelGamma;
	}

	/**
	 * This method initializes jXYPlot	
	 * 	
	 * @return com.d2002.misc.swing2.xyplot.JXYPlot	
	 */
	public JXYPlot getJXYPlot()
	{
		if (jXYPlot == null)
		{
			jXYPlot = new JXYPlot();
			jXYPlot.setPreferredSize(new Dimension(400, 160));
		}
		return jXYPlot;
	}
	
	/**
	 * Resets the XY plot for a speed table view: all series are removed, X is fixed to 1–28 with
	 * unit ticks, and Y runs to maxSpeed plus 20. The method adds no series itself.
	 */
	public void drawSpeedTableAnalysis(double maxSpeed)
	{
		getJXYPlot().removeAllSeries();
		getJXYPlot().getXNumberAxis().setLabel(Messages.getString("JPanelCalibrator.12")); //$NON-NLS-1$
		getJXYPlot().getXNumberAxis().setTickUnit(new NumberTickUnit(1.0));
		getJXYPlot().getXNumberAxis().setRange(1.0, 28.0);
		getJXYPlot().getYNumberAxis().setLabel("km/h"); //$NON-NLS-1$
		getJXYPlot().getYNumberAxis().setRange(0.0,maxSpeed+20);
		if (box2 != null)
			getJXYPlot().getXYPlot().removeAnnotation(box2);
		// Unlike the speed graph band, this box starts at X = 0.
		box2 = new XYBoxAnnotation(
				0d,maxSpeed,1000d,maxSpeed+20,
		        new BasicStroke(1f),
		        new Color(255,0,0,32),new Color(255,0,0,32));
		getJXYPlot().getXYPlot().addAnnotation(box2);
		getJXYPlot().setBorder(BorderFactory.createTitledBorder(Messages.getString("JPanelCalibrator.14"))); //$NON-NLS-1$
	}
	
	/**
	 * Plots, for each braking distance, the speed reached against the distance still needed to
	 * stop at constant deceleration. Distances are divided by the scale ratio before plotting.
	 * Null arrays fail at the length check.
	 */
	public void drawBrakingDistances(Scales scale, double maxSpeed, String[] labels, double[] brakingDistances)
	{
		if (labels.length != brakingDistances.length)
			throw new InvalidParameterException("labels and brakingDistances arrays shall be of the same length");

		// Reading the field directly works here because the constructor has already created
		// jXYPlot through getJPanelCVS.
		jXYPlot.removeAllSeries();
		
		// The largest distance sets the X range. Starting at 0 means an empty array gives 0, and
		// then the X range is left as it is.
		double brmax = 0;
		for (int b = 0; b < brakingDistances.length; b++)
			brmax = Math.max(brmax, brakingDistances[b]);
			
		// One series per distance, created in the same order as labels, so series[b] matches
		// labels[b].
		StackXYSerie[] series = new StackXYSerie[brakingDistances.length];
		for (int b = 0; b < brakingDistances.length; b++)
			series[b] = getJXYPlot().addSerie(labels[b], 32, 0.0);

		// Damit die Achsen richtig skaliert werden müssen gleich zu Beginn die Weg-
		// und die Geschwindigkeit-Achse richtig gesetzt werden
		
		getJXYPlot().getXNumberAxis().setLabel(Messages.getString("JPanelCalibrator.16")); //$NON-NLS-1$
		getJXYPlot().getXNumberAxis().setAutoTickUnitSelection(true);
		// The X axis is in scaled distance; a largest distance of 400 with a scale ratio of 100
		// gives an axis of 0 to 4.
		if (brmax > 0)
			getJXYPlot().getXNumberAxis().setRange(0.0, brmax/scale.getScaleRatio());

		getJXYPlot().getYNumberAxis().setLabel("km/h"); //$NON-NLS-1$
		getJXYPlot().getYNumberAxis().setRange(0.0,maxSpeed+20);

		if (box2 != null)
			getJXYPlot().getXYPlot().removeAnnotation(box2);
		box2 = new XYBoxAnnotation(
				0d,maxSpeed,1000d,maxSpeed+20,
		        new BasicStroke(1f),
		        new Color(255,0,0,32),new Color(255,0,0,32));
		getJXYPlot().getXYPlot().addAnnotation(box2);

		for (int b = 0; b < brakingDistances.length; b++)
		{
			// Constant deceleration from v² = 2·γ·d, with maxSpeed converted from km/h to m/s. For
			// maxSpeed 72 (20 m/s) and distance 100, γ = 400 / 200 = 2. A zero distance makes γ
			// infinite, so every sample is plotted at distance 0.
			double gamma = Math.pow((double)(maxSpeed)/3.6,2)/(brakingDistances[b]*2d);
			
			getJXYPlot().getXNumberAxis().setLabel(Messages.getString("JPanelCalibrator.16")); //$NON-NLS-1$
			double distance = 0;
			// Samples are taken every 10 km/h from 0 up to, but not including, maxSpeed. For
			// maxSpeed 72 these are 0, 10 and so on up to 70.
			for (int i=0; i < maxSpeed; i+= 10)
			{
				distance = Math.pow((double)i/3.6,2)/(gamma*2d);
				series[b].addSample(distance/(double)scale.getScaleRatio(),i);
			}
			// A final sample lands exactly at maxSpeed, so the curve ends at the target even when
			// it is not a multiple of 10. With the numbers above it falls at 400 / 4 = 100, the
			// input distance.
			distance = Math.pow((double)maxSpeed/3.6,2)/(gamma*2d);
			series[b].addSample(distance/(double)scale.getScaleRatio(),maxSpeed);

		}
		// Titled border for this view; drawSpeedTableAnalysis replaces it with its own title.
		getJXYPlot().setBorder(BorderFactory.createTitledBorder(Messages.getString("JPanelCalibrator.19"))); //$NON-NLS-1$
	}
}
