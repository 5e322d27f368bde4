package com.d2002.commandstationinterface.dcc;

import com.d2002.commandstationinterface.AbstractCommandStationInterface;
import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.misc.Misc;

import java.util.ArrayList;

/**
 * Command station interface for DCC: modes, controllers (one per decoder in use), speed and
 * direction, functions and configuration variables on the main and on the service track.
 * <p>
 * Each public setter checks that the CSI is OPEN, calls its ...Impl and then fires its change
 * event. Subclasses implement the ...Impl methods and report what the hardware tells them through
 * the notifyOn... methods, which also keep the controllers' cached values.
 *
 * @param <S> Settings object for the CSI.
 */
public abstract class AbstractCommandStationInterfaceDCC<S> extends AbstractCommandStationInterface<S> {

	/**
	 * When set, getters read from the hardware again instead of returning the cached values.
	 */
	public static boolean FORCERELOAD = false;

	/**
	 * Controllers of this CSI, in creation order.
	 */
	private transient ArrayList<DCCController> controllerList = new ArrayList<DCCController>();

	/**
	 * Mode last reported.
	 */
	private transient EDCCMode lastMode = null;

	// ------------------------ Checks ----------------------------------
	private void checkOpen() throws MessageException {
		if (!getState().equals(ECommandStationInterfaceState.OPEN)) {
			throw new MessageException(String.format("CSI %s is not open (%s)", getName(), getState()));
		}
	}

	// ------------------------ Capabilities ----------------------------------
	/**
	 * @return EDCCMode.getCode of the supported modes.
	 */
	public abstract long getSupportedDCCModes();

	/**
	 * @return EDCCOperation.getCode of the supported operations.
	 */
	public abstract long getSupportedDCCOperations();

	/**
	 * Address as the user of this command station writes it.
	 */
	public abstract String toGUIAddress(DCCAddress address) throws ExAddressNotSupported;

	/**
	 * Reads an address written as the user of this command station writes it.
	 */
	public abstract DCCAddress toDCCAddress(String address) throws ExAddressNotSupported;

	/**
	 * Sends a message written by the user straight to the hardware.
	 */
	public abstract int sendRawInformationToHardware(String packet) throws ExDCCFunctionNotSupported, MessageException;

	// ------------------------ Mode ----------------------------------
	public EDCCMode getDCCMode() throws MessageException {
		return getDCCModeImpl();
	}

	public void setDCCMode(EDCCMode mode) throws MessageException {
		checkOpen();
		setDCCModeImpl(mode);
		notifyOnDCCModeChange(mode);
	}

	protected abstract EDCCMode getDCCModeImpl() throws MessageException;

	protected abstract void setDCCModeImpl(EDCCMode mode) throws MessageException;

	// ------------------------ Controllers ----------------------------------
	/**
	 * Controllers whose identifier is the given address.
	 */
	public DCCController[] getControllers(DCCAddress address) {
		ArrayList<DCCController> list = new ArrayList<DCCController>();
		synchronized (controllerList) {
			for (DCCController controller : controllerList) {
				if (address.equals(controller.getControllerID().toDCCAddress())) {
					list.add(controller);
				}
			}
		}
		return list.toArray(new DCCController[0]);
	}

	public DCCController createNewController(DCCAddress address, String name) throws MessageException {
		checkOpen();
		return createNewControllerImpl(address, name);
	}

	/**
	 * Deletes the controller in the CSI; its status becomes DELETED and it leaves the list.
	 */
	public void deleteController(DCCController controller) throws MessageException {
		checkOpen();
		deleteControllerImpl(controller);
		notifyOnDCCControllerStatusChange(controller, EDCCControllerStatus.DELETED);
		notifyOnDCCControllerAddedDeleted(controller, false);
	}

	/**
	 * Takes the control of the decoder for the controller, from other devices too when forced.
	 *
	 * @return True when granted; the controller is then in CONTROL.
	 */
	public boolean requestControl(DCCController controller, boolean force) throws MessageException {
		checkOpen();
		if (!requestControlImpl(controller, force)) {
			return false;
		}
		notifyOnDCCControllerStatusChange(controller, EDCCControllerStatus.CONTROL);
		return true;
	}

	/**
	 * Creates a controller through newControllerInstance.
	 */
	protected abstract DCCController createNewControllerImpl(DCCAddress address, String name) throws MessageException;

	protected abstract void deleteControllerImpl(DCCController controller) throws MessageException;

	/**
	 * Makes again a controller known from an earlier session, through newControllerInstance.
	 */
	protected abstract DCCController restoreControllerImpl(DCCControllerID controllerID) throws MessageException;

