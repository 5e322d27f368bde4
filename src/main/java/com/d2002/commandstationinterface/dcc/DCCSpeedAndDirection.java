/*
 * Immutable value for a decoder's speed state, built only through its two factories. Instances
 * compare by all four fields, so a state can be cached and checked for change.
 */
package com.d2002.commandstationinterface.dcc;

import java.security.InvalidParameterException;

/**
 * Speed step, direction and speed step mode of a decoder. The numeric value is the running step:
 * 0 is stop, then 1..14, 1..28 or 1..126. An emergency stop has value 0.
 */
public class DCCSpeedAndDirection {

	private EDCCSpeedStepMode speedStepMode;
	private EDCCDirection direction;
	private int numericValue;
	private boolean emergencyStop;

	/**
	 * Private, so only the factories build instances: a running value always lies in range, and an
	 * emergency stop always has value 0.
	 */
	private DCCSpeedAndDirection(EDCCSpeedStepMode speedStepMode, EDCCDirection direction, int numericValue, boolean emergencyStop) {
		this.speedStepMode = speedStepMode;
		this.direction = direction;
		this.numericValue = numericValue;
		this.emergencyStop = emergencyStop;
	}

	/**
	 * @param numericValue 0 (stop) up to 14, 28 or 126 according to the mode.
	 */
	public static DCCSpeedAndDirection buildFromNumericValue(EDCCSpeedStepMode speedStepMode, EDCCDirection direction, int numericValue) {
		// Each mode has its own limit. For example, 27 is accepted in STEP28 but rejected in
		// STEP14 (maximum 14), and 127 is rejected even in STEP128 (maximum 126).
		int max = speedStepMode.getMaximumStep();
		if (numericValue < 0 || numericValue > max) {
			throw new InvalidParameterException(String.format("Speed step %d out of range [0..%d] in mode %s", numericValue, max, speedStepMode));
		}
		return new DCCSpeedAndDirection(speedStepMode, direction, numericValue, false);
	}

	public static DCCSpeedAndDirection buildEmergencyStop(EDCCSpeedStepMode speedStepMode, EDCCDirection direction) {
		// No range check is needed because the value is fixed at 0; the flag alone tells this from
		// a plain stop.
		return new DCCSpeedAndDirection(speedStepMode, direction, 0, true);
	}

	public int getNumericValue() {
		return numericValue;
	}

	public EDCCDirection getDirection() {
		return direction;
	}

	public EDCCSpeedStepMode getSpeedStepMode() {
		return speedStepMode;
	}

	public boolean isEmergencyStop() {
		return emergencyStop;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DCCSpeedAndDirection)) {
			return false;
		}
		DCCSpeedAndDirection sd = (DCCSpeedAndDirection) obj;
		// The emergency flag is compared too, so an emergency stop is not equal to an ordinary
		// stop at value 0.
		return speedStepMode == sd.speedStepMode && direction == sd.direction && numericValue == sd.numericValue && emergencyStop == sd.emergencyStop;
	}

	@Override
	public int hashCode() {
		// The value is at most 126, so adding 128 for the flag cannot collide with it. For
		// example, STEP28 REVERSE (ordinals 1 and 1) gives 32*256 = 8192, so speed 10 hashes to
		// 8202 and an emergency stop to 8320.
		return (speedStepMode.ordinal() * 31 + direction.ordinal()) * 256 + numericValue + (emergencyStop ? 128 : 0);
	}

	@Override
	public String toString() {
		return String.format("%s %s %s", speedStepMode, direction, emergencyStop ? "EMERGENCY STOP" : Integer.toString(numericValue));
	}
}
