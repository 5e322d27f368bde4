/*
 * Opens an XN3CSI against an XpressNetStation running in the same JVM, over LI-USB, LI-LAN, a
 * socat pty pair and a plain TCP socket, and checks the station's status, decoder speed, functions
 * and CVs after each command. The station, csi and socat fields are filled by the helpers or by
 * the tests themselves and released in tearDown after every test, so anything a test opens must be
 * stored there to be cleaned up. The remaining tests need no connection: frame encoding and
 * decoding, speed byte coding, the settings panel and the registration.
 */
package com.d2002.lenz.xpressnet30;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.d2002.commandstationinterface.CommandStationInterfaceManager;
import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.commandstationinterface.dcc.DCCAddress;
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
import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.lenz.xpressnet30.messages.XNSpeedAndDirectionRequest;
import com.d2002.misc.BasicMethodInvocator;
import com.d2002.misc.Stack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.xpressnet.XpressNetStation;

/**
 * The XpressNet CSI against the stand-in command station on 127.0.0.1, over each transport.
 */
@Timeout(60)
public class XN3CSITest {

	/**
	 * Set by start() or directly by a test; tearDown stops it.
	 */
	private XpressNetStation station;
	/**
	 * Set by open() or directly by a test; tearDown closes it unless it is already CLOSED.
	 */
	private XN3CSI csi;
	/**
	 * Only the pty test starts this process; tearDown destroys it when set.
	 */
	private Process socat;

	@BeforeAll
	static void isolateHome() throws Exception {
		// Runs once before any test, so every path built from user.home afterwards points into a
		// fresh temporary directory.
		System.setProperty("user.home", Files.createTempDirectory("xn3home").toString());
	}

	@AfterEach
	void tearDown() throws Exception {
		// A test may leave the CSI already CLOSED, either through the unplug in the LI-USB test or
		// through the failed open, and then close() is not called again.
		if (csi != null && csi.getState() != ECommandStationInterfaceState.CLOSED) {
			csi.close();
		}
		if (station != null) {
			station.stop();
		}
		if (socat != null) {
			socat.destroy();
		}
	}

	/**
	 * Stores the CSI in the field before opening, so tearDown still finds it when open() fails,
	 * and asserts the OPEN state before handing it back.
	 */
	private XN3CSI open(XN3CSISettings.eConnectionMode mode, String serialPortID) throws Exception {
		csi = new XN3CSI();
		csi.getSettings().setConnectionMode(mode);
		csi.getSettings().setServerLIUSBHost("127.0.0.1");
		csi.getSettings().setSerialPortID(serialPortID);
		// No pause between messages.
		csi.getSettings().setInterMessageDelay(0);
		csi.open();
		assertEquals(ECommandStationInterfaceState.OPEN, csi.getState());
		return csi;
	}

	/**
	 * Stores the station before starting it, for tearDown.
	 */
	private XpressNetStation start(XpressNetStation.Transport transport) throws Exception {
		station = new XpressNetStation(transport);
		station.start();
		return station;
	}

	private static DCCAddress address(int value) throws Exception {
		// Chooses the address type by value: 3 becomes MF7 and 1234 becomes MF14. The last test
		// builds an MF7 address of 100 directly, bypassing this rule.
		return DCCAddress.newInstance(value < 100 ? EDCCAddressType.MF7 : EDCCAddressType.MF14, value);
	}