	protected abstract boolean requestControlImpl(DCCController controller, boolean force) throws MessageException;

	/**
	 * Reads the address of the decoder on the service track: CV29 bit 5 set gives the long
	 * address of CV17/CV18, else the short address of CV1.
	 */
	public DCCAddress detectControllerAddressOnServiceTrack() throws MessageException {
		int cv29 = getDCCConfigurationVariable(null, EDCCServiceMode.DIRECT, 29, 0xFF);
		if (Misc.Bit(cv29, 5)) {
			int cv17 = getDCCConfigurationVariable(null, EDCCServiceMode.DIRECT, 17, 0xFF);
			int cv18 = getDCCConfigurationVariable(null, EDCCServiceMode.DIRECT, 18, 0xFF);
			return DCCAddress.newInstance(EDCCAddressType.MF14, ((cv17 & 0x3F) << 8) | cv18);
		}
		return DCCAddress.newInstance(EDCCAddressType.MF7, getDCCConfigurationVariable(null, EDCCServiceMode.DIRECT, 1, 0xFF));
	}

	// ------------------------ Controller data ----------------------------------
	/**
	 * Reads speed, functions and address of the decoder; the CSI reports them through the
	 * notifyOn... methods.
	 */
	public void loadDCCData(DCCController controller) throws MessageException {
		checkOpen();
		loadDCCDataImpl(controller);
	}

	public void setDCCAddress(DCCController controller, DCCAddress address) throws MessageException {
		checkOpen();
		setDCCAddressImpl(controller, address);
		notifyOnDCCAddressChange(controller, address);
	}

	public void setDCCName(DCCController controller, String name) throws MessageException {
		checkOpen();
		setDCCNameImpl(controller, name);
		notifyOnDCCNameChange(controller, name);
	}

	public DCCSpeedAndDirection getDCCSpeedAndDirection(DCCController controller) throws MessageException {
		if (FORCERELOAD || controller.getSpeedAndDirectionLocal() == null) {
			loadDCCData(controller);
		}
		return controller.getSpeedAndDirectionLocal();
	}

	public void setDCCSpeedAndDirection(DCCController controller, DCCSpeedAndDirection speedAndDirection) throws MessageException {
		checkOpen();
		setDCCSpeedAndDirectionImpl(controller, speedAndDirection);
		notifyOnDCCSpeedAndDirectionChange(controller, speedAndDirection);
	}

	/**
	 * @return State of all functions, bit n for function Fn.
	 */
	public int getDCCFunctionState(DCCController controller) throws MessageException {
		if (FORCERELOAD || controller.getFunctionStateLocal() == null) {
			loadDCCData(controller);
		}
		Integer functions = controller.getFunctionStateLocal();
		if (functions == null) {
			throw new MessageException("No function state reported for " + controller);
		}
		return functions;
	}

	/**
	 * Sets the functions of mask to their bits in functions.
	 */
	public void setDCCFunctionState(DCCController controller, int functions, int mask) throws MessageException {
		checkOpen();
		setDCCFunctionStateImpl(controller, functions, mask);
		notifyOnDCCFunctionStateChange(controller, functions, mask);
	}

	/**
	 * @param controller Null for the decoder on the service track.
	 * @param mode Service mode on the service track; null on the main track.
	 */
	public int getDCCConfigurationVariable(DCCController controller, EDCCServiceMode mode, int CV, int mask) throws MessageException {
		checkOpen();
		return getDCCConfigurationVariableImpl(controller, mode, CV, mask);
	}

	/**
	 * Sets the bits of mask in the CV to those of value.
	 *
	 * @param controller Null for the decoder on the service track.
	 * @param mode Service mode on the service track; null on the main track.
	 */
	public void setDCCConfigurationVariable(DCCController controller, EDCCServiceMode mode, int CV, int value, int mask) throws MessageException {
		checkOpen();
		setDCCConfigurationVariableImpl(controller, mode, CV, value, mask);
		notifyOnDCCConfigurationVariableChange(controller, CV, value, mask);
	}

	protected abstract void loadDCCDataImpl(DCCController controller) throws MessageException;

	protected abstract void setDCCAddressImpl(DCCController controller, DCCAddress address) throws MessageException;

	protected abstract void setDCCNameImpl(DCCController controller, String name) throws MessageException;

	protected abstract void setDCCSpeedAndDirectionImpl(DCCController controller, DCCSpeedAndDirection speedAndDirection) throws MessageException;

