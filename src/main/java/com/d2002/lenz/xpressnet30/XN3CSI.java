package com.d2002.lenz.xpressnet30;

import com.d2002.commandstationinterface.AbstractCSIConnector;
import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.commandstationinterface.JPanelSettings;
import com.d2002.commandstationinterface.connector.SerialPortConnector;
import com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC;
import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.DCCController;
import com.d2002.commandstationinterface.dcc.DCCControllerID;
import com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection;
import com.d2002.commandstationinterface.dcc.EDCCAddressType;
import com.d2002.commandstationinterface.dcc.EDCCControllerStatus;
import com.d2002.commandstationinterface.dcc.EDCCMode;
import com.d2002.commandstationinterface.dcc.EDCCOperation;
import com.d2002.commandstationinterface.dcc.EDCCServiceMode;
import com.d2002.commandstationinterface.dcc.ExAddressNotSupported;
import com.d2002.commandstationinterface.dcc.ExDCCFunctionNotSupported;
import com.d2002.commandstationinterface.messages.AbstractMessageIncoming;
import com.d2002.commandstationinterface.messages.AbstractMessageSequence;
import com.d2002.commandstationinterface.messages.EMessageTransmissionMode;
import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.lenz.xpressnet30.messages.AbstractXNMessageOutgoing;
import com.d2002.lenz.xpressnet30.messages.XNBroadcast;
import com.d2002.lenz.xpressnet30.messages.XNCommandStationError;
import com.d2002.lenz.xpressnet30.messages.XNFunctionRequest;
import com.d2002.lenz.xpressnet30.messages.XNInterfaceAddress;
import com.d2002.lenz.xpressnet30.messages.XNInterfaceAddressRequest;
import com.d2002.lenz.xpressnet30.messages.XNInterfaceMessage;
import com.d2002.lenz.xpressnet30.messages.XNLocoInfo;
import com.d2002.lenz.xpressnet30.messages.XNLocoInfoRequest;
import com.d2002.lenz.xpressnet30.messages.XNLocoTakenOver;
import com.d2002.lenz.xpressnet30.messages.XNProgrammingOnMainRequest;
import com.d2002.lenz.xpressnet30.messages.XNRawRequest;
import com.d2002.lenz.xpressnet30.messages.XNServiceModeRequest;
import com.d2002.lenz.xpressnet30.messages.XNServiceModeResult;
import com.d2002.lenz.xpressnet30.messages.XNServiceModeResultRequest;
import com.d2002.lenz.xpressnet30.messages.XNSpeedAndDirectionRequest;
import com.d2002.lenz.xpressnet30.messages.XNStatus;
import com.d2002.lenz.xpressnet30.messages.XNStatusRequest;
import com.d2002.lenz.xpressnet30.messages.XNTrackPowerRequest;
import com.d2002.lenz.xpressnet30.messages.XNVersion;
import com.d2002.lenz.xpressnet30.messages.XNVersionRequest;
import com.d2002.misc.Classes;
import com.d2002.misc.Misc;
import com.d2002.misc.Stack;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;

/**
 * XpressNet 3.0 command station reached through a Lenz interface: an LI-USB server (hex lines on
 * TCP 5550, 5551 kept open), an LI-LAN ("FFFE" hex lines on TCP 5550) or a serial port (binary
 * frames; "ipsps:host:port" for a serial port served over TCP).
 * <p>
 * A frame is a header byte (high nibble the command, low nibble the number of data bytes), the
 * data bytes and the XOR of all previous bytes; the interfaces may put FF FE (answer) or FF FD
 * (broadcast) before it. Controllers are kept in this CSI only: XpressNet 3.0 has no locomotive
 * names and reads no CV on the main track.
 */
public class XN3CSI extends AbstractCommandStationInterfaceDCC<XN3CSISettings> {
	static {
		Classes.registerDisplayClassName("XpressNet 3.0"); //$NON-NLS-1$
	}

	/**
	 * Longest time the command station may answer "busy" to the service mode result request.
	 */
	private static final int SERVICEMODETIMEOUT = 20000;

	/**
	 * CVs reached in register mode, indexed by register number (register 6 is the page register).
	 */
	private static final int[] REGISTERCV = { 0, 1, 2, 3, 4, 29, -1, 7, 8 };

