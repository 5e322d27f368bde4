package com.d2002.commandstationinterface;

/**
 * Listener of a command station interface. Events are dispatched by method name, so a listener
 * must keep these names and parameter lists.
 */
public interface ICommandStationInterfaceListener {

	/**
	 * The CSI changed its state.
	 */
	public void onStateChange(ECommandStationInterfaceState state);

	/**
	 * The CSI met an exception in one of its own threads or connectors.
	 */
	public void onInternalException(Exception e);
}
