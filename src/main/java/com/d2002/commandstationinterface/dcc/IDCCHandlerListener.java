package com.d2002.commandstationinterface.dcc;

/**
 * Listener of a controller handler: the controller events of IDCCListener for the handler's own
 * controller, without the controller argument. The status is the one seen by the handler
 * (OUTOFCONTROL while another handler holds the control).
 */
public interface IDCCHandlerListener {

	public void onDCCControllerStatusChange(EDCCControllerStatus status);

	public void onDCCAddressChange(DCCAddress address);

	public void onDCCConsistAddressChange(DCCAddressConsist consistAddress);

	public void onDCCNameChange(String name);

	public void onDCCSpeedAndDirectionChange(DCCSpeedAndDirection speedAndDirection);

	/**
	 * @param functions State of all functions, bit n for function Fn.
	 */
	public void onDCCFunctionStateChange(int functions);

	public void onDCCConfigurationVariableChange(int CV, int value, int mask);
}
