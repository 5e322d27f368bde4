package com.d2002.commandstationinterface.dcc;

/**
 * Operating modes of a command station.
 */
public enum EDCCMode {
	NORMAL,
	EMERGENCY,
	POWER_OFF,
	SERVICE;

	/**
	 * Bit set of the given modes, one bit per ordinal.
	 */
	public static long getCode(EDCCMode... modes) {
		long code = 0;
		for (EDCCMode mode : modes) {
			code |= 1L << mode.ordinal();
		}
		return code;
	}
}
