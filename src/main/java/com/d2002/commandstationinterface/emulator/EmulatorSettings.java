package com.d2002.commandstationinterface.emulator;

import com.d2002.commandstationinterface.dcc.DCCAddress;

/**
 * Settings of the emulator: off-line state and the decoder standing on the service track.
 */
public class EmulatorSettings {

	/**
	 * When set, the emulator opens OFFLINE instead of OPEN.
	 */
	boolean offLine = false;

	/**
	 * Address of the decoder on the service track; null when the track is empty.
	 */
	private DCCAddress decoderOnTrack = null;

	public EmulatorSettings() {
	}

	public DCCAddress getDecoderOnTrack() {
		return decoderOnTrack;
	}

	public void setDecoderOnTrack(DCCAddress decoderOnTrack) {
		this.decoderOnTrack = decoderOnTrack;
	}
}