	/** Power, speed, function and CVs on both tracks, as the tester's buttons and handler do them. */
	private void exerciseCommands() throws Exception {
		// Each power mode is checked on the station's own status byte: 0x01 after POWER_OFF, 0x02
		// after EMERGENCY.
		csi.setDCCMode(EDCCMode.POWER_OFF);
		assertEquals(0x01, station.getStatus());
		csi.setDCCMode(EDCCMode.EMERGENCY);
		assertEquals(0x02, station.getStatus());
		csi.setDCCMode(EDCCMode.NORMAL);
		assertEquals(EDCCMode.NORMAL, csi.getDCCMode());

		DCCControllerHandler handler = csi.createNewController(address(3), "loco").provideHandler();
		assertTrue(handler.requestControl(false));
		handler.setSpeedAndDirection(DCCSpeedAndDirection.buildFromNumericValue(EDCCSpeedStepMode.STEP28, EDCCDirection.REVERSE, 10));
		assertEquals(0x06 | 0x10, station.getDecoder(3).speed); // 10 + 3 = 13: bit 4 set, 6 in bits 3..0
		handler.setFunctions(0x02, 0x02);
		assertEquals(0x02, station.getDecoder(3).functions);

		// With a null controller the CV is read on the programming track; CV1 of decoder 3 holds
		// its address, so 3 comes back.
		assertEquals(3, csi.getDCCConfigurationVariable(null, EDCCServiceMode.DIRECT, 1, 0xFF));
		csi.setDCCConfigurationVariable(null, EDCCServiceMode.DIRECT, 1, 5, 0xFF);
		assertEquals(5, station.getDecoder(3).cv[1]);
		// Through a handler, the same write goes to the controlled locomotive on the main track
		// and lands in CV3.
		handler.setConfigurationVariable(3, 7, 0xFF);
		assertEquals(7, station.getDecoder(3).cv[3]);
	}