	/**
	 * Messages the station sends on its own, then every answer, which a raw request may bring.
	 */
	@SuppressWarnings("unchecked")
	private static final Class<AbstractMessageIncoming>[] UNREQUESTEDMESSAGECLASSES = new Class[] { XNBroadcast.class, XNLocoTakenOver.class, XNCommandStationError.class, XNInterfaceMessage.class, XNStatus.class, XNVersion.class, XNLocoInfo.class, XNServiceModeResult.class, XNInterfaceAddress.class };

	private transient XNVersion version = null;

	private transient long lastTxTime = 0;

	@Override
	public Class<? extends JPanelSettings>[] getPanelSettingsClasses() {
		return new Class[] { JPanelSettingsConnection.class, JPanelSettingsXN.class };
	}

	/**
	 * Serial ports offered by the connection settings page.
	 */
	public String[] getSerialPortList() {
		ArrayList<String> list = new ArrayList<String>();
		Enumeration<?> ports = CommPortIdentifier.getPortIdentifiers();
		while (ports.hasMoreElements()) {
			CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
			if (port.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				list.add(port.getName());
			}
		}
		return list.toArray(new String[0]);
	}

	// ------------------------ Open and close ----------------------------------
	@Override
	protected void openImpl() throws MessageException {
		XN3CSISettings settings = getSettings();
		AbstractCSIConnector connector;
		switch (settings.getConnectionMode()) {
		case serverLIUSB:
			connector = new LIUSBServerConnector(this, settings.getServerLIUSBHost());
			break;
		case serverLILAN:
			connector = new LILANConnector(this, settings.getServerLIUSBHost());
			break;
		default:
			connector = new SerialPortConnector(this, settings.getSerialPortID(), settings.getSerialBaudRate(), settings.getSerialPortOpenTimeout());
			break;
		}
		try {
			startMessenger(connector, EMessageTransmissionMode.binary, 256, 128);
			setState(ECommandStationInterfaceState.OPEN);
			if (settings.getXpressNetSlot() > 0) {
				send(new XNInterfaceAddressRequest(settings.getXpressNetSlot()));
			}
			version = send(new XNVersionRequest());
			getLog().logln("XN3 command station version %s (id %d)", version.getVersion(), version.getIdentification());
			getDCCModeImpl();
		} catch (Exception e) {
			// A failed open leaves neither threads nor sockets behind
			try {
				close();
			} catch (Exception e2) {
				getLog().logException(e2);
			}
			throw e instanceof MessageException ? (MessageException) e : new MessageException(e);
		}
	}

	@Override
	protected void closeImpl() {
		version = null;
		setState(ECommandStationInterfaceState.CLOSED);
	}

	@Override
	public String getDescription(boolean detailed) {
		String description = "XpressNet 3.0"; //$NON-NLS-1$
		if (version != null) {
			description += " - command station version " + version.getVersion(); //$NON-NLS-1$
		}
		if (detailed) {
			XN3CSISettings settings = getSettings();
			switch (settings.getConnectionMode()) {
			case serialPort:
				description += String.format(" - serial port %s at %d bauds", settings.getSerialPortID(), settings.getSerialBaudRate()); //$NON-NLS-1$
				break;
			default:
				description += String.format(" - %s %s", settings.getConnectionMode(), settings.getServerLIUSBHost()); //$NON-NLS-1$
				break;
			}
		}
		return description;
	}

	@Override
	public long getSupportedDCCModes() {
		return EDCCMode.getCode(EDCCMode.NORMAL, EDCCMode.EMERGENCY, EDCCMode.POWER_OFF);
	}

	@Override
	public long getSupportedDCCOperations() {
		return EDCCOperation.getCode(EDCCOperation.addressChange, EDCCOperation.speedAndDirectionMF7, EDCCOperation.speedAndDirectionMF14, EDCCOperation.functionMF7, EDCCOperation.functionMF14, EDCCOperation.readCVDirectMode, EDCCOperation.readCVPageMode, EDCCOperation.readCVRegisterMode, EDCCOperation.writeCVDirectMode, EDCCOperation.writeCVPageMode, EDCCOperation.writeCVRegisterMode, EDCCOperation.writeCVOnMainTrack, EDCCOperation.updateCVOnMainTrack);
	}

	@Override
	public String toGUIAddress(DCCAddress address) throws ExAddressNotSupported {
		return XN3Helper.toGUIAddress(address);
	}

