package com.d2002.lenz.xpressnet30.messages;

import com.d2002.commandstationinterface.dcc.EDCCMode;

/**
 * Broadcast of the command station's mode: 61 00 track power off, 61 01 normal operation resumed,
 * 61 02 service mode entry, 81 00 emergency stop.
 */
public class XNBroadcast extends AbstractXNMessageIncoming {

	public XNBroadcast(int[] data) {
		super(data, data[0] == 0x81 ? 0x81 : 0x61, data[0] == 0x81 ? new int[] { 0x00 } : new int[] { 0x00, 0x01, 0x02 });
	}

	public EDCCMode getMode() {
		if (getData()[0] == 0x81) {
			return EDCCMode.EMERGENCY;
		}
		switch (getData()[1]) {
		case 0x00:
			return EDCCMode.POWER_OFF;
		case 0x01:
			return EDCCMode.NORMAL;
		default:
			return EDCCMode.SERVICE;
		}
	}
}
