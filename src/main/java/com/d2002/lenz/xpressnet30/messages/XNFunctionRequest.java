package com.d2002.lenz.xpressnet30.messages;

import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.ExAddressNotSupported;

/**
 * Function group (E4 20 AH AL 000 F0 F4 F3 F2 F1, E4 21 ... 0000 F8..F5, E4 22 ... 0000 F12..F9).
 */
public class XNFunctionRequest extends AbstractXNMessageOutgoing {

	/**
	 * Masks of the functions of groups 1, 2 and 3, bit n for function Fn.
	 */
	public static final int[] GROUPMASKS = { 0x001F, 0x01E0, 0x1E00 };

	/**
	 * @param group 0..2 for F0-F4, F5-F8, F9-F12.
	 * @param functions State of all functions, bit n for function Fn.
	 */
	public XNFunctionRequest(DCCAddress address, int group, int functions) throws ExAddressNotSupported {
		super(true, null, 0xE4, 0x20 + group, toXNAddress(address)[0], toXNAddress(address)[1], toBits(group, functions));
	}

	private static int toBits(int group, int functions) {
		if (group == 0) {
			return ((functions & 0x01) << 4) | ((functions >> 1) & 0x0F);
		}
		return (functions >> (group == 1 ? 5 : 9)) & 0x0F;
	}
}
