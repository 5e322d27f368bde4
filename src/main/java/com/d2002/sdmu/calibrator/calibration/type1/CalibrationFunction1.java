/*
 * Runs a step-by-step calibration of a DCC decoder against live speed and mileage readings. It
 * puts the decoder in a base state, can warm the engine up, and tests whether the decoder follows
 * a loadable speed table. It then tunes either the table's key steps or the CV5/CV6 pair to reach
 * fractions of a maximum speed, and finally tunes the deceleration CV to reach a target braking
 * distance. The thread running start() blocks on semaphores while onSDMUInformationReceived,
 * called for each incoming sample, plots the data, keeps a running average and releases those
 * semaphores when a measurement window ends, the engine stops or braking is due. Results come back
 * through shared fields, where negative values of averageSpeed and brakeApplicationMilage mark a
 * stopped engine, a failed command or a lost connection.
 */
package com.d2002.sdmu.calibrator.calibration.type1;

import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection;
import com.d2002.commandstationinterface.dcc.EDCCMode;
import com.d2002.misc.Classes;
import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.misc.swing2.JLabelProgress;
import com.d2002.misc.swing2.JProgressReportDialog;
import com.d2002.misc.swing2.wizard.JPanelWizard;
import com.d2002.misc.swing2.xyplot.StackXYSerie;
import com.d2002.sdmu.Main;
import com.d2002.sdmu.SDMUInformation;
import com.d2002.sdmu.Scales;
import com.d2002.sdmu.calibrator.AbstractCalibrationFunction;
import com.d2002.sdmu.resources.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Toolkit;
import java.util.concurrent.Semaphore;

import org.jfree.chart.annotations.XYBoxAnnotation;

/**
 * Calibration procedure whose measurement fields are shared between the thread running start() and
 * the sample and connection callbacks, so the callbacks must arrive on another thread while
 * start() waits.
 */
public class CalibrationFunction1 extends AbstractCalibrationFunction
{
	// this is the number of time calibration will be tried before admitting
	// defeat
	private static final int	CALIBRATIONMAXITERATION				= 4;
	/**
	 * Metadata keys built from the canonical class name; the getters at the end of the class read
	 * them, each with its own default.
	 */
	public static final String	METAMAXSPEED						= CalibrationFunction1.class.getCanonicalName() + ".maxspeed";
	public static final String	METABRAKINGDISTANCE					= CalibrationFunction1.class.getCanonicalName() + ".brakingdistance";
	public static final String	METASAMPLINGCOUNT					= CalibrationFunction1.class.getCanonicalName() + ".samplingcount";
	public static final String	METASPEEDUPCOUNT					= CalibrationFunction1.class.getCanonicalName() + ".speedupcount";
	public static final String	METACANCELWARMUP					= CalibrationFunction1.class.getCanonicalName() + ".cancelwarmup";
	public static final String	METAPRECISION						= CalibrationFunction1.class.getCanonicalName() + ".precision";
	public static final String	METAPRECISIONBR						= CalibrationFunction1.class.getCanonicalName() + ".precisionBR";
	public static final String	METAFORCEVMAXCALIBRATION			= CalibrationFunction1.class.getCanonicalName() + ".forceVMaxCalibration";
	/**
	 * Built on the first call to getJPanelWizardArray and reused after that.
	 */
	private JPanelWizard[]		jPanelWizardArray					= null;

	/**
	 * Gate for onSDMUInformationReceived: resetSamplingWindow sets it and abort clears it, so no
	 * sample reaches the plot series before start() has created them.
	 */
	private boolean				started								= false;
	/**
	 * True until the detection phase of start() shows that CV writes take effect without reset();
	 * while true, every write is followed by reset().
	 */
	private boolean				isResetRequired						= true;
	/**
	 * Set only by the detection phase of start(); forcing Vmax calibration or a failed detection
	 * leaves it false and selects CV5/CV6 tuning.
	 */
	private boolean				isSpeedTableSupported				= false;
	/**
	 * Raw speed, running average and target line series; speedTargetStack is null whenever no
	 * target line is drawn.
	 */
	protected StackXYSerie		speedStack;
	protected StackXYSerie		speedAverageStack;
	protected StackXYSerie		speedTargetStack;
	/**
	 * Copied from resetSamplingWindow's argument; when false, samples past the window are neither
	 * plotted nor averaged, so averageSpeed keeps the value it had at the window's last sample.
	 */
	private boolean				authorizeSpeedGraphFreeRun			= true;
	/**
	 * All three start with no permits; a waiter drains and then acquires, and the callbacks
	 * release exactly as many permits as there are queued threads, so a release with nobody
	 * waiting is not stored.
	 */
	private Semaphore			sdmuConnectedSemaphore				= new Semaphore(0, true);
	private Semaphore			speedEstimationCompletedSemaphore	= new Semaphore(0, true);
	private Semaphore			brakeDistanceEstimationCompleted	= new Semaphore(0, true);
	/**
	 * -1 means no target, 0 is used for braking and after start() ends, and a positive value makes
	 * resetSamplingWindow draw a band around it.
	 */
	private int					targetSpeed							= -1;
	/**
	 * Mileage at the first sample of the measurement window; the average speed is the mileage
	 * gained since this point.
	 */
	private double				distance;
	/**
	 * Result of estimateSpeed, or -1 when the engine reported zero speed during the window, or -3
	 * after the connection was lost.
	 */
	private double				averageSpeed;
	/**
	 * Mileage when the brake command went out: 0 until braking starts in the current window, -2 if
	 * sending step 0 failed, -3 after a lost connection.
	 */
	private double				brakeApplicationMilage;
	/**
	 * Speed table values for steps 7, 14, 21 and 28 (CV73, CV80, CV87, CV94); 0 means
	 * analyseSpeedProfile never reached that quarter of max speed, and a value above 255 makes
	 * start() write 255 without tuning.
	 */
	private int[]				keyStepCVValue						= new int[4];
	/**
	 * Green target band now on the plot, kept so resetSamplingWindow can remove it before drawing
	 * the next one.
	 */
	private transient XYBoxAnnotation	box3;

	static
	{
		// Runs once when the class is loaded, registering its localised display name.
		Classes.registerDisplayClassName(Messages.getString("CalibrationFunction1.0"));
	}

	@Override public JPanelWizard[] getJPanelWizardArray()
	{
		// The four panels are created on the first call, each given this instance, and the same
		// array is returned afterwards.
		if (jPanelWizardArray == null)
		{
			jPanelWizardArray = new JPanelWizard[] { new JPanelWizardProperties1(this), new JPanelWizardProperties2(this), new JPanelWizardCheckDynamic(this),
			        new JPanelWizardCalibrating(this) };
		}
		return jPanelWizardArray;
	}

