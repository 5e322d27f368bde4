package com.d2002.lenz.xpressnet30.messages;

import com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection;
import com.d2002.commandstationinterface.dcc.EDCCSpeedStepMode;

/**
 * Locomotive information (E4 ID SPD FA FB): ID bit 3 set when another device drives it, bits 2..0
 * the speed step mode (0 14, 1 27, 2 28, 4 128 steps); SPD direction and speed as sent; FA 000 F0
 * F4 F3 F2 F1; FB F12..F5.
 */
public class XNLocoInfo extends AbstractXNMessageIncoming {

	public XNLocoInfo(int[] data) {
		super(data, 0xE4);
	}

	public boolean isBusy() {
		return (getData()[1] & 0x08) != 0;
	}

	public DCCSpeedAndDirection getSpeedAndDirection() {
		EDCCSpeedStepMode mode;
		switch (getData()[1] & 0x07) {
		case 0:
			mode = EDCCSpeedStepMode.STEP14;
			break;
		case 4:
			mode = EDCCSpeedStepMode.STEP128;
			break;
		default:
			mode = EDCCSpeedStepMode.STEP28;
			break;
		}
		return XNSpeedAndDirectionRequest.fromSpeedByte(mode, getData()[2]);
	}

	/**
	 * @return Bit n for function Fn, F0..F12.
	 */
	public int getFunctions() {
		int fa = getData()[3];
		return ((fa & 0x10) >> 4) | ((fa & 0x0F) << 1) | (getData()[4] << 5);
	}
}
