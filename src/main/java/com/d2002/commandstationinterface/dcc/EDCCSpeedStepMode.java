package com.d2002.commandstationinterface.dcc;

/**
 * Speed step modes: 14, 28 or 128 steps (126 running steps).
 */
public enum EDCCSpeedStepMode {
	STEP14,
	STEP28,
	STEP128
}
