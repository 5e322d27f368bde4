package com.d2002.commandstationinterface;

/**
 * State of a command station interface. The tester shows one lamp per constant, in this order.
 */
public enum ECommandStationInterfaceState {
	CLOSED,
	OPEN,
	OFFLINE
}
