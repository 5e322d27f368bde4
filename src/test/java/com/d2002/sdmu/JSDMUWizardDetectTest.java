package com.d2002.sdmu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.d2002.bluetooth.BTManager;
import com.d2002.bluetooth.EmulatedSDMU;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * On BlueCove's emulator: Bluetooth off leads to the install page, then detection keeps only
 * the SDMU unit (address 000195..., class Uncategorized, SerialPort service) among units offering
 * the same service, associates and connects it; a left detect or install page stops its worker.
 */
@Timeout(120)
class JSDMUWizardDetectTest {

	private static final int SCAN_MODE = 2, DETECT = 3, ASSOCIATE = 4, MODIFY = 5, INSTALL = 7;
	private static JSDMUFrame frame;
	private JSDMUWizard wizard;

	@BeforeAll
	static void start() throws Exception {
		frame = SDMUTestBoot.boot();
		EmulatedSDMU.start();
		// Two more units with the SerialPort service: one of class Computer in the address range, one
		// of class Uncategorized outside it.
		for (String address : new String[] { "000195000001", "0B2000000002" })
			EmulatedSDMU.startDevice("-Dbluecove.deviceAddress=" + address);
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(wizard::dispose);
		Main.getSdmu().close();
	}

	private static void bluetooth(boolean on) throws Exception {
		if (on) {
			EmulatedSDMU.start();
		} else {
			System.clearProperty("bluecove.stack");
			BTManager.reinitalize();
		}
	}

	/** Opens the detection wizard from the main window and presses Next on its scan-mode page. */
	private void detect() throws Exception {
		SwingUtilities.invokeLater(() -> frame.actionBluetooth.actionPerformed(null));
		wizard = SDMUTestBoot.waitFor(SDMUTestBoot::wizard);
		assertEquals(SCAN_MODE, wizard.getCurrentWizzardPaneIndex());
		press("Next >");
	}

	private void press(String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> SDMUTestBoot.button(wizard, button).doClick());
	}

	private void waitForPane(int index) throws Exception {
		SDMUTestBoot.waitFor(() -> wizard.getCurrentWizzardPaneIndex() == index);
	}

	@Test
	void bluetoothOffWaitsOnTheInstallPageThenTheOneUnitIsDetectedAssociatedAndConnected() throws Exception {
		bluetooth(false);
		detect();
		waitForPane(INSTALL);
		bluetooth(true);
		// One unit passes the filter: the wizard moves on to the association by itself.
		waitForPane(ASSOCIATE);
		press("Next >");
		waitForPane(MODIFY);
		press("Next >");
		SDMUTestBoot.waitFor(() -> SDMUTestBoot.wizard() == null);
		SDMUTarget target = Main.getSdmu().getCurrentTarget();
		assertEquals(EmulatedSDMU.URL, target.getURL());
		assertEquals("SDMU 060A99", target.getName());
		assertTrue(Main.getSdmu().isOpen());
		assertEquals(target, Main.getSdmuData().getSelectedSDMUTarget());
		// The dial shows the unit's data.
		SDMUTestBoot.waitFor(() -> frame.getJSpeedDial().getSpeedNeedle().isVisible());
	}

	@Test
	void leavingTheDetectPaneMidScanStopsTheScan() throws Exception {
		bluetooth(true);
		detect();
		waitForPane(DETECT);
		JList devices = find(wizard.getWizzardPane(DETECT), JList.class);
		SDMUTestBoot.waitFor(() -> devices.getModel().getSize() > 0);
		press("< Previous");
		Thread.sleep(4000);
		assertEquals(1, wizard.getCurrentWizzardPaneIndex());
	}

	@Test
	void closingTheWizardOnTheInstallPageEndsTheWaitForBluetooth() throws Exception {
		bluetooth(false);
		detect();
		waitForPane(INSTALL);
		SwingUtilities.invokeAndWait(wizard::dispose);
		bluetooth(true);
		Thread.sleep(3000);
		assertEquals(INSTALL, wizard.getCurrentWizzardPaneIndex());
	}

	static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container && find((Container) c, type) != null) {
				return find((Container) c, type);
			}
		}
		return null;
	}
}
