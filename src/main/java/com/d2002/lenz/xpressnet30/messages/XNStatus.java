package com.d2002.lenz.xpressnet30.messages;

import com.d2002.commandstationinterface.dcc.EDCCMode;

/**
 * Command station status (62 22 SS): bit 0 track power off, bit 1 emergency stop, bit 3 service
 * mode.
 */
public class XNStatus extends AbstractXNMessageIncoming {

	public XNStatus(int[] data) {
		super(data, 0x62, 0x22);
	}

	public EDCCMode getMode() {
		int status = getData()[2];
		if ((status & 0x08) != 0) {
			return EDCCMode.SERVICE;
		}
		if ((status & 0x01) != 0) {
			return EDCCMode.POWER_OFF;
		}
		if ((status & 0x02) != 0) {
			return EDCCMode.EMERGENCY;
		}
		return EDCCMode.NORMAL;
	}
}
