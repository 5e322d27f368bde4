package com.d2002.lenz.xpressnet30.messages;

/**
 * XpressNet address (slot) of the PC interface (F2 01 AA).
 */
public class XNInterfaceAddress extends AbstractXNMessageIncoming {

	public XNInterfaceAddress(int[] data) {
		super(data, 0xF2, 0x01);
	}

	public int getSlot() {
		return getData()[2];
	}
}
