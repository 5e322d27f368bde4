package com.d2002.sdmu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.d2002.bluetooth.BTManager;
import com.d2002.bluetooth.EmulatedSDMU;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Against the SDMU stand-in: the serial connector on a socat pty pair, the
 * Bluetooth connector on BlueCove's emulator; speed from the device's lines, the reset buttons,
 * link loss (the pty pair ends; the device falls silent past the 1.5 s watchdog) and reconnection.
 */
@Timeout(90)
class SDMUConnectorsTest {

	/** Speed of the stand-in's lines (2 turns of a 914 mm wheel in 28986 ticks of 34.5 us). */
	private static final double SPEED = 0.914 * Math.PI * 2 / (28986 * 34.5E-6) * 3.6;

	private final JSDMUFrameTest.Recorder recorder = new JSDMUFrameTest.Recorder();

	@BeforeAll
	static void start() throws Exception {
		SDMUTestBoot.boot();
		EmulatedSDMU.start();
		BTManager.reinitalize();
	}

	@BeforeEach
	void listen() {
		Main.getSdmu().close();
		Main.getSdmu().addListener(recorder);
	}

	@AfterEach
	void stop() {
		Main.getSdmu().removeListener(recorder);
		Main.getSdmu().close();
	}

	/** The reset commands reach the device: its odometer and error register go back to zero. */
	private void resetsReachTheDevice() throws Exception {
		double before = recorder.next().milage;
		assertTrue(recorder.lastErrorCode > 0);
		SwingUtilities.invokeAndWait(() -> {
			SDMUAction.resetDistanceAction.actionPerformed(null);
			SDMUAction.resetErrorAction.actionPerformed(null);
		});
		recorder.data.clear();
		SDMUInformation info;
		int lines = 0;
		do {
			info = recorder.next();
		} while ((info.milage >= before || recorder.lastErrorCode != 0) && ++lines < 3);
		assertTrue(info.milage < before, info.milage + " < " + before);
		assertEquals(0, recorder.lastErrorCode);
	}

	@Test
	void serialUnitOnAPtyIsChosenConnectedGivesSpeedTakesResetsAndReportsLoss() throws Exception {
		File dir = Files.createTempDirectory("sdmu-pty").toFile();
		File host = new File(dir, "sdmu0");
		File unit = new File(dir, "sdmu1");
		String url = "spp://" + host.getPath();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + unit).start();
		try {
			SDMUTestBoot.waitFor(() -> host.exists() && unit.exists());
			Thread device = new Thread(() -> {
				try {
					new standin.sdmu.SDMUDevice().serve(new FileInputStream(unit), new FileOutputStream(unit));
				} catch (Exception e) {
				}
			}, "serial SDMU");
			device.setDaemon(true);
			device.start();
			// The main window's serial button lists the pty (named to javax.comm), the wizard connects it.
			System.setProperty("javax.comm.ports", host.getPath());
			SwingUtilities.invokeLater(() -> SDMUTestBoot.window(JSDMUFrame.class).actionSerial.actionPerformed(null));
			JDialog choice = SDMUTestBoot.waitFor(SDMUTestBoot::optionPane);
			SwingUtilities.invokeAndWait(() -> {
				JSDMUWizardDetectTest.find(choice, JComboBox.class).setSelectedItem(url);
				SDMUTestBoot.button(choice, "OK").doClick();
			});
			JSDMUWizard wizard = SDMUTestBoot.waitFor(SDMUTestBoot::wizard);
			SwingUtilities.invokeAndWait(() -> SDMUTestBoot.button(wizard, "Next >").doClick());
			recorder.next();
			recorder.next();
			assertEquals(SPEED, recorder.next().speed, 0.05);
			assertEquals(url, Main.getSdmu().getCurrentTarget().getURL());
			resetsReachTheDevice();
			// The pty pair goes away: the link is reported lost.
			socat.destroy();
			recorder.waitEvent("lost");
			// A connect that fails leaves no current target.
			assertThrows(Exception.class, () -> Main.getSdmu().open(new SDMUTarget(url)));
			assertNull(Main.getSdmu().getCurrentTarget());
		} finally {
			socat.destroyForcibly();
		}
	}

	@Test
	void bluetoothUnitGivesSpeedTakesResetsAndFallingSilentIsALossThatReconnects() throws Exception {
		// Reconnection opens the selected target again.
		Main.getSdmuData().addSDMUTarget(new SDMUTarget(EmulatedSDMU.URL));
		SDMUTarget target = Main.getSdmuData().getSelectedSDMUTarget();
		target.setReconnectOnConnectionLost(true);
		Main.getSdmu().open(target);
		recorder.next();
		recorder.next();
		assertEquals(SPEED, recorder.next().speed, 0.05);
		resetsReachTheDevice();
		EmulatedSDMU.fallSilent(2000);
		recorder.waitEvent("lost");
		recorder.waitEvent("open");
		recorder.data.clear();
		recorder.next();
	}
}
