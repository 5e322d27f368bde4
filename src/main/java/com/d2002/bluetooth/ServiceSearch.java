/*
 * Searches one remote device's services as a request on the manager's queue. execute starts the
 * search on the manager's discovery agent and keeps the returned transaction ID. The stack passes
 * found records to servicesDiscovered, which appends them to the list that getServices exposes. It
 * then ends the search through serviceSearchCompleted, which logs the outcome and completes the
 * request. abort cancels the search by its transaction ID.
 */
package com.d2002.bluetooth;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import com.d2002.misc.Logger;
import com.d2002.misc.VectorList;

/**
 * Search of one device's services holding all the given UUIDs; the records found come with the
 * given attributes besides the default ones. Every response code completes the search.
 */
public class ServiceSearch extends AbstractRequest implements DiscoveryListener {

	private final RemoteDevice device;
	private final int[] attrIDs;
	private final UUID[] uuids;
	/**
	 * Filled by the stack's callbacks while the search runs, so readers may see a partial list
	 * before the request completes.
	 */
	private final VectorList<ServiceRecord> services = new VectorList<ServiceRecord>();
	private DiscoveryAgent discoveryAgent = null;
	/**
	 * Zero until searchServices returns; abort uses zero to mean that no search has been started,
	 * so there is nothing to cancel.
	 */
	private int transID = 0;

	public ServiceSearch(String name, RemoteDevice device, int[] attrIDs, UUID[] uuids) {
		super(name);
		this.device = device;
		this.attrIDs = attrIDs;
		this.uuids = uuids;
	}

	public VectorList<ServiceRecord> getServices() {
		return services;
	}

	@Override
	protected void execute() throws Exception {
		discoveryAgent = BTManager.getInstance().getDiscoveryAgent();
		// The call returns the transaction ID before any results arrive; if it throws, run logs
		// the failure and completes the request.
		transID = discoveryAgent.searchServices(attrIDs, uuids, device, this);
		Logger.logln("bt", "Service search " + getName() + " " + device.getBluetoothAddress() + "." + transID + "...");
	}

	@Override
	protected void abort() {
		if (transID != 0)
			discoveryAgent.cancelServiceSearch(transID);
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		// Records may come in several batches; each batch is appended in the order received. The
		// transID parameter shadows the field and is not checked.
		for (ServiceRecord record : servRecord)
			services.add(record);
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		String result;
		switch (respCode) {
		case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
			result = "completed";
			break;
		case DiscoveryListener.SERVICE_SEARCH_ERROR:
			result = "error";
			break;
		case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
			result = "device not reachable";
			break;
		case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
			result = "no service records";
			break;
		case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
			// This is the code reported after cancelServiceSearch, so a cancelled search is logged
			// as aborted.
			result = "aborted";
			break;
		default:
			result = "unexpected code " + respCode;
		}
		Logger.logln("bt", "Service search " + getName() + " " + device.getBluetoothAddress() + "." + transID + " " + result);
		// Every response code, even one not listed, completes the request, so the queue moves on.
		setCompleted();
	}

	/**
	 * Inquiry callbacks stay empty: this listener only searches services.
	 */
	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
	}

	public void inquiryCompleted(int discType) {
	}
}
