/*
 * Finds nearby discoverable devices for the manager's request queue. The discovery agent is
 * fetched from the manager and starts a general inquiry with this object as listener. The stack
 * then reports each device to deviceDiscovered, which records its class in the manager and lists
 * it. When inquiryCompleted arrives, the request completes, releasing the manager's thread that
 * waits in run. abort cancels the inquiry on that same agent.
 */
package com.d2002.bluetooth;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import com.d2002.misc.Logger;
import com.d2002.misc.VectorList;

/**
 * Inquiry for the devices in general discoverable mode. The devices found are added to
 * {@link #getDevices()} while the inquiry runs, each device once; their classes are recorded in
 * the manager.
 */
public class DeviceInquiry extends AbstractRequest implements DiscoveryListener {

	private final VectorList<RemoteDevice> devices = new VectorList<RemoteDevice>();
	/**
	 * Kept so abort can cancel the inquiry it started; it stays null until execute runs, so an
	 * abort before then does nothing.
	 */
	private DiscoveryAgent discoveryAgent = null;

	public DeviceInquiry(String name) {
		super(name);
	}

	public VectorList<RemoteDevice> getDevices() {
		return devices;
	}

	@Override
	protected void execute() throws Exception {
		Logger.logln("bt", "Device inquiry " + getName() + "...");
		discoveryAgent = BTManager.getInstance().getDiscoveryAgent();
		discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
	}

	@Override
	protected void abort() {
		if (discoveryAgent != null)
			discoveryAgent.cancelInquiry(this);
	}

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		Logger.logln("bt", "Device discovered " + btDevice.getBluetoothAddress());
		// The class is recorded before the duplicate check, so a device reported again updates its
		// class but is not listed twice.
		BTManager.setDeviceClass(btDevice, cod);
		if (!devices.contains(btDevice))
			devices.add(btDevice);
	}

	public void inquiryCompleted(int discType) {
		switch (discType) {
		case DiscoveryListener.INQUIRY_COMPLETED:
			Logger.logln("bt", "Device inquiry " + getName() + " completed: " + devices.size() + " device(s)");
			break;
		case DiscoveryListener.INQUIRY_TERMINATED:
			Logger.logln("bt", "Device inquiry " + getName() + " terminated");
			break;
		case DiscoveryListener.INQUIRY_ERROR:
			Logger.logln("bt", "Device inquiry " + getName() + " error");
			break;
		default:
			Logger.logln("bt", "Device inquiry " + getName() + " unexpected code " + discType);
		}
		// Reached for every end code, including unexpected ones, so the manager's thread waiting
		// in run is released in each case.
		setCompleted();
	}

	/**
	 * Service callbacks stay empty: this listener only runs inquiries.
	 */
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
	}

	public void serviceSearchCompleted(int transID, int respCode) {
	}
}
