package com.d2002.sdmu;

import com.d2002.misc.resources.ResourceManager;
import com.d2002.misc.swing2.ImageIcon2;
import com.d2002.sdmu.resources.Messages;
import com.d2002.sdmu.util.RatioLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.DialValueIndicator;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;

/**
 * This Swing component is the common speed-dial version of JSDMU. It is flexible and can adapt the dial to the coming speed values. The dial is build using JFreeChart.
 * 
 */
public class JSpeedDial extends JPanel {

	/**
	 * Warning icon displayed on the dial while no valid value is shown.
	 */
	public final static ImageIcon2		iconWarning							= new ImageIcon2(ResourceManager.pngError64, 32,
																						32, null);
	private static final long			serialVersionUID					= 8219856775031130253L;

	/**
	 * The JFreeChart utility class that contains the dial.
	 */
	private ChartPanel					jChartPanelSpeedDial				= null;

	/**
	 * Contain the actual speed (KM/H)
	 */
	private DefaultValueDataset			speed								= new DefaultValueDataset(0);

	/**
	 * Contain the actual distance
	 */
	private DefaultValueDataset			distance							= new DefaultValueDataset(0);

	/**
	 * Contain the actual acceleration (M/S²)
	 */
	private DefaultValueDataset			acceleration						= new DefaultValueDataset(-1);

	/**
	 * The text describing the distance measured units
	 */
	private DialTextAnnotation			dialTextAnnotationDistance			= null;

	/**
	 * The maximum accelerationthe dial could be (M/S²)
	 */
	private long						maxAcceleration						= 5;

	/**
	 * The maximum speed the dial could be (KM/H)
	 */
	private long						maxSpeed							= 120;

	/**
	 * The speed that will be reach (KM/H)
	 */
	private double						targetSpeed							= 0;

	/**
	 * The speed added between two sub-step (KM/H)
	 */
	private double						deltaSpeed							= 0;

	/**
	 * The speed reached by the dial (KM/H)
	 */
	private double						currentSpeed						= 0;

	/**
	 * The acceleration that will be reach (M/S²)
	 */
	private double						targetAcceleration					= 0;

	/**
	 * The acceleration added between two sub-step (M/S²)
	 */
	private double						deltaAcceleration					= 0;

	/**
	 * The acceleration reached by the dial (M/S²)
	 */
	private double						currentAcceleration					= 0;

	/**
	 * If true the coloured ranges are recomputed from maxSpeed each time the chart is built.
	 */
	private boolean						automaticUpdateOfRangeDial			= true;

	/**
	 * Green filled dial : cover from 0 to maxSpeed
	 */
	private FilledDialRange				rangeGreenDial						= new FilledDialRange(0, maxSpeed, Color.green);

	/**
	 * Yellow filled dial : cover from maxSpeed*0,7 to maxSpeed
	 */
	private FilledDialRange				rangeYellowDial						= new FilledDialRange(0, maxSpeed, Color.yellow);

	/**
	 * Red filled dial : cover from maxSpeed*0,9 to maxSpeed
	 */
	private FilledDialRange				rangeRedDial						= new FilledDialRange(0, maxSpeed, Color.red);

	/**
	 * The needle pointing the speed
	 */
	private org.jfree.chart.plot.dial.DialPointer.Pointer	speedNeedle		= null;

	/**
	 * The needle pointing the acceleration
	 */
	private org.jfree.chart.plot.dial.DialPointer.Pointer	accelerationNeedle	= null;

	/**
	 * The distance indicator
	 */
	private org.jfree.chart.plot.dial.DialValueIndicator	dviDistance			= null;

	/**
	 * Warning image layer. Shown while no valid value is displayed (negative milage) and hidden
	 * otherwise.
	 */
	private DialLayerImage				dlc;

