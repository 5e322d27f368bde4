package com.d2002.commandstationinterface.dcc;

/**
 * Speed step modes: 14, 28 or 128 steps (126 running steps).
 */
public enum EDCCSpeedStepMode {
	STEP14(14),
	STEP28(28),
	STEP128(126);

	private final int maximumStep;

	private EDCCSpeedStepMode(int maximumStep) {
		this.maximumStep = maximumStep;
	}

	/**
	 * Speed 0 is stop; the highest running step is 14, 28 or 126.
	 */
	public int getMaximumStep() {
		return maximumStep;
	}
}