	/**
	 * @throws Exception
	 *             {@inheritDoc}
	 */
	@Override public void start() throws Exception
	{
		// Settings go into the summary before any decoder work, so the report lists them even when
		// a later phase throws.
		addSummary("<LI>%s: %d", Messages.getString("JPanelWizardProperties1.2"), getMaxSpeed());
		addSummary("<LI>%s: %f", Messages.getString("JPanelWizardProperties2.5"), getPrecisionSpeed());
		addSummary("<LI>%s: %d", Messages.getString("JPanelWizardProperties1.4"), getBrakingDistance());
		addSummary("<LI>%s: %d", "Braking distance precision", getPrecisionBrakingDistance());
		addSummary("<LI>%s: %d", Messages.getString("JPanelWizardProperties2.3"), getSpeedUpCount());
		addSummary("<LI>%s: %d", Messages.getString("JPanelWizardProperties2.1"), getMaxSamplingCount());
		addSummary("<LI>%s: %b", Messages.getString("JPanelWizardProperties2.10"), isForceVMaxCalibration());
		addSummary("<LI>%s: %b", Messages.getString("JPanelWizardProperties2.9"), isCancelWarmup());
		addSummary("<LI>%s: %d", Messages.getString("JPanelWizardProperties2.7"), getResetDelay());
		addSummary("<br>");
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.9"));
		// One progress label per phase; each phase sets 3 while it runs and ends on 1, 2, 4 or 5
		// as listed in the status comment below.
		JLabelProgress jlpInit = new JLabelProgress(Messages.getString("CalibrationFunction1.10"));
		JLabelProgress jlpWarmUp = new JLabelProgress(Messages.getString("CalibrationFunction1.11"));
		JLabelProgress jlpDetectSpeedTable = new JLabelProgress(Messages.getString("CalibrationFunction1.12"));
		JLabelProgress jlpDetectReset = new JLabelProgress(Messages.getString("CalibrationFunction1.13"));
		JLabelProgress jlpResetSpeedTable = new JLabelProgress(Messages.getString("CalibrationFunction1.14"));
		JLabelProgress jlpAnalyseSpeedProfile = new JLabelProgress(Messages.getString("CalibrationFunction1.15"));
		JLabelProgress jlpSpeed100 = new JLabelProgress(Messages.getString("CalibrationFunction1.16"));
		JLabelProgress jlpSpeed50 = new JLabelProgress(Messages.getString("CalibrationFunction1.17"));
		JLabelProgress jlpSpeed25 = new JLabelProgress(Messages.getString("CalibrationFunction1.18"));
		JLabelProgress jlpSpeed75 = new JLabelProgress(Messages.getString("CalibrationFunction1.19"));
		JLabelProgress jlpSpeedTable = new JLabelProgress(Messages.getString("CalibrationFunction1.20"));
		JLabelProgress jlpBrakingDistance = new JLabelProgress(Messages.getString("CalibrationFunction1.21"));
		JLabelProgress jlpCalibrateVMax = new JLabelProgress(Messages.getString("CalibrationFunction1.22"));
		JLabelProgress jlpCalibrateVMid = new JLabelProgress(Messages.getString("CalibrationFunction1.23"));
		// Both series must exist before the first resetSamplingWindow call, which clears them and
		// turns on sampling.
		speedStack = getJPanelCalibrator().getJXYPlotSpeedGraph().addSerie(Messages.getString("JSDMUFrame.Speed"), 32, 0.);
		speedAverageStack = getJPanelCalibrator().getJXYPlotSpeedGraph().addSerie("average", 32, 0.);
		getJPanelCalibrator().getJXYPlotSpeedGraph().getXNumberAxis().setAutoRangeIncludesZero(false);
		getJPanelCalibrator().getJXYPlotSpeedGraph().getXNumberAxis().setAutoRange(false);
		// The x axis covers the speed-up samples plus the measurement window, 1 to 15 with the
		// defaults of 5 and 10.
		getJPanelCalibrator().getJXYPlotSpeedGraph().getXNumberAxis().setRange(1., getMaxSamplingCount() + getSpeedUpCount());
		getJPanelCalibrator().getJXYPlotSpeedGraph().getYNumberAxis().setAutoRangeIncludesZero(false);
		getJPanelCalibrator().getJXYPlotSpeedGraph().getYNumberAxis().setAutoRange(false);
		getJPanelCalibrator().getJXYPlotSpeedGraph().getYNumberAxis().setRange(0., getMaxSpeed() + 20);
		// The blue box marks the speed-up samples that are left out of the average; the red box
		// next marks speeds from max speed up to 20 above it.
		XYBoxAnnotation box1 = new XYBoxAnnotation(1, 0, getSpeedUpCount(), getMaxSpeed(), new BasicStroke(1), new Color(0, 0, 255, 32), new Color(0, 0, 255, 32));
		getJPanelCalibrator().getJXYPlotSpeedGraph().getXYPlot().addAnnotation(box1);
		XYBoxAnnotation box2 = new XYBoxAnnotation(1, getMaxSpeed(), 1000, getMaxSpeed() + 20, new BasicStroke(1), new Color(255, 0, 0, 32), new Color(255, 0, 0, 32));
		getJPanelCalibrator().getJXYPlotSpeedGraph().getXYPlot().addAnnotation(box2);
		getJPanelCalibrator().getJXYPlotSpeedGraph().getXNumberAxis().setLabel("");
		getJPanelCalibrator().getJPanelProgress().removeAll();
		getJPanelCalibrator().getJPanelProgress().add(jlpInit);
		getJPanelCalibrator().getJPanelProgress().add(jlpWarmUp);
		getJPanelCalibrator().getJPanelProgress().add(jlpDetectSpeedTable);
		getJPanelCalibrator().getJPanelProgress().add(jlpDetectReset);
		getJPanelCalibrator().getJPanelProgress().add(jlpResetSpeedTable);
		getJPanelCalibrator().getJPanelProgress().add(jlpAnalyseSpeedProfile);
		getJPanelCalibrator().getJPanelProgress().add(jlpSpeed100);
		getJPanelCalibrator().getJPanelProgress().add(jlpSpeed75);
		getJPanelCalibrator().getJPanelProgress().add(jlpSpeed50);
		getJPanelCalibrator().getJPanelProgress().add(jlpSpeed25);
		getJPanelCalibrator().getJPanelProgress().add(jlpSpeedTable);
		getJPanelCalibrator().getJPanelProgress().add(jlpCalibrateVMax);
		getJPanelCalibrator().getJPanelProgress().add(jlpCalibrateVMid);
		getJPanelCalibrator().getJPanelProgress().add(jlpBrakingDistance);
		getJPanelCalibrator().getJPanelProgress().repaint();
		getJPanelCalibrator().getJSpeedDial().setAutomaticUpdateOfRangeDial(false);
		getJPanelCalibrator().getJSpeedDial().setMaxSpeed(getMaxSpeed() + 20);
		getJPanelCalibrator().getJSpeedDial().getRangeRedDial().setBounds(getMaxSpeed(), getMaxSpeed() + 20);
		// Yellow dial band of max speed plus or minus 3, for example 137 to 143 with the default
		// 140.
		getJPanelCalibrator().getJSpeedDial().getRangeYellowDial().setBounds(getMaxSpeed() - 3, getMaxSpeed() + 3);
		getJPanelCalibrator().getJSpeedDial().getRangeYellowDial().setVisible(true);
		getJPanelCalibrator().getJPanelVmid().setVisible(true);
		getJPanelCalibrator().setPanelCVSCard("SpeedTable");
		// progress status: 1 done, 2 failed, 3 running, 4 skipped, 5 imprecise
		if (isCancelWarmup())
		{
			// Skipping warm-up only greys its label; speed table detection below still runs unless
			// Vmax calibration is forced.
			isSpeedTableSupported = false;
			jlpWarmUp.setProgressStatus(4);
			jlpWarmUp.setForeground(Color.LIGHT_GRAY);
		}
		if (isForceVMaxCalibration())
		{
			// Forcing Vmax calibration skips speed table detection and shows the Vhigh card from
			// the start.
			isSpeedTableSupported = false;
			jlpDetectSpeedTable.setProgressStatus(4);
			jlpDetectSpeedTable.setForeground(Color.LIGHT_GRAY);
			getJPanelCalibrator().setPanelCVSCard("Vhigh");
		}
		// Sets started, so onSDMUInformationReceived begins plotting from here on.
		resetSamplingWindow(true);
		try
		{
			jlpInit.setProgressStatus(3);
			resetSamplingWindow(true);
			// A failure here is shown on the label and in the summary and then rethrown, which
			// ends start().
			initializeDecoderSettings();
			jlpInit.setProgressStatus(1);
		}
		catch (Exception e)
		{
			Logger.logException(e);
			jlpInit.setProgressStatus(2);
			jlpInit.setText(jlpInit.getText() + " [" + e.toString() + "]");
			addSummary("<LI><font color=#FF0000>%s</font>", jlpInit.getText());
			throw (e);
		}
		if (!isCancelWarmup())
		{
			try
			{
				jlpWarmUp.setProgressStatus(3);
				// Unlike the other phases, a warm-up failure is logged and the run goes on.
				warmUp();
				jlpWarmUp.setProgressStatus(1);
			}
			catch (Exception e)
			{
				Logger.logException(e);
				jlpWarmUp.setProgressStatus(2);
				jlpWarmUp.setText(jlpWarmUp.getText() + " [" + e.toString() + "]");
			}
		}
		// Will hold the step 14 speed measured with CV80 at 0x40; it stays 0 when Vmax calibration
		// is forced.
		double _testSpeed = 0;
		if (isForceVMaxCalibration())
		{
			// Clears only CV29 bit 0x10, so the decoder uses CV5 and CV6 rather than the speed
			// table.
			setDCCConfigurationVariable(0x1D /* CV29 */, 0, 0x10);
			isSpeedTableSupported = false;
			jlpResetSpeedTable.setProgressStatus(4);
			jlpResetSpeedTable.setForeground(Color.LIGHT_GRAY);
			jlpAnalyseSpeedProfile.setProgressStatus(4);
			jlpAnalyseSpeedProfile.setForeground(Color.LIGHT_GRAY);
			jlpSpeed100.setProgressStatus(4);
			jlpSpeed100.setForeground(Color.LIGHT_GRAY);
			jlpSpeed50.setProgressStatus(4);
			jlpSpeed50.setForeground(Color.LIGHT_GRAY);
			jlpSpeed75.setProgressStatus(4);
			jlpSpeed75.setForeground(Color.LIGHT_GRAY);
			jlpSpeed25.setProgressStatus(4);
			jlpSpeed25.setForeground(Color.LIGHT_GRAY);
			jlpSpeedTable.setProgressStatus(4);
			jlpSpeedTable.setForeground(Color.LIGHT_GRAY);
		}
		else
		{
			try
			{
				jlpDetectSpeedTable.setProgressStatus(3);
				stopTheTrain(10000);
				// Detection sets CV29 bit 0x10 and drives step 14 twice, first with CV80, the
				// table entry for step 14, at 0x80 and then at 0x40; a decoder that follows the
				// table should be clearly slower the second time.
				setDCCConfigurationVariable(0x1D /* CV29 */, 0x10, 0x10);
				setDCCConfigurationVariable(0x50/* CV80 */, 0x80, 0xFF);
				// isResetRequired still holds its initial true here, so each write is applied
				// through reset() until the reset test below.
				if (isResetRequired) reset();
				setSpeedStep(14);
				estimateSpeed();
				stopTheTrain(10000);
				_testSpeed = averageSpeed;
				setDCCConfigurationVariable(0x50/* CV80 */, 0x40, 0xFF);
				if (isResetRequired) reset();
				setSpeedStep(14);
				estimateSpeed();
				stopTheTrain(10000);
				// Speeds within a tenth of the first count as unchanged: 80 then 75 differ by 5,
				// under 8, so the table is taken as unsupported.
				if (Math.abs(_testSpeed - averageSpeed) < _testSpeed / 10)
				{
					isSpeedTableSupported = false;
					setDCCConfigurationVariable(0x1D /* CV29 */, 0, 0x10);
					jlpDetectSpeedTable.setText(jlpDetectSpeedTable.getText() + Messages.getString("CalibrationFunction1.28"));
					Logger.logln("calibrator", jlpDetectSpeedTable.getText());
					getJPanelCalibrator().setPanelCVSCard("Vhigh");
					jlpSpeed100.setProgressStatus(4);
					jlpSpeed100.setForeground(Color.LIGHT_GRAY);
					jlpSpeed50.setProgressStatus(4);
					jlpSpeed50.setForeground(Color.LIGHT_GRAY);
					jlpSpeed75.setProgressStatus(4);
					jlpSpeed75.setForeground(Color.LIGHT_GRAY);
					jlpSpeed25.setProgressStatus(4);
					jlpSpeed25.setForeground(Color.LIGHT_GRAY);
					jlpSpeedTable.setProgressStatus(4);
					jlpSpeedTable.setForeground(Color.LIGHT_GRAY);
				}
				else
				{
					// With the table supported, the CV5/CV6 phases are greyed out as skipped.
					isSpeedTableSupported = true;
					jlpDetectSpeedTable.setText(jlpDetectSpeedTable.getText() + Messages.getString("CalibrationFunction1.29"));
					Logger.logln("calibrator", jlpDetectSpeedTable.getText());
					jlpCalibrateVMax.setProgressStatus(4);
					jlpCalibrateVMax.setForeground(Color.LIGHT_GRAY);
					jlpCalibrateVMid.setProgressStatus(4);
					jlpCalibrateVMid.setForeground(Color.LIGHT_GRAY);
				}
				// Keeps the speed measured with CV80 at 0x40 for the reset test.
				_testSpeed = averageSpeed;
				jlpDetectSpeedTable.setProgressStatus(1);
				addSummary("<LI>" + jlpDetectSpeedTable.getText());
			}
			catch (Exception e)
			{
				// Leaves the decoder and the labels in the no-table state, with CV29 bit 0x10
				// cleared, and then rethrows, which ends start().
				Logger.logException(e);
				jlpDetectSpeedTable.setProgressStatus(2);
				isSpeedTableSupported = false;
				setDCCConfigurationVariable(0x1D /* CV29 */, 0, 0x10);
				jlpDetectSpeedTable.setText(jlpDetectSpeedTable.getText() + Messages.getString("CalibrationFunction1.28"));
				Logger.logln("calibrator", jlpDetectSpeedTable.getText());
				getJPanelCalibrator().setPanelCVSCard("Vhigh");
				jlpResetSpeedTable.setProgressStatus(4);
				jlpResetSpeedTable.setForeground(Color.LIGHT_GRAY);
				jlpAnalyseSpeedProfile.setProgressStatus(4);
				jlpAnalyseSpeedProfile.setForeground(Color.LIGHT_GRAY);
				jlpSpeed100.setProgressStatus(4);
				jlpSpeed100.setForeground(Color.LIGHT_GRAY);
				jlpSpeed50.setProgressStatus(4);
				jlpSpeed50.setForeground(Color.LIGHT_GRAY);
				jlpSpeed75.setProgressStatus(4);
				jlpSpeed75.setForeground(Color.LIGHT_GRAY);
				jlpSpeed25.setProgressStatus(4);
				jlpSpeed25.setForeground(Color.LIGHT_GRAY);
				jlpSpeedTable.setProgressStatus(4);
				jlpSpeedTable.setForeground(Color.LIGHT_GRAY);
				addSummary("<LI><font color=#FF0000>%s</font>", jlpDetectSpeedTable.getText());
				throw (e);
			}
		}
		try
		{
			jlpDetectReset.setProgressStatus(3);
			if (isSpeedTableSupported)
			{
				// CV80 goes back to 0x80 without a reset; if the speed stays within half of the
				// 0x40 speed the write had no effect, so the decoder needs reset() after each
				// write. For example 40 then 42 differ by 2, under 20, so a reset is required.
				setDCCConfigurationVariable(0x50/* CV80 */, 0x80, 0xFF);
				setSpeedStep(14);
				estimateSpeed();
				stopTheTrain(10000);
				if (Math.abs(_testSpeed - averageSpeed) < _testSpeed / 2)
				{
					jlpDetectReset.setText(jlpDetectReset.getText() + Messages.getString("CalibrationFunction1.31"));
					Logger.logln("calibrator", jlpDetectReset.getText());
					isResetRequired = true;
					// Applies the pending 0x80 write now that a reset is known to be needed.
					if (isResetRequired) reset();
				}
				else
				{
					jlpDetectReset.setText(jlpDetectReset.getText() + Messages.getString("CalibrationFunction1.32"));
					Logger.logln("calibrator", jlpDetectReset.getText());
					isResetRequired = false;
				}
			}
			else
			{
				// Without a speed table there is nothing to test with, so no reset is assumed.
				jlpDetectReset.setText(jlpDetectReset.getText() + Messages.getString("CalibrationFunction1.32"));
				Logger.logln("calibrator", jlpDetectReset.getText());
				isResetRequired = false;
			}
			jlpDetectReset.setProgressStatus(1);
			addSummary("<LI>" + jlpDetectReset.getText());
		}
		catch (Exception e)
		{
			Logger.logException(e);
			jlpDetectReset.setProgressStatus(2);
			jlpDetectReset.setText(jlpDetectReset.getText() + " [" + e.toString() + "]");
			addSummary("<LI><font color=#FF0000>%s</font>", jlpDetectReset.getText());
			throw (e);
		}
		if (isSpeedTableSupported)
		{
			try
			{
				jlpResetSpeedTable.setProgressStatus(3);
				// Loads a linear table before profiling: CV 0x42 + step, which spans CV67 to CV94,
				// gets round(step * 255 / 28). Step 7 gets 64, step 14 gets 128 and step 28 gets
				// 255.
				for (int step = 1; step <= 28; step++)
					setDCCConfigurationVariable(0x42 + step, (int) Math.round(step * (255. / 28.)), 0xFF);
				if (isResetRequired) reset();
				jlpResetSpeedTable.setProgressStatus(1);
			}
			catch (Exception e)
			{
				Logger.logException(e);
				jlpResetSpeedTable.setProgressStatus(2);
				jlpResetSpeedTable.setText(jlpResetSpeedTable.getText() + " [" + e.toString() + "]");
				addSummary("<LI><font color=#FF0000>%s</font>", jlpResetSpeedTable.getText());
				throw (e);
			}
			try
			{
				jlpAnalyseSpeedProfile.setProgressStatus(3);
				analyseSpeedProfile();
				jlpAnalyseSpeedProfile.setProgressStatus(1);
			}
			catch (Exception e)
			{
				Logger.logException(e);
				jlpAnalyseSpeedProfile.setProgressStatus(2);
				jlpAnalyseSpeedProfile.setText(jlpAnalyseSpeedProfile.getText() + " [" + e.toString() + "]");
				addSummary("<LI><font color=#FF0000>%s</font>", jlpAnalyseSpeedProfile.getText());
				throw (e);
			}
			// Without a first key step the table cannot be built, so start() ends here and braking
			// calibration is skipped too.
			if (keyStepCVValue[0] == 0)
			{
				JProgressReportDialog.displayExclamation(Messages.getString("CalibrationFunction1.40"), "", Color.RED);
				addSummary("<LI>" + Messages.getString("CalibrationFunction1.40"));
				return;
			}
			// When the top quarter was not reached, each missing key gets at least 256 (0x100),
			// which makes the blocks below write 255 for it without tuning; key0 of 60 gives a
			// missing key1 of max(256, 120) = 256.
			if (keyStepCVValue[3] == 0)
			{
				JProgressReportDialog.displayQuestion(Messages.getString("CalibrationFunction1.41"), "", Color.GREEN);
				addSummary("<LI>" + Messages.getString("CalibrationFunction1.41"));
				if (keyStepCVValue[1] == 0) keyStepCVValue[1] = Math.max(0x100, keyStepCVValue[0] * 2);
				if (keyStepCVValue[2] == 0) keyStepCVValue[2] = Math.max(0x100, keyStepCVValue[0] + keyStepCVValue[1]);
				if (keyStepCVValue[3] == 0) keyStepCVValue[3] = Math.max(0x100, keyStepCVValue[0] + keyStepCVValue[2]);
			}
			try
			{
				// Key steps are tuned from step 28 down, each starting from its profiled value; a
				// CVPrecisionException keeps the best value tried and carries on, while any other
				// exception ends start().
				if (keyStepCVValue[3] > 255)
				{
					jlpSpeed100.setProgressStatus(4);
					setDCCConfigurationVariable(0x5E /* CV94 */, 0xFF, 0xFF);
				}
				else
				{
					jlpSpeed100.setProgressStatus(3);
					// The tuned value replaces the estimate, so finalizeSpeedTable interpolates
					// between tuned key steps.
					keyStepCVValue[3] = calibrateSpeedCV(0x5E /* CV94 */, 28, getMaxSpeed(), keyStepCVValue[3]);
					jlpSpeed100.setProgressStatus(1);
				}
			}
			catch (CVPrecisionException e)
			{
				// Status 5 marks an imprecise result; the best CV seen is written to the decoder
				// and kept as the key value.
				jlpSpeed100.setProgressStatus(5);
				String msg = String.format("%s [%s]", jlpSpeed100.getText(), Messages.getString("CalibrationFunction1.6"));
				jlpSpeed100.setText(msg);
				Logger.logln("calibrator", e.getMessage(), Misc.createSimpleAttributeSet(Color.black, true, false));
				addSummary("<LI><font color=#ffa500>%s</font>", e.getMessage());
				setDCCConfigurationVariable(0x5E /* CV94 */, e.getBestValue(), 255);
				keyStepCVValue[3] = e.getBestValue();
			}
			catch (Exception e)
			{
				Logger.logException(e);
				jlpSpeed100.setProgressStatus(2);
				jlpSpeed100.setText(jlpSpeed100.getText() + " [" + e.toString() + "]");
				addSummary("<LI><font color=#FF0000>%s</font>", jlpSpeed100.getText());
				throw (e);
			}
			try
			{
				if (keyStepCVValue[2] > 255)
				{
					jlpSpeed75.setProgressStatus(4);
					setDCCConfigurationVariable(0x57 /* CV87 */, 0xFF, 0xFF);
				}
				else
				{
					jlpSpeed75.setProgressStatus(3);
					// Target is three quarters of max speed in integer arithmetic, 105 for 140.
					keyStepCVValue[2] = calibrateSpeedCV(0x57 /* CV87 */, 21, getMaxSpeed() * 3 / 4, keyStepCVValue[2]);
					jlpSpeed75.setProgressStatus(1);
				}
			}
			catch (CVPrecisionException e)
			{
				jlpSpeed75.setProgressStatus(5);
				String msg = String.format("%s [%s]", jlpSpeed75.getText(), Messages.getString("CalibrationFunction1.6"));
				jlpSpeed75.setText(msg);
				Logger.logln("calibrator", e.getMessage(), Misc.createSimpleAttributeSet(Color.black, true, false));
				addSummary("<LI><font color=#ffa500>%s</font>", e.getMessage());
				setDCCConfigurationVariable(0x57 /* CV87 */, e.getBestValue(), 255);
				keyStepCVValue[2] = e.getBestValue();
			}
			catch (Exception e)
			{
				Logger.logException(e);
				jlpSpeed75.setProgressStatus(2);
				jlpSpeed75.setText(jlpSpeed75.getText() + " [" + e.toString() + "]");
				addSummary("<LI><font color=#FF0000>%s</font>", jlpSpeed75.getText());
				throw (e);
			}
			try
			{
				if (keyStepCVValue[1] > 255)
				{
					jlpSpeed50.setProgressStatus(4);
					setDCCConfigurationVariable(0x50 /* CV80 */, 0xFF, 0xFF);
				}
				else
				{
					jlpSpeed50.setProgressStatus(3);
					// Half of max speed with integer division, so a max of 141 gives 70.
					keyStepCVValue[1] = calibrateSpeedCV(0x50 /* CV80 */, 14, getMaxSpeed() / 2, keyStepCVValue[1]);
					jlpSpeed50.setProgressStatus(1);
				}
			}
			catch (CVPrecisionException e)
			{
				jlpSpeed50.setProgressStatus(5);
				String msg = String.format("%s [%s]", jlpSpeed50.getText(), Messages.getString("CalibrationFunction1.6"));
				jlpSpeed50.setText(msg);
				Logger.logln("calibrator", e.getMessage(), Misc.createSimpleAttributeSet(Color.black, true, false));
				addSummary("<LI><font color=#ffa500>%s</font>", e.getMessage());
				setDCCConfigurationVariable(0x50 /* CV80 */, e.getBestValue(), 255);
				keyStepCVValue[1] = e.getBestValue();
			}
			catch (Exception e)
			{
				Logger.logException(e);
				jlpSpeed50.setProgressStatus(2);
				jlpSpeed50.setText(jlpSpeed50.getText() + " [" + e.toString() + "]");
				addSummary("<LI><font color=#FF0000>%s</font>", jlpSpeed50.getText());
				throw (e);
			}
			try
			{
				jlpSpeed25.setProgressStatus(3);
				// Step 7 is always tuned, because the run only gets here when analyseSpeedProfile
				// found a nonzero key0.
				keyStepCVValue[0] = calibrateSpeedCV(0x49 /* CV73 */, 7, getMaxSpeed() / 4, keyStepCVValue[0]);
				jlpSpeed25.setProgressStatus(1);
			}
			catch (CVPrecisionException e)
			{
				jlpSpeed25.setProgressStatus(5);
				String msg = String.format("%s [%s]", jlpSpeed25.getText(), Messages.getString("CalibrationFunction1.6"));
				jlpSpeed25.setText(msg);
				Logger.logln("calibrator", e.getMessage(), Misc.createSimpleAttributeSet(Color.black, true, false));
				addSummary("<LI><font color=#ffa500>%s</font>", e.getMessage());
				setDCCConfigurationVariable(0x49 /* CV73 */, e.getBestValue(), 255);
				keyStepCVValue[0] = e.getBestValue();
			}
			catch (Exception e)
			{
				Logger.logException(e);
				jlpSpeed25.setProgressStatus(2);
				jlpSpeed25.setText(jlpSpeed25.getText() + " [" + e.toString() + "]");
				addSummary("<LI><font color=#FF0000>%s</font>", jlpSpeed25.getText());
				throw (e);
			}
			try
			{
				jlpSpeedTable.setProgressStatus(3);
				// Fills the six steps between each pair of key steps from the final key values.
				finalizeSpeedTable();
				jlpSpeedTable.setProgressStatus(1);
			}
			catch (Exception e)
			{
				Logger.logException(e);
				jlpSpeedTable.setProgressStatus(2);
				jlpSpeedTable.setText(jlpSpeedTable.getText() + " [" + e.toString() + "]");
				addSummary("<LI><font color=#FF0000>%s</font>", jlpSpeedTable.getText());
				throw (e);
			}
		}
		else
		{
			// Stays at 32 if CV5 has no effect, giving CV6 a starting value of 16.
			int _Vmax = 32;
			try
			{
				jlpCalibrateVMax.setProgressStatus(3);
				// CV5 is tuned at step 28 toward max speed, starting from 15.
				_Vmax = calibrateSpeedCV(0x05 /* CV5 */, 28, getMaxSpeed(), 15);
				jlpCalibrateVMax.setProgressStatus(1);
			}
			catch (CVPrecisionException e)
			{
				jlpCalibrateVMax.setProgressStatus(5);
				String msg = String.format("%s [%s]", jlpCalibrateVMax.getText(), Messages.getString("CalibrationFunction1.6"));
				jlpCalibrateVMax.setText(msg);
				Logger.logln("calibrator", e.getMessage(), Misc.createSimpleAttributeSet(Color.black, true, false));
				addSummary("<LI><font color=#ffa500>%s</font>", e.getMessage());
				setDCCConfigurationVariable(0x05 /* CV5 */, e.getBestValue(), 255);
				_Vmax = e.getBestValue();
			}
			catch (CVNotSupportedException e)
			{
				// The CV had no measurable effect; the label shows a failure but the run goes on
				// with _Vmax unchanged.
				jlpCalibrateVMax.setProgressStatus(2);
				jlpCalibrateVMax.setText(jlpCalibrateVMax.getText() + Messages.getString("CalibrationFunction1.52"));
				Logger.logln("calibrator", jlpCalibrateVMax.getText());
				addSummary("<LI>%s", jlpCalibrateVMax.getText());
			}
			catch (Exception e)
			{
				Logger.logException(e);
				jlpCalibrateVMax.setProgressStatus(2);
				jlpCalibrateVMax.setText(jlpCalibrateVMax.getText() + " [" + e.toString() + "]");
				addSummary("<LI><font color=#FF0000>%s</font>", jlpCalibrateVMax.getText());
				throw (e);
			}
			try
			{
				jlpCalibrateVMid.setProgressStatus(3);
				// CV6 is tuned at step 14 toward half of max speed, starting from half the tuned
				// CV5.
				calibrateSpeedCV(0x06 /* CV6 */, 14, getMaxSpeed() / 2, _Vmax / 2);
				jlpCalibrateVMid.setProgressStatus(1);
			}
			catch (CVPrecisionException e)
			{
				jlpCalibrateVMid.setProgressStatus(5);
				String msg = String.format("%s [%s]", jlpCalibrateVMid.getText(), Messages.getString("CalibrationFunction1.6"));
				jlpCalibrateVMid.setText(msg);
				Logger.logln("calibrator", e.getMessage(), Misc.createSimpleAttributeSet(Color.black, true, false));
				addSummary("<LI><font color=#ffa500>%s</font>", e.getMessage());
				setDCCConfigurationVariable(0x06 /* CV6 */, e.getBestValue(), 255);
			}
			catch (CVNotSupportedException e)
			{
				jlpCalibrateVMid.setProgressStatus(2);
				jlpCalibrateVMid.setText(jlpCalibrateVMid.getText() + Messages.getString("CalibrationFunction1.52"));
				Logger.logln("calibrator", jlpCalibrateVMid.getText());
				addSummary("<LI>%s", jlpCalibrateVMid.getText());
			}
			catch (Exception e)
			{
				Logger.logException(e);
				jlpCalibrateVMid.setProgressStatus(2);
				jlpCalibrateVMid.setText(jlpCalibrateVMid.getText() + " [" + e.toString() + "]");
				addSummary("<LI><font color=#FF0000>%s</font>", jlpCalibrateVMid.getText());
				throw (e);
			}
		}
		try
		{
			jlpBrakingDistance.setProgressStatus(3);
			// Braking calibration runs after both the table path and the CV5/CV6 path.
			getJPanelCalibrator().setPanelCVSCard("Gamma");
			// CV4 is tuned at step 28 from a start value of 10, and the same value is then written
			// to CV3.
			int res = calibrateBrakingCV(0x04 /* CV4 */, 28, getBrakingDistance(), 10);
			setDCCConfigurationVariable(0x03 /* CV3 */, res, 255);
			if (isResetRequired) reset();
			jlpBrakingDistance.setProgressStatus(1);
		}
		catch (CVPrecisionException e)
		{
			jlpBrakingDistance.setProgressStatus(5);
			String msg = String.format("%s [%s]", jlpBrakingDistance.getText(), Messages.getString("CalibrationFunction1.6"));
			jlpBrakingDistance.setText(msg);
			Logger.logln("calibrator", e.getMessage(), Misc.createSimpleAttributeSet(Color.black, true, false));
			addSummary("<LI><font color=#ffa500>%s</font>", e.getMessage());
			// On an imprecise result both CV4 and CV3 get the best value tried.
			setDCCConfigurationVariable(0x04 /* CV4 */, e.getBestValue(), 255);
			setDCCConfigurationVariable(0x03 /* CV3 */, e.getBestValue(), 255);
		}
		catch (CVNotSupportedException e)
		{
			jlpBrakingDistance.setProgressStatus(2);
			jlpBrakingDistance.setText(jlpBrakingDistance.getText() + Messages.getString("CalibrationFunction1.52"));
			Logger.logln("calibrator", jlpBrakingDistance.getText());
			addSummary("<LI>%s", jlpBrakingDistance.getText());
		}
		catch (Exception e)
		{
			Logger.logException(e);
			jlpBrakingDistance.setProgressStatus(2);
			jlpBrakingDistance.setText(jlpBrakingDistance.getText() + " [" + e.toString() + "]");
			addSummary("<LI><font color=#FF0000>%s</font>", jlpBrakingDistance.getText());
			throw (e);
		}
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.60"));
		// targetSpeed 0 makes the last resetSamplingWindow clear the plot without drawing a target
		// band.
		targetSpeed = 0;
		resetSamplingWindow(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public void abort()
	{
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.61"));
		// Clearing started makes onSDMUInformationReceived ignore later samples apart from the
		// superclass handling.
		started = false;
		super.abort();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public void onSDMUInformationReceived(SDMUInformation sdmuInformation)
	{
		// The superclass runs before the started check, so it sees every sample.
		super.onSDMUInformationReceived(sdmuInformation);
		if (started == false) return;
		// Any sample shows the link is up again, so threads waiting for a reconnection in
		// estimateSpeed or estimateBrakingDistance are woken.
		if (sdmuConnectedSemaphore.getQueueLength() > 0) sdmuConnectedSemaphore.release(sdmuConnectedSemaphore.getQueueLength());
		// Update speed dial
		getJPanelCalibrator().getJSpeedDial().update(sdmuInformation.milage, sdmuInformation.speed, sdmuInformation.acceleration);
		// Update speed graph
		if (getSampleCount() < getSpeedUpCount())
		{
			// Speed-up samples are only plotted and take no part in the average.
			speedStack.addSample(getSampleCount(), sdmuInformation.speed);
		}
		else if (getSampleCount() == getSpeedUpCount())
		{
			// The sample at exactly the speed-up count opens the window: the brake marker is
			// cleared and this mileage becomes the base of the average.
			brakeApplicationMilage = 0;
			speedStack.addSample(getSampleCount(), sdmuInformation.speed);
			distance = sdmuInformation.milage;
			speedAverageStack.addSample(getSampleCount(), sdmuInformation.speed);
			// Zero speed when the window opens means the engine is not moving; -1 tells
			// estimateSpeed to resend the step and measure again.
			if (sdmuInformation.speed == 0 && speedEstimationCompletedSemaphore.getQueueLength() > 0)
			{
				averageSpeed = -1;
				speedEstimationCompletedSemaphore.release(speedEstimationCompletedSemaphore.getQueueLength());
			}
		}
		else if (getSampleCount() > getMaxSamplingCount() + getSpeedUpCount())
		{
			// Past the window only free-run windows keep plotting, and the x axis scrolls to show
			// the last maxSamplingCount + speedUpCount samples.
			if (authorizeSpeedGraphFreeRun)
			{
				speedStack.addSample(getSampleCount(), sdmuInformation.speed);
				getJPanelCalibrator()
				        .getJXYPlotSpeedGraph()
				        .getXNumberAxis()
				        .setRange(getSampleCount() - getMaxSamplingCount() - getSpeedUpCount() + 1, getSampleCount());
				// Mileage gained per window sample times 3.6; with the window opened at 100,
				// mileage 150 at sample 15 and a speed-up count of 5, this gives 50 / 10 * 3.6 =
				// 18.
				averageSpeed = (sdmuInformation.milage - distance) / (getSampleCount() - getSpeedUpCount()) * 3.6;
				speedAverageStack.addSample(getSampleCount(), averageSpeed);
			}
			// If the brake was never applied inside the window, the waiter is released at once
			// with brakeApplicationMilage still 0; otherwise it is released when the engine stops.
			if (brakeDistanceEstimationCompleted.getQueueLength() > 0)
			{
				if (brakeApplicationMilage == 0)
				{
					brakeDistanceEstimationCompleted.release(brakeDistanceEstimationCompleted.getQueueLength());
				}
				else if (sdmuInformation.speed == 0)
				{
					brakeDistanceEstimationCompleted.release(brakeDistanceEstimationCompleted.getQueueLength());
				}
			}
		}
		else if (getSampleCount() > getSpeedUpCount())
		{
			// Inside the window, samples speedUpCount + 1 to maxSamplingCount + speedUpCount,
			// which is 6 to 15 with the defaults.
			speedStack.addSample(getSampleCount(), sdmuInformation.speed);
			averageSpeed = (sdmuInformation.milage - distance) / (getSampleCount() - getSpeedUpCount()) * 3.6;
			speedAverageStack.addSample(getSampleCount(), averageSpeed);
			// The speed waiter is released early with -1 if the engine stops, or at the last
			// window sample with the running average as its result.
			if (speedEstimationCompletedSemaphore.getQueueLength() > 0)
			{
				if (sdmuInformation.speed == 0)
				{
					averageSpeed = -1;
					speedEstimationCompletedSemaphore.release(speedEstimationCompletedSemaphore.getQueueLength());
				}
				else if (getSampleCount() == getMaxSamplingCount() + getSpeedUpCount())
				{
					speedEstimationCompletedSemaphore.release(speedEstimationCompletedSemaphore.getQueueLength());
				}
			}
			if (brakeDistanceEstimationCompleted.getQueueLength() > 0)
			{
				if (brakeApplicationMilage == 0)
				{
					// The brake goes on at the last window sample, when speed is within the
					// precision of max speed, or, when the top key step is 255 or more, at any
					// sample after twice the speed-up count, after 10 with the defaults.
					if (getSampleCount() == getMaxSamplingCount() + getSpeedUpCount()
					        || Math.abs(sdmuInformation.speed - getMaxSpeed()) <= getPrecisionSpeed()
					        || (keyStepCVValue[3] >= 255 && getSampleCount() > getSpeedUpCount() * 2))
					{
						// estimateBrakingDistance later subtracts this from the stopping mileage.
						brakeApplicationMilage = sdmuInformation.milage;
						try
						{
							Toolkit.getDefaultToolkit().beep();
							// Speed step 0 starts the braking.
							setSpeedStep(0);
							if (speedTargetStack != null)
							{
								speedTargetStack.remove();
								speedTargetStack = null;
							}
							speedTargetStack = getJPanelCalibrator().getJXYPlotSpeedGraph().addSerie("target", 32, 0.);
							speedTargetStack.addSample(getSampleCount(), getMaxSpeed());
							// Uniform deceleration that stops max speed within the braking
							// distance, v squared over 2d with v divided by 3.6. For 140 and 500
							// that is 38.89 squared over 1000, about 1.51, so the target line
							// drops about 5.44 per sample and gets 26 points, the last just below
							// zero.
							double gamma = (Math.pow((getMaxSpeed() / 3.6), 2) / (getBrakingDistance() * 2));
							double tspeed = getMaxSpeed();
							int count = 0;
							while (tspeed > 0)
								speedTargetStack.addSample(getSampleCount() + ++count, (tspeed -= gamma * 3.6));
						}
						catch (Exception e)
						{
							// -2 makes estimateBrakingDistance throw its braking failure message.
							brakeApplicationMilage = -2;
							brakeDistanceEstimationCompleted.release(brakeDistanceEstimationCompleted.getQueueLength());
						}
					}
				}
				else if (sdmuInformation.speed == 0)
				{
					// Once braking has started, the waiter is released when the engine reports
					// zero speed.
					brakeDistanceEstimationCompleted.release(brakeDistanceEstimationCompleted.getQueueLength());
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public void onConnectionLost()
	{
		// -1 values blank the speed dial while the link is down.
		getJPanelCalibrator().getJSpeedDial().update(-1, -1, -1);
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.62"), Misc.createSimpleAttributeSet(Color.orange, false, false));
		// Releases any pending measurement with -3, so the waiting method waits for the link and
		// then measures again.
		if (speedEstimationCompletedSemaphore.getQueueLength() > 0)
		{
			averageSpeed = -3;
			speedEstimationCompletedSemaphore.release(speedEstimationCompletedSemaphore.getQueueLength());
		}
		if (brakeDistanceEstimationCompleted.getQueueLength() > 0)
		{
			brakeApplicationMilage = -3;
			brakeDistanceEstimationCompleted.release(brakeDistanceEstimationCompleted.getQueueLength());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public void onConnectionOpening()
	{
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.63"), Misc.createSimpleAttributeSet(Color.orange, false, false));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public void onConnectionRestored()
	{
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.64"), Misc.createSimpleAttributeSet(Color.orange, false, false));
	}

	@Override public void onDCCConfigurationVariableChanged(int cvIndex, int value, int mask)
	{
		// CV 0x43 to 0x5E (67 to 94) are the speed table entries; graph index cvIndex - 0x43 runs
		// from 0 for step 1 to 27 for step 28, and only the masked bits are merged into the shown
		// value.
		if (cvIndex >= 0x43 && cvIndex <= 0x5E)
		{
			getJPanelCalibrator().getJGraph().setSelectedPoint(cvIndex - 0x43);
			int[] values = getJPanelCalibrator().getJGraph().getValues();
			values[cvIndex - 0x43] = Misc.ModifiyBits(values[cvIndex - 0x43], value, mask);
			getJPanelCalibrator().getJGraph().setValues(values);
		}
		// CV5 and CV6 are mirrored onto the Vhigh and Vmid sliders.
		if (cvIndex == 5) getJPanelCalibrator().getJSliderVhigh().setValue(value);
		if (cvIndex == 6) getJPanelCalibrator().getJSliderVmid().setValue(value);
	}

	@Override public void onDCCModeChanged(EDCCMode dccMode)
	{}

	@Override public void onSpeedStepChanged(DCCSpeedAndDirection dccSpeedAndDirection)
	{}

	@Override public void onStateChange(ECommandStationInterfaceState state)
	{}

	protected void resetSamplingWindow(boolean authorizeSpeedGraphFreeRun)
	{
		// Set before the lock, so sampling is on for every caller, including estimateSpeed and
		// estimateBrakingDistance.
		started = true;
		synchronized (this)
		{
			speedStack.clear();
			speedAverageStack.clear();
			getJPanelCalibrator().getJXYPlotSpeedGraph().getXNumberAxis().setRange(1., getMaxSamplingCount() + getSpeedUpCount());
			// Restarting the sample count restarts both the speed-up phase and the window as seen
			// by onSDMUInformationReceived.
			resetSampleCount();
			this.authorizeSpeedGraphFreeRun = authorizeSpeedGraphFreeRun;
			if (box3 != null) getJPanelCalibrator().getJXYPlotSpeedGraph().getXYPlot().removeAnnotation(box3);
			if (speedTargetStack != null)
			{
				speedTargetStack.remove();
				speedTargetStack = null;
			}
			if (targetSpeed > 0)
			{
				// The band runs from the end of speed-up to x = 1000 at targetSpeed plus or minus
				// the precision, for example 69 to 71 for a target of 70 and precision 1.
				box3 = new XYBoxAnnotation(getSpeedUpCount(), targetSpeed - getPrecisionSpeed(), 1000, targetSpeed + getPrecisionSpeed(), new BasicStroke(1), new Color(
				        0, 255, 0, 32), new Color(0, 255, 0, 32));
				getJPanelCalibrator().getJXYPlotSpeedGraph().getXYPlot().addAnnotation(box3);
				speedTargetStack = getJPanelCalibrator().getJXYPlotSpeedGraph().addSerie("target", 32, 0.);
				speedTargetStack.addSample(getSpeedUpCount(), targetSpeed);
				speedTargetStack.addSample(getMaxSamplingCount() + getSpeedUpCount(), targetSpeed);
			}
		}
	}

	protected void initializeDecoderSettings() throws Exception
	{
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.65"), Misc.createSimpleAttributeSet(Color.black, true, false));
		// The engine is halted before the CVs are changed.
		setSpeedStep(0);
		// Sets only CV29 bit 0x02; CV3 and CV4 are set to 2 here and replaced later by the braking
		// phase.
		setDCCConfigurationVariable(0x1D /* CV29 */, 2, 2);
		setDCCConfigurationVariable(0x03 /* CV3 */, 2, 255);
		setDCCConfigurationVariable(0x04 /* CV4 */, 2, 255);
		stopTheTrain(10000);
		if (isResetRequired) reset();
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.66"));
	}

	protected void warmUp() throws Exception
	{
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.67"), Misc.createSimpleAttributeSet(Color.black, true, false));
		// Steps up through 2, 4 and on to 28, then down from 28 to 0, two seconds per step: 29
		// steps, about 58 seconds.
		for (int i = 2; i < 29; i += 2)
		{
			setSpeedStep(i);
			Misc.waitTimeout(2000);
		}
		for (int i = 28; i >= 0; i -= 2)
		{
			setSpeedStep(i);
			Misc.waitTimeout(2000);
		}
		stopTheTrain(10000);
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.68"));
	}

	/**
	 * Tunes one CV until the engine at speedStep runs within getPrecisionSpeed() of targetSpeed,
	 * using the secant through the last two (CV, measured speed) pairs, and returns the last CV
	 * written. It throws CVPrecisionException with the best CV when the tries run out or rounding
	 * stalls, and CVNotSupportedException when the first measurement barely moved and the user
	 * gives an empty answer.
	 */
	protected int calibrateSpeedCV(int cvIndex, int speedStep, int targetSpeed, int cvValue) throws Exception
	{
		// The previous point starts at (0, 0), so the first correction uses a line through the
		// origin.
		int lastStepCVValue = 0;
		double lastSpeed = 0.;
		int retry = 0;
		double cvDelta = 0;
		int cvDouble = 0;
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.69"), Misc.createSimpleAttributeSet(Color.black, true, false), speedStep, targetSpeed,
		        getPrecisionSpeed());
		getJPanelCalibrator().getJGraph().setSelectedPoint(speedStep - 1);
		// Set before estimateSpeed calls resetSamplingWindow, so the target band is drawn.
		this.targetSpeed = targetSpeed;
		// Clamped to 1 to 255: 300 becomes 255, and zero or less becomes 1.
		if (cvValue > 255) cvValue = 255;
		if (cvValue <= 0) cvValue = 1;
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.70"), cvIndex, cvValue, speedStep);
		setDCCConfigurationVariable(cvIndex, cvValue, 255);
		int res = cvValue;
		if (isResetRequired) reset();
		int bestCV = res;
		// bestError keeps its sign, so bestError + targetSpeed is the best measured speed, which
		// the exception messages report.
		double bestError = Double.MAX_VALUE;
		// The loop always measures at least once. Each pass drives at speedStep, measures, stops,
		// and picks the next CV.
		esit: while (true)
		{
			setSpeedStep(speedStep);
			estimateSpeed();
			// Keeps the CV whose measured speed came closest to the target.
			if (Math.abs(averageSpeed - targetSpeed) < Math.abs(bestError))
			{
				bestError = averageSpeed - targetSpeed;
				bestCV = cvValue;
			}
			stopTheTrain(10000);
			Logger.logln("calibrator", "**** Speed Average %f, previous %f, target %d, precision %f", averageSpeed, lastSpeed, targetSpeed, getPrecisionSpeed());
			// Within precision: done, and res already holds the CV just measured.
			if (Math.abs(averageSpeed - targetSpeed) <= getPrecisionSpeed())
			{
				Logger.logln("calibrator", "**** calibrated");
				break;
			}
			// retry counts the misses, and the fifth miss throws with the best CV.
			if (++retry > CALIBRATIONMAXITERATION)
			{
				throw (new CVPrecisionException(String.format(Messages.getString("CalibrationFunction1.72"), cvIndex, bestError + targetSpeed, speedStep, bestCV,
				        bestError), bestCV, bestError));
			}
			else if (Math.abs(averageSpeed - lastSpeed) < getPrecisionSpeed())
			{
				// The speed moved less than the precision since the previous try, so no useful
				// slope exists; the user sees both tries and may type the next CV, with the
				// current one offered. On the first pass lastSpeed is 0, so this also catches an
				// engine that did not move.
				Logger.logln("calibrator", "**** engine precision too weak");
				Logger.logln("calibrator", "**** CV previous %d, current %d, delta %f, double %d", lastStepCVValue, cvValue, cvDelta, cvDouble);
				String ans = JProgressReportDialog
				        .displayQuestion(
				                String.format(
				                        "<html>Previous CV Value: %d for a speed of %f <br>Current CV Value: %d for a speed of %f",
				                        lastStepCVValue,
				                        lastSpeed,
				                        cvValue,
				                        averageSpeed),
				                "",
				                Color.red, Integer.toString(cvValue));
				// An empty answer on the first pass reports the CV as unsupported; on later passes
				// it stops with the best CV.
				if (ans.length() <= 0)
				{
					if (retry == 1) throw new CVNotSupportedException(String.format(Messages.getString("CalibrationFunction1.71"), cvIndex));
					Logger.logln("calibrator", Messages.getString("CalibrationFunction1.74"), Misc.createSimpleAttributeSet(Color.black, true, false), cvIndex,
					        averageSpeed, speedStep, cvValue);
					throw (new CVPrecisionException(String.format(Messages.getString("CalibrationFunction1.72"), cvIndex, bestError + targetSpeed, speedStep, bestCV,
					        bestError), bestCV, bestError));
				}
				// Any number becomes the next CV, while 0 accepts the current CV as calibrated;
				// text that is not a number makes Integer.valueOf throw NumberFormatException out
				// of the method.
				int value = Integer.valueOf(ans);
				if (value == 0)
				{
					Logger.logln("calibrator", "**** calibration forced");
					break esit;
				}
				cvValue = value;
			}
			else
			{
				// Secant CV = coefA + coefB * speed through the two last points, whose speeds
				// differ by at least the precision because of the branch above. On a first pass CV
				// 128 gave 80 for a target of 70, so coefB = -128 / -80 = 1.6, coefA = 0 and the
				// next CV is 112.
				double coefB = (double) (lastStepCVValue - cvValue) / (lastSpeed - averageSpeed);
				double coefA = (double) cvValue - (averageSpeed * coefB);
				int previous = lastStepCVValue;
				lastStepCVValue = cvValue;
				double cvValueD = targetSpeed * coefB + coefA;
				cvValue = (int) Math.round(cvValueD);
				cvDelta = cvValueD - lastStepCVValue;
				double cvDoubleD = lastStepCVValue + 2 * cvDelta;
				cvDouble = (int) Math.round(cvDoubleD);
				Logger.logln("calibrator", "**** CV previous %d, current %d, new %d (%f), delta %f, double %d (%f)", previous, lastStepCVValue, cvValue, cvValueD,
				        cvDelta, cvDouble, cvDoubleD);
				// Rounding landed on the CV just measured, so no further step is possible and the
				// method stops with the best CV.
				if (cvValue == lastStepCVValue)
				{
					cvValue += cvValue > targetSpeed * coefB + coefA ? -1 : 1;
					retry = CALIBRATIONMAXITERATION;
					Logger.logln("calibrator", Messages.getString("CalibrationFunction1.74"), Misc.createSimpleAttributeSet(Color.black, true, false), cvIndex,
					        averageSpeed, speedStep, cvValue);
					addSummary("<font color=#FF0000>"
					        + String.format(Messages.getString("CalibrationFunction1.1"), speedStep, averageSpeed, Math.abs(targetSpeed - averageSpeed)) + "</font>");
					this.targetSpeed = -1;
					throw (new CVPrecisionException(String.format(Messages.getString("CalibrationFunction1.72"), cvIndex, bestError + targetSpeed, speedStep, bestCV,
					        bestError), bestCV, bestError));
				}
			}
			// Clamped again, so a secant result of 300 writes 255.
			if (cvValue > 255) cvValue = 255;
			if (cvValue <= 0) cvValue = 1;
			Logger.logln("calibrator", Messages.getString("CalibrationFunction1.70"), cvIndex, cvValue, speedStep);
			setDCCConfigurationVariable(cvIndex, cvValue, 255);
			res = cvValue;
			if (isResetRequired) reset();
			// This pass's speed becomes the secant's previous point.
			lastSpeed = averageSpeed;
		}
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.74"), Misc.createSimpleAttributeSet(Color.black, true, false), cvIndex, averageSpeed,
		        speedStep, res);
		addSummary(String.format(Messages.getString("CalibrationFunction1.1"), speedStep, averageSpeed, Math.abs(targetSpeed - averageSpeed)));
		// Clears the target so later windows draw no band.
		this.targetSpeed = -1;
		return (res);
	}

	/**
	 * Blocks until onSDMUInformationReceived closes a window at the current speed step and leaves
	 * the average in averageSpeed. On -3 it waits for a sample after reconnection, and on -1 it
	 * resends the step; in both cases it measures again by recursion with no limit on retries.
	 */
	protected void estimateSpeed() throws Exception
	{
		// False so averageSpeed is not overwritten once the window has closed.
		resetSamplingWindow(false);
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.75"));
		// Draining first drops any leftover permits, so acquire waits for this window's release.
		speedEstimationCompletedSemaphore.drainPermits();
		speedEstimationCompletedSemaphore.acquire();
		// If connection lost, wait for SDMU reconnected. then restart estimation
		if (averageSpeed == -3.)
		{
			Logger.logln("calibrator", "Wait for completion of SDMU connexion restauration before restarting estimation",
			        Misc.createSimpleAttributeSet(Color.orange, false, false));
			sdmuConnectedSemaphore.drainPermits();
			sdmuConnectedSemaphore.acquire();
			Logger.logln("calibrator", Messages.getString("CalibrationFunction1.24"), Misc.createSimpleAttributeSet(Color.orange, false, false));
			setSpeedStep(getSpeedStep());
			estimateSpeed();
		}
		// If received speed is 0 with no transition, restart estimation
		else if (averageSpeed == -1.)
		{
			Logger.logln("calibrator", Messages.getString("CalibrationFunction1.76"), Misc.createSimpleAttributeSet(Color.orange, false, false));
			Logger.logln("calibrator", Messages.getString("CalibrationFunction1.24"), Misc.createSimpleAttributeSet(Color.orange, false, false));
			setSpeedStep(getSpeedStep());
			estimateSpeed();
		}
		else
		{
			Logger.logln("calibrator", averageSpeed + Messages.getString("CalibrationFunction1.79"));
		}
	}

	/**
	 * Steps the engine from 1 to 28 on the linear table, reading speed four seconds after each
	 * change. For each quarter of max speed in turn it stores the CV where the speed would cross
	 * that quarter, interpolated between this step and the previous one. At most one quarter is
	 * stored per step, the loop stops after the fourth, and quarters not reached stay 0.
	 */
	protected void analyseSpeedProfile() throws Exception
	{
		resetSamplingWindow(true);
		getJPanelCalibrator().setPanelCVSCard("Gamma");
		getJPanelCalibrator().drawSpeedTableAnalysis(getMaxSpeed());
		int keyIndex = 0;
		double previousSpeed = 0;
		keyStepCVValue = new int[4];
		StackXYSerie serie = getJPanelCalibrator().getJXYPlot().addSerie(Messages.getString("JSDMUFrame.Speed"), 32, 0.);
		for (int i = 1; i <= 28; i++)
		{
			int cvValue = (int) Math.round(i * (255. / 28.));
			setSpeedStep(i);
			// Waits while the link is closed before the four-second settling time starts.
			while (Main.getSdmu().isOpen() == false)
				Misc.waitTimeout(1000);
			Misc.waitTimeout(4000);
			double speed = getLastSampling().speed;
			serie.addSample(i, speed);
			Logger.logln("calibrator", Messages.getString("CalibrationFunction1.80"), speed, cvValue);
			// With max 140 the first quarter is 35; if step 6 read 30 and step 7 (CV 64) read 40,
			// cvNew = 64 - 5 * (9.107 / 10) = 59.45, stored as 59.
			if (speed >= getMaxSpeed() * (keyIndex + 1) / 4.)
			{
				double cvNew = cvValue - (speed - getMaxSpeed() * (keyIndex + 1) / 4.) * ((255. / 28.) / (speed - previousSpeed));
				keyStepCVValue[keyIndex] = (int) Math.round(cvNew);
				Logger.logln("calibrator", Messages.getString("CalibrationFunction1.81"), 25 * (keyIndex + 1), keyStepCVValue[keyIndex], cvNew);
				if (++keyIndex == 4) break;
			}
			previousSpeed = speed;
		}
		stopTheTrain(10000);
		if (isResetRequired) reset();
		getJPanelCalibrator().setPanelCVSCard("SpeedTable");
	}

	/**
	 * Writes the six steps between each pair of key steps by linear interpolation; the key steps
	 * 7, 14, 21 and 28 are not rewritten, because i stops at 6. For key0 = 63 the delta is 9 and
	 * steps 1 to 6 get 9, 18 and so on up to 54.
	 */
	protected void finalizeSpeedTable() throws Exception
	{
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.82"));
		double delta = keyStepCVValue[0] / 7.;
		int firstStep = 0;
		for (int i = 1; i < 7; i++)
		{
			setDCCConfigurationVariable(0x42 + firstStep + i, (int) Math.round(delta * i), 0xFF);
			getJPanelCalibrator().getJGraph().setSelectedPoint(firstStep + i - 1);
		}
		// With key0 = 63 and key1 = 126, steps 8 to 13 get 72 up to 117; this segment and the
		// later ones are capped at 255, which matters when a key holds the 256 filler.
		delta = (keyStepCVValue[1] - keyStepCVValue[0]) / 7.;
		firstStep = 7;
		for (int i = 1; i < 7; i++)
		{
			setDCCConfigurationVariable(0x42 + firstStep + i, Math.min(255, (int) Math.round(keyStepCVValue[0] + delta * i)), 0xFF);
			getJPanelCalibrator().getJGraph().setSelectedPoint(firstStep + i - 1);
		}
		delta = (keyStepCVValue[2] - keyStepCVValue[1]) / 7.;
		firstStep = 14;
		for (int i = 1; i < 7; i++)
		{
			setDCCConfigurationVariable(0x42 + firstStep + i, Math.min(255, (int) Math.round(keyStepCVValue[1] + delta * i)), 0xFF);
			getJPanelCalibrator().getJGraph().setSelectedPoint(firstStep + i - 1);
		}
		delta = (keyStepCVValue[3] - keyStepCVValue[2]) / 7.;
		firstStep = 21;
		for (int i = 1; i < 7; i++)
		{
			setDCCConfigurationVariable(0x42 + firstStep + i, Math.min(255, (int) Math.round(keyStepCVValue[2] + delta * i)), 0xFF);
			getJPanelCalibrator().getJGraph().setSelectedPoint(firstStep + i - 1);
		}
		if (isResetRequired) reset();
	}

	/**
	 * Tunes one CV until the distance to stop from speedStep is within
	 * getPrecisionBrakingDistance() of targetDistance. It uses the same secant on (CV, distance)
	 * pairs as calibrateSpeedCV, but asks no questions, and returns the last CV written.
	 */
	protected int calibrateBrakingCV(int cvIndex, int speedStep, int targetDistance, int cvValue) throws Exception
	{
		int lastTryCVValue = 0;
		double lastTryDistance = 0.;
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.83"), Misc.createSimpleAttributeSet(Color.black, true, false), speedStep,
		        targetDistance, getPrecisionSpeed());
		getJPanelCalibrator().drawBrakingDistances(Scales.REAL, getMaxSpeed(), new String[] { Messages.getString("CalibrationFunction1.84") },
		        new double[] { targetDistance });
		// 0 so no target band is drawn during braking trials.
		targetSpeed = 0;
		if (cvValue > 255) cvValue = 255;
		if (cvValue <= 0) cvValue = 1;
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.85"), cvIndex, cvValue);
		setDCCConfigurationVariable(cvIndex, cvValue, 255);
		if (isResetRequired) reset();
		int res = cvValue;
		int retry = 0;
		int bestCV = cvValue;
		double bestError = Double.MAX_VALUE;
		// Starting at 0 makes the loop run at least once unless the target itself is within the
		// precision of zero.
		double estimatedDistance = 0.0;
		while (Math.abs(estimatedDistance - targetDistance) > getPrecisionBrakingDistance())
		{
			setSpeedStep(speedStep);
			estimateBrakingDistance();
			// Same distance that estimateBrakingDistance returns, worked out again from the last
			// sample.
			estimatedDistance = getLastSampling().milage - brakeApplicationMilage;
			getJPanelCalibrator().drawBrakingDistances(Scales.REAL, getMaxSpeed(),
			        new String[] { Messages.getString("CalibrationFunction1.86"), Messages.getString("CalibrationFunction1.87") },
			        new double[] { targetDistance, estimatedDistance });
			if (Math.abs(estimatedDistance - targetDistance) < Math.abs(bestError))
			{
				bestError = estimatedDistance - targetDistance;
				bestCV = cvValue;
			}
			if ((Math.abs(estimatedDistance - targetDistance)) > getPrecisionBrakingDistance())
			{
				// Up to four corrections; the fifth miss throws with the best CV.
				if (++retry > CALIBRATIONMAXITERATION)
					throw (new CVPrecisionException(String.format(Messages.getString("CalibrationFunction1.7"), cvIndex, bestError + targetDistance, speedStep, bestCV,
					        bestError), bestCV, bestError));
				// The first pass goes through the origin: CV 10 stopping in 400 for a target of
				// 500 gives coefB = 0.025, coefA = 0 and a next CV of round(12.5) = 13.
				double coefB = (double) (lastTryCVValue - cvValue) / (lastTryDistance - estimatedDistance);
				double coefA = (double) cvValue - (estimatedDistance * coefB);
				lastTryCVValue = cvValue;
				Logger.logln("calibrator", "Corrected CV value: %.2f", targetDistance * coefB + coefA);
				cvValue = (int) Math.round(targetDistance * coefB + coefA);
				// Rounding repeated the last CV, so the method stops with the best one.
				if (cvValue == lastTryCVValue)
				{
					cvValue += cvValue > targetDistance * coefB + coefA ? -1 : 1;
					retry = CALIBRATIONMAXITERATION;
					throw (new CVPrecisionException(String.format(Messages.getString("CalibrationFunction1.7"), cvIndex, bestError + targetDistance, speedStep, bestCV,
					        bestError), bestCV, bestError));
				}
				lastTryDistance = estimatedDistance;
				if (cvValue > 255) cvValue = 255;
				if (cvValue <= 0) cvValue = 1;
				Logger.logln("calibrator", Messages.getString("CalibrationFunction1.89"), cvIndex, cvValue);
				setDCCConfigurationVariable(cvIndex, cvValue, 255);
				res = cvValue;
				if (isResetRequired) reset();
			}
		}
		// The error is taken against getBrakingDistance(); the summary also shows the distance and
		// the error divided by the selected target's scale ratio.
		double error = Math.abs(estimatedDistance - getBrakingDistance());
		addSummary(String.format(Messages.getString("CalibrationFunction1.2"), estimatedDistance, estimatedDistance
		        / Main.getSdmuData().getSelectedSDMUTarget().getScale().getScaleRatio(),
		        Main.getSdmuData().getSelectedSDMUTarget().getScale(),
		        (int) Main.getSdmuData().getSelectedSDMUTarget().getScale().getScaleRatio(), error, (100 * error)
		                / Main.getSdmuData().getSelectedSDMUTarget().getScale().getScaleRatio(), Main.getSdmuData().getSelectedSDMUTarget().getScale(),
		        (int) Main.getSdmuData().getSelectedSDMUTarget().getScale().getScaleRatio()));
		return (res);
	}

	/**
	 * Runs one braking trial: the callback applies the brake and releases the semaphore when the
	 * engine stops, or at once if no brake was applied in the window, and the result is the
	 * mileage from the brake point to the last sample. Marker -1 or -2 throws, and -3 waits for
	 * the link, resends step 28 and runs the trial again.
	 */
	protected double estimateBrakingDistance() throws Exception
	{
		// True so samples keep being handled after the window, since the stop can come after its
		// last sample.
		resetSamplingWindow(true);
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.90"));
		// Draining first drops any leftover permits, so acquire waits for this trial's release.
		brakeDistanceEstimationCompleted.drainPermits();
		brakeDistanceEstimationCompleted.acquire();
		Toolkit.getDefaultToolkit().beep();
		if (brakeApplicationMilage == -1)
			throw new Exception(Messages.getString("CalibrationFunction1.91"));
		else if (brakeApplicationMilage == -2)
			throw new Exception(Messages.getString("CalibrationFunction1.92"));
		else if (brakeApplicationMilage == -3)
		{
			Logger.logln(
			        "calibrator",
			        "Wait for completion of SDMU connexion restauration before restarting estimation",
			        Misc.createSimpleAttributeSet(Color.orange, false, false));
			sdmuConnectedSemaphore.drainPermits();
			sdmuConnectedSemaphore.acquire();
			Logger.logln("calibrator", Messages.getString("CalibrationFunction1.26"), Misc.createSimpleAttributeSet(Color.orange, false, false));
			setSpeedStep(28);
			return (estimateBrakingDistance());
		}
		double dbr = getLastSampling().milage - brakeApplicationMilage;
		Logger.logln("calibrator", Messages.getString("CalibrationFunction1.93"), dbr, dbr / Main.getSdmuData().getSelectedSDMUTarget().getScale().getScaleRatio(),
		        Main.getSdmuData().getSelectedSDMUTarget().getScale(),
		        (int) Main.getSdmuData().getSelectedSDMUTarget().getScale().getScaleRatio());
		return (dbr);
	}

	public int getMaxSpeed()
	{
		// Max speed, default 140, sets every speed target, the plot and dial ranges, and the
		// braking target curve.
		return (getCalibrator().getCalibratorCommander().getMetaData(METAMAXSPEED, 140));
	}

	public int getSpeedUpCount()
	{
		// Samples, default 5, that open each window and are left out of the average.
		return (getCalibrator().getCalibratorCommander().getMetaData(METASPEEDUPCOUNT, 5));
	}

	public int getMaxSamplingCount()
	{
		// Averaged samples per window, default 10.
		return (getCalibrator().getCalibratorCommander().getMetaData(METASAMPLINGCOUNT, 10));
	}

	public boolean isCancelWarmup()
	{
		return (getCalibrator().getCalibratorCommander().getMetaData(METACANCELWARMUP, false));
	}

	public double getPrecisionSpeed()
	{
		// Allowed speed error, default 1.0, used for the speed stop test, the stalled-speed test
		// and the target band.
		return (Double) (getCalibrator().getCalibratorCommander().getMetaData(METAPRECISION, 1.));
	}

	public int getPrecisionBrakingDistance()
	{
		// Allowed braking distance error, default 10.
		return (getCalibrator().getCalibratorCommander().getMetaData(METAPRECISIONBR, 10));
	}

	public boolean isForceVMaxCalibration()
	{
		return (getCalibrator().getCalibratorCommander().getMetaData(METAFORCEVMAXCALIBRATION, false));
	}

	public int getBrakingDistance()
	{
		// Target braking distance, default 500, used both for CV4 tuning and for the deceleration
		// curve drawn at brake time.
		return (getCalibrator().getCalibratorCommander().getMetaData(METABRAKINGDISTANCE, 500));
	}
}
