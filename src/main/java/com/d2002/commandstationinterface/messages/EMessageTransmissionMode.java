package com.d2002.commandstationinterface.messages;

/**
 * How a CSI exchanges messages with its hardware: none (no messenger runs, as in the emulator),
 * text lines, or binary frames.
 */
public enum EMessageTransmissionMode {
	none,
	ASCII,
	binary
}
