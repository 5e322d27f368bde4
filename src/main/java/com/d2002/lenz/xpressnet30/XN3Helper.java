/*
 * Converts between DCC addresses and the decimal text shown to the user, checking each address
 * type's XpressNet range; toDCCAddress picks the type from the number alone.
 */
package com.d2002.lenz.xpressnet30;

import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.EDCCAddressType;
import com.d2002.commandstationinterface.dcc.ExAddressNotSupported;

/**
 * Conversions between DCC addresses and XpressNet locomotive addresses: 1..99 are short (MF7)
 * addresses, 100..9999 long (MF14) ones.
 */
public class XN3Helper {
	private static final int MAXSHORTADDRESS = 99;
	private static final int MAXLONGADDRESS = 9999;

	//GUI address
	public static String toGUIAddress(DCCAddress address) throws ExAddressNotSupported {
		int value = address.getAddressValue();
		switch (address.getAddressType()) {
		case MF7:
			// Short addresses accept only 1..99, so MF7 with value 0 or 120 is rejected.
			if (value < 1 || value > MAXSHORTADDRESS) throw new ExAddressNotSupported(String.format("Invalid XN3 address %s: short address range[1..%d]", address, MAXSHORTADDRESS));
			return Integer.toString(value);
		case MF14:
			// Long addresses must be 100..9999: MF14 with value 50 is rejected here.
			if (value <= MAXSHORTADDRESS || value > MAXLONGADDRESS) throw new ExAddressNotSupported(String.format("Invalid XN3 address %s: long address range[%d..%d]", address, MAXSHORTADDRESS + 1, MAXLONGADDRESS));
			return Integer.toString(value);
		default:
			throw new ExAddressNotSupported(String.format("Invalid address type %s", address.getAddressType()));
		}
	}

	//DCC address from GUI address
	public static DCCAddress toDCCAddress(String guiAddress) throws ExAddressNotSupported {
		int address;
		try {
			// Trimming lets " 42 " parse as 42; a null string throws a NullPointerException before
			// parsing.
			address = Integer.parseInt(guiAddress.trim());
		} catch (NumberFormatException e) {
			throw new ExAddressNotSupported(String.format("Invalid XN3 address %s", guiAddress));
		}
		// The type follows from the value: "7" becomes MF7 and "100" MF14, while 0, negatives and
		// values above 9999 reach the exception below.
		if (address >= 1 && address <= MAXSHORTADDRESS) return DCCAddress.newInstance(EDCCAddressType.MF7, address);
		if (address > MAXSHORTADDRESS && address <= MAXLONGADDRESS) return DCCAddress.newInstance(EDCCAddressType.MF14, address);
		throw new ExAddressNotSupported(String.format("XN3 address range[1..%d]", MAXLONGADDRESS));
	}
}
