package com.d2002.lenz.xpressnet30.messages;

import com.d2002.commandstationinterface.dcc.EDCCMode;
import com.d2002.commandstationinterface.dcc.EDCCServiceMode;
import com.d2002.commandstationinterface.dcc.ExDCCFunctionNotSupported;
import com.d2002.commandstationinterface.messages.AbstractMessageIncoming;

/**
 * Service mode read (22 11 register, 22 14 paged, 22 15 direct) or write (23 12 register, 23 17
 * paged, 23 16 direct) request on the service track. CVs 1..256 (256 sent as 0), registers 1..8.
 * The command station answers with the service mode entry broadcast; the result comes with
 * XNServiceModeResultRequest.
 */
public class XNServiceModeRequest extends AbstractXNMessageOutgoing {

	/**
	 * @param value Value to write, or null to read.
	 * @param cv CV number, or register number in register mode.
	 */
	public XNServiceModeRequest(EDCCServiceMode mode, int cv, Integer value) throws ExDCCFunctionNotSupported {
		super(true, XNBroadcast.class, toData(mode, cv, value));
	}

	private static int[] toData(EDCCServiceMode mode, int cv, Integer value) throws ExDCCFunctionNotSupported {
		if (cv < 1 || cv > (mode == EDCCServiceMode.REGISTER ? 8 : 256)) {
			throw new ExDCCFunctionNotSupported(String.format("CV %d in %s mode", cv, mode));
		}
		int command;
		switch (mode) {
		case REGISTER:
			command = value == null ? 0x11 : 0x12;
			break;
		case PAGED:
			command = value == null ? 0x14 : 0x17;
			break;
		default:
			command = value == null ? 0x15 : 0x16;
			break;
		}
		return value == null ? new int[] { 0x22, command, cv & 0xFF } : new int[] { 0x23, command, cv & 0xFF, value };
	}

	@Override
	public boolean isAnswer(AbstractMessageIncoming msg) {
		if (msg instanceof XNBroadcast) {
			return ((XNBroadcast) msg).getMode() == EDCCMode.SERVICE;
		}
		return super.isAnswer(msg);
	}
}
