/*
 * Gives every listener callback an empty body, so a subclass overrides only the events it handles.
 * Being abstract, the class is used only through such a subclass.
 */
package com.d2002.commandstationinterface.dcc;

import com.d2002.commandstationinterface.ECommandStationInterfaceState;

/**
 * IDCCListener doing nothing, to extend for the events of interest.
 */
public abstract class DCCListenerAdapter implements IDCCListener {

	/**
	 * onStateChange and onInternalException are not declared in IDCCListener, so they come from
	 * ICommandStationInterfaceListener; the other callbacks are the DCC events.
	 */
	@Override
	public void onStateChange(ECommandStationInterfaceState state) {
	}

	@Override
	public void onInternalException(Exception e) {
	}

	@Override
	public void onDCCModeChange(EDCCMode mode) {
	}

	@Override
	public void onDCCControllerAddedDeleted(DCCController controller, boolean added) {
	}

	@Override
	public void onDCCHandlerAddedDeleted(DCCControllerHandler handler, boolean added) {
	}

	@Override
	public void onDCCControllerStatusChange(DCCController controller, EDCCControllerStatus status) {
	}

	@Override
	public void onDCCAddressChange(DCCController controller, DCCAddress address) {
	}

	@Override
	public void onDCCConsistAddressChange(DCCController controller, DCCAddressConsist consistAddress) {
	}

	@Override
	public void onDCCNameChange(DCCController controller, String name) {
	}

	@Override
	public void onDCCSpeedAndDirectionChange(DCCController controller, DCCSpeedAndDirection speedAndDirection) {
	}

	@Override
	public void onDCCFunctionStateChange(DCCController controller, int functions) {
	}

	/**
	 * Per IDCCListener, the controller argument is null for the decoder on the service track, so
	 * an override must allow for that.
	 */
	@Override
	public void onDCCConfigurationVariableChange(DCCController controller, int CV, int value, int mask) {
	}
}
