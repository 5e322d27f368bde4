package com.d2002.lenz.xpressnet30.messages;

/**
 * Sets the XpressNet address (slot 1..31) of the PC interface (F2 01 AA).
 */
public class XNInterfaceAddressRequest extends AbstractXNMessageOutgoing {

	public XNInterfaceAddressRequest(int slot) {
		super(false, XNInterfaceAddress.class, 0xF2, 0x01, slot);
	}
}
