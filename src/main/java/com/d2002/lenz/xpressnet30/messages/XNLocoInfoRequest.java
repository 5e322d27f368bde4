/*
 * Builds the unacknowledged E3 00 request for a locomotive's state, whose answer is parsed as
 * XNLocoInfo.
 */
package com.d2002.lenz.xpressnet30.messages;

import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.ExAddressNotSupported;

/**
 * Locomotive information request (E3 00 AH AL).
 */
public class XNLocoInfoRequest extends AbstractXNMessageOutgoing {

	public XNLocoInfoRequest(DCCAddress address) throws ExAddressNotSupported {
		// Address 3 gives E3 00 00 03.
		super(false, XNLocoInfo.class, 0xE3, 0x00, toXNAddress(address)[0], toXNAddress(address)[1]);
	}
}
