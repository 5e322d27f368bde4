package com.d2002.lenz.xpressnet30.messages;

import com.d2002.commandstationinterface.messages.AbstractMessageIncoming;

/**
 * Bytes written by the user, sent as they are (with the length nibble and the XOR byte); whatever
 * the command station answers is handled as an unrequested message.
 */
public class XNRawRequest extends AbstractXNMessageOutgoing {

	public XNRawRequest(int[] data) {
		super(false, null, data);
	}

	@Override
	public Class<? extends AbstractMessageIncoming>[] getAnswerClasses() {
		return null;
	}
}
