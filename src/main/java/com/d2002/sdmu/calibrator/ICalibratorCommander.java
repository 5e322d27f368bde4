/*
 * Sends calibration commands to the track: speed with direction, power mode and, through the
 * inherited writer, configuration variables. Its metadata storage keeps settings such as direction
 * and reset length. attach and detach bind it to a calibrator.
 */
package com.d2002.sdmu.calibrator;

import com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection;
import com.d2002.commandstationinterface.dcc.EDCCMode;
import com.d2002.commandstationinterface.dcc.IDCCConfigurationVariableWriter;
import com.d2002.misc.IMetaDataProvider;
import com.d2002.misc.swing2.wizard.JPanelWizard;

public interface ICalibratorCommander extends IMetaDataProvider,
		IDCCConfigurationVariableWriter {

	public void attach(ICalibrator calibrator);
	
	public void detach();
	
	public JPanelWizard[] getJPanelWizardArray();
	
	public void setSpeedStep(DCCSpeedAndDirection directionAndSpeed) throws Exception;
	
	public void setDCCMode(EDCCMode mode) throws Exception;

}
