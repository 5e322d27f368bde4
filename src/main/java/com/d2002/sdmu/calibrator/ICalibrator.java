/*
 * Gives a calibration access to its routine, the commander that drives the train and the main
 * frame; LOGCALIBRATOR names the log channel.
 */
package com.d2002.sdmu.calibrator;

import com.d2002.sdmu.JSDMUFrame;

public interface ICalibrator {

	public static final String LOGCALIBRATOR = "calibrator";
	
	public ICalibration getCalibration();
	public ICalibratorCommander getCalibratorCommander();
	public JSDMUFrame getJSDMUFrame();

}
