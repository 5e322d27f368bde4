package com.d2002.commandstationinterface.dcc;

/**
 * Status of a controller: CONTROL when this program drives the decoder, OUTOFCONTROL when
 * another handler or device does.
 */
public enum EDCCControllerStatus {
	NOTFOUND,
	NOTSUPPORTED,
	OUTOFCONTROL,
	CONTROL,
	OFFLINE,
	DELETED
}
