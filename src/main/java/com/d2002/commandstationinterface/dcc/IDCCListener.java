package com.d2002.commandstationinterface.dcc;

import com.d2002.commandstationinterface.ICommandStationInterfaceListener;

/**
 * Listener of a DCC command station interface. Events are dispatched by method name.
 */
public interface IDCCListener extends ICommandStationInterfaceListener {

	public void onDCCModeChange(EDCCMode mode);

	public void onDCCControllerAddedDeleted(DCCController controller, boolean added);

	public void onDCCHandlerAddedDeleted(DCCControllerHandler handler, boolean added);

	public void onDCCControllerStatusChange(DCCController controller, EDCCControllerStatus status);

	public void onDCCAddressChange(DCCController controller, DCCAddress address);

	public void onDCCConsistAddressChange(DCCController controller, DCCAddressConsist consistAddress);

	public void onDCCNameChange(DCCController controller, String name);

	public void onDCCSpeedAndDirectionChange(DCCController controller, DCCSpeedAndDirection speedAndDirection);

	/**
	 * @param functions State of all functions, bit n for function Fn.
	 */
	public void onDCCFunctionStateChange(DCCController controller, int functions);

	/**
	 * @param controller Null for the decoder on the service track.
	 */
	public void onDCCConfigurationVariableChange(DCCController controller, int CV, int value, int mask);
}
