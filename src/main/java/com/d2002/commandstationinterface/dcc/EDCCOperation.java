package com.d2002.commandstationinterface.dcc;

/**
 * Operations a command station may support.
 */
public enum EDCCOperation {
	addressChange,
	speedAndDirectionMF7,
	speedAndDirectionMF14,
	functionMF7,
	functionMF14,
	readCVDirectMode,
	readCVPageMode,
	readCVRegisterMode,
	writeCVDirectMode,
	writeCVPageMode,
	writeCVRegisterMode,
	writeCVOnMainTrack,
	updateCVOnMainTrack;

	/**
	 * Bit set of the given operations, one bit per ordinal.
	 */
	public static long getCode(EDCCOperation... operations) {
		long code = 0;
		for (EDCCOperation operation : operations) {
			code |= 1L << operation.ordinal();
		}
		return code;
	}
}
