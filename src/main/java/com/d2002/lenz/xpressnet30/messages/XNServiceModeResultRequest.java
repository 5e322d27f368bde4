package com.d2002.lenz.xpressnet30.messages;

/**
 * Request for service mode results (21 10).
 */
public class XNServiceModeResultRequest extends AbstractXNMessageOutgoing {

	public XNServiceModeResultRequest() {
		super(false, XNServiceModeResult.class, 0x21, 0x10);
	}
}
