/*
 * Base class for calibration routines. It keeps a weak link to the calibrator and drives the train
 * through the calibrator's commander by sending speed steps, CV writes and power resets, and it
 * records the latest speed sample passed in through onSDMUInformationReceived. Direction and reset
 * length are stored in the commander's metadata, so they are read back from there rather than from
 * fields. attach must be called before any command, and after abort the command methods only log
 * that they were skipped. Summary text accumulates across calls.
 */
package com.d2002.sdmu.calibrator;

import com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection;
import com.d2002.commandstationinterface.dcc.EDCCDirection;
import com.d2002.commandstationinterface.dcc.EDCCMode;
import com.d2002.commandstationinterface.dcc.EDCCSpeedStepMode;
import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.sdmu.Main;
import com.d2002.sdmu.SDMUInformation;
import com.d2002.sdmu.calibrator.calibration.type1.CalibrationFunction1;
import com.d2002.sdmu.calibrator.calibration.type1.JPanelCalibrator;
import com.d2002.sdmu.resources.Messages;

import java.awt.Color;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;

public abstract class AbstractCalibrationFunction implements ICalibration {
	/**
	 * Both metadata keys are built from CalibrationFunction1's canonical name, so every subclass
	 * reads and writes the same stored direction and reset length.
	 */
	public static final String METADIRECTION = CalibrationFunction1.class.getCanonicalName() + ".direction";
	public static final String METARESETLENGTH = CalibrationFunction1.class.getCanonicalName() + ".resetlength";

	/**
	 * The weak reference does not keep the calibrator alive; getCalibrator returns null once it is
	 * collected, and throws NullPointerException if attach was never called.
	 */
	private WeakReference<ICalibrator> calibratorWR;

	/**
	 * -1 means not loaded yet; getResetDelay fills it from metadata on first use.
	 */
	private int resetDelay = -1;
	private int lastSpeedStep = 0;
	private JPanelCalibrator jPanelCalibrator;
	private SDMUInformation lastSampling = null;
	private int sampleCount = 0;
	/**
	 * Set by abort and cleared nowhere in this class; setDirection, setSpeedStep and
	 * setDCCConfigurationVariable then do nothing, and the stopTheTrain loop ends.
	 */
	private boolean aborted = false;
	private String summary = "";
	
	public AbstractCalibrationFunction() {
	}

	@Override
	public void attach(ICalibrator calibrator) {
		calibratorWR = new WeakReference<ICalibrator>(calibrator);
	}

	public ICalibrator getCalibrator() {
		return calibratorWR.get();
	}

	@Override
	public void abort() {
		aborted = true;
	}
	
	public EDCCDirection getDirection() {
		// Returns FORWARD when no direction has been stored.
		return (EDCCDirection) getCalibrator().getCalibratorCommander().getMetaData(METADIRECTION, EDCCDirection.FORWARD);
	}

	/**
	 * Sets the direction; null toggles the current direction.
	 * 
	 * @param direction
	 */
	public void setDirection(EDCCDirection direction) {
		if(aborted) {
			Logger.logln(ICalibrator.LOGCALIBRATOR, "Command skiped");
			return;
		}
		if (direction == null) {
			switch (getDirection()) {
			case FORWARD:
				direction = EDCCDirection.REVERSE;
				break;
			case REVERSE:
				direction = EDCCDirection.FORWARD;
				break;
			}
		}
		// This only stores the direction; it reaches the track with the next setSpeedStep, which
		// reads it back through getDirection.
		getCalibrator().getCalibratorCommander().setMetaData(METADIRECTION, direction);
	}

	public int getSpeedStep() {
		return lastSpeedStep;
	}

	public void setSpeedStep(int speestep) throws Exception {
		if(aborted) {
			Logger.logln(ICalibrator.LOGCALIBRATOR, "Command skiped");
			return;
		}
		Logger.logln(ICalibrator.LOGCALIBRATOR, Messages.getString("AbstractCalibrationFunction.2"), speestep); 
		// Always sent in 28-step mode; lastSpeedStep is updated only after the commander call
		// returns without throwing.
		getCalibrator().getCalibratorCommander()
				.setSpeedStep(DCCSpeedAndDirection.buildFromNumericValue(EDCCSpeedStepMode.STEP28, getDirection(), speestep));
		lastSpeedStep = speestep;
	}

	public void setDCCConfigurationVariable(int CV, int value, int mask) throws Exception {
		if(aborted) {
			Logger.logln(ICalibrator.LOGCALIBRATOR, "Command skiped");
			return;
		}
		Logger.logln(ICalibrator.LOGCALIBRATOR, Messages.getString("AbstractCalibrationFunction.3b"), CV, value, mask);
		getCalibrator().getCalibratorCommander().setDCCConfigurationVariable(CV, value, mask);
		// Fixed 150 ms pause after each write before the caller's next command.
		Misc.waitTimeout(150);
	}

	public int getResetDelay() {
		if (resetDelay == -1) {
			// Example: with nothing stored, the first call yields 150 and caches it, so later
			// calls skip the metadata lookup.
			resetDelay = getCalibrator().getCalibratorCommander().getMetaData(METARESETLENGTH, 150);
		}
		return resetDelay;
	}

