package com.d2002.commandstationinterface.dcc;

/**
 * Programming modes on the service track.
 */
public enum EDCCServiceMode {
	DIRECT,
	PAGED,
	REGISTER
}
