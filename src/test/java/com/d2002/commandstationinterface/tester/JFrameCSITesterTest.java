/*
 * Drives JFrameCSITester and its JWizardOpenCSI through the EmulatorCSI, with the Gui helpers
 * finding, clicking and waiting on Swing components. The first test runs one long scenario in
 * order: it sets a decoder through Properties, connects, opens the tester, uses the mode buttons
 * and the address box, then closes the window to save metadata that a fresh tester reads back. The
 * other tests start from a new tester and check what a window close, a second opening, the
 * wizard's Cancel and the force-reload menu item leave behind. The last test drives JPanelCSI on
 * AsciiCSI directly, without the tester. Every test shares the storing directory under the
 * temporary user.home, and each one ends by disposing all windows.
 */
package com.d2002.commandstationinterface.tester;

import static com.d2002.commandstationinterface.tester.Gui.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.d2002.commandstationinterface.AbstractCSIConnector;
import com.d2002.commandstationinterface.ECommandStationInterfaceState;
import com.d2002.commandstationinterface.JPanelCSI;
import com.d2002.commandstationinterface.dcc.AbstractCommandStationInterfaceDCC;
import com.d2002.commandstationinterface.dcc.DCCAddress;
import com.d2002.commandstationinterface.dcc.EDCCAddressType;
import com.d2002.commandstationinterface.dcc.EDCCMode;
import com.d2002.commandstationinterface.emulator.EmulatorCSI;
import com.d2002.commandstationinterface.emulator.EmulatorSettings;
import com.d2002.commandstationinterface.messages.EMessageTransmissionMode;
import com.d2002.commandstationinterface.resources.Messages;
import com.d2002.misc.ErrorBox;
import com.d2002.misc.Logger;
import com.d2002.misc.Properties;
import com.d2002.misc.swing2.JLightButton;
import com.d2002.misc.swing2.properties.JDialogProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * On the emulator: the tester's wizard, mode buttons, address box, controller popup,
 * diagnostics and saved settings; then the rules of its window close, its force-reload item,
 * its wizard's Cancel and the CSI panel's boxes. Runs under Xvfb with a temporary user.home.
 */
class JFrameCSITesterTest {

	static {
		// Static initializers run in textual order, so user.home already points at a new temporary
		// directory when METADATA and the mkdirs below ask for the storing directory; a failure to
		// create it aborts class loading.
		try {
			System.setProperty("user.home", Files.createTempDirectory("csitester").toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The file a window close writes; tests delete it first so that its reappearance proves the
	 * close saved it.
	 */
	private static final File METADATA = new File(Properties.getDefaultStoringDirectory(), "CSI/metadata.xml");

	static {
		// As on an installed system, the storing directory exists.
		Properties.getDefaultStoringDirectory().mkdirs();
	}

	/**
	 * Disposes every window on the event thread, so no frame, wizard or dialog from one test is
	 * still showing in the next.
	 */
	@AfterEach
	void closeWindows() throws Exception {
		onEdt(() -> {
			for (java.awt.Window window : java.awt.Window.getWindows()) {
				window.dispose();
			}
			return null;
		});
	}

	@Test
	@Timeout(120)
	void testerDrivesEmulatorAndKeepsItsSettings() throws Exception {
		JWizardOpenCSI wizard = startTester();
		JFrameCSITester tester = wizard.getJFrameCSITester();

		// The wizard shows its page whole, Properties included
		AbstractButton propertiesButton = button(wizard, "Properties");
		// The visible rectangle equals the button's full size only if no part of it is clipped.
		assertEquals(new Rectangle(propertiesButton.getSize()), onEdt(propertiesButton::getVisibleRect));

		// Properties: the emulator's page puts a decoder on the service track
		click(button(wizard, "Properties"));
		JDialogProperties properties = showing(JDialogProperties.class);
		// The emulator's page has a single text field, so the first one found is the decoder
		// field.
		JTextField decoderField = find(properties, JTextField.class, f -> true);
		onEdt(() -> {
			decoderField.setText("MF14.1234");
			return null;
		});
		answerOK();
		// After OK, the typed text "MF14.1234" must have been parsed into this address and stored
		// in the tester's emulator settings.
		DCCAddress longAddress = DCCAddress.newInstance(EDCCAddressType.MF14, 1234);
		assertEquals(longAddress, ((EmulatorSettings) tester.getCSISettings(EmulatorCSI.class)).getDecoderOnTrack());

		connectEmulator(wizard);
		assertNotNull(find(wizard, JLabel.class, l -> l.getText() != null && l.getText().contains(Messages.EmulatorCSI_0)));
		// Reads the tester's diagnostic counters for getDescription; they are compared again for
		// setName and in the handler test.
		assertArrayEquals(new int[] { 1, 0, 0, 0 }, diagnostic(tester, "getDescription"));
		// A long line in the station's log, as ECoS answers are
		tester.getCSI().getLog().logln("x".repeat(2000));
		// Next is pressed after the 2000-character line so that the tester must still open whole
		// with such a line in its log.
		next(wizard);
		waitUntil("the tester", tester::isShowing);
		// It opens at its content's size, on the screen
		Dimension content = tester.getContentPane().getPreferredSize();
		// The content pane may be larger than its preferred size but not smaller, and the frame
		// must lie inside its screen's bounds.
		assertTrue(tester.getContentPane().getWidth() >= content.width && tester.getContentPane().getHeight() >= content.height);
		assertTrue(tester.getGraphicsConfiguration().getBounds().contains(tester.getBounds()));
		assertEquals(ECommandStationInterfaceState.OPEN, tester.getCSI().getState());
		// The lamp of the current state is red; the NORMAL button turns black once power is off.
		assertEquals(Color.RED, button(tester, "OPEN").getForeground());

		// Mode buttons move the red lamp
		click(button(tester, "POWER_OFF"));
		waitUntil("power off", () -> tester.getDCCMode() == EDCCMode.POWER_OFF);
		assertEquals(Color.BLACK, ((JLightButton) button(tester, "NORMAL")).getForeground());

		// The emulator sends no raw packet: Send shows why
		click(button(tester, "Send"));
		// The refused send shows one error box, which must be closed before the next click.
		dismiss(ErrorBox.class);

		// Address box: Find, New, Detect
		JComponent addressBox = titled(tester, "Address");
		JTextField addressField = find(addressBox, JTextField.class, f -> true);
		// Two controllers are listed before Find and New; New brings the count to three.
		assertEquals(2, controllerList(tester).getModel().getSize());
		// The list changes on the event thread only: the New worker's change could freeze it
		List<String> offEdt = new CopyOnWriteArrayList<>();
		// Each kind of list event goes through contentsChanged, which records the name of any
		// thread other than the event thread.
		controllerList(tester).getModel().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);
			}

			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);
			}

