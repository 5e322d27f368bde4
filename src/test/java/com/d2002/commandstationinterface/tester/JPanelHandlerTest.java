/*
 * Builds the tester on the emulator with decoder MF7.3 on the track, then drives one controller
 * through the JPanelHandler dialog opened from the controller popup. Steps run in a fixed order
 * because each needs the state left by the previous one: control must be held before speed,
 * functions and CVs are set, and the read-backs rely on the values written earlier. The test then
 * re-addresses the controller through JPanelChangeAddrName and closes the dialog, checking the
 * CSI's controllers and handler directly. The getSpeed and getFunctions helpers turn failed
 * queries into values that never match, so waitUntil keeps polling instead of failing.
 */
package com.d2002.commandstationinterface.tester;

import static com.d2002.commandstationinterface.tester.Gui.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC;
import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.DCCController;
import com.d2002.commandstationinterface.dcc.DCCControllerHandler;
import com.d2002.commandstationinterface.dcc.DCCSpeedAndDirection;
import com.d2002.commandstationinterface.dcc.EDCCAddressType;
import com.d2002.commandstationinterface.dcc.EDCCControllerStatus;
import com.d2002.commandstationinterface.dcc.EDCCDirection;
import com.d2002.commandstationinterface.dcc.EDCCServiceMode;
import com.d2002.commandstationinterface.dcc.EDCCSpeedStepMode;
import com.d2002.commandstationinterface.emulator.EmulatorCSI;
import com.d2002.commandstationinterface.emulator.EmulatorSettings;
import com.d2002.misc.ErrorBox;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The handler dialog opened from the controller popup drives the emulator's decoder
 * MF7.3; then the controller is re-addressed to a long address, and closing the dialog deletes
 * the handler. Runs under Xvfb with a temporary user.home.
 */
class JPanelHandlerTest {

	static {
		try {
			System.setProperty("user.home", Files.createTempDirectory("csihandler").toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Disposes every window on the event thread so no dialog from this test stays open.
	 */
	@AfterEach
	void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
			return null;
		});
	}

	/**
	 * Sets the text on the event thread and returns once it is set.
	 */
	private static void type(JTextField field, String text) throws Exception {
		onEdt(() -> {
			field.setText(text);
			return null;
		});
	}

	/**
	 * Selects on the event thread, which fires the combo's listeners there.
	 */
	private static void select(JComboBox<?> combo, Object item) throws Exception {
		onEdt(() -> {
			combo.setSelectedItem(item);
			return null;
		});
	}