	/**
	 * This is the default constructor
	 */
	public JSpeedDial() {
		// Builds the chart, then starts an endless thread. Every 100 ms it moves the displayed
		// speed and acceleration one delta toward their targets.
		super(new RatioLayout());
		buildChart();

		Thread animation = new Thread(new Runnable() {
			public void run() {
				// A private monitor that nothing notifies. wait(100) therefore always times out
				// and acts as a 100 ms pause.
				Object o = new Object();
				while (true) {
					try {
						synchronized (o) {
							o.wait(100);
						}
					} catch (InterruptedException e1) {
						return;
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							synchronized (JSpeedDial.this) {
					// Steps by delta only while that does not move farther from the target,
					// otherwise snaps to it. For example, from 60 toward 80 with delta 2, ten
					// ticks reach 80, and any rounding residue is snapped away instead of
					// overshooting.
					if (Math.abs(currentSpeed - targetSpeed) >= Math.abs(currentSpeed + deltaSpeed - targetSpeed))
						currentSpeed = currentSpeed + deltaSpeed; // update the speed display...
					else
						currentSpeed = targetSpeed;

					speed.setValue(currentSpeed);

					if (Math.abs(currentAcceleration - targetAcceleration) >= Math.abs(currentAcceleration + deltaAcceleration
							- targetAcceleration))
						currentAcceleration = currentAcceleration + deltaAcceleration; // update the acceleration display...
					else
						currentAcceleration = targetAcceleration;

					acceleration.setValue(currentAcceleration);
							}
						}
					});
				}
			}
		});
		animation.setDaemon(true);
		animation.start();

	}

	/**
	 * Update the raw&direct values displayed by the dial.
	 * 
	 * @param milage negative to hide the needles and show the warning icon
	 * @param vspeed in the unit you use
	 * @param acc the acceleration
	 */
	public synchronized void update(double milage, double vspeed, double acc) {
		// A negative milage hides the needles and the distance and shows the warning. The targets
		// are left unchanged.
		if (milage < 0) {
			speedNeedle.setVisible(false);
			accelerationNeedle.setVisible(false);
			dviDistance.setVisible(false);
			dlc.setVisible(true);
		} else {
			// Grows the scale one step per call: 120, 220, 320, 500, then 1000. It never shrinks,
			// and speeds of 1000 or more only clamp. For example, with a max of 120 a speed of 400
			// moves the max to 220 and is shown as 220. Later calls raise it to 320, then 500.
			if (vspeed > maxSpeed && vspeed < 1000) {
				if (this.maxSpeed >= 500) {
					this.setMaxSpeed(1000);
				} else if (this.maxSpeed >= 320) {
					this.setMaxSpeed(500);
				} else if (this.maxSpeed >= 220) {
					this.setMaxSpeed(320);
				} else if (this.maxSpeed >= 120) {
					this.setMaxSpeed(220);
				} else {
					this.setMaxSpeed(120);
				}
			}
			dviDistance.setVisible(true);
			speedNeedle.setVisible(true);
			accelerationNeedle.setVisible(true);
			dlc.setVisible(false);
			// Clamping happens after any rescale, so the needle stays within [0, maxSpeed].
			if (vspeed > maxSpeed)
				vspeed = maxSpeed;
			if (vspeed < 0)
				vspeed = 0;
			// Acceleration is clamped to plus or minus maxAcceleration, the acceleration scale's
			// bounds.
			if (acc > this.maxAcceleration)
				acc = this.maxAcceleration;
			if (acc < -this.maxAcceleration)
				acc = -this.maxAcceleration;

			// update...
			distance.setValue(milage);

			// A new animation starts from the previous target, not from the needle's current
			// value. An unfinished animation therefore jumps to its target first.
			currentSpeed = targetSpeed;
			targetSpeed = vspeed;
			// Ten sub-steps at about 100 ms each take about one second. For example, going from 60
			// to 80 gives a delta of 2.
			deltaSpeed = (targetSpeed - currentSpeed) / 10; // 10 sub-step

			speed.setValue(currentSpeed);

			currentAcceleration = targetAcceleration;
			targetAcceleration = acc;
			deltaAcceleration = (targetAcceleration - currentAcceleration) / 10; // 10 sub-step

			acceleration.setValue(currentAcceleration);
		}
	}

	/**
	 * Replaced on every buildChart call.
	 */
	protected DialPlot	plot				= null;

	/**
	 * This function build the JFreeChart ChartPanels
	 */
	protected void buildChart() {
		setOpaque(false);
		plot = new DialPlot();

		plot.setView(0.0, 0.0, 1, 1);
		plot.setDataset(0, distance);
		plot.setDataset(1, speed);
		plot.setDataset(2, acceleration);
		// Dataset 2 (acceleration) is drawn against scale 1. Unmapped datasets use scale 0, the
		// speed scale.
		plot.mapDatasetToScale(2, 1);

		StandardDialFrame dialFrame = new StandardDialFrame();
		dialFrame.setBackgroundPaint(Color.white);
		dialFrame.setForegroundPaint(Color.black);
		plot.setDialFrame(dialFrame);

		DialBackground db = new DialBackground(Color.black);

		plot.setBackground(db);

		// With a max of 120, green covers 0 to 120, yellow 84 to 120 and red 108 to 120. With
		// automatic updates off, the bounds and radii set through the getters are kept.
		if (automaticUpdateOfRangeDial) {
			rangeGreenDial.setBounds(0, maxSpeed);
			rangeGreenDial.setInnerRadius(0.9);
			rangeGreenDial.setOuterRadius(0.92);
			rangeYellowDial.setBounds(maxSpeed * 0.7, maxSpeed);
			rangeYellowDial.setInnerRadius(0.82);
			rangeYellowDial.setOuterRadius(0.92);
			rangeRedDial.setBounds(maxSpeed * 0.9, maxSpeed);
			rangeRedDial.setInnerRadius(0.82);
			rangeRedDial.setOuterRadius(0.92);
		}
		// Layers are drawn in the order added, so red overlays yellow, which overlays green.
		plot.addLayer(rangeGreenDial);
		plot.addLayer(rangeYellowDial);
		plot.addLayer(rangeRedDial);

		dviDistance = new DialValueIndicator(0);
		dviDistance.setBackgroundPaint(Color.black);
		// Always shows at least seven integer digits and one decimal. For example, 1234.56 is
		// shown as 0,001,234.6.
		dviDistance.setNumberFormat(new DecimalFormat("0,000,000.0"));
		dviDistance.setOutlinePaint(Color.darkGray);
		dviDistance.setPaint(Color.white);
		dviDistance.setFont(new Font("Dialog", Font.BOLD, 12));
		dviDistance.setAngle(90);
		dviDistance.setRadius(0.35);

		plot.addLayer(dviDistance);

		// A rebuild (rescale) keeps the unit label already shown.
		dialTextAnnotationDistance = new DialTextAnnotation(dialTextAnnotationDistance != null ? dialTextAnnotationDistance.getLabel()
				: Messages.getString("JSDMUFrame.Milage.Metric"));
		dialTextAnnotationDistance.setFont(new Font("Dialog", Font.ITALIC, 10));
		dialTextAnnotationDistance.setAngle(90);
		dialTextAnnotationDistance.setRadius(0.55);
		dialTextAnnotationDistance.setPaint(Color.white);
		plot.addLayer(dialTextAnnotationDistance);

		// Spans -maxAcceleration to +maxAcceleration over 180 degrees, with a major tick every 1.
		StandardDialScale accelerationScaleDial = new StandardDialScale(-maxAcceleration, maxAcceleration, -180, 180, 1, 1);
		accelerationScaleDial.setTickRadius(0.4);
		accelerationScaleDial.setTickLabelOffset(-0.08);
		accelerationScaleDial.setTickLabelFormatter(new DecimalFormat("#0"));
		accelerationScaleDial.setTickLabelFont(new Font("Dialog", Font.BOLD, 14));
		accelerationScaleDial.setTickLabelPaint(Color.yellow);
		accelerationScaleDial.setMinorTickPaint(Color.yellow);
		accelerationScaleDial.setMajorTickPaint(Color.yellow);
		plot.addScale(1, accelerationScaleDial);

		StandardDialRange accelerationDial = new StandardDialRange(-maxAcceleration, maxAcceleration, Color.yellow);
		accelerationDial.setOuterRadius(0.41);
		accelerationDial.setInnerRadius(0.0);
		accelerationDial.setScaleIndex(1);
		accelerationNeedle = new org.jfree.chart.plot.dial.DialPointer.Pointer(2);
		accelerationNeedle.setRadius(0.40);
		accelerationNeedle.setFillPaint(Color.yellow);
		accelerationNeedle.setOutlinePaint(Color.yellow);
		accelerationNeedle.setWidthRadius(0.025);
		plot.addLayer(accelerationNeedle);

		// The speed scale starts at -120 degrees and sweeps 300 degrees clockwise. Major ticks
		// fall every 10, every 20 above 200 and every 50 above 400, so a max of 120 has 12
		// intervals and 1000 has 20.
		StandardDialScale scaleDial = new StandardDialScale(0.0, maxSpeed, -120.0, -300.0, 10.0, 5);
		scaleDial.setTickRadius(0.88);
		scaleDial.setTickLabelOffset(0.15);
		scaleDial.setTickLabelFormatter(new DecimalFormat("#00"));
		scaleDial.setTickLabelFont(new Font("Dialog", Font.BOLD, 14));
		scaleDial.setTickLabelPaint(Color.white);
		scaleDial.setMinorTickPaint(Color.white);
		scaleDial.setMajorTickPaint(Color.white);
		if (maxSpeed > 200)
			scaleDial.setMajorTickIncrement(20.0);
		if (maxSpeed > 400)
			scaleDial.setMajorTickIncrement(50.0);

		plot.addScale(0, scaleDial);

		speedNeedle = new org.jfree.chart.plot.dial.DialPointer.Pointer(1);
		speedNeedle.setFillPaint(Color.white);
		speedNeedle.setOutlinePaint(Color.white);
		plot.addLayer(speedNeedle);

		DialCap cap = new DialCap();
		cap.setRadius(0.15);
		plot.addLayer(cap);

		// Radius 0 places the digital speed at the center, with a transparent box. "000" pads the
		// value, so 7.4 is shown as 007.
		DialValueIndicator dviSpeed = new DialValueIndicator(1);
		dviSpeed.setBackgroundPaint(new Color(0, 0, 0, 0));
		dviSpeed.setNumberFormat(new DecimalFormat("000"));
		dviSpeed.setOutlinePaint(new Color(0, 0, 0, 0));
		
		dviSpeed.setPaint(Color.black);
		dviSpeed.setRadius(0.0);
		dviSpeed.setFont(new Font("Dialog", Font.BOLD, 18));
		plot.addLayer(dviSpeed);

		dlc = new DialLayerImage(iconWarning.getImage(), 0.5, 0.85);
		plot.addLayer(dlc);
		// Freshly built needles start hidden, with the warning shown, until update is called with
		// a non-negative milage.
		speedNeedle.setVisible(false);
		accelerationNeedle.setVisible(false);
		dviDistance.setVisible(false);
		dlc.setVisible(true);

		JFreeChart chartSpeedDial = new JFreeChart(plot);

		// The transparent chart paint and non-opaque panels let the component's background show
		// through.
		chartSpeedDial.setBackgroundPaint(new Color(0, 0, 0, 0));

		jChartPanelSpeedDial = new ChartPanel(chartSpeedDial);
		jChartPanelSpeedDial.setPreferredSize(new Dimension(250, 250));

		jChartPanelSpeedDial.setOpaque(false);
		jChartPanelSpeedDial.setBackground(getBackground());
		// Needed because buildChart runs again on rescale. The old chart panel is replaced, not
		// stacked.
		this.removeAll();

		this.add(jChartPanelSpeedDial, "");
		this.validate();
	}

	public void setBackground(Color bgcolor) {
		super.setBackground(bgcolor);
		// The Swing base constructor can call setBackground before any chart panel exists.
		if (jChartPanelSpeedDial != null)
			jChartPanelSpeedDial.setBackground(bgcolor);
	}

	/**
	 * Set the dial preferred size.
	 * 
	 * @param dim
	 */
	public void setDialPreferredSize(Dimension dim) {
		// Applies only to the current chart panel. The next buildChart creates a new one at
		// 250x250.
		this.jChartPanelSpeedDial.setPreferredSize(dim);
	}

	/**
	 * Return the maximum acceleration the dial could be (M/S²)
	 * 
	 * @return the max acceleration
	 */
	public long getMaxAcceleration() {
		return maxAcceleration;
	}

	/**
	 * Set the maximum acceleration the dial could be (M/S²). More than 0
	 * 
	 * @param maxAcceleration
	 */
	public void setMaxAcceleration(long maxAcceleration) {
		// Expected to be greater than 0. The whole chart is rebuilt.
		this.maxAcceleration = maxAcceleration;
		buildChart();
	}

	/**
	 * Return the maximum speed the dial could be (KM/H)
	 * 
	 * @return the max speed
	 */
	public long getMaxSpeed() {
		return maxSpeed;
	}

	/**
	 * Set the maximum speed the dial could be (KM/H) More than 0
	 * 
	 * @param maxSpeed
	 */
	public void setMaxSpeed(long maxSpeed) {
		// Expected to be greater than 0. The whole chart is rebuilt.
		this.maxSpeed = maxSpeed;
		buildChart();
	}

	/**
	 * Return if the speed dial updates it ranges accordingly to the max speed attribute.
	 * 
	 * @return true if dial will automaticly update
	 */
	public boolean isAutomaticUpdateOfRangeDial() {
		return automaticUpdateOfRangeDial;
	}

	/**
	 * Set if the speed dial updates it ranges accordingly to the max speed attribute.
	 * 
	 * @param automaticUpdateOfRangeDial true if you want the dial to be automatic
	 */
	public void setAutomaticUpdateOfRangeDial(boolean automaticUpdateOfRangeDial) {
		// Does not rebuild. It takes effect on the next buildChart.
		this.automaticUpdateOfRangeDial = automaticUpdateOfRangeDial;
	}

	/**
	 * Returns the live range. With automatic updates on, its bounds and radii are overwritten on
	 * the next rebuild.
	 */
	public FilledDialRange getRangeGreenDial() {
		return rangeGreenDial;
	}

	public FilledDialRange getRangeRedDial() {
		return rangeRedDial;
	}

	public FilledDialRange getRangeYellowDial() {
		return rangeYellowDial;
	}

	public String getDistanceUnit() {
		return dialTextAnnotationDistance.getLabel();
	}

	/**
	 * The label is kept when the chart is rebuilt on rescale.
	 */
	public void setDistanceUnit(String units) {
		dialTextAnnotationDistance.setLabel(units);
	}

	/**
	 * Needles are recreated on every rebuild. A reference kept across setMaxSpeed or
	 * setMaxAcceleration no longer belongs to the displayed plot.
	 */
	public org.jfree.chart.plot.dial.DialPointer.Pointer getSpeedNeedle() {
		return speedNeedle;
	}

	public org.jfree.chart.plot.dial.DialPointer.Pointer getAccelerationNeedle() {
		return accelerationNeedle;
	}

}