	@Test
	void liUsbServerRunsEveryCommandAndClosesWhenUnplugged() throws Exception {
		start(XpressNetStation.Transport.LIUSB);
		open(XN3CSISettings.eConnectionMode.serverLIUSB, "COM1");
		// The description has to carry the station's reported version.
		assertTrue(csi.getDescription(true).contains("3.6"));
		exerciseCommands();

		// Stopping the station drops the connection, and the CSI is expected to notice that by
		// itself.
		station.stop();
		// Polls for up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && csi.getState() != ECommandStationInterfaceState.CLOSED; i++) {
			Thread.sleep(100);
		}
		assertEquals(ECommandStationInterfaceState.CLOSED, csi.getState());
	}

	@Test
	void liLanRunsEveryCommand() throws Exception {
		start(XpressNetStation.Transport.LILAN);
		open(XN3CSISettings.eConnectionMode.serverLILAN, "COM1");
		exerciseCommands();
	}

	@Test
	void serialPortOnAPtyRunsEveryCommand() throws Exception {
		// Skips the test instead of failing when socat is not installed.
		assumeTrue(new File("/usr/bin/socat").canExecute(), "socat is needed for a pty pair");
		File dir = Files.createTempDirectory("xn3pty").toFile();
		File csiEnd = new File(dir, "ttyCS");
		final File stationEnd = new File(dir, "ttyPeer");
		// socat links two raw ptys without echo: the CSI opens one end as its serial port and the
		// station serves the other.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + csiEnd, "pty,raw,echo=0,link=" + stationEnd).start();
		// Waits up to 5 s for socat to create both links.
		for (int i = 0; i < 50 && !(csiEnd.exists() && stationEnd.exists()); i++) {
			Thread.sleep(100);
		}
		station = new XpressNetStation(XpressNetStation.Transport.RAW);
		Thread serial = new Thread(() -> {
			try {
				// The station reads and writes the peer pty through plain file streams.
				station.serveStreams(new FileInputStream(stationEnd), new FileOutputStream(stationEnd));
			} catch (Exception e) {
				// pty closed
			}
		});
		// A daemon thread blocked on the pty cannot keep the JVM alive after the tests.
		serial.setDaemon(true);
		serial.start();
		open(XN3CSISettings.eConnectionMode.serialPort, csiEnd.getPath());
		exerciseCommands();
	}

	@Test
	void anotherDeviceTakesTheLocomotiveAndChangesTheMode() throws Exception {
		start(XpressNetStation.Transport.LIUSB);
		open(XN3CSISettings.eConnectionMode.serverLIUSB, "COM1");
		DCCController controller = csi.createNewController(address(1234), null);
		assertTrue(controller.requestControl(false));
		assertEquals(EDCCControllerStatus.CONTROL, controller.getStatus());

		// A second client on the station's port, acting as another device on the bus.
		try (Socket other = new Socket("127.0.0.1", 5550)) {
			OutputStream out = other.getOutputStream();
			out.write("e412c4d28363\r\n".getBytes()); // speed to 1234 (AH C4, AL D2)
			out.write("2180a1\r\n".getBytes()); // track power off
			// Waits up to 5 s until this CSI has lost the locomotive and the station's status is
			// 1, which is power off.
			for (int i = 0; i < 50 && (controller.getStatus() == EDCCControllerStatus.CONTROL || station.getStatus() != 1); i++) {
				Thread.sleep(100);
			}
			// An extra pause after the status change.
			Thread.sleep(200);
			assertEquals(EDCCControllerStatus.OUTOFCONTROL, controller.getStatus());
			assertEquals(EDCCMode.POWER_OFF, csi.getDCCMode());
			// now busy for this CSI: not taken without force
			assertEquals(false, controller.requestControl(false));
			assertTrue(controller.requestControl(true));

			// service mode started by the other device: LI-USB then answers "not supported" itself
			out.write("22150136\r\n".getBytes());
			// Gives the CSI time to see the other device's request.
			Thread.sleep(500);
			assertThrows(ExDCCFunctionNotSupported.class, () -> csi.getDCCMode());
		}
	}

	@Test
	void rawRequestsAreAnsweredWithoutError() throws Exception {
		start(XpressNetStation.Transport.LIUSB);
		open(XN3CSISettings.eConnectionMode.serverLIUSB, "COM1");
		// Collects every internal exception the CSI reports; the list is copy-on-write because the
		// reports may come from another thread than the test.
		List<Exception> errors = new CopyOnWriteArrayList<>();
		csi.addListener(new DCCListenerAdapter() {
			@Override
			public void onInternalException(Exception e) {
				errors.add(e);
			}
		});
		// Each raw request gets its own answer from the station, and none of these answers may be
		// taken as an error.
		csi.sendRawInformationToHardware("21 24"); // answered 62 22 00 40
		csi.sendRawInformationToHardware("21 21"); // the version, 63 21 36 00 74
		csi.sendRawInformationToHardware("e3 00 00 03"); // loco information, E4 …
		// a request with an answer of its own, which comes after the raw requests' answers
		assertTrue(csi.createNewController(address(3), null).requestControl(false));
		// An empty list proves the raw answers were not matched against the later control request.
		assertEquals(List.of(), errors);
	}

	@Test
	void serviceModesAndWhatXpressNetCannotDo() throws Exception {
		station = new XpressNetStation(XpressNetStation.Transport.RAW);
		// Port 0 picks a free port; the backlog of 1 is enough for the single connection from the
		// CSI.
		java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = server.getLocalPort();
		Thread raw = new Thread(() -> {
			try (Socket s = server.accept()) {
				station.serveStreams(s.getInputStream(), s.getOutputStream());
			} catch (Exception e) {
				// closed
			}
		});
		raw.setDaemon(true);
		raw.start();
		// The serial port ID names a TCP endpoint with the host and the chosen port.
		open(XN3CSISettings.eConnectionMode.serialPort, "ipsps:127.0.0.1:" + port);
		// Closing the listening socket leaves the already accepted connection open.
		server.close();

		station.getDecoder(3).cv[29] = 0x06;
		// Paged mode reads CV1, the decoder's address 3.
		assertEquals(3, csi.getDCCConfigurationVariable(null, EDCCServiceMode.PAGED, 1, 0xFF));
		assertEquals(6, csi.getDCCConfigurationVariable(null, EDCCServiceMode.REGISTER, 29, 0xFF));
		// The mask 0x20 lets only bit 5 change: 0x06 becomes 0x06 | 0x20 = 0x26.
		csi.setDCCConfigurationVariable(null, EDCCServiceMode.REGISTER, 29, 0x20, 0x20);
		assertEquals(0x26, station.getDecoder(3).cv[29]);
		assertEquals(EDCCMode.NORMAL, csi.getDCCMode());

		DCCController controller = csi.createNewController(address(3), null);
		assertTrue(controller.requestControl(false));
		// On the main track through the controller, value 0x00 under mask 0x24 clears bits 2 and
		// 5: 0x26 & ~0x24 = 0x02.
		csi.setDCCConfigurationVariable(controller, null, 29, 0x00, 0x24);
		assertEquals(0x02, station.getDecoder(3).cv[29]);

		// The test expects each of these to be rejected: reading a CV on the main track, register
		// 17, switching to SERVICE mode, function 13, and naming a locomotive.
		assertThrows(ExDCCFunctionNotSupported.class, () -> csi.getDCCConfigurationVariable(controller, null, 1, 0xFF));
		assertThrows(ExDCCFunctionNotSupported.class, () -> csi.getDCCConfigurationVariable(null, EDCCServiceMode.REGISTER, 17, 0xFF));
		assertThrows(ExDCCFunctionNotSupported.class, () -> csi.setDCCMode(EDCCMode.SERVICE));
		assertThrows(ExDCCFunctionNotSupported.class, () -> csi.setDCCFunctionState(controller, 1 << 13, 1 << 13));
		assertThrows(ExDCCFunctionNotSupported.class, () -> csi.setDCCName(controller, "x"));
		// An MF7 address of 100 gives a controller whose status is NOTSUPPORTED instead of an
		// exception.
		assertEquals(EDCCControllerStatus.NOTSUPPORTED, csi.createNewController(DCCAddress.newInstance(EDCCAddressType.MF7, 100), null).getStatus());
	}

	@Test
	void openFailsAndClosesWithoutStation() throws Exception {
		// No station is listening, so the connection attempt fails.
		csi = new XN3CSI();
		csi.getSettings().setConnectionMode(XN3CSISettings.eConnectionMode.serverLIUSB);
		csi.getSettings().setServerLIUSBHost("127.0.0.1");
		assertThrows(MessageException.class, () -> csi.open());
		// After the failed open the CSI has to be back in CLOSED.
		assertEquals(ECommandStationInterfaceState.CLOSED, csi.getState());
	}

	@Test
	void framesAreEncodedAndDecodedWithOrWithoutPrefix() throws Exception {
		XN3CSI codec = new XN3CSI();
		// The header's low nibble is set to the number of bytes that follow it, and a final byte
		// XORs the whole frame: 0x20 with one byte becomes 0x21, and 0x21 ^ 0x81 = 0xA0. For the
		// second frame, 0xE0 with three bytes becomes 0xE3, and 0xE3 ^ 0x00 ^ 0xC4 ^ 0xD2 = 0xF5.
		assertArrayEquals(new int[] { 0x21, 0x81, 0xA0 }, codec.encode(new int[] { 0x20, 0x81 }));
		assertArrayEquals(new int[] { 0xE3, 0x00, 0xC4, 0xD2, 0xF5 }, codec.encode(new int[] { 0xE0, 0x00, 0xC4, 0xD2 }));

		Stack stack = new Stack(64, 32);
		stack.push(new int[] { 0xFF, 0xFE, 0x61, 0x01 });
		// After the FF FE prefix, 61 01 still lacks its check byte, 0x61 ^ 0x01 = 0x60.
		assertNull(codec.decode(stack)); // incomplete frame stays
		stack.push(new int[] { 0x60, 0xFF, 0xFD, 0x81, 0x00, 0x81, 0x01, 0x04, 0x05 });
		// The pushed 0x60 completes the first frame; the next frame follows an FF FD prefix, and
		// the third comes with no prefix at all.
		assertArrayEquals(new int[] { 0x61, 0x01, 0x60 }, codec.decode(stack));
		assertArrayEquals(new int[] { 0x81, 0x00, 0x81 }, codec.decode(stack));
		assertArrayEquals(new int[] { 0x01, 0x04, 0x05 }, codec.decode(stack));
		assertNull(codec.decode(stack));
		stack.push(new int[] { 0x61, 0x01, 0x61 });
		// 0x61 ^ 0x01 = 0x60, not 0x61, so the check byte is wrong and decoding throws.
		assertThrows(MessageException.class, () -> codec.decode(stack));
	}

	@Test
	void speedStepsAreCodedForEachMode() {
		// 28 steps: step 1 -> 0x02, step 2 -> 0x12, step 28 -> 0x1F; emergency stop 0x01; bit 7 forward
		assertEquals(0x82, XNSpeedAndDirectionRequest.toSpeedByte(DCCSpeedAndDirection.buildFromNumericValue(EDCCSpeedStepMode.STEP28, EDCCDirection.FORWARD, 1)));
		// In 28-step mode the step plus 3 is split, with its lowest bit in bit 4 and the rest
		// shifted right: 2 + 3 = 5 gives 0x10 | 2 = 0x12, and 28 + 3 = 31 gives 0x10 | 15 = 0x1F.
		assertEquals(0x12, XNSpeedAndDirectionRequest.toSpeedByte(DCCSpeedAndDirection.buildFromNumericValue(EDCCSpeedStepMode.STEP28, EDCCDirection.REVERSE, 2)));
		assertEquals(0x1F, XNSpeedAndDirectionRequest.toSpeedByte(DCCSpeedAndDirection.buildFromNumericValue(EDCCSpeedStepMode.STEP28, EDCCDirection.REVERSE, 28)));
		assertEquals(0x01, XNSpeedAndDirectionRequest.toSpeedByte(DCCSpeedAndDirection.buildEmergencyStop(EDCCSpeedStepMode.STEP28, EDCCDirection.REVERSE)));
		// 14-step and 128-step modes store the step plus 1 in the low bits: 14 + 1 = 0x0F, 126 + 1
		// = 0x7F, each with 0x80 for forward.
		assertEquals(0x8F, XNSpeedAndDirectionRequest.toSpeedByte(DCCSpeedAndDirection.buildFromNumericValue(EDCCSpeedStepMode.STEP14, EDCCDirection.FORWARD, 14)));
		assertEquals(0xFF, XNSpeedAndDirectionRequest.toSpeedByte(DCCSpeedAndDirection.buildFromNumericValue(EDCCSpeedStepMode.STEP128, EDCCDirection.FORWARD, 126)));
		// Every step in every mode, and the emergency stop, has to survive the round trip through
		// the byte and back.
		for (EDCCSpeedStepMode mode : EDCCSpeedStepMode.values()) {
			int max = mode == EDCCSpeedStepMode.STEP14 ? 14 : mode == EDCCSpeedStepMode.STEP28 ? 28 : 126;
			for (int step = 0; step <= max; step++) {
				DCCSpeedAndDirection sd = DCCSpeedAndDirection.buildFromNumericValue(mode, EDCCDirection.REVERSE, step);
				assertEquals(sd, XNSpeedAndDirectionRequest.fromSpeedByte(mode, XNSpeedAndDirectionRequest.toSpeedByte(sd)));
			}
			DCCSpeedAndDirection stop = DCCSpeedAndDirection.buildEmergencyStop(mode, EDCCDirection.FORWARD);
			assertEquals(stop, XNSpeedAndDirectionRequest.fromSpeedByte(mode, XNSpeedAndDirectionRequest.toSpeedByte(stop)));
		}
	}

	@Test
	void connectionPageShowsAndStoresTheSettings() {
		XN3CSI page = new XN3CSI();
		page.getSettings().setConnectionMode(XN3CSISettings.eConnectionMode.serverLILAN);
		page.getSettings().setServerLIUSBHost("127.0.0.1");
		JPanelSettingsConnection panel = new JPanelSettingsConnection();
		panel.setPropertiesHolder(new BasicMethodInvocator(page));
		// load() fills the panel from the page's current settings.
		panel.load(); // lists getSerialPortList()
		// Fresh settings replace the loaded ones, so the values asserted below can only come from
		// save() writing the panel back.
		page.setSettings(new XN3CSISettings());
		panel.save();
		assertEquals(XN3CSISettings.eConnectionMode.serverLILAN, page.getSettings().getConnectionMode());
		assertEquals("127.0.0.1", page.getSettings().getServerLIUSBHost());
	}

	@Test
	void registeredWithItsDisplayName() {
		// The CSI class has to appear among the registered interfaces under the name "XpressNet
		// 3.0".
		assertTrue(Arrays.asList(CommandStationInterfaceManager.getRegisteredCommandStationInterfaceClass()).contains(XN3CSI.class));
		assertEquals("XpressNet 3.0", com.d2002.misc.Classes.getDisplayClassName(XN3CSI.class, null));
	}
}
