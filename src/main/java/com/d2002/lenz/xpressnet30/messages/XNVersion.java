package com.d2002.lenz.xpressnet30.messages;

/**
 * Command station software version (63 21 VV ID): VV in BCD (0x36 is 3.6), ID 0 for an LZ100.
 */
public class XNVersion extends AbstractXNMessageIncoming {

	public XNVersion(int[] data) {
		super(data, 0x63, 0x21);
	}

	public String getVersion() {
		return String.format("%d.%d", getData()[2] >> 4, getData()[2] & 0x0F);
	}

	public int getIdentification() {
		return getData()[3];
	}
}
