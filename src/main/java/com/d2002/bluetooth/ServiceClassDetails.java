package com.d2002.bluetooth;

import javax.bluetooth.UUID;

/**
 * Bluetooth service classes, by their 16-bit short UUID.
 */
public enum ServiceClassDetails {

	SerialPort(0x1101);

	private final int id;

	private ServiceClassDetails(int id) {
		this.id = id;
	}

	public UUID getUUID() {
		return new UUID(id);
	}
}
