package com.d2002.lenz.xpressnet30.messages;

import com.d2002.commandstationinterface.dcc.EDCCMode;
import com.d2002.commandstationinterface.dcc.ExDCCFunctionNotSupported;
import com.d2002.commandstationinterface.messages.AbstractMessageIncoming;

/**
 * Resume operations (21 81), emergency off (21 80, track power off) or emergency stop (80); the
 * command station answers with the broadcast of the new mode.
 */
public class XNTrackPowerRequest extends AbstractXNMessageOutgoing {

	private final EDCCMode mode;

	public XNTrackPowerRequest(EDCCMode mode) throws ExDCCFunctionNotSupported {
		super(false, XNBroadcast.class, toData(mode));
		this.mode = mode;
	}

	private static int[] toData(EDCCMode mode) throws ExDCCFunctionNotSupported {
		switch (mode) {
		case NORMAL:
			return new int[] { 0x21, 0x81 };
		case POWER_OFF:
			return new int[] { 0x21, 0x80 };
		case EMERGENCY:
			return new int[] { 0x80 };
		default:
			// XpressNet enters service mode with a programming request only
			throw new ExDCCFunctionNotSupported("setDCCMode " + mode);
		}
	}

	@Override
	public boolean isAnswer(AbstractMessageIncoming msg) {
		if (msg instanceof XNBroadcast) {
			return ((XNBroadcast) msg).getMode() == mode;
		}
		return super.isAnswer(msg);
	}
}
