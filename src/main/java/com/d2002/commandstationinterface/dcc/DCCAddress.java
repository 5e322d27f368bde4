package com.d2002.commandstationinterface.dcc;

import com.d2002.misc.Logger;

/**
 * A DCC address: its form and value. Written as "MF7.3" by toString and read back by fromString.
 * Encodes and decodes the address bytes of an NMRA packet (S-9.2, S-9.2.1):
 * <ul>
 * <li>MF7: 0AAAAAAA</li>
 * <li>MF14: 11AAAAAA AAAAAAAA (high 6 bits, then low 8 bits)</li>
 * <li>BA9: 10AAAAAA 1AAA0000 (low 6 bits, then the high 3 bits one's complemented)</li>
 * <li>EA11: 10AAAAAA 0AAA0AA1 (bits 7..2, then bits 10..8 one's complemented and bits 1..0)</li>
 * </ul>
 */
public class DCCAddress {

	/**
	 * Placeholder for "no address yet"; it is no valid address.
	 */
	public static final DCCAddress IDLE = new DCCAddress(EDCCAddressType.MF7, 0);

	private EDCCAddressType addressType;
	private int addressValue;

	private DCCAddress(EDCCAddressType addressType, int addressValue) {
		this.addressType = addressType;
		this.addressValue = addressValue;
	}

	/**
	 * @throws ExAddressNotSupported When the value is out of the range of the form.
	 */
	public static DCCAddress newInstance(EDCCAddressType addressType, int addressValue) throws ExAddressNotSupported {
		if (addressValue < addressType.getMin() || addressValue > addressType.getMax()) {
			throw new ExAddressNotSupported(String.format("Address %s.%d out of range [%d..%d]", addressType, addressValue, addressType.getMin(), addressType.getMax()));
		}
		return new DCCAddress(addressType, addressValue);
	}

	/**
	 * Same as newInstance for values known to be valid; an invalid one is logged and gives null.
	 */
	public static DCCAddress newInstanceNoException(EDCCAddressType addressType, int addressValue) {
		try {
			return newInstance(addressType, addressValue);
		} catch (ExAddressNotSupported e) {
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * Reads the form of toString, e.g. "MF14.1234". Empty text gives null (no address).
	 */
	public static DCCAddress fromString(String text) throws ExAddressNotSupported {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		String[] parts = text.trim().split("\\.");
		try {
			if (parts.length != 2) {
				throw new IllegalArgumentException(text);
			}
			return newInstance(EDCCAddressType.valueOf(parts[0]), Integer.parseInt(parts[1]));
		} catch (IllegalArgumentException e) {
			throw new ExAddressNotSupported(String.format("Invalid address %s", text));
		}
	}

	public EDCCAddressType getAddressType() {
		return addressType;
	}

	public int getAddressValue() {
		return addressValue;
	}

	/**
	 * Writes the address bytes at offset.
	 *
	 * @return Number of bytes written: 1 for MF7, else 2.
	 */
	public int encodeAddressToPacket(byte[] packet, int offset) {
		switch (addressType) {
		case MF7:
			packet[offset] = (byte) (addressValue & 0x7F);
			return 1;
		case MF14:
			packet[offset] = (byte) (0xC0 | ((addressValue >> 8) & 0x3F));
			packet[offset + 1] = (byte) (addressValue & 0xFF);
			return 2;
		case BA9:
			packet[offset] = (byte) (0x80 | (addressValue & 0x3F));
			packet[offset + 1] = (byte) (0x80 | ((~addressValue >> 6) & 0x07) << 4);
			return 2;
		case EA11:
			packet[offset] = (byte) (0x80 | ((addressValue >> 2) & 0x3F));
			packet[offset + 1] = (byte) ((((~addressValue >> 8) & 0x07) << 4) | ((addressValue & 0x03) << 1) | 0x01);
			return 2;
		default:
			throw new IllegalStateException("Unknown address type " + addressType);
		}
	}

	/**
	 * Reads the address bytes at offset.
	 *
	 * @throws ExAddressNotSupported For the broadcast and idle addresses and the reserved ranges.
	 */
	public static DCCAddress decodeAddressFromPacket(byte[] packet, int offset) throws ExAddressNotSupported {
		int b0 = packet[offset] & 0xFF;
		if ((b0 & 0x80) == 0) {
			return newInstance(EDCCAddressType.MF7, b0);
		}
		int b1 = packet[offset + 1] & 0xFF;
		if ((b0 & 0xC0) == 0xC0) {
			return newInstance(EDCCAddressType.MF14, ((b0 & 0x3F) << 8) | b1);
		}
		if ((b1 & 0x80) != 0) {
			return newInstance(EDCCAddressType.BA9, (((~b1 >> 4) & 0x07) << 6) | (b0 & 0x3F));
		}
		return newInstance(EDCCAddressType.EA11, (((~b1 >> 4) & 0x07) << 8) | ((b0 & 0x3F) << 2) | ((b1 >> 1) & 0x03));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DCCAddress)) {
			return false;
		}
		DCCAddress address = (DCCAddress) obj;
		return addressType == address.addressType && addressValue == address.addressValue;
	}

	@Override
	public int hashCode() {
		return addressType.hashCode() * 31 + addressValue;
	}

	@Override
	public String toString() {
		return addressType + "." + addressValue;
	}
}