	protected abstract void setDCCFunctionStateImpl(DCCController controller, int functions, int mask) throws MessageException;

	protected abstract int getDCCConfigurationVariableImpl(DCCController controller, EDCCServiceMode mode, int CV, int mask) throws MessageException;

	protected abstract void setDCCConfigurationVariableImpl(DCCController controller, EDCCServiceMode mode, int CV, int value, int mask) throws MessageException;

	// ------------------------ Helpers for subclasses ----------------------------------
	protected DCCControllerID newControllerIDInstance(DCCAddress address) {
		return new DCCControllerID(address);
	}

	protected DCCController newControllerInstance(DCCAddress address, EDCCControllerStatus status) {
		return newControllerInstance(newControllerIDInstance(address), status);
	}

	/**
	 * Makes a controller, adds it to this CSI and tells the listeners.
	 */
	protected DCCController newControllerInstance(DCCControllerID controllerID, EDCCControllerStatus status) {
		DCCController controller = new DCCController(this, controllerID, status);
		notifyOnDCCControllerAddedDeleted(controller, true);
		return controller;
	}

	/**
	 * The controller now answers to the given address (the decoder was re-addressed).
	 */
	protected void changeControllerIDIdentifier(DCCControllerID controllerID, DCCAddress address) {
		controllerID.setDCCAddress(address);
	}

	// ------------------------ Events ----------------------------------
	/**
	 * Tells the listeners the mode, when it differs from the one last told.
	 */
	protected void notifyOnDCCModeChange(EDCCMode mode) {
		if (mode == lastMode) {
			return;
		}
		lastMode = mode;
		notifyEvent("onDCCModeChange", mode);
	}

	protected void notifyOnDCCControllerAddedDeleted(DCCController controller, boolean added) {
		synchronized (controllerList) {
			if (added) {
				controllerList.add(controller);
			} else {
				controllerList.remove(controller);
			}
		}
		notifyEvent("onDCCControllerAddedDeleted", controller, added);
	}

	protected void notifyOnDCCHandlerAddedDeleted(DCCControllerHandler handler, boolean added) {
		notifyEvent("onDCCHandlerAddedDeleted", handler, added);
	}

	protected void notifyOnDCCControllerStatusChange(DCCController controller, EDCCControllerStatus status) {
		controller.setStatus(status);
		notifyEvent("onDCCControllerStatusChange", controller, status);
		controller.notifyHandlers("onDCCControllerStatusChange", status);
	}

	protected void notifyOnDCCAddressChange(DCCController controller, DCCAddress address) {
		controller.setAddressLocal(address);
		notifyEvent("onDCCAddressChange", controller, address);
		controller.notifyHandlers("onDCCAddressChange", address);
	}

	protected void notifyOnDCCConsistAddressChange(DCCController controller, DCCAddressConsist consistAddress) {
		notifyEvent("onDCCConsistAddressChange", controller, consistAddress);
		controller.notifyHandlers("onDCCConsistAddressChange", consistAddress);
	}

	protected void notifyOnDCCNameChange(DCCController controller, String name) {
		controller.setNameLocal(name);
		notifyEvent("onDCCNameChange", controller, name);
		controller.notifyHandlers("onDCCNameChange", name);
	}

	protected void notifyOnDCCSpeedAndDirectionChange(DCCController controller, DCCSpeedAndDirection speedAndDirection) {
		controller.setSpeedAndDirectionLocal(speedAndDirection);
		notifyEvent("onDCCSpeedAndDirectionChange", controller, speedAndDirection);
		controller.notifyHandlers("onDCCSpeedAndDirectionChange", speedAndDirection);
	}

	/**
	 * @param functions State of the functions, bit n for function Fn.
	 * @param mask The functions whose state functions gives; the others keep theirs.
	 */
	protected void notifyOnDCCFunctionStateChange(DCCController controller, int functions, int mask) {
		Integer old = controller.getFunctionStateLocal();
		functions = Misc.ModifiyBits(old == null ? 0 : old, functions, mask);
		controller.setFunctionStateLocal(functions);
		notifyEvent("onDCCFunctionStateChange", controller, functions);
		controller.notifyHandlers("onDCCFunctionStateChange", functions);
	}

	/**
	 * @param controller Null for the decoder on the service track.
	 */
	protected void notifyOnDCCConfigurationVariableChange(DCCController controller, int CV, int value, int mask) {
		notifyEvent("onDCCConfigurationVariableChange", controller, CV, value, mask);
		if (controller != null) {
			controller.notifyHandlers("onDCCConfigurationVariableChange", CV, value, mask);
		}
	}
}
