package com.d2002.lenz.xpressnet30.messages;

import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.ExAddressNotSupported;
import com.d2002.commandstationinterface.dcc.ExDCCFunctionNotSupported;

/**
 * Operations mode programming (E6 30 AH AL): byte write (EC|C C D) or bit write (E8|C C 1111DBBB),
 * C being CV - 1 (CV 1..1024).
 */
public class XNProgrammingOnMainRequest extends AbstractXNMessageOutgoing {

	/**
	 * @param bit Bit 0..7 to write (value 0 or 1), or -1 to write the byte value.
	 */
	public XNProgrammingOnMainRequest(DCCAddress address, int cv, int value, int bit) throws ExAddressNotSupported, ExDCCFunctionNotSupported {
		super(true, null, 0xE6, 0x30, toXNAddress(address)[0], toXNAddress(address)[1], (bit < 0 ? 0xEC : 0xE8) | (checkCV(cv) >> 8), (cv - 1) & 0xFF, bit < 0 ? value & 0xFF : 0xF0 | ((value & 1) << 3) | bit);
	}

	private static int checkCV(int cv) throws ExDCCFunctionNotSupported {
		if (cv < 1 || cv > 1024) {
			throw new ExDCCFunctionNotSupported(String.format("CV %d on main", cv));
		}
		return cv - 1;
	}
}
