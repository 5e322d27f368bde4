/*
 * Drives the emulated command station through the CSI API: opening and closing, controllers
 * restored per address, handlers taking control and setting speed, functions and CVs, detecting
 * the address on the service track, re-addressing, and the off-line setting. A Recorder added
 * before open turns each listener callback into a string, and the tests compare those strings. The
 * home directory is temporary, so settings the emulator writes stay out of the real one.
 */
package com.d2002.commandstationinterface.emulator;

import static org.junit.jupiter.api.Assertions.*;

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
import com.d2002.commandstationinterface.dcc.ExInvalidControllerHandlerStatus;
import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.misc.BasicMethodInvocator;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The emulator driven through the CSI API, as the tester and the calibrator drive it.
 */
@Timeout(30)
class EmulatorCSITest {

	@BeforeAll
	static void isolateHome() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("csi-home").toString());
	}

	/**
	 * Records the events a listener receives, dispatched by name as for the tester.
	 */
	static class Recorder extends DCCListenerAdapter {
		/**
		 * Synchronized so that adds from listener callbacks and the test's own reads and clears go
		 * through one lock.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void onStateChange(ECommandStationInterfaceState state) {
			events.add("state " + state);
		}

		@Override
		public void onDCCModeChange(EDCCMode mode) {
			events.add("mode " + mode);
		}

		@Override
		public void onDCCControllerStatusChange(DCCController controller, EDCCControllerStatus status) {
			events.add("status " + controller.getControllerID() + " " + status);
		}

		@Override
		public void onDCCAddressChange(DCCController controller, DCCAddress address) {
			events.add("address " + address);
		}

		@Override
		public void onDCCSpeedAndDirectionChange(DCCController controller, DCCSpeedAndDirection speedAndDirection) {
			events.add("speed " + speedAndDirection);
		}

		@Override
		public void onDCCFunctionStateChange(DCCController controller, int functions) {
			events.add(String.format("functions %x", functions));
		}

		@Override
		public void onDCCConfigurationVariableChange(DCCController controller, int CV, int value, int mask) {
			// A CV change with no controller comes from the service track and shows as "service".
			// The value prints in decimal and the mask in hex, so writing 0x20 with mask 0xFF
			// reads "67=32/ff".
			events.add(String.format("cv %s %d=%d/%x", controller == null ? "service" : controller.getControllerID(), CV, value, mask));
		}
	}

	private static DCCAddress mf7(int value) throws Exception {
		return DCCAddress.newInstance(EDCCAddressType.MF7, value);
	}

	/**
	 * The listener is added before open so that it receives the OPEN state and the initial mode.
	 */
	private static EmulatorCSI open(Recorder recorder) throws Exception {
		EmulatorCSI csi = new EmulatorCSI();
		csi.addListener(recorder);
		csi.open();
		return csi;
	}

	@Test
	void openRestoresControllersAndCloseReachesClosed() throws Exception {
		Recorder recorder = new Recorder();
		EmulatorCSI csi = open(recorder);
		assertEquals(ECommandStationInterfaceState.OPEN, csi.getState());
		assertTrue(recorder.events.containsAll(List.of("state OPEN", "mode NORMAL")));
		// XpressNet addresses: 3 is short, 100 is no short address there
		assertEquals(EDCCControllerStatus.OFFLINE, csi.getControllers(mf7(3))[0].getStatus());
		// Address 3 gets an OFFLINE controller, while 100 still gets a controller, marked
		// NOTSUPPORTED, rather than none.
		assertEquals(EDCCControllerStatus.NOTSUPPORTED, csi.getControllers(mf7(100))[0].getStatus());

		csi.close();
		assertEquals(ECommandStationInterfaceState.CLOSED, csi.getState());
		assertTrue(recorder.events.contains("state CLOSED"));
	}

	@Test
	void handlerInControlDrivesSpeedFunctionsAndCVsOnMain() throws Exception {
		Recorder recorder = new Recorder();
		EmulatorCSI csi = open(recorder);
		DCCController restored = csi.getControllers(mf7(3))[0];
		// Creates a second controller on the same address beside the restored one, and both are
		// listed.
		DCCController controller = csi.createNewController(mf7(3), "SDMU");
		assertEquals(2, csi.getControllers(mf7(3)).length);

		DCCControllerHandler handler = controller.provideHandler();
		DCCSpeedAndDirection speed = DCCSpeedAndDirection.buildFromNumericValue(EDCCSpeedStepMode.STEP28, EDCCDirection.REVERSE, 14);
		// A fresh handler has not taken control yet, so a speed command is refused.
		assertThrows(ExInvalidControllerHandlerStatus.class, () -> handler.setSpeedAndDirection(speed));

		assertTrue(handler.requestControl(false));
		assertEquals(EDCCControllerStatus.CONTROL, handler.getStatus());
		// Control belongs to one controller: the restored controller at the same address stays
		// OFFLINE.
		assertEquals(EDCCControllerStatus.OFFLINE, restored.getStatus());

		handler.setSpeedAndDirection(speed);
		assertEquals(speed, handler.getSpeedAndDirection());
		assertTrue(recorder.events.contains("speed " + speed));

		// Arguments are value then mask. 0x05 under mask 0x07 sets bits 0 and 2 and clears bit 1;
		// then 0x02 under mask 0x02 sets bit 1 alone, leaving 0x07.
		handler.setFunctions(0x05, 0x07);
		handler.setFunctions(0x02, 0x02);
		assertEquals(0x07, handler.getFunctions());
		recorder.events.clear();
		// Reloading reports the emulator's own function state to the listeners
		handler.synchronize();
		assertTrue(recorder.events.contains("functions 7"), recorder.events.toString());

		// The calibrator's speed table needs the CV event of a write on main
		handler.setConfigurationVariable(67, 0x20, 0xFF);
		assertTrue(recorder.events.contains("cv MF7.3 67=32/ff"));
		// Writing a CV on the main track is offered, but reading one back there is not.
		assertThrows(ExDCCFunctionNotSupported.class, () -> handler.getConfigurationVariable(67, 0xFF));

		// Deleting is not offered by the emulator: the controller stays
		assertThrows(ExDCCFunctionNotSupported.class, () -> controller.delete());
		assertEquals(2, csi.getControllers(mf7(3)).length);

		// Deleting the handler detaches it from its controller, and it then names itself
		// "DELETED[1]" in both forms.
		handler.delete();
		assertEquals(0, controller.getHandlerCount());
		assertEquals("DELETED[1]", handler.displayName());
		assertEquals("DELETED[1]", handler.toString());
	}

	@Test
	void serviceTrackDetectsAddressAndFollowsReaddressing() throws Exception {
		Recorder recorder = new Recorder();
		EmulatorCSI csi = open(recorder);
		// Tells the emulator which decoder sits on the service track.
		csi.getSettings().setDecoderOnTrack(mf7(3));
		assertEquals(mf7(3), csi.detectControllerAddressOnServiceTrack());

		csi.setDCCConfigurationVariable(null, EDCCServiceMode.PAGED, 3, 9, 0xFF);
		// A CV written in PAGED mode reads back the same value in REGISTER mode.
		assertEquals(9, csi.getDCCConfigurationVariable(null, EDCCServiceMode.REGISTER, 3, 0xFF));
		assertTrue(recorder.events.contains("cv service 3=9/ff"));

		// Re-addressing the decoder rewrites CV17/CV18/CV29 and re-keys its controller
		DCCController controller = csi.getControllers(mf7(3))[0];
		DCCAddress longAddress = DCCAddress.newInstance(EDCCAddressType.MF14, 1234);
		controller.setAddress(longAddress);
		assertTrue(recorder.events.contains("address MF14.1234"));
		assertEquals(longAddress, controller.getAddressLocal());
		// The same controller object is now found under the long address, and none is found under
		// the old short one.
		assertSame(controller, csi.getControllers(longAddress)[0]);
		assertEquals(0, csi.getControllers(mf7(3)).length);

		csi.getSettings().setDecoderOnTrack(longAddress);
		// These are the same two bytes the address codec writes for MF14 1234.
		assertEquals(0xC4, csi.getDCCConfigurationVariable(null, EDCCServiceMode.DIRECT, 17, 0xFF));
		assertEquals(0xD2, csi.getDCCConfigurationVariable(null, EDCCServiceMode.DIRECT, 18, 0xFF));
		assertEquals(longAddress, csi.detectControllerAddressOnServiceTrack());

		csi.getSettings().setDecoderOnTrack(null);
		// With no decoder on the track, detection fails with a MessageException.
		assertThrows(MessageException.class, () -> csi.detectControllerAddressOnServiceTrack());
	}

	@Test
	void offLineSettingHoldsCommandsUntilCleared() throws Exception {
		Recorder recorder = new Recorder();
		EmulatorCSI csi = new EmulatorCSI();
		csi.addListener(recorder);
		// As the settings page does it, by name
		BasicMethodInvocator invocator = new BasicMethodInvocator(csi);
		invocator.invokeMethod("", "setOffLine", true);
		// Setting off-line on a closed interface leaves it CLOSED; the setting takes effect at
		// open.
		assertEquals(ECommandStationInterfaceState.CLOSED, csi.getState());
		csi.open();
		assertEquals(ECommandStationInterfaceState.OFFLINE, csi.getState());
		// While off-line, commands fail with a MessageException.
		assertThrows(MessageException.class, () -> csi.setDCCMode(EDCCMode.SERVICE));

		invocator.invokeMethod("", "setOffLine", false);
		// Clearing the setting on an open interface switches it to OPEN straight away, without
		// another open.
		assertEquals(ECommandStationInterfaceState.OPEN, csi.getState());
		assertEquals(Boolean.FALSE, invocator.invokeMethod("", "getOffLine"));
		csi.setDCCMode(EDCCMode.SERVICE);
		assertEquals(EDCCMode.SERVICE, csi.getDCCMode());
		// Address events are dropped so that the comparison covers only the order of state and
		// mode changes.
		recorder.events.removeIf(event -> event.startsWith("address"));
		assertEquals(List.of("state OFFLINE", "mode NORMAL", "state OPEN", "mode SERVICE"), recorder.events);
	}
}