	@Override
	public DCCAddress toDCCAddress(String address) throws ExAddressNotSupported {
		return XN3Helper.toDCCAddress(address);
	}

	// ------------------------ Messages ----------------------------------
	/**
	 * Sends a request and returns its answer; an error answer of the command station or of the
	 * interface is thrown ("not supported" as ExDCCFunctionNotSupported).
	 */
	@SuppressWarnings("unchecked")
	private <T extends AbstractMessageIncoming> T send(AbstractXNMessageOutgoing message) throws MessageException {
		sendMessage(message);
		AbstractMessageIncoming answer = message.getAnswer();
		if (answer instanceof XNCommandStationError && ((XNCommandStationError) answer).isNotSupported()) {
			throw new ExDCCFunctionNotSupported(message.toString());
		}
		if (answer instanceof XNCommandStationError || (answer instanceof XNInterfaceMessage && !((XNInterfaceMessage) answer).isAcknowledge())) {
			throw new MessageException(answer + ": " + message); //$NON-NLS-1$
		}
		return (T) answer;
	}

	/**
	 * Keeps the settings' delay between two messages.
	 */
	@Override
	public void txData(int[] packet) throws Exception {
		long wait = lastTxTime + getSettings().getInterMessageDelay() - System.currentTimeMillis();
		if (wait > 0) {
			Misc.waitTimeout(wait);
		}
		super.txData(packet);
		lastTxTime = System.currentTimeMillis();
	}

	/**
	 * Sets the number of data bytes in the header's low nibble and adds the XOR byte.
	 */
	@Override
	public int[] encode(int[] bytes) throws Exception {
		if (bytes.length < 1 || bytes.length > 16) {
			throw new MessageException("Invalid XpressNet message length " + bytes.length); //$NON-NLS-1$
		}
		int[] frame = new int[bytes.length + 1];
		int xor = 0;
		for (int i = 0; i < bytes.length; i++) {
			frame[i] = i == 0 ? (bytes[0] & 0xF0) | (bytes.length - 1) : bytes[i] & 0xFF;
			xor ^= frame[i];
		}
		frame[bytes.length] = xor;
		return frame;
	}

	/**
	 * Pops one frame (header, data bytes, XOR byte), skipping an FF FE or FF FD prefix.
	 */
	@Override
	public int[] decode(Stack stack) throws Exception {
		int[] content = stack.getContent();
		int start = 0;
		if (content.length > 0 && content[0] == 0xFF) {
			if (content.length < 2) {
				return null;
			}
			if (content[1] == 0xFE || content[1] == 0xFD) {
				start = 2;
			}
		}
		if (content.length <= start || content.length < start + (content[start] & 0x0F) + 2) {
			return null;
		}
		stack.pop(start);
		int[] frame = stack.pop((content[start] & 0x0F) + 2);
		int xor = 0;
		for (int b : frame) {
			xor ^= b;
		}
		if (xor != 0) {
			throw new MessageException("XpressNet XOR error in " + Misc.byteArrayToString(frame)); //$NON-NLS-1$
		}
		return frame;
	}

	@Override
	public Class<AbstractMessageIncoming>[] getUnrequestedMessageClasses() {
		return UNREQUESTEDMESSAGECLASSES;
	}

	@Override
	public void processUnrequestedMessage(AbstractMessageIncoming msg) {
		if (msg instanceof XNBroadcast) {
			// Another device changed the mode
			notifyOnDCCModeChange(((XNBroadcast) msg).getMode());
		} else if (msg instanceof XNLocoTakenOver) {
			try {
				for (DCCController controller : getControllers(((XNLocoTakenOver) msg).getAddress())) {
					notifyOnDCCControllerStatusChange(controller, EDCCControllerStatus.OUTOFCONTROL);
				}
			} catch (ExAddressNotSupported e) {
				notifyOnInternalException(e);
			}
		} else if (msg instanceof XNCommandStationError) {
			notifyOnInternalException(((XNCommandStationError) msg).isNotSupported() ? new ExDCCFunctionNotSupported(msg.toString()) : new MessageException(msg.toString()));
		} else if (msg instanceof XNInterfaceMessage && !((XNInterfaceMessage) msg).isAcknowledge()) {
			notifyOnInternalException(new MessageException(msg.toString()));
		}
	}

