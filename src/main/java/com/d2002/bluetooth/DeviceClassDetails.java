package com.d2002.bluetooth;

import javax.bluetooth.DeviceClass;
import javax.swing.Icon;

/**
 * Bluetooth major device classes (the value of {@link DeviceClass#getMajorDeviceClass()}), each with
 * an icon for device lists.
 */
public enum DeviceClassDetails {

	Miscellaneous(0x0000),
	Computer(0x0100),
	Phone(0x0200),
	NetworkAccessPoint(0x0300),
	AudioVideo(0x0400),
	Peripheral(0x0500),
	Imaging(0x0600),
	Wearable(0x0700),
	Toy(0x0800),
	Health(0x0900),
	Uncategorized(0x1F00);

	private final int majorDeviceClass;
	private Icon icon = null;

	private DeviceClassDetails(int majorDeviceClass) {
		this.majorDeviceClass = majorDeviceClass;
	}

	/**
	 * Returns the details of the device class's major class; no class, or a major class not listed,
	 * gives Uncategorized.
	 */
	public static DeviceClassDetails fromDeviceClass(DeviceClass deviceClass) {
		if (deviceClass != null) {
			for (DeviceClassDetails details : values()) {
				if (details.majorDeviceClass == deviceClass.getMajorDeviceClass())
					return details;
			}
		}
		return Uncategorized;
	}

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}
}
