package com.d2002.esu.ecos;

import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.commandstationinterface.JPanelSettings;
import com.d2002.commandstationinterface.connector.SocketConnector;
import com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC;
import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.DCCController;
import com.d2002.commandstationinterface.dcc.DCCControllerID;
import com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection;
import com.d2002.commandstationinterface.dcc.EDCCControllerStatus;
import com.d2002.commandstationinterface.dcc.EDCCDirection;
import com.d2002.commandstationinterface.dcc.EDCCMode;
import com.d2002.commandstationinterface.dcc.EDCCOperation;
import com.d2002.commandstationinterface.dcc.EDCCServiceMode;
import com.d2002.commandstationinterface.dcc.EDCCSpeedStepMode;
import com.d2002.commandstationinterface.dcc.ExAddressNotSupported;
import com.d2002.commandstationinterface.dcc.ExDCCFunctionNotSupported;
import com.d2002.commandstationinterface.messages.AbstractMessageIncoming;
import com.d2002.commandstationinterface.messages.AbstractMessageSequence;
import com.d2002.commandstationinterface.messages.EMessageTransmissionMode;
import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.commandstationinterface.resources.Messages;
import com.d2002.misc.Classes;
import com.d2002.misc.Logger;
import com.d2002.misc.Misc;
import com.d2002.misc.Stack;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.osgi.util.NLS;

/**
 * ESU ECoS command station, driven through its PC interface: text commands over TCP port 15471
 * ("get(1, status)", "set(1000, speedstep[14])"...), each answered by a reply block
 * &lt;REPLY command&gt; ... &lt;END code (text)&gt;, and event blocks &lt;EVENT id&gt; ... the
 * station sends to the viewers of an object when a value changes. Locomotives are objects of the
 * locomotive manager (object 10), numbered from 1000; the programming track is object 5.
 */
public class ECOSCSI extends AbstractCommandStationInterfaceDCC<ECOSCSISettings>
{
	static
	{
		Classes.registerDisplayClassName(Messages.ECOSCSI_0);
	}

	/**
	 * TCP port of the ECoS PC interface.
	 */
	public static final int ECOSPORT = 15471;

	/**
	 * Functions F0..F28 are read when loading a locomotive.
	 */
	private static final int FUNCTIONCOUNT = 29;

	/**
	 * Milliseconds the programming track may take to report a CV.
	 */
	private static final int PROGRAMMINGTIMEOUT = 20000;

	private static final int STACKSIZE = 16384;

	/**
	 * What the CSI knows of a locomotive of the station, kept from the replies and events.
	 */
	private static class Loco
	{
		int objectId;
		DCCController controller;
		boolean viewed = false;
		EDCCSpeedStepMode mode = EDCCSpeedStepMode.STEP28;
		EDCCDirection direction = EDCCDirection.FORWARD;
		int speedStep = 0;
		int functions = 0;
	}

	/**
	 * Locomotives by object id.
	 */
	private transient ConcurrentHashMap<Integer, Loco> locos = new ConcurrentHashMap<Integer, Loco>();

	/**
	 * CV awaited from the programming track, and the value it reported; guarded by programmingLock.
	 */
	private transient Object programmingLock = new Object();
	private transient Integer programmingCV = null;
	private transient String programmingResult = null;

	@Override
	public Class<? extends JPanelSettings>[] getPanelSettingsClasses()
	{
		return new Class[]{
							JPanelSettingsEcosConnection.class,
							};
	}

	@Override
	public String getDescription(boolean detailed)
	{
		return detailed ? NLS.bind(Messages.ECOSCSI_1, getSettings().getEcosHost(), Integer.toString(ECOSPORT)) : Messages.ECOSCSI_0;
	}

