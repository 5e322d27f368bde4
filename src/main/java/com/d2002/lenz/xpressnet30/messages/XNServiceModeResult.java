package com.d2002.lenz.xpressnet30.messages;

/**
 * Answer to the service mode result request: 63 10 EE DD (register or paged mode) or 63 14 CV DD
 * (direct mode) with the data byte, or 61 11 ready, 61 12 short circuit, 61 13 data byte not
 * found, 61 1F busy.
 */
public class XNServiceModeResult extends AbstractXNMessageIncoming {

	public XNServiceModeResult(int[] data) {
		super(data, data[0] == 0x63 ? 0x63 : 0x61, data[0] == 0x63 ? new int[] { 0x10, 0x14 } : new int[] { 0x11, 0x12, 0x13, 0x1F });
	}

	public boolean hasValue() {
		return getData()[0] == 0x63;
	}

	public int getValue() {
		return getData()[3];
	}

	public boolean isBusy() {
		return getData()[1] == 0x1F;
	}

	public boolean isReady() {
		return getData()[0] == 0x61 && getData()[1] == 0x11;
	}

	@Override
	public String toString() {
		switch (hasValue() ? 0 : getData()[1]) {
		case 0x12:
			return "Programming: short circuit";
		case 0x13:
			return "Programming: data byte not found";
		default:
			return super.toString();
		}
	}
}
