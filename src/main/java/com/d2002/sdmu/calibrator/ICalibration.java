/*
 * Contract for one calibration routine: a calibrator attaches itself, start runs the routine and
 * abort stops it. The on... callbacks deliver speed samples, connection changes and
 * command-station events. Wizard panels and a growing text summary expose the routine to the UI.
 */
package com.d2002.sdmu.calibrator;

import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection;
import com.d2002.commandstationinterface.dcc.EDCCMode;
import com.d2002.misc.swing2.wizard.JPanelWizard;
import com.d2002.sdmu.SDMUInformation;

public interface ICalibration {
	public void attach(ICalibrator calibrator);
	
	public JPanelWizard[] getJPanelWizardArray();
	
	public void start() throws Exception;
	
	public void abort();
	
	public void onSDMUInformationReceived(SDMUInformation info);
	
	public void onConnectionLost();
	
	public void onConnectionRestored();
	
	public void onConnectionOpening();
	
	public void onDCCConfigurationVariableChanged(int CV,int value,int mask);
	
	public void onDCCModeChanged(EDCCMode mode);
	
	public void onStateChange(ECommandStationInterfaceState state);
	
	public void onSpeedStepChanged(DCCSpeedAndDirection direction);
	
	public String getSummary();
	
	public void addSummary(String summary);
	
	public void addSummary(String summary,Object... args);

}
