package com.d2002.commandstationinterface.dcc;

import com.d2002.commandstationinterface.messages.MessageException;

import java.util.ArrayList;
import java.util.List;

/**
 * A decoder driven through a CSI. It caches what the CSI last reported of it (status, name,
 * address, speed, functions) and hands out handlers, one per user; a handler must hold the
 * control to drive the decoder.
 */
public class DCCController {

	private AbstractCommandStationInterfaceDCC<?> csi;
	private DCCControllerID controllerID;
	private EDCCControllerStatus status;

	private String nameLocal = null;
	private DCCAddress addressLocal = null;
	private DCCSpeedAndDirection speedAndDirectionLocal = null;
	private Integer functionStateLocal = null;

	private List<DCCControllerHandler> handlerList = new ArrayList<DCCControllerHandler>();

	DCCController(AbstractCommandStationInterfaceDCC<?> csi, DCCControllerID controllerID, EDCCControllerStatus status) {
		this.csi = csi;
		this.controllerID = controllerID;
		this.status = status;
	}

	public AbstractCommandStationInterfaceDCC<?> getCSI() {
		return csi;
	}

	public DCCControllerID getControllerID() {
		return controllerID;
	}

	public EDCCControllerStatus getStatus() {
		return status;
	}

	void setStatus(EDCCControllerStatus status) {
		this.status = status;
	}

	// ------------------ Handlers ------------------------------
	public List<DCCControllerHandler> getHandlerList() {
		return handlerList;
	}

	public int getHandlerCount() {
		return handlerList.size();
	}

	/**
	 * Gives a new handler on this controller.
	 *
	 * @throws ExInvalidControllerStatus When the controller is deleted.
	 */
	public DCCControllerHandler provideHandler() throws ExInvalidControllerStatus {
		if (status == EDCCControllerStatus.DELETED) {
			throw new ExInvalidControllerStatus();
		}
		DCCControllerHandler handler = new DCCControllerHandler(this);
		handlerList.add(handler);
		csi.notifyOnDCCHandlerAddedDeleted(handler, true);
		return handler;
	}

	/**
	 * Forwards an event to the handlers, without the controller argument.
	 */
	void notifyHandlers(String methodName, Object... parameters) {
		for (DCCControllerHandler handler : handlerList.toArray(new DCCControllerHandler[0])) {
			handler.notifyEvent2(methodName, parameters);
		}
	}

	// ------------------ Commands ------------------------------
	public boolean requestControl(boolean force) throws MessageException {
		return csi.requestControl(this, force);
	}

	public void setName(String name) throws MessageException {
		csi.setDCCName(this, name);
	}

	public void setAddress(DCCAddress address) throws MessageException {
		csi.setDCCAddress(this, address);
	}

	public void delete() throws MessageException {
		csi.deleteController(this);
	}

	// ------------------ Cached values ------------------------------
	/**
	 * Name last reported, or null.
	 */
	public String getNameLocal() {
		return nameLocal;
	}

	void setNameLocal(String nameLocal) {
		this.nameLocal = nameLocal;
	}

	/**
	 * Address last reported, or null.
	 */
	public DCCAddress getAddressLocal() {
		return addressLocal;
	}

	void setAddressLocal(DCCAddress addressLocal) {
		this.addressLocal = addressLocal;
	}

	/**
	 * Address of the decoder, loaded from the CSI while none was reported.
	 */
	public DCCAddress getAddress() throws MessageException {
		if (addressLocal == null) {
			csi.loadDCCData(this);
		}
		return addressLocal;
	}

	DCCSpeedAndDirection getSpeedAndDirectionLocal() {
		return speedAndDirectionLocal;
	}

	void setSpeedAndDirectionLocal(DCCSpeedAndDirection speedAndDirectionLocal) {
		this.speedAndDirectionLocal = speedAndDirectionLocal;
	}

	Integer getFunctionStateLocal() {
		return functionStateLocal;
	}

	void setFunctionStateLocal(Integer functionStateLocal) {
		this.functionStateLocal = functionStateLocal;
	}

	// ------------------ Display ------------------------------
	/**
	 * The name, or the identifier while the controller has none.
	 */
	public String displayName() {
		return nameLocal == null ? controllerID.toString() : nameLocal;
	}

	@Override
	public String toString() {
		return nameLocal == null ? controllerID.toString() : String.format("%s(%s)", nameLocal, controllerID);
	}
}