	// ------------------------ Opening ----------------------------------
	/**
	 * Connects to the station, asks for the events of the station and of the programming track,
	 * tells the mode and makes a controller for each locomotive the station knows.
	 */
	@Override
	protected void openImpl() throws MessageException
	{
		try
		{
			startMessenger(new SocketConnector(this, getSettings().getEcosHost(), ECOSPORT), EMessageTransmissionMode.ASCII, STACKSIZE, STACKSIZE / 2);
			setState(ECommandStationInterfaceState.OPEN);

			// A new connection views nothing yet
			for (Loco loco : locos.values())
				loco.viewed = false;
			execute("request(%d, view)", ECOSHelper.BASE_OBJECTID);
			execute("request(%d, view)", ECOSHelper.PROGTRACK_OBJECTID);
			notifyOnDCCModeChange(getDCCModeImpl());

			for (ECOSMessageIncoming.Row row : execute("queryObjects(%d)", ECOSHelper.LOKMANAGER_OBJECTID).getRows())
			{
				if (!locos.containsKey(row.getObjectId()))
					restoreControllerImpl(new ECOSControllerID(null, row.getObjectId()));
			}
		}
		catch (Exception e)
		{
			try
			{
				close();
			}
			catch (Exception e2)
			{
				Logger.logException(e2);
			}
			throw e instanceof MessageException ? (MessageException) e : new MessageException(e);
		}
	}

	/**
	 * Gives the control of the locomotives back to the station, then closes.
	 */
	@Override
	public void close() throws MessageException
	{
		if (getState().equals(ECommandStationInterfaceState.OPEN))
		{
			for (Loco loco : locos.values())
			{
				if (loco.controller.getStatus() != EDCCControllerStatus.CONTROL) continue;
				try
				{
					execute("release(%d, control)", loco.objectId);
					notifyOnDCCControllerStatusChange(loco.controller, EDCCControllerStatus.OUTOFCONTROL);
				}
				catch (MessageException e)
				{
					getLog().logln("Unable to release %s: %s", loco.controller, e.getMessage());
				}
			}
		}
		super.close();
	}

	@Override
	protected void closeImpl()
	{
		setState(ECommandStationInterfaceState.CLOSED);
	}

	// ------------------------ Capabilities ----------------------------------
	@Override
	public long getSupportedDCCModes()
	{
		return EDCCMode.getCode(EDCCMode.NORMAL, EDCCMode.POWER_OFF);
	}

	@Override
	public long getSupportedDCCOperations()
	{
		return EDCCOperation.getCode(EDCCOperation.addressChange,
										EDCCOperation.speedAndDirectionMF7,
										EDCCOperation.speedAndDirectionMF14,
										EDCCOperation.functionMF7,
										EDCCOperation.functionMF14,
										EDCCOperation.readCVDirectMode,
										EDCCOperation.writeCVDirectMode,
										EDCCOperation.writeCVOnMainTrack
										);
	}

	@Override
	public String toGUIAddress(DCCAddress address) throws ExAddressNotSupported
	{
		return ECOSHelper.toGUIAddress(address);
	}

	@Override
	public DCCAddress toDCCAddress(String address) throws ExAddressNotSupported
	{
		return ECOSHelper.toDCCAddress(address);
	}

	/**
	 * Sends the text as a command.
	 *
	 * @return The code of the reply's END, 0 for OK.
	 */
	@Override
	public int sendRawInformationToHardware(String packet) throws ExDCCFunctionNotSupported, MessageException
	{
		return command(packet.trim()).getEndCode();
	}

	// ------------------------ Messages ----------------------------------
	/**
	 * Lines end with a line feed.
	 */
	@Override
	public int[] encode(int[] bytes) throws Exception
	{
		int[] frame = Arrays.copyOf(bytes, bytes.length + 1);
		frame[bytes.length] = '\n';
		return frame;
	}

