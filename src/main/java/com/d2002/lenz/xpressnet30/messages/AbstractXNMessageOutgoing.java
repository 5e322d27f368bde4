package com.d2002.lenz.xpressnet30.messages;

import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.ExAddressNotSupported;
import com.d2002.commandstationinterface.messages.AbstractMessageIncoming;
import com.d2002.commandstationinterface.messages.AbstractMessageOutgoing;
import com.d2002.lenz.xpressnet30.XN3Helper;

/**
 * An XpressNet request: the header byte and the data bytes. The CSI's encode sets the number of
 * data bytes in the low nibble of the header and adds the XOR byte.
 * <p>
 * Besides its own answers, every request accepts the error answers of the command station and of
 * the interface (XNCommandStationError, XNInterfaceMessage), so that it fails at once instead of
 * waiting for its timeout; check tells whether the answer is such an error. The interface's
 * "command successfully received" answers only the requests that are acknowledged.
 */
public abstract class AbstractXNMessageOutgoing extends AbstractMessageOutgoing {

	private final boolean acknowledged;
	private final Class<? extends AbstractMessageIncoming>[] answerClasses;

	@SuppressWarnings("unchecked")
	protected AbstractXNMessageOutgoing(boolean acknowledged, Class<? extends AbstractMessageIncoming> answerClass, int... data) {
		super(data);
		this.acknowledged = acknowledged;
		answerClasses = answerClass == null ? new Class[] { XNCommandStationError.class, XNInterfaceMessage.class } : new Class[] { answerClass, XNCommandStationError.class, XNInterfaceMessage.class };
	}

	@Override
	public Class<? extends AbstractMessageIncoming>[] getAnswerClasses() {
		return answerClasses;
	}

	@Override
	public boolean isAnswer(AbstractMessageIncoming msg) {
		if (msg instanceof XNInterfaceMessage && ((XNInterfaceMessage) msg).isAcknowledge()) {
			return acknowledged;
		}
		return true;
	}

	/**
	 * Locomotive address bytes AH AL: AH 0 and AL 1..99 for a short address, AH 0xC0 plus the high
	 * bits and AL the low bits for a long address 100..9999.
	 */
	protected static int[] toXNAddress(DCCAddress address) throws ExAddressNotSupported {
		XN3Helper.toGUIAddress(address);
		int value = address.getAddressValue();
		switch (address.getAddressType()) {
		case MF7:
			return new int[] { 0x00, value };
		default:
			return new int[] { 0xC0 | (value >> 8), value & 0xFF };
		}
	}
}