			public void contentsChanged(ListDataEvent e) {
				if (!SwingUtilities.isEventDispatchThread()) {
					offEdt.add(Thread.currentThread().getName());
				}
			}
		});
		click(button(addressBox, "Find"));
		// Waits for the result dialog's label before its OK is pressed.
		showing(JLabel.class, l -> "1 controller(s) detected".equals(l.getText()));
		answerOK();
		onEdt(() -> {
			addressField.setText("5");
			return null;
		});
		click(button(addressBox, "New"));
		answerOK();
		// The address typed before New is 5, and the list grows to three once the worker's change
		// has reached the model.
		waitUntil("the new controller", () -> controllerList(tester).getModel().getSize() == 3);
		// An empty list means every list change arrived on the event thread.
		assertEquals(List.of(), offEdt);
		click(button(addressBox, "Detect"));
		JRadioButton longForm = find(addressBox, JRadioButton.class, b -> b.getText().startsWith("Long form"));
		// Detect reads the decoder set through Properties, MF14.1234, so both the number and the
		// Long form choice must appear.
		waitUntil("the detected address", () -> "1234".equals(addressField.getText()) && longForm.isSelected());

		// The emulator cannot rename: the diagnostics count a not-supported call
		popup(tester, 2, "Change name");
		// The rename text is typed first, then two error boxes are closed in turn.
		answer("loco");
		dismiss(ErrorBox.class);
		dismiss(ErrorBox.class);
		assertArrayEquals(new int[] { 1, 1, 0, 0 }, diagnostic(tester, "setName"));

		// Closing the window saves the chosen class and its settings, which a new tester reads
		METADATA.delete();
		// A WINDOW_CLOSING event runs the same close path as the title-bar button.
		onEdt(() -> {
			tester.dispatchEvent(new WindowEvent(tester, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		waitUntil("the saved metadata", METADATA::exists);
		// A tester built after the close reads the saved metadata, so the selected class and the
		// decoder address come back.
		JFrameCSITester next = onEdt(JFrameCSITester::new);
		assertEquals(EmulatorCSI.class, next.getSelectedCSIClass());
		assertEquals(longAddress, ((EmulatorSettings) next.getCSISettings(EmulatorCSI.class)).getDecoderOnTrack());
	}

	@Test
	@Timeout(60)
	void closingTheWindowClosesTheCSIAndStopsLogging() throws Exception {
		JFrameCSITester tester = openTester();
		AbstractCommandStationInterfaceDCC csi = tester.getCSI();
		// Deleted so that waitUntil below can only succeed once this close has written the file.
		METADATA.delete();
		onEdt(() -> {
			tester.dispatchEvent(new WindowEvent(tester, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		waitUntil("the saved metadata", METADATA::exists);
		// The close releases the CSI reference as well as closing the CSI itself.
		assertNull(tester.getCSI());
		assertEquals(ECommandStationInterfaceState.CLOSED, csi.getState());
		Logger.logln(JFrameCSITester.LOG, "after close");
		// A line logged after the close must not reach the log panel.
		assertFalse(tester.getJLogPanel().getText().contains("after close"));

		// Opened again, as the SDMU window reopens its one tester: it logs again, each line once
		new Thread(() -> tester.setVisible(true), "reopen tester").start();
		// setVisible runs on its own thread so the test thread stays free to find and drive the
		// wizard it opens.
		JWizardOpenCSI wizard = showing(JWizardOpenCSI.class);
		connectEmulator(wizard);
		next(wizard);
		waitUntil("the tester", tester::isShowing);
		// and chosen again while it is open: its CSI is still open until Previous deletes it
		new Thread(() -> tester.setVisible(true), "second opening").start();
		// The second setVisible shows another wizard while the first CSI is still open, so its
		// Next reports "CSI already open".
		JWizardOpenCSI second = showing(JWizardOpenCSI.class);
		next(second);
		showing(JLabel.class, l -> l.getText() != null && l.getText().contains("CSI already open"));
		onEdt(() -> {
			// Previous deletes that CSI, after which connecting and Next succeed.
			second.getPreviousAction().actionPerformed(null);
			return null;
		});
		connectEmulator(second);
		next(second);
		waitUntil("the wizard to close", () -> !second.isShowing());
		Logger.logln(JFrameCSITester.LOG, "after reopen");
		String text = tester.getJLogPanel().getText();
		assertTrue(text.contains("after reopen"));
		// The first and last positions are equal only when the line occurs once, so the reopened
		// tester logs each line a single time.
		assertEquals(text.indexOf("after reopen"), text.lastIndexOf("after reopen"));
	}

	@Test
	@Timeout(60)
	void cancellingTheWizardDeletesTheOpenedCSI() throws Exception {
		JWizardOpenCSI wizard = startTester();
		connectEmulator(wizard);
		JFrameCSITester tester = wizard.getJFrameCSITester();
		AbstractCommandStationInterfaceDCC csi = tester.getCSI();
		click(button(wizard, com.d2002.misc.resources.Messages.Cancel));
		// Cancel deletes the CSI asynchronously, so the test polls until it is null and then
		// checks that the CSI is closed and the tester hidden.
		waitUntil("the CSI to be deleted", () -> tester.getCSI() == null);
		assertEquals(ECommandStationInterfaceState.CLOSED, csi.getState());
		assertFalse(tester.isShowing());
	}

	@Test
	@Timeout(30)
	void forceReloadIsSetFromTheMenu() throws Exception {
		JFrameCSITester tester = onEdt(JFrameCSITester::new);
		// Takes the first check-box item in the first menu.
		AbstractButton item = find(tester.getJMenuBar().getMenu(0).getPopupMenu(), JCheckBoxMenuItem.class, i -> true);
		boolean before = AbstractCommandStationInterfaceDCC.FORCERELOAD;
		onEdt(() -> {
			item.doClick();
			return null;
		});
		// Each click flips the static FORCERELOAD flag; the second click restores the value found
		// before, so later tests see it unchanged.
		assertEquals(!before, AbstractCommandStationInterfaceDCC.FORCERELOAD);
		onEdt(() -> {
			item.doClick();
			return null;
		});
		assertEquals(before, AbstractCommandStationInterfaceDCC.FORCERELOAD);
	}

	/**
	 * An emulator that opens a messenger in ASCII mode over a connector that sends nothing.
	 */
	static class AsciiCSI extends EmulatorCSI {
		@Override
		protected void openImpl() {
			try {
				// The connector's methods do nothing, so no byte leaves the messenger started in
				// ASCII mode.
				startMessenger(new AbstractCSIConnector(this) {
					@Override
					public void open() {
					}

					@Override
					public void close() {
					}

					@Override
					public void write(byte[] data) {
					}
				}, EMessageTransmissionMode.ASCII, 16, 8);
			} catch (Exception e) {
				// Checked exceptions from startMessenger are rethrown unchecked, because openImpl
				// declares none.
				throw new RuntimeException(e);
			}
			// The state becomes OPEN only after the messenger has started.
			setState(ECommandStationInterfaceState.OPEN);
		}
	}

	@Test
	@Timeout(30)
	void csiPanelBoxesFollowTracesAndTransmissionMode() throws Exception {
		AsciiCSI csi = new AsciiCSI();
		JPanelCSI panel = csi.getJPanelCSI();
		// The CSI traces box starts selected; unchecking it keeps later log lines out of the
		// panel, and checking it lets them through again.
		JCheckBox csiTraces = (JCheckBox) button(panel, "CSI");
		assertTrue(csiTraces.isSelected());
		onEdt(() -> {
			csiTraces.doClick();
			return null;
		});
		csi.getLog().logln("hidden line");
		assertFalse(panel.getJLogPanel().getText().contains("hidden line"));
		onEdt(() -> {
			csiTraces.doClick();
			return null;
		});
		csi.getLog().logln("shown line");
		assertTrue(panel.getJLogPanel().getText().contains("shown line"));

		// Opening starts the ASCII messenger, which the panel's ASCII, Binary and Connector boxes
		// must reflect.
		csi.open();
		try {
			assertTrue(button(panel, "ASCII").isSelected());
			assertFalse(button(panel, "Binary").isSelected());
			assertTrue(button(panel, "Connector").isSelected());
		} finally {
			// Closing in finally stops the messenger even when an assertion fails.
			csi.close();
		}
	}
}
