/*
 * Acts as a handle through which one client drives a DCC controller, holding the controller only
 * through a weak reference. Each operation resolves the controller with getController(), which
 * throws once the handler is deleted, the controller has been collected, or its status is DELETED.
 * Several handlers can share one controller. requestControl takes control by first releasing any
 * other handler that holds it, and the speed, function and controller CV writes require that this
 * handler has control. Status changes reach listeners through notifyEvent as this handler's own
 * view of the controller status.
 */
package com.d2002.commandstationinterface.dcc;

import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.misc.ErrorBox;
import com.d2002.misc.PersistentEventNotifier;

import java.lang.ref.WeakReference;

public class DCCControllerHandler extends PersistentEventNotifier<IDCCHandlerListener> {

	private EDCCControllerStatus status;
	
	private WeakReference<DCCController> controllerWR;

	private int index = 0;
	
	DCCControllerHandler(DCCController controller) {
		controllerWR = new WeakReference<DCCController>(controller);
		// The index appears only in toString and displayName: if the controller reports two
		// handlers, this one is numbered 3.
		this.index = controller.getHandlerCount()+1; 
	}
	
	public DCCController getController() throws ExInvalidControllerStatus {
		if (controllerWR==null) {
			throw new ExInvalidControllerStatus();
		}
		
		DCCController controller = controllerWR.get();
		if (controller==null) {
			throw new ExInvalidControllerStatus();
		}
		
		if (controller.getStatus().equals(EDCCControllerStatus.DELETED)) {
			throw new ExInvalidControllerStatus();
		}
		return controller;
	}

	/**
	 * delete handler
	 */
	public void delete() { 
		// A null reference marks the handler as already deleted, so repeated calls return early.
		if (controllerWR==null) {
			return;
		}

		// The CSI is notified before the handler leaves the controller's list. Any failure is
		// shown through ErrorBox, and the reference is cleared anyway, so the handler ends up
		// deleted either way.
		try {
			getController().getCSI().notifyOnDCCHandlerAddedDeleted(this,false);
			
			// remove from controller
			getController().getHandlerList().remove(this);
		} catch (Exception e) {
			ErrorBox.display(e);
		}
		
		controllerWR = null;	
	}

	void notifyEvent2(String methodName,Object ...parameters) {
		// For status changes the passed parameters are replaced by this handler's own getStatus(),
		// so each listener sees CONTROL or OUTOFCONTROL according to its own handler.
		if (methodName.equals("onDCCControllerStatusChange")) {
			super.notifyEvent(methodName, getStatus());
		} else {
			super.notifyEvent(methodName,parameters); 
		}
	}
	
	@Override
	public void addListener(IDCCHandlerListener listener) {
		super.addListener(listener);
	}
	
	@Override
	public void removeListener(IDCCHandlerListener listener) {
		super.removeListener(listener);
	}
	@Override
	public void removeAllListeners() {
		super.removeAllListeners();
	}

	/**
	 * If the controller is in CONTROL but this handler lacks control, the status becomes
	 * OUTOFCONTROL. Any failure to resolve the controller yields DELETED instead of an exception.
	 */
	public EDCCControllerStatus getStatus() {
		try {
			EDCCControllerStatus status = getController().getStatus();
			if (status.equals(EDCCControllerStatus.CONTROL) && !hasControl) {
				status = EDCCControllerStatus.OUTOFCONTROL;
			}
			return status;
		} catch (Exception e) {
			return EDCCControllerStatus.DELETED;
		}
	}

	public void synchronize() throws ExInvalidControllerStatus, MessageException {
		getController().getCSI().loadDCCData(getController());
	}

	/**
	 * While set, a non-forced release is refused, so another handler's non-forced requestControl
	 * returns false.
	 */
	private boolean controlLock = false;
	
	public boolean isControlLock() {
		return controlLock;
	}
	public void setControlLock(boolean controlLock) {
		this.controlLock = controlLock;
	}

	private boolean hasControl = false;
	
	/**
	 * Returns false only when the lock blocks a non-forced release. Otherwise it drops control and
	 * notifies listeners of the status, which is now OUTOFCONTROL or whatever the controller
	 * reports.
	 */
	private boolean releaseControl(boolean force) {
		if (controlLock && !force) {
			return false;
		}
		hasControl = false;
		notifyEvent("onDCCControllerStatusChange", getStatus());
		return true;
	}
	
