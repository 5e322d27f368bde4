package com.d2002.commandstationinterface.dcc;

/**
 * DCC address forms with their value ranges: multi-function decoders with short (7 bit) or long
 * (14 bit) address, basic (9 bit) and extended (11 bit) accessory decoders.
 */
public enum EDCCAddressType {
	MF7(1, 127),
	MF14(0, 10239),
	BA9(0, 511),
	EA11(0, 2047);

	private int min;
	private int max;

	private EDCCAddressType(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}
}
