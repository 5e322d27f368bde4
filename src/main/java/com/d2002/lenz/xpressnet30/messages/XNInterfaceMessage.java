package com.d2002.lenz.xpressnet30.messages;

/**
 * Message of the PC interface itself (01 xx): 01 04 acknowledges a command the command station
 * does not answer; the others tell of a failure.
 */
public class XNInterfaceMessage extends AbstractXNMessageIncoming {

	public XNInterfaceMessage(int[] data) {
		super(data, 0x01);
	}

	public boolean isAcknowledge() {
		return getData()[1] == 0x04;
	}

	@Override
	public String toString() {
		switch (getData()[1]) {
		case 0x01:
			return "Error between interface and PC";
		case 0x02:
			return "Error between interface and command station";
		case 0x03:
			return "Unknown communication error";
		case 0x04:
			return "Command successfully received";
		case 0x05:
			return "Command station no longer provides a timeslot";
		case 0x06:
			return "Buffer overflow in the interface";
		default:
			return super.toString();
		}
	}
}
