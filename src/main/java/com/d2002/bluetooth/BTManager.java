package com.d2002.bluetooth;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import com.d2002.misc.Logger;
import com.d2002.misc.RunnableQueue;
import com.intel.bluetooth.BlueCoveImpl;

/**
 * Entry point to the local Bluetooth stack. The first use opens the local device; the requests added
 * then run one at a time on the manager's queue. {@link #reinitalize()} drops the manager, so the
 * next {@link #getInstance()} looks for the stack again.
 */
public class BTManager {

	private static BTManager instance = null;

	/**
	 * Device classes reported by the inquiries, by Bluetooth address: a RemoteDevice does not tell
	 * its class.
	 */
	private static final Hashtable<String, DeviceClass> deviceClasses = new Hashtable<String, DeviceClass>();

	/**
	 * Friendly names by Bluetooth address; the remote query is made once per device.
	 */
	private static final Hashtable<String, String> friendlyNames = new Hashtable<String, String>();

	private LocalDevice localDevice = null;
	private DiscoveryAgent discoveryAgent = null;
	private RunnableQueue queue = null;
	private final Vector<AbstractRequest> requests = new Vector<AbstractRequest>();

	private BTManager() {
		Logger.logln("bt", "Initialize Bluetooth...");
		try {
			localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();
			Logger.logln("bt", "Bluetooth on: " + localDevice.getBluetoothAddress() + " " + localDevice.getFriendlyName());
		} catch (Throwable e) {
			// No stack, no adapter or no native library: Bluetooth counts as off.
			localDevice = null;
			Logger.logln("bt", "Bluetooth off: " + e);
		}
		queue = new RunnableQueue();
	}

	public static synchronized BTManager getInstance() {
		if (instance == null)
			instance = new BTManager();
		return instance;
	}

	/**
	 * Drops the manager: the requests not completed are cancelled, its queue stops and the Bluetooth
	 * stack is shut down. The next {@link #getInstance()} opens the stack again.
	 */
	public static void reinitalize() {
		BTManager old;
		synchronized (BTManager.class) {
			old = instance;
			instance = null;
		}
		if (old != null) {
			for (AbstractRequest request : old.requests.toArray(new AbstractRequest[0]))
				request.cancel();
			old.queue.stop();
		}
		BlueCoveImpl.shutdown();
	}

	public boolean isBluetoothTurnedOn() {
		return localDevice != null && LocalDevice.isPowerOn();
	}

	/**
	 * Queues the request. With Bluetooth off it is completed at once without running.
	 */
	public void addRequest(AbstractRequest request) {
		if (!isBluetoothTurnedOn()) {
			Logger.logln("bt", "Bluetooth off: " + request.getName() + " not run");
			request.setCompleted();
			return;
		}
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (requests.get(i).isCompleted())
					requests.remove(i);
			}
			requests.add(request);
		}
		queue.add(request);
	}

	DiscoveryAgent getDiscoveryAgent() {
		return discoveryAgent;
	}

	/**
	 * Records the class a device reported during an inquiry.
	 */
	static void setDeviceClass(RemoteDevice device, DeviceClass deviceClass) {
		deviceClasses.put(device.getBluetoothAddress(), deviceClass);
	}

	/**
	 * Returns the class the device reported when it was discovered, or null for a device no inquiry
	 * found.
	 */
	public DeviceClass getDeviceClass(RemoteDevice device) {
		return deviceClasses.get(device.getBluetoothAddress());
	}

	/**
	 * Returns the device's friendly name: asked from the device, else the name known locally, else
	 * the Bluetooth address.
	 */
	public static String getFriendlyName(RemoteDevice device) {
		String name = friendlyNames.get(device.getBluetoothAddress());
		if (name != null)
			return name;
		try {
			name = device.getFriendlyName(true);
		} catch (Exception e) {
		}
		if (name == null) {
			try {
				name = device.getFriendlyName(false);
			} catch (Exception e) {
			}
		}
		if (name == null)
			name = device.getBluetoothAddress();
		friendlyNames.put(device.getBluetoothAddress(), name);
		return name;
	}

	/**
	 * Opens a stream connection (btspp URL). The stack's IOException is passed on as it is.
	 */
	public StreamConnection openConnection(String url) throws IOException {
		Logger.logln("bt", "Open " + url);
		return (StreamConnection) Connector.open(url);
	}
}