	@Test
	@Timeout(120)
	void handlerDrivesTheDecoderAndTheControllerIsReaddressed() throws Exception {
		DCCAddress shortAddress = DCCAddress.newInstance(EDCCAddressType.MF7, 3);
		JWizardOpenCSI wizard = startTester();
		JFrameCSITester tester = wizard.getJFrameCSITester();
		((EmulatorSettings) tester.getCSISettings(EmulatorCSI.class)).setDecoderOnTrack(shortAddress);
		connectEmulator(wizard);
		next(wizard);
		waitUntil("the tester", tester::isShowing);
		AbstractCommandStationInterfaceDCC csi = tester.getCSI();
		// The controller for MF7.3 is the first one the CSI lists for that address.
		DCCController controller = csi.getControllers(shortAddress)[0];

		popup(tester, 0, "Open handler");
		JPanelHandler panel = showing(JPanelHandler.class);
		// Opening the dialog creates exactly one handler on the controller, and the test keeps it
		// to follow its status.
		assertEquals(1, controller.getHandlerCount());
		DCCControllerHandler handler = controller.getHandlerList().get(0);

		// Speed without control is refused by the handler
		JSlider slider = find(panel, JSlider.class, s -> true);
		// invokeLater does not wait, so the test thread stays free to dismiss the error box the
		// refused speed raises.
		SwingUtilities.invokeLater(() -> slider.setValue(10));
		dismiss(ErrorBox.class);
		assertArrayEquals(new int[] { 1, 0, 1, 0 }, diagnostic(tester, "setSpeedAndDirection"));

		click(button(panel, "Request control"));
		// Speed, functions and CVs below need the CONTROL status.
		waitUntil("the control", () -> handler.getStatus() == EDCCControllerStatus.CONTROL);
		// Synchronize reads the decoder (128 steps) into the panel; speed and functions are cached
		// then, so the polling getters below never reload them while a command runs
		JComboBox<?> steps = find(panel, JComboBox.class, c -> c.getItemAt(0) == EDCCSpeedStepMode.STEP14);
		// The step-mode combo is found by its first item; after Synchronize it shows the decoder's
		// 128 steps.
		click(button(panel, "Synchronize"));
		waitUntil("the synchronization", () -> steps.getSelectedItem() == EDCCSpeedStepMode.STEP128);
		click(button(panel, "Emergency stop"));
		// The log line marks the command's completion, after which the emulator must report an
		// emergency stop, forward, in 128 steps.
		waitUntil("the emergency stop", () -> tester.getJLogPanel().getText().contains("setSpeedAndDirection]\t\t[OK]"));
		assertEquals(DCCSpeedAndDirection.buildEmergencyStop(EDCCSpeedStepMode.STEP128, EDCCDirection.FORWARD),
				getSpeed(csi, controller));
		// An empty onEdt call returns only after the events queued before it have run, so the
		// slider moves after the panel has handled the stop.
		onEdt(() -> null);
		SwingUtilities.invokeLater(() -> slider.setValue(12));
		waitUntil("the speed", () -> DCCSpeedAndDirection.buildFromNumericValue(EDCCSpeedStepMode.STEP128,
				EDCCDirection.FORWARD, 12).equals(getSpeed(csi, controller)));
		click(button(panel, "F2"));
		// F2 is bit 2 of the function state, so the state reads 0x04 when only F2 is on.
		waitUntil("function F2", () -> getFunctions(csi, controller) == 0x04);

		// CV written on the main track, read back in direct mode; reading on the main track is not
		// supported by the emulator
		JComboBox<?> mode = find(panel, JComboBox.class, c -> c.getItemAt(0).equals("Main track"));
		// The CV field starts at "1" and the value field empty, which is how the two are told
		// apart.
		JTextField cv = find(panel, JTextField.class, f -> "1".equals(f.getText()));
		JTextField value = find(panel, JTextField.class, f -> "".equals(f.getText()));
		type(cv, "3");
		type(value, "7");
		click(button(panel, "Write"));
		// The log names the written CV as address MF7.3 followed by CV number 3.
		waitUntil("the CV write", () -> tester.getJLogPanel().getText().contains("Configuration variable MF7.3.3"));
		click(button(panel, "Read"));
		// A main-track read is refused with an error box, and the getDCCConfigurationVariable
		// counters record it.
		dismiss(ErrorBox.class);
		assertArrayEquals(new int[] { 1, 1, 0, 0 }, diagnostic(tester, "getDCCConfigurationVariable"));
		// The value field is cleared so that "7" can appear only through the direct-mode read.
		type(value, "");
		select(mode, EDCCServiceMode.DIRECT);
		click(button(panel, "Read"));
		waitUntil("the CV read", () -> "7".equals(value.getText()));
		assertArrayEquals(new int[] { 1, 0, 0, 0 }, diagnostic(tester, "getDCCConfigurationVariable DIRECT"));

		// Re-address to a long address: CV17/CV18 hold 0xC4/0xD2 and the controller is re-keyed
		DCCAddress longAddress = DCCAddress.newInstance(EDCCAddressType.MF14, 1234);
		// Row 0 is still the MF7.3 controller.
		popup(tester, 0, "Change address");
		JPanelChangeAddrName change = showing(JPanelChangeAddrName.class);
		onEdt(() -> {
			find(change, JRadioButton.class, b -> b.getText().startsWith("Long form")).setSelected(true);
			find(change, JTextField.class, f -> true).setText("1234");
			return null;
		});
		// Apply is in the window that contains the change panel, which is found by that content.
		click(button(showing(Window.class, w -> find(w, JPanelChangeAddrName.class, c -> true) != null), "Apply"));
		// The controller is looked up under its new long address.
		waitUntil("the new address", () -> csi.getControllers(longAddress).length == 1);
		((EmulatorSettings) csi.getSettings()).setDecoderOnTrack(longAddress);
		// 1234 is 0x04D2: CV18 holds the low byte 0xD2, and CV17 holds the high byte 0x04 with its
		// two top bits set, which makes 0xC4.
		assertEquals(0xC4, csi.getDCCConfigurationVariable(null, EDCCServiceMode.DIRECT, 17, 0xFF));
		assertEquals(0xD2, csi.getDCCConfigurationVariable(null, EDCCServiceMode.DIRECT, 18, 0xFF));

		// Closing the dialog deletes its handler
		Window dialog = SwingUtilities.getWindowAncestor(panel);
		onEdt(() -> {
			// Closing through a WINDOW_CLOSING event must delete the handler; its status becomes
			// DELETED.
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		waitUntil("the handler deletion", () -> controller.getHandlerCount() == 0);
		assertEquals(EDCCControllerStatus.DELETED, handler.getStatus());
	}

	/**
	 * Returns null on any failure, a value no expected speed equals, so a polling waitUntil simply
	 * tries again.
	 */
	private static DCCSpeedAndDirection getSpeed(AbstractCommandStationInterfaceDCC csi, DCCController controller) {
		try {
			return csi.getDCCSpeedAndDirection(controller);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns -1 on any failure, a value that matches no expected function state.
	 */
	private static int getFunctions(AbstractCommandStationInterfaceDCC csi, DCCController controller) {
		try {
			return csi.getDCCFunctionState(controller);
		} catch (Exception e) {
			return -1;
		}
	}
}
