/*
 * Travel direction of a decoder, stored in DCCSpeedAndDirection along with the speed step.
 */
package com.d2002.commandstationinterface.dcc;

public enum EDCCDirection {
	FORWARD,
	REVERSE
}
