package com.d2002.lenz.xpressnet30.messages;

import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.ExAddressNotSupported;

/**
 * Another device now drives the locomotive (E3 40 AH AL).
 */
public class XNLocoTakenOver extends AbstractXNMessageIncoming {

	public XNLocoTakenOver(int[] data) {
		super(data, 0xE3, 0x40);
	}

	public DCCAddress getAddress() throws ExAddressNotSupported {
		return getAddress(2);
	}
}
