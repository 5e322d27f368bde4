/*
 * Asks the command station for its status and names XNStatus as the class of the reply.
 */
package com.d2002.lenz.xpressnet30.messages;

/**
 * Command station status request (21 24).
 */
public class XNStatusRequest extends AbstractXNMessageOutgoing {

	public XNStatusRequest() {
		super(false, XNStatus.class, 0x21, 0x24);
	}
}