	/**
	 * A frame is a whole block, up to and with its line &lt;END ...&gt;.
	 */
	@Override
	public int[] decode(Stack stack) throws Exception
	{
		int[] content = stack.getContent();
		int lineStart = 0;
		for (int i = 0; i < content.length; i++)
		{
			if (content[i] != '\n') continue;
			if (i - lineStart >= 4 && content[lineStart] == '<' && content[lineStart + 1] == 'E' && content[lineStart + 2] == 'N' && content[lineStart + 3] == 'D')
				return stack.pop(i + 1);
			lineStart = i + 1;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<AbstractMessageIncoming>[] getUnrequestedMessageClasses()
	{
		return new Class[]{ ECOSEvent.class };
	}

	/**
	 * Events: the power state of the station, the CV the programming track reports, and the
	 * changes of a locomotive (speed, direction, functions, name, address, control lost).
	 */
	@Override
	public void processUnrequestedMessage(AbstractMessageIncoming msg)
	{
		ECOSEvent event = (ECOSEvent) msg;
		try
		{
			if (event.getObjectId() == ECOSHelper.BASE_OBJECTID)
			{
				String[] status = event.getArguments(ECOSHelper.BASE_OBJECTID, "status");
				if (status != null) notifyOnDCCModeChange(toMode(status[0]));
			}
			else if (event.getObjectId() == ECOSHelper.PROGTRACK_OBJECTID)
			{
				String[] cv = event.getArguments(ECOSHelper.PROGTRACK_OBJECTID, "cv");
				synchronized (programmingLock)
				{
					if (cv != null && cv.length > 1 && programmingCV != null && Integer.parseInt(cv[0]) == programmingCV)
					{
						programmingResult = cv[1];
						programmingLock.notifyAll();
					}
				}
			}
			else
			{
				Loco loco = locos.get(event.getObjectId());
				if (loco != null) apply(loco, event);
			}
		}
		catch (MessageException e)
		{
			notifyOnInternalException(e);
		}
	}

	/**
	 * Sends a command and returns its reply, whatever its END.
	 */
	private ECOSReply command(String command) throws MessageException
	{
		ECOSCommand message = new ECOSCommand(command);
		sendMessage(message);
		return (ECOSReply) message.getAnswer();
	}

	/**
	 * Sends a command built with String.format and returns its reply; an END other than 0 throws.
	 */
	private ECOSReply execute(String format, Object... args) throws MessageException
	{
		return check(command(String.format(format, args)));
	}

	private static ECOSReply check(ECOSReply reply) throws MessageException
	{
		if (reply.getEndCode() != 0)
			throw new MessageException(String.format("ECoS %s: error %d (%s)", reply.getCommand(), reply.getEndCode(), reply.getEndText()));
		return reply;
	}

	private static String quote(String text)
	{
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}

	// ------------------------ Mode ----------------------------------
	private static EDCCMode toMode(String status) throws MessageException
	{
		if (status.equals("GO")) return EDCCMode.NORMAL;
		if (status.equals("STOP")) return EDCCMode.POWER_OFF;
		throw new MessageException("Unknown ECoS status " + status);
	}

	@Override
	protected EDCCMode getDCCModeImpl() throws MessageException
	{
		String[] status = execute("get(%d, status)", ECOSHelper.BASE_OBJECTID).getArguments(ECOSHelper.BASE_OBJECTID, "status");
		if (status == null) throw new MessageException("No status from the ECoS");
		return toMode(status[0]);
	}

	/**
	 * NORMAL is "go", POWER_OFF is "stop"; the ECoS has no other mode.
	 */
	@Override
	protected void setDCCModeImpl(EDCCMode mode) throws MessageException
	{
		switch (mode)
		{
		case NORMAL:
			execute("set(%d, go)", ECOSHelper.BASE_OBJECTID);
			break;
		case POWER_OFF:
			execute("set(%d, stop)", ECOSHelper.BASE_OBJECTID);
			break;
		default:
			throw new ExDCCFunctionNotSupported("setDCCModeImpl " + mode);
		}
	}

	// ------------------------ Locomotives ----------------------------------
	private Loco getLoco(DCCController controller) throws MessageException
	{
		Loco loco = controller.getControllerID() instanceof ECOSControllerID ? locos.get(((ECOSControllerID) controller.getControllerID()).getObjectId()) : null;
		if (loco == null) throw new MessageException("No ECoS locomotive for " + controller);
		return loco;
	}

	private Loco newLoco(ECOSControllerID controllerID)
	{
		Loco loco = new Loco();
		loco.objectId = controllerID.getObjectId();
		loco.controller = newControllerInstance(controllerID, EDCCControllerStatus.OUTOFCONTROL);
		locos.put(loco.objectId, loco);
		return loco;
	}

	/**
	 * Takes the options of the locomotive's rows in a reply or event and tells the changes.
	 */
	private void apply(Loco loco, ECOSMessageIncoming msg) throws MessageException
	{
		boolean speed = false;
		boolean functions = false;
		DCCController controller = loco.controller;
		for (ECOSMessageIncoming.Row row : msg.getRows())
		{
			if (row.getObjectId() != loco.objectId) continue;
			for (int i = 0; i < row.getNames().size(); i++)
			{
				String[] args = row.getArguments(i);
				switch (row.getNames().get(i))
				{
				case "addr":
					DCCAddress address = ECOSHelper.toDCCAddress(Integer.parseInt(args[0]));
					changeControllerIDIdentifier(controller.getControllerID(), address);
					notifyOnDCCAddressChange(controller, address);
					break;
				case "name":
					notifyOnDCCNameChange(controller, args[0]);
					break;
				case "protocol":
					loco.mode = ECOSHelper.fromSystemSpeedStepMode(args[0]);
					break;
				case "speedstep":
					loco.speedStep = Integer.parseInt(args[0]);
					speed = true;
					break;
				case "dir":
					loco.direction = ECOSHelper.fromSystemDirection(Integer.parseInt(args[0]));
					speed = true;
					break;
				case "func":
					int function = Integer.parseInt(args[0]);
					loco.functions = Misc.ModifiyBits(loco.functions, Integer.parseInt(args[1]) << function, 1 << function);
					functions = true;
					break;
				case "msg":
					if (args[0].equals("CONTROL_LOST")) notifyOnDCCControllerStatusChange(controller, EDCCControllerStatus.OUTOFCONTROL);
					break;
				default:
					break;
				}
			}
		}
		if (speed) notifyOnDCCSpeedAndDirectionChange(controller, DCCSpeedAndDirection.buildFromNumericValue(loco.mode, loco.direction, loco.speedStep));
		if (functions) notifyOnDCCFunctionStateChange(controller, loco.functions, 0xFFFFFFFF);
	}

	/**
	 * Creates the locomotive in the station, with 28 speed steps.
	 */
	@Override
	protected DCCController createNewControllerImpl(DCCAddress address, String name) throws MessageException
	{
		ECOSReply reply = execute("create(%d, addr[%d]%s, %s, append)", ECOSHelper.LOKMANAGER_OBJECTID, ECOSHelper.toSystemAddress(address),
				name == null ? "" : ", name[" + quote(name) + "]", ECOSHelper.toSystemSpeedStepMode(EDCCSpeedStepMode.STEP28));
		String[] id = reply.getArguments(ECOSHelper.LOKMANAGER_OBJECTID, "id");
		if (id == null) throw new MessageException("No object id in " + reply);
		Loco loco = newLoco(new ECOSControllerID(address, Integer.parseInt(id[0])));
		notifyOnDCCAddressChange(loco.controller, address);
		if (name != null) notifyOnDCCNameChange(loco.controller, name);
		return loco.controller;
	}

	@Override
	protected void deleteControllerImpl(DCCController controller) throws MessageException
	{
		Loco loco = getLoco(controller);
		execute("delete(%d)", loco.objectId);
		locos.remove(loco.objectId);
	}

	/**
	 * Reads address, name and protocol of the locomotive with the object id; one the station no
	 * longer knows becomes NOTFOUND, one it drives with another protocol NOTSUPPORTED.
	 */
	@Override
	protected DCCController restoreControllerImpl(DCCControllerID controllerID) throws MessageException
	{
		ECOSControllerID id = (ECOSControllerID) controllerID;
		ECOSReply reply = command(String.format("get(%d, addr, name, protocol)", id.getObjectId()));
		if (reply.getEndCode() != 0) return newControllerInstance(id, EDCCControllerStatus.NOTFOUND);
		try
		{
			String[] address = reply.getArguments(id.getObjectId(), "addr");
			if (address == null) throw new MessageException("No address in " + reply);
			changeControllerIDIdentifier(id, ECOSHelper.toDCCAddress(Integer.parseInt(address[0])));
			String[] protocol = reply.getArguments(id.getObjectId(), "protocol");
			if (protocol != null) ECOSHelper.fromSystemSpeedStepMode(protocol[0]);
		}
		catch (MessageException e)
		{
			getLog().logln("ECoS locomotive %d not supported: %s", id.getObjectId(), e.getMessage());
			return newControllerInstance(id, EDCCControllerStatus.NOTSUPPORTED);
		}
		Loco loco = newLoco(id);
		apply(loco, reply);
		return loco.controller;
	}

	/**
	 * Asks for the events of the locomotive (once), then for its control.
	 *
	 * @return False when the ECoS refuses the control.
	 */
	@Override
	protected boolean requestControlImpl(DCCController controller, boolean force) throws MessageException
	{
		Loco loco = getLoco(controller);
		if (!loco.viewed)
		{
			execute("request(%d, view)", loco.objectId);
			loco.viewed = true;
		}
		ECOSReply reply = command(String.format(force ? "request(%d, control, force)" : "request(%d, control)", loco.objectId));
		if (reply.getEndCode() != 0)
		{
			getLog().logln("ECoS refuses the control of %s: %s", controller, reply.getEndText());
			return false;
		}
		return true;
	}

	@Override
	protected void loadDCCDataImpl(DCCController controller) throws MessageException
	{
		Loco loco = getLoco(controller);
		StringBuilder options = new StringBuilder("addr, name, protocol, dir, speedstep");
		for (int function = 0; function < FUNCTIONCOUNT; function++)
			options.append(String.format(", func[%d]", function));
		apply(loco, execute("get(%d, %s)", loco.objectId, options));
	}

	@Override
	protected void setDCCAddressImpl(DCCController controller, DCCAddress address) throws MessageException
	{
		Loco loco = getLoco(controller);
		execute("set(%d, addr[%d])", loco.objectId, ECOSHelper.toSystemAddress(address));
		changeControllerIDIdentifier(controller.getControllerID(), address);
	}

	@Override
	protected void setDCCNameImpl(DCCController controller, String name) throws MessageException
	{
		execute("set(%d, name[%s])", getLoco(controller).objectId, quote(name));
	}

	/**
	 * Sets direction and speed step, with the protocol first when the speed step mode changes. An
	 * emergency stop is "stop".
	 */
	@Override
	protected void setDCCSpeedAndDirectionImpl(DCCController controller, DCCSpeedAndDirection speedAndDirection) throws MessageException
	{
		Loco loco = getLoco(controller);
		StringBuilder command = new StringBuilder(String.format("set(%d", loco.objectId));
		if (speedAndDirection.getSpeedStepMode() != loco.mode)
			command.append(", ").append(ECOSHelper.toSystemSpeedStepMode(speedAndDirection.getSpeedStepMode()));
		command.append(String.format(", dir[%d]", ECOSHelper.toSystemDirection(speedAndDirection.getDirection())));
		command.append(speedAndDirection.isEmergencyStop() ? ", stop)" : String.format(", speedstep[%d])", speedAndDirection.getNumericValue()));
		check(command(command.toString()));
		loco.mode = speedAndDirection.getSpeedStepMode();
		loco.direction = speedAndDirection.getDirection();
		loco.speedStep = speedAndDirection.getNumericValue();
	}

	@Override
	protected void setDCCFunctionStateImpl(DCCController controller, int functions, int mask) throws MessageException
	{
		Loco loco = getLoco(controller);
		StringBuilder command = new StringBuilder(String.format("set(%d", loco.objectId));
		for (int function = 0; function < FUNCTIONCOUNT; function++)
		{
			if (Misc.Bit(mask, function)) command.append(String.format(", func[%d,%d]", function, Misc.Bit(functions, function) ? 1 : 0));
		}
		if (command.indexOf("func") < 0) return;
		check(command(command.append(")").toString()));
		loco.functions = Misc.ModifiyBits(loco.functions, functions, mask);
	}

	// ------------------------ CVs ----------------------------------
	/**
	 * Sends a command to the programming track and waits for the CV it reports.
	 */
	private int program(final String command, final int CV) throws MessageException
	{
		final int[] value = new int[1];
		new AbstractMessageSequence(getName() + " programming")
		{
			@Override
			protected void runSequence() throws MessageException
			{
				synchronized (programmingLock)
				{
					programmingCV = CV;
					programmingResult = null;
				}
				check((ECOSReply) sendMessage(new ECOSCommand(command)));
				synchronized (programmingLock)
				{
					try
					{
						long end = System.currentTimeMillis() + PROGRAMMINGTIMEOUT;
						long left;
						while (programmingResult == null && (left = end - System.currentTimeMillis()) > 0)
							programmingLock.wait(left);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						throw new MessageException("Interrupted while programming CV" + CV, e);
					}
					finally
					{
						programmingCV = null;
					}
					if (programmingResult == null) throw new MessageException(String.format("No answer of the programming track for CV%d", CV));
					try
					{
						value[0] = Integer.parseInt(programmingResult);
					}
					catch (NumberFormatException e)
					{
						throw new MessageException(String.format("Programming track: CV%d %s", CV, programmingResult));
					}
				}
			}
		}.run(this, false);
		return value[0];
	}

	/**
	 * Reads on the programming track in direct mode; the ECoS cannot read on the main.
	 */
	@Override
	protected int getDCCConfigurationVariableImpl(DCCController controller, EDCCServiceMode mode, int CV, int mask) throws MessageException
	{
		if (controller != null) throw new ExDCCFunctionNotSupported("getDCCConfigurationVariable on main");
		if (mode != EDCCServiceMode.DIRECT) throw new ExDCCFunctionNotSupported("getDCCConfigurationVariable in mode " + mode);
		int value = program(String.format("set(%d, mode[readdccdirect], cv[%d])", ECOSHelper.PROGTRACK_OBJECTID, CV), CV);
		getLog().logln("ECoS getDCCConfigurationVariable(%s) cv=%d, value=0x%02x(%d)", mode, CV, value, value);
		return value;
	}

	/**
	 * Writes on the programming track in direct mode (reading first when only some bits change),
	 * or on the main to the locomotive's address; on the main, where nothing can be read, only
	 * whole bytes.
	 */
	@Override
	protected void setDCCConfigurationVariableImpl(DCCController controller, EDCCServiceMode mode, int CV, int value, int mask) throws MessageException
	{
		if (controller != null)
		{
			if ((mask & 0xFF) != 0xFF) throw new ExDCCFunctionNotSupported("setDCCConfigurationVariable on main with mask");
			execute("set(%d, mode[writedccpomloco], addr[%d], cv[%d,%d])", ECOSHelper.PROGTRACK_OBJECTID,
					ECOSHelper.toSystemAddress(controller.getControllerID().toDCCAddress()), CV, value & 0xFF);
			return;
		}
		if (mode != EDCCServiceMode.DIRECT) throw new ExDCCFunctionNotSupported("setDCCConfigurationVariable in mode " + mode);
		if ((mask & 0xFF) != 0xFF) value = Misc.ModifiyBits(getDCCConfigurationVariableImpl(null, mode, CV, 0xFF), value, mask);
		program(String.format("set(%d, mode[writedccdirect], cv[%d,%d])", ECOSHelper.PROGTRACK_OBJECTID, CV, value & 0xFF), CV);
	}
}
