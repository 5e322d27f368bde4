package com.d2002.lenz.xpressnet30.messages;

/**
 * Command station software version request (21 21).
 */
public class XNVersionRequest extends AbstractXNMessageOutgoing {

	public XNVersionRequest() {
		super(false, XNVersion.class, 0x21, 0x21);
	}
}
