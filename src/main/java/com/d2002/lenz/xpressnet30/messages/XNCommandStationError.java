package com.d2002.lenz.xpressnet30.messages;

/**
 * Error answer of the command station: 61 80 transfer error, 61 81 command station busy, 61 82
 * instruction not supported.
 */
public class XNCommandStationError extends AbstractXNMessageIncoming {

	public XNCommandStationError(int[] data) {
		super(data, 0x61, 0x80, 0x81, 0x82);
	}

	public boolean isNotSupported() {
		return getData()[1] == 0x82;
	}

	@Override
	public String toString() {
		switch (getData()[1]) {
		case 0x80:
			return "XpressNet transfer error";
		case 0x81:
			return "XpressNet command station busy";
		default:
			return "XpressNet instruction not supported";
		}
	}
}
