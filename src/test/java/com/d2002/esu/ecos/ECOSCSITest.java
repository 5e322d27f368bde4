package com.d2002.esu.ecos;

import static org.junit.jupiter.api.Assertions.*;

import com.d2002.commandstationinterface.CommandStationInterfaceManager;
import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.DCCAddressConsist;
import com.d2002.commandstationinterface.dcc.DCCController;
import com.d2002.commandstationinterface.dcc.DCCControllerHandler;
import com.d2002.commandstationinterface.dcc.DCCListenerAdapter;
import com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection;
import com.d2002.commandstationinterface.dcc.EDCCAddressType;
import com.d2002.commandstationinterface.dcc.EDCCControllerStatus;
import com.d2002.commandstationinterface.dcc.EDCCDirection;
import com.d2002.commandstationinterface.dcc.EDCCMode;
import com.d2002.commandstationinterface.dcc.EDCCServiceMode;
import com.d2002.commandstationinterface.dcc.EDCCSpeedStepMode;
import com.d2002.commandstationinterface.dcc.ExDCCFunctionNotSupported;
import com.d2002.commandstationinterface.dcc.IDCCHandlerListener;
import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.commandstationinterface.resources.Messages;
import com.d2002.misc.BasicMethodInvocator;
import com.d2002.misc.Classes;
import com.d2002.misc.Misc;
import com.d2002.misc.Stack;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.ecos.EcosStation;

/**
 * The ECoS CSI over loopback against the ECoS stand-in on 127.0.0.1:15471.
 */
@Timeout(30)
class ECOSCSITest {