	public boolean requestControl(boolean force) throws ExInvalidControllerStatus, MessageException {
		
		// The controller must accept the request first; if it refuses, no handler is touched.
		if (getController().requestControl(force)==false) {
			return false;
		}
		
		// first release any other handler 
		for(DCCControllerHandler handler:getController().getHandlerList()) {
			
			// Only a handler that currently has control reports CONTROL, so this finds the current
			// holder. If it refuses to release, the method returns false and this handler does not
			// take control.
			if (!handler.getStatus().equals(EDCCControllerStatus.CONTROL)) {
				continue;
			}
			
			if (handler.equals(this)==false) {
				if (handler.releaseControl(force)==false) {
					return false;
				}
			}
		}

		hasControl = true;
		notifyEvent("onDCCControllerStatusChange", getStatus());
		
		return true;
	}
	
	public DCCSpeedAndDirection getSpeedAndDirection() throws ExInvalidControllerStatus, ExDCCFunctionNotSupported, MessageException {
		return getController().getCSI().getDCCSpeedAndDirection(getController());
		
	}

	public void setSpeedAndDirection(DCCSpeedAndDirection speedAndDirection) throws ExInvalidControllerHandlerStatus, ExInvalidControllerStatus, ExDCCFunctionNotSupported, MessageException {
		// Writes need control, while reads such as getSpeedAndDirection do not.
		if (hasControl==false) {
			throw new ExInvalidControllerHandlerStatus();
		}
		getController().getCSI().setDCCSpeedAndDirection(getController(), speedAndDirection);
		
	}

	public int getFunctions() throws ExInvalidControllerStatus, ExDCCFunctionNotSupported, MessageException {
		return getController().getCSI().getDCCFunctionState(getController());
	}
	
	public void setFunctions(int functions,int mask) throws ExInvalidControllerHandlerStatus, ExInvalidControllerStatus, ExDCCFunctionNotSupported, MessageException {
		if (hasControl==false) {
			throw new ExInvalidControllerHandlerStatus();
		}
		getController().getCSI().setDCCFunctionState(getController(), functions, mask);
	}
	
	public int getConfigurationVariable(int CV,int mask) throws ExInvalidControllerStatus, ExDCCFunctionNotSupported, MessageException {
		// This variant passes the controller and no service mode, while the next one passes a mode
		// and null for the controller. Both call getController(), so both throw once the handler
		// is deleted.
		return getController().getCSI().getDCCConfigurationVariable(getController(),null, CV, mask);
	}

	public int getConfigurationVariable(EDCCServiceMode mode,int CV,int mask) throws ExInvalidControllerStatus, ExDCCFunctionNotSupported, MessageException {
		return getController().getCSI().getDCCConfigurationVariable(null, mode, CV, mask);
	}


	public void setConfigurationVariable(int CV,int value,int mask) throws ExInvalidControllerHandlerStatus, ExInvalidControllerStatus, ExDCCFunctionNotSupported, MessageException {
		if (hasControl==false) {
			throw new ExInvalidControllerHandlerStatus();
		}
		getController().getCSI().setDCCConfigurationVariable(getController(),null, CV, value, mask);
	}

	public void setConfigurationVariable(EDCCServiceMode mode,int CV,int value,int mask) throws ExInvalidControllerHandlerStatus, ExInvalidControllerStatus, ExDCCFunctionNotSupported, MessageException {
		// Unlike the controller-based CV write, this service-mode write makes no hasControl check.
		getController().getCSI().setDCCConfigurationVariable(null,mode, CV, value, mask);
	}

	@Override
	public String toString() {
		// After delete() the controller is printed as DELETED, for example "DELETED[2]".
		return String.format("%s[%d]",controllerWR==null ? EDCCControllerStatus.DELETED : controllerWR.get(),index);
	}
	
	public String displayName() {
		DCCController controller = controllerWR==null ? null : controllerWR.get();
		return String.format("%s[%d]",controller==null ? EDCCControllerStatus.DELETED : controller.displayName(),index);
	}

}
