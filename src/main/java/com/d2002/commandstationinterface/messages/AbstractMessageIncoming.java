package com.d2002.commandstationinterface.messages;

import com.d2002.misc.Misc;

/**
 * A frame received from the hardware. Subclasses keep a public constructor taking the frame,
 * which throws when the frame is not of their kind; the receiver relies on it to sort frames.
 */
public abstract class AbstractMessageIncoming {

	private int[] data;

	public AbstractMessageIncoming(int[] data) {
		this.data = data;
	}

	public int[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + Misc.byteArrayToString(data);
	}
}
