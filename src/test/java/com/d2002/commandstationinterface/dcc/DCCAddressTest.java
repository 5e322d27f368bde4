/*
 * Checks the DCC address codec in both directions: the packet bytes for each address type,
 * decoding them back, the refusal of broadcast, idle and out-of-range values, and the trimmed
 * "TYPE.value" text form.
 */
package com.d2002.commandstationinterface.dcc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The NMRA address codec the emulator keeps its CVs with, and the text form the settings store.
 */
class DCCAddressTest {

	/**
	 * Encodes at offset 1 of a three-byte buffer and returns only the two bytes after it, so a
	 * codec that wrote at the wrong offset would fail the comparison.
	 */
	private static byte[] encode(EDCCAddressType type, int value) throws Exception {
		byte[] packet = new byte[3];
		DCCAddress.newInstance(type, value).encodeAddressToPacket(packet, 1);
		return new byte[] { packet[1], packet[2] };
	}

	@Test
	void packetBytesFollowNmraAndDecodeBack() throws Exception {
		assertArrayEquals(new byte[] { 0x03, 0 }, encode(EDCCAddressType.MF7, 3));
		// 1234 is 0x04D2: the low byte goes into the second byte as 0xD2, and the first byte
		// carries the high bits with its top two bits set, giving 0xC4.
		assertArrayEquals(new byte[] { (byte) 0xC4, (byte) 0xD2 }, encode(EDCCAddressType.MF14, 1234));
		assertArrayEquals(new byte[] { (byte) 0x81, (byte) 0xF0 }, encode(EDCCAddressType.BA9, 1));
		assertArrayEquals(new byte[] { (byte) 0x81, (byte) 0x73 }, encode(EDCCAddressType.EA11, 5));

		// There is one row per address type, looked up by ordinal, so the rows follow the enum's
		// declaration order. A constant added to the enum needs a row here, or the lookup runs
		// past the array.
		int[][] cases = { { 1, 127 }, { 0, 1234, 10239 }, { 0, 300, 511 }, { 0, 1234, 2047 } };
		for (EDCCAddressType type : EDCCAddressType.values()) {
			for (int value : cases[type.ordinal()]) {
				DCCAddress address = DCCAddress.newInstance(type, value);
				assertEquals(address, DCCAddress.decodeAddressFromPacket(encode(type, value), 0), address.toString());
			}
		}
	}

	@Test
	void broadcastIdleAndOutOfRangeAreRefused() {
		assertThrows(ExAddressNotSupported.class, () -> DCCAddress.decodeAddressFromPacket(new byte[] { 0, 0 }, 0));
		assertThrows(ExAddressNotSupported.class, () -> DCCAddress.decodeAddressFromPacket(new byte[] { (byte) 0xFF, 0 }, 0));
		assertThrows(ExAddressNotSupported.class, () -> DCCAddress.newInstance(EDCCAddressType.MF7, 0));
		assertThrows(ExAddressNotSupported.class, () -> DCCAddress.newInstance(EDCCAddressType.MF14, 10240));
	}

	@Test
	void textFormReadsBackAndRejectsBadText() throws Exception {
		DCCAddress address = DCCAddress.newInstance(EDCCAddressType.MF14, 1234);
		assertEquals("MF14.1234", address.toString());
		assertEquals(address, DCCAddress.fromString(" MF14.1234 "));
		// An empty string reads back as null instead of throwing.
		assertNull(DCCAddress.fromString(""));
		// An out-of-range value, an unknown type and a missing value are all refused with the same
		// exception.
		assertThrows(ExAddressNotSupported.class, () -> DCCAddress.fromString("MF7.200"));
		assertThrows(ExAddressNotSupported.class, () -> DCCAddress.fromString("XX.3"));
		assertThrows(ExAddressNotSupported.class, () -> DCCAddress.fromString("MF7"));
	}
}