	/**
	 * Both are set by open(), and stay null in tests that never call it.
	 */
	private EcosStation station;
	private ECOSCSI csi;
	/**
	 * Synchronized because listener callbacks may add entries while the test thread reads and
	 * clears the list.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@BeforeAll
	static void isolateHome() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("ecos-home").toString());
	}

	@AfterEach
	void tearDown() throws Exception {
		// The first test closes the CSI itself, so it is closed again only when still open.
		if (csi != null && csi.getState() != ECommandStationInterfaceState.CLOSED) csi.close();
		if (station != null) station.close();
	}

	private void open() throws Exception {
		// The station must be listening before csi.open() connects.
		station = new EcosStation(ECOSCSI.ECOSPORT).start();
		csi = new ECOSCSI();
		// The host goes in through the settings page, as in the tester's Properties dialog
		JPanelSettingsEcosConnection page = new JPanelSettingsEcosConnection();
		page.setPropertiesHolder(new BasicMethodInvocator(csi));
		page.load();
		JTextField host = textField(page);
		assertEquals(csi.getSettings().getEcosHost(), host.getText());
		host.setText("127.0.0.1");
		page.save();
		csi.addListener(new DCCListenerAdapter() {
			@Override
			public void onDCCModeChange(EDCCMode mode) {
				events.add("mode " + mode);
			}

			@Override
			public void onDCCSpeedAndDirectionChange(DCCController controller, DCCSpeedAndDirection speedAndDirection) {
				events.add("speed " + speedAndDirection);
			}

			@Override
			public void onDCCFunctionStateChange(DCCController controller, int functions) {
				// Hexadecimal with no prefix, so function state 5 is recorded as "functions 5" and
				// 0x1A would be "functions 1a".
				events.add(String.format("functions %x", functions));
			}
		});
		csi.open();
	}

	private static JTextField textField(Container container) {
		for (Component component : container.getComponents()) {
			// Depth-first search: a nested container is searched before the next sibling, and null
			// means no text field was found.
			JTextField field = component instanceof JTextField ? (JTextField) component : component instanceof Container ? textField((Container) component) : null;
			if (field != null) return field;
		}
		return null;
	}

	private static DCCAddress mf7(int value) throws Exception {
		return DCCAddress.newInstance(EDCCAddressType.MF7, value);
	}

	private static void waitFor(List<String> list, String entry) {
		// Polls at most 100 times 50 ms, about five seconds, then asserts so that the message
		// lists what did arrive.
		for (int i = 0; i < 100 && !list.contains(entry); i++) Misc.waitTimeout(50);
		assertTrue(list.contains(entry), entry + " not in " + list);
	}

	@Test
	void openPowerAndNewLocomotiveUnderControl() throws Exception {
		// The class must be registered with the manager and shown under its message-bundle name.
		assertTrue(Arrays.asList(CommandStationInterfaceManager.getRegisteredCommandStationInterfaceClass()).contains(ECOSCSI.class));
		assertEquals(Messages.ECOSCSI_0, Classes.getDisplayClassName(ECOSCSI.class, null));
		open();
		assertEquals(ECommandStationInterfaceState.OPEN, csi.getState());
		assertTrue(events.contains("mode NORMAL"));
		// The locomotive the station already knows
		DCCController shunter = csi.getControllers(mf7(5))[0];
		// The station already knows the locomotive at address 5, named Shunter, but this client
		// does not control it.
		assertEquals("Shunter", shunter.getNameLocal());
		assertEquals(EDCCControllerStatus.OUTOFCONTROL, shunter.getStatus());

		csi.setDCCMode(EDCCMode.POWER_OFF);
		assertEquals(EDCCMode.POWER_OFF, csi.getDCCMode());
		csi.setDCCMode(EDCCMode.NORMAL);
		assertEquals(EDCCMode.NORMAL, csi.getDCCMode());
		// SERVICE mode is refused as not supported.
		assertThrows(ExDCCFunctionNotSupported.class, () -> csi.setDCCMode(EDCCMode.SERVICE));

		DCCController controller = csi.createNewController(mf7(3), "BR \"86\"");
		assertSame(controller, csi.getControllers(mf7(3))[0]);
		// The new locomotive is object 1001, the next id after the station's object 1000.
		assertEquals(1001, ((ECOSControllerID) controller.getControllerID()).getObjectId());
		DCCControllerHandler handler = controller.provideHandler();
		// With control requested, the controller's status changes to CONTROL.
		assertTrue(handler.requestControl(false));
		assertEquals(EDCCControllerStatus.CONTROL, controller.getStatus());

		DCCSpeedAndDirection speed = DCCSpeedAndDirection.buildFromNumericValue(EDCCSpeedStepMode.STEP28, EDCCDirection.REVERSE, 14);
		handler.setSpeedAndDirection(speed);
		// After synchronize, the events must show this speed and function state 5.
		handler.setFunctions(0x05, 0x07);
		// Reading back from the station
		events.clear();
		handler.synchronize();
		// The name is read back with its quotes intact.
		assertTrue(events.containsAll(List.of("speed " + speed, "functions 5")), events.toString());
		assertEquals("BR \"86\"", controller.getNameLocal());

		handler.setConfigurationVariable(3, 10, 0xFF);
		// getPomCV(3, 3) must give the 10 written on the main track.
		assertEquals(10, station.getPomCV(3, 3));
		assertThrows(ExDCCFunctionNotSupported.class, () -> handler.setConfigurationVariable(29, 0x10, 0x10));
		// Writing CV29 with mask 0x10 and reading a CV on the main track are both refused.
		assertThrows(ExDCCFunctionNotSupported.class, () -> handler.getConfigurationVariable(3, 0xFF));

		// Closing gives the control back
		csi.close();
		assertEquals(ECommandStationInterfaceState.CLOSED, csi.getState());
		// Once the CSI is closed, the controller is out of control again.
		assertEquals(EDCCControllerStatus.OUTOFCONTROL, controller.getStatus());
	}

	@Test
	void programmingTrackReadsAndWritesCVs() throws Exception {
		open();
		// The decoder on the programming track starts at address 3 in CV1; once 7 is written,
		// detection returns MF7.7.
		assertEquals(3, csi.getDCCConfigurationVariable(null, EDCCServiceMode.DIRECT, 1, 0xFF));
		csi.setDCCConfigurationVariable(null, EDCCServiceMode.DIRECT, 1, 7, 0xFF);
		assertEquals(mf7(7), csi.detectControllerAddressOnServiceTrack());
		// Only bit 5 changes: read, then write back
		csi.setDCCConfigurationVariable(null, EDCCServiceMode.DIRECT, 29, 0xFF, 0x20);
		// Mask 0x20 selects bit 5 and the value 0xFF sets it, so reading the whole byte gives 0x20
		// when every other bit is clear.
		assertEquals(0x20, csi.getDCCConfigurationVariable(null, EDCCServiceMode.DIRECT, 29, 0xFF));
		// PAGED mode is refused.
		assertThrows(ExDCCFunctionNotSupported.class, () -> csi.getDCCConfigurationVariable(null, EDCCServiceMode.PAGED, 1, 0xFF));
	}

	@Test
	void eventsOfAnotherThrottleReachTheHandler() throws Exception {
		open();
		// Object 1000, the locomotive at address 5, is the one the second client takes over below.
		DCCControllerHandler handler = csi.getControllers(mf7(5))[0].provideHandler();
		final List<String> handlerEvents = Collections.synchronizedList(new ArrayList<String>());
		handler.addListener(new IDCCHandlerListener() {
			public void onDCCControllerStatusChange(EDCCControllerStatus status) {
				handlerEvents.add("status " + status);
			}

			public void onDCCSpeedAndDirectionChange(DCCSpeedAndDirection speedAndDirection) {
				handlerEvents.add("speed " + speedAndDirection);
			}

			public void onDCCAddressChange(DCCAddress address) {
			}

			public void onDCCConsistAddressChange(DCCAddressConsist consistAddress) {
			}

			public void onDCCNameChange(String name) {
			}

			public void onDCCFunctionStateChange(int functions) {
			}

			public void onDCCConfigurationVariableChange(int CV, int value, int mask) {
			}
		});
		// The handler holds control before the other client asks, so the plain request is refused
		// and only the forced one succeeds.
		assertTrue(handler.requestControl(false));

		// A second throttle takes the locomotive and drives it, then stops the layout
		try (Socket throttle = new Socket("127.0.0.1", ECOSCSI.ECOSPORT)) {
			OutputStream out = throttle.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(throttle.getInputStream(), StandardCharsets.ISO_8859_1));
			// Each command goes out as one line; the reply lines before the "<END" line are
			// skipped, and the "<END" line carries the result.
			for (String command : List.of("request(1000, control)", "request(1000, control, force)", "set(1000, speedstep[20])", "set(1, stop)")) {
				out.write((command + "\n").getBytes(StandardCharsets.ISO_8859_1));
				String line;
				while (!(line = in.readLine()).startsWith("<END")) {
				}
				// Error 25 is expected for the plain request only; every other command ends with 0
				// (OK).
				assertEquals(command.equals("request(1000, control)") ? "<END 25 (locomotive controlled by another client)>" : "<END 0 (OK)>", line);
			}
		}
		// The forced request makes the handler lose control, speedstep 20 arrives as a 128-step
		// forward speed, and stopping object 1 turns the mode to POWER_OFF.
		waitFor(handlerEvents, "status OUTOFCONTROL");
		waitFor(handlerEvents, "speed STEP128 FORWARD 20");
		waitFor(events, "mode POWER_OFF");

		// The station refuses commands without the control
		assertThrows(MessageException.class, () -> handler.setSpeedAndDirection(DCCSpeedAndDirection.buildFromNumericValue(EDCCSpeedStepMode.STEP128, EDCCDirection.FORWARD, 1)));
	}

	@Test
	void openFailsWithoutStation() {
		// Nothing listens on the port, because this test never starts a station.
		ECOSCSI unreachable = new ECOSCSI();
		unreachable.getSettings().setEcosHost("127.0.0.1");
		// A failed open raises MessageException and leaves the CSI closed.
		assertThrows(MessageException.class, () -> unreachable.open());
		assertEquals(ECommandStationInterfaceState.CLOSED, unreachable.getState());
	}

	@Test
	void blocksSplitOverReadsDecodeWholeWithQuotedNames() throws Exception {
		ECOSCSI decoder = new ECOSCSI();
		// The Stack is filled by push and emptied by decode, one frame per call.
		Stack stack = new Stack(1024, 512);
		String text = "<EVENT 1000>\r\n1000 name[\"a, \"\"b\"\" [c]\"] func[3,1]\r\n<END 0 (OK)>\r\n<REPLY get(1, status)>\r\n<END 11 (unknown object)>\r\n";
		// The cut falls before the first "<END", so the first push holds an event with no end
		// line.
		int cut = text.indexOf("<END");
		stack.push(Misc.byte2Int(text.substring(0, cut).getBytes(StandardCharsets.ISO_8859_1)));
		// An incomplete block decodes to null and its bytes stay in the stack until the rest
		// arrives.
		assertNull(decoder.decode(stack));
		stack.push(Misc.byte2Int(text.substring(cut).getBytes(StandardCharsets.ISO_8859_1)));

		// The completed event decodes first; inside quotes, doubled quotes become one and commas
		// and brackets stay literal, while the unquoted func[3,1] splits into two arguments.
		ECOSEvent event = new ECOSEvent(decoder.decode(stack));
		assertEquals(1000, event.getObjectId());
		assertArrayEquals(new String[] { "a, \"b\" [c]" }, event.getArguments(1000, "name"));
		assertArrayEquals(new String[] { "3", "1" }, event.getArguments(1000, "func"));
		int[] frame = decoder.decode(stack);
		// The second frame is a REPLY, which ECOSEvent rejects and ECOSReply accepts with end code
		// 11.
		assertThrows(MessageException.class, () -> new ECOSEvent(frame));
		ECOSReply reply = new ECOSReply(frame);
		assertEquals(11, reply.getEndCode());
		assertEquals("unknown object", reply.getEndText());
		// The command matches the reply's "get(1, status)" even though the spacing after the comma
		// differs.
		assertTrue(new ECOSCommand("get(1,status)").isAnswer(reply));
		// Both frames have been taken, so nothing is left to decode.
		assertNull(decoder.decode(stack));
	}
}