	@Override
	public int sendRawInformationToHardware(String packet) throws ExDCCFunctionNotSupported, MessageException {
		String hex = packet.replaceAll("\\s", ""); //$NON-NLS-1$ //$NON-NLS-2$
		int[] data = new int[hex.length() / 2];
		try {
			for (int i = 0; i < data.length; i++) {
				data[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		} catch (NumberFormatException e) {
			throw new MessageException("Invalid hexadecimal bytes " + packet, e); //$NON-NLS-1$
		}
		sendMessage(new XNRawRequest(data));
		return data.length;
	}

	// ------------------------ Mode ----------------------------------
	@Override
	protected EDCCMode getDCCModeImpl() throws MessageException {
		XNStatus status = send(new XNStatusRequest());
		notifyOnDCCModeChange(status.getMode());
		return status.getMode();
	}

	@Override
	protected void setDCCModeImpl(EDCCMode mode) throws MessageException {
		send(new XNTrackPowerRequest(mode));
	}

	// ------------------------ Controllers ----------------------------------
	private static DCCAddress address(DCCController controller) {
		return controller.getControllerID().toDCCAddress();
	}

	@Override
	protected DCCController createNewControllerImpl(DCCAddress address, String name) throws MessageException {
		return restoreControllerImpl(newControllerIDInstance(address));
	}

	@Override
	protected void deleteControllerImpl(DCCController controller) throws MessageException {
		// Controllers live in this CSI only
	}

	@Override
	protected DCCController restoreControllerImpl(DCCControllerID controllerID) throws MessageException {
		// An address XpressNet cannot drive gives a NOTSUPPORTED controller
		EDCCControllerStatus status = EDCCControllerStatus.OUTOFCONTROL;
		try {
			toGUIAddress(controllerID.toDCCAddress());
		} catch (ExAddressNotSupported e) {
			status = EDCCControllerStatus.NOTSUPPORTED;
		}
		return newControllerInstance(controllerID, status);
	}

	/**
	 * Refused when another device drives the locomotive, unless forced: an operation command then
	 * takes it over.
	 */
	@Override
	protected boolean requestControlImpl(DCCController controller, boolean force) throws MessageException {
		XNLocoInfo info = send(new XNLocoInfoRequest(address(controller)));
		if (info.isBusy() && !force) {
			return false;
		}
		send(new XNSpeedAndDirectionRequest(address(controller), info.getSpeedAndDirection()));
		for (DCCController other : getControllers(address(controller))) {
			if (other != controller && other.getStatus() == EDCCControllerStatus.CONTROL) {
				notifyOnDCCControllerStatusChange(other, EDCCControllerStatus.OUTOFCONTROL);
			}
		}
		notifyOnDCCSpeedAndDirectionChange(controller, info.getSpeedAndDirection());
		notifyOnDCCFunctionStateChange(controller, info.getFunctions(), 0x1FFF);
		return true;
	}

	@Override
	protected void loadDCCDataImpl(DCCController controller) throws MessageException {
		XNLocoInfo info = send(new XNLocoInfoRequest(address(controller)));
		notifyOnDCCSpeedAndDirectionChange(controller, info.getSpeedAndDirection());
		notifyOnDCCFunctionStateChange(controller, info.getFunctions(), 0x1FFF);
		notifyOnDCCAddressChange(controller, address(controller));
	}

	/**
	 * The decoder is given its new address through programming on main (CV1, or CV17/CV18, and
	 * CV29 bit 5).
	 */
	@Override
	protected void setDCCAddressImpl(DCCController controller, DCCAddress address) throws MessageException {
		toGUIAddress(address);
		int value = address.getAddressValue();
		if (address.getAddressType() == EDCCAddressType.MF7) {
			setDCCConfigurationVariableImpl(controller, null, 1, value, 0xFF);
			setDCCConfigurationVariableImpl(controller, null, 29, 0x00, 0x20);
		} else {
			setDCCConfigurationVariableImpl(controller, null, 17, 0xC0 | (value >> 8), 0xFF);
			setDCCConfigurationVariableImpl(controller, null, 18, value & 0xFF, 0xFF);
			setDCCConfigurationVariableImpl(controller, null, 29, 0x20, 0x20);
		}
		changeControllerIDIdentifier(controller.getControllerID(), address);
	}

	@Override
	protected void setDCCNameImpl(DCCController controller, String name) throws MessageException {
		throw new ExDCCFunctionNotSupported("setDCCNameImpl"); //$NON-NLS-1$
	}

	@Override
	protected void setDCCSpeedAndDirectionImpl(DCCController controller, DCCSpeedAndDirection speedAndDirection) throws MessageException {
		send(new XNSpeedAndDirectionRequest(address(controller), speedAndDirection));
	}

	/**
	 * Sends each function group (F0-F4, F5-F8, F9-F12) the mask touches, with the other functions
	 * of the group as last known.
	 */
	@Override
	protected void setDCCFunctionStateImpl(DCCController controller, int functions, int mask) throws MessageException {
		if ((mask & ~0x1FFF) != 0) {
			throw new ExDCCFunctionNotSupported(String.format("Functions 0x%x above F12", mask & ~0x1FFF)); //$NON-NLS-1$
		}
		int state = Misc.ModifiyBits(getDCCFunctionState(controller), functions, mask);
		for (int group = 0; group < XNFunctionRequest.GROUPMASKS.length; group++) {
			if ((mask & XNFunctionRequest.GROUPMASKS[group]) != 0) {
				send(new XNFunctionRequest(address(controller), group, state));
			}
		}
	}

	// ------------------------ Configuration variables ----------------------------------
	@Override
	protected int getDCCConfigurationVariableImpl(DCCController controller, EDCCServiceMode mode, int CV, int mask) throws MessageException {
		if (mode == null) {
			throw new ExDCCFunctionNotSupported("getDCCConfigurationVariable on main"); //$NON-NLS-1$
		}
		return serviceMode(mode, CV, null);
	}

	/**
	 * On the service track whole bytes are written, so for a partial mask the CV is read first. On
	 * the main track a partial mask is written bit by bit; each message is repeated as the
	 * settings say.
	 */
	@Override
	protected void setDCCConfigurationVariableImpl(DCCController controller, EDCCServiceMode mode, int CV, int value, int mask) throws MessageException {
		if (mode != null) {
			serviceMode(mode, CV, (mask & 0xFF) == 0xFF ? value : Misc.ModifiyBits(serviceMode(mode, CV, null), value, mask));
			return;
		}
		if (controller == null) {
			throw new MessageException("No locomotive to program on main"); //$NON-NLS-1$
		}
		for (int i = 0; i < getSettings().getPomIteration(); i++) {
			if ((mask & 0xFF) == 0xFF) {
				send(new XNProgrammingOnMainRequest(address(controller), CV, value, -1));
			} else {
				for (int bit = 0; bit < 8; bit++) {
					if (Misc.Bit(mask, bit)) {
						send(new XNProgrammingOnMainRequest(address(controller), CV, (value >> bit) & 1, bit));
					}
				}
			}
		}
	}

	/**
	 * Reads (value null) or writes a CV on the service track: the request, then the result request
	 * while the command station is busy, then resume operations to leave service mode.
	 *
	 * @return The value read or written.
	 */
	private int serviceMode(final EDCCServiceMode mode, int CV, final Integer value) throws MessageException {
		final int number = mode == EDCCServiceMode.REGISTER ? toRegister(CV) : CV;
		final int[] result = new int[1];
		new AbstractMessageSequence(getName() + " service mode") { //$NON-NLS-1$
			@Override
			protected void runSequence() throws MessageException {
				send(new XNServiceModeRequest(mode, number, value));
				try {
					long end = System.currentTimeMillis() + SERVICEMODETIMEOUT;
					XNServiceModeResult answer;
					do {
						answer = send(new XNServiceModeResultRequest());
					} while (answer.isBusy() && System.currentTimeMillis() < end);
					if (answer.hasValue()) {
						result[0] = answer.getValue();
					} else if (answer.isReady() && value != null) {
						result[0] = value;
					} else {
						throw new MessageException(answer.toString());
					}
				} finally {
					send(new XNTrackPowerRequest(EDCCMode.NORMAL));
					notifyOnDCCModeChange(EDCCMode.NORMAL);
				}
			}
		}.run(this, false);
		return result[0];
	}

	private static int toRegister(int CV) throws ExDCCFunctionNotSupported {
		for (int register = 1; register < REGISTERCV.length; register++) {
			if (REGISTERCV[register] == CV) {
				return register;
			}
		}
		throw new ExDCCFunctionNotSupported(String.format("CV %d in register mode", CV)); //$NON-NLS-1$
	}
}