	public void setResetDelay(int resetDelay) {
		this.resetDelay = resetDelay;
		// Also written to metadata so the value lives in the commander and not only in this
		// object.
		getCalibrator().getCalibratorCommander().setMetaData(METARESETLENGTH, resetDelay);
	}

	/**
	 * Sets speed step 0 and waits until the measured speed is zero.
	 * 
	 * @param timeout timeout in ms, 0 or less waits without limit
	 * @return true if the train stopped before the timeout
	 * @throws Exception
	 */
	public boolean stopTheTrain(long timeout) throws Exception {
		if(timeout <= 0) {
			timeout = Long.MAX_VALUE;
		}
		setSpeedStep(0);
		Logger.log(ICalibrator.LOGCALIBRATOR, Messages.getString("AbstractCalibrationFunction.4")); 
		int resent = 0;
		// Ends on a zero-speed sample, a used-up timeout or an abort; if the latest sample already
		// reports zero, no poll happens and only the stop command is sent.
		while ((lastSampling == null || lastSampling.speed != 0) && timeout > 0 && !aborted) {
			Misc.waitTimeout(1000);
			if (Main.getSdmu().isOpen()) {
				Logger.log(ICalibrator.LOGCALIBRATOR, ".");
			} else {
				Logger.log(ICalibrator.LOGCALIBRATOR, ":");
			}
			timeout -= 1000;
			// While the SDMU connection is closed this waits without limit, the timeout does not
			// shrink during that wait, and disconnected polls do not count towards the resend.
			if (!Main.getSdmu().isOpen()) {
				Logger.logln(ICalibrator.LOGCALIBRATOR, "");
				Logger.log(ICalibrator.LOGCALIBRATOR, Messages.getString("AbstractCalibrationFunction.8"),  //$NON-NLS-1$
						Misc.createSimpleAttributeSet(Color.orange, false, false));
				while (!Main.getSdmu().isOpen()) {
					Misc.waitTimeout(1000);
				}
			} else {
				resent++;
			}
			// After five connected polls without a stop, speed step 0 is sent again and the count
			// restarts.
			if (resent == 5) {
				Logger.logln(ICalibrator.LOGCALIBRATOR, "");
				Logger.log(ICalibrator.LOGCALIBRATOR, Messages.getString("AbstractCalibrationFunction.10"),  //$NON-NLS-1$
						Misc.createSimpleAttributeSet(Color.orange, false, false));
				resent = 0;
				setSpeedStep(0);
			}
		}
		Logger.logln(ICalibrator.LOGCALIBRATOR, "");
		// Example: a timeout of 2500 allows three polls (1500, 500, -500); a zero speed seen on the
		// third still counts as stopped.
		if (lastSampling != null && lastSampling.speed == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Switches the power off and on again.
	 */
	public void reset() {
		try {
			Logger.logln(ICalibrator.LOGCALIBRATOR, Messages.getString("AbstractCalibrationFunction.12")); 
			getCalibrator().getCalibratorCommander().setDCCMode(EDCCMode.POWER_OFF);
			// Power stays off for getResetDelay ms (150 by default), and then a fixed 2500 ms wait
			// follows power-on before returning.
			Misc.waitTimeout(getResetDelay());
			getCalibrator().getCalibratorCommander().setDCCMode(EDCCMode.NORMAL);
			Misc.waitTimeout(2500);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public SDMUInformation getLastSampling() {
		return lastSampling;
	}
	
	public int getSampleCount() {
		return sampleCount;
	}

	public void resetSampleCount() {
		sampleCount = 0;
	}

	@Override
	public void onSDMUInformationReceived(SDMUInformation info) {
		// Called for each incoming sample; stopTheTrain polls lastSampling, and sampleCount grows
		// until resetSampleCount is called.
		lastSampling = info;
		sampleCount++;
	}

	public JPanelCalibrator getJPanelCalibrator() {
		// Built once on first request and reused on later calls.
		if (jPanelCalibrator == null) {
			jPanelCalibrator = new JPanelCalibrator();
			jPanelCalibrator.setOpaque(false);
			jPanelCalibrator.getJSpeedDial()
					.setBorder(BorderFactory.createTitledBorder(Messages.getString("AbstractCalibrationFunction.14")));
			jPanelCalibrator.getJGraph()
					.setBorder(BorderFactory.createTitledBorder(Messages.getString("AbstractCalibrationFunction.15")));
			jPanelCalibrator.getJPanelVhighmid()
					.setBorder(BorderFactory.createTitledBorder(Messages.getString("AbstractCalibrationFunction.16")));
			jPanelCalibrator.getJXYPlotSpeedGraph()
					.setBorder(BorderFactory.createTitledBorder(Messages.getString("AbstractCalibrationFunction.17")));
			jPanelCalibrator.getJSpeedDial()
					.setBorder(BorderFactory.createTitledBorder(Messages.getString("AbstractCalibrationFunction.14")));
		}
		return jPanelCalibrator;
	}

	@Override
	public void addSummary(String summary) {
		String currentSummary = this.summary;
		this.summary = currentSummary + summary;
	}
	
	@Override
	public void addSummary(String summary, Object... args) {
		String currentSummary = this.summary;
		// args are applied with String.format to this fragment only, not to text already gathered.
		this.summary = currentSummary + String.format(summary, args);
	}
	
	@Override
	public String getSummary() {
		return summary;
	}
	
}
