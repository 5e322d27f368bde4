package com.d2002.lenz.xpressnet30.messages;

import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.EDCCAddressType;
import com.d2002.commandstationinterface.dcc.ExAddressNotSupported;
import com.d2002.commandstationinterface.messages.AbstractMessageIncoming;

/**
 * An XpressNet frame from the command station or the interface: header, data bytes and XOR byte,
 * as the CSI's decode gives it.
 */
public abstract class AbstractXNMessageIncoming extends AbstractMessageIncoming {

	/**
	 * @param header Header the frame must have.
	 * @param identifications First data bytes, one of which the frame must have; none: any.
	 * @throws IllegalArgumentException When the frame is of another kind.
	 */
	protected AbstractXNMessageIncoming(int[] data, int header, int... identifications) {
		super(data);
		if (data.length != (header & 0x0F) + 2 || data[0] != header) {
			throw new IllegalArgumentException("Not a " + getClass().getSimpleName());
		}
		for (int identification : identifications) {
			if (data[1] == identification) {
				return;
			}
		}
		if (identifications.length > 0) {
			throw new IllegalArgumentException("Not a " + getClass().getSimpleName());
		}
	}

	/**
	 * Reads the locomotive address bytes AH AL at offset: a non-zero AH gives a long address.
	 */
	protected DCCAddress getAddress(int offset) throws ExAddressNotSupported {
		int ah = getData()[offset];
		int al = getData()[offset + 1];
		if (ah == 0) {
			return DCCAddress.newInstance(EDCCAddressType.MF7, al);
		}
		return DCCAddress.newInstance(EDCCAddressType.MF14, ((ah & 0x3F) << 8) | al);
	}
}
