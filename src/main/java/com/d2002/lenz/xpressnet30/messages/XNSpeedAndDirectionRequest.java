package com.d2002.lenz.xpressnet30.messages;

import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection;
import com.d2002.commandstationinterface.dcc.EDCCDirection;
import com.d2002.commandstationinterface.dcc.EDCCSpeedStepMode;
import com.d2002.commandstationinterface.dcc.ExAddressNotSupported;

/**
 * Speed and direction (E4 10|12|13 AH AL RV for 14, 28 or 128 speed steps). R (bit 7) is set for
 * forward. With 14 and 128 steps V is 0 for stop, 1 for emergency stop and step + 1 otherwise;
 * with 28 steps bits 3..0 hold the code's high bits and bit 4 its lowest bit, the code being 0 for
 * stop, 2 for emergency stop and step + 3 otherwise.
 */
public class XNSpeedAndDirectionRequest extends AbstractXNMessageOutgoing {

	public XNSpeedAndDirectionRequest(DCCAddress address, DCCSpeedAndDirection speedAndDirection) throws ExAddressNotSupported {
		super(true, null, 0xE4, toInstruction(speedAndDirection.getSpeedStepMode()), toXNAddress(address)[0], toXNAddress(address)[1], toSpeedByte(speedAndDirection));
	}

	private static int toInstruction(EDCCSpeedStepMode mode) {
		switch (mode) {
		case STEP14:
			return 0x10;
		case STEP28:
			return 0x12;
		default:
			return 0x13;
		}
	}

	public static int toSpeedByte(DCCSpeedAndDirection speedAndDirection) {
		int step = speedAndDirection.getNumericValue();
		int code;
		if (speedAndDirection.getSpeedStepMode() == EDCCSpeedStepMode.STEP28) {
			int s = speedAndDirection.isEmergencyStop() ? 2 : step == 0 ? 0 : step + 3;
			code = ((s & 1) << 4) | (s >> 1);
		} else {
			code = speedAndDirection.isEmergencyStop() ? 1 : step == 0 ? 0 : step + 1;
		}
		return (speedAndDirection.getDirection() == EDCCDirection.FORWARD ? 0x80 : 0x00) | code;
	}

	public static DCCSpeedAndDirection fromSpeedByte(EDCCSpeedStepMode mode, int speed) {
		EDCCDirection direction = (speed & 0x80) != 0 ? EDCCDirection.FORWARD : EDCCDirection.REVERSE;
		int code;
		if (mode == EDCCSpeedStepMode.STEP28) {
			code = ((speed & 0x0F) << 1) | ((speed >> 4) & 1);
			code = code < 2 ? 0 : code < 4 ? 1 : code - 2;
		} else {
			code = speed & (mode == EDCCSpeedStepMode.STEP14 ? 0x0F : 0x7F);
		}
		if (code == 1) {
			return DCCSpeedAndDirection.buildEmergencyStop(mode, direction);
		}
		return DCCSpeedAndDirection.buildFromNumericValue(mode, direction, code == 0 ? 0 : code - 1);
	}
}
