/*
 * Drives the single running program that SDMUTestBoot starts. Each test begins unconnected, with a
 * fresh Recorder registered and target 0 selected. It then works the connector or the window's
 * actions on the Swing thread. Data and events arrive asynchronously, so checks go through
 * Recorder.next, Recorder.waitEvent or SDMUTestBoot.waitFor, each bounded by a timeout. Targets
 * and settings outlive a test, so changed flags or units are restored in a finally block.
 */
package com.d2002.sdmu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.d2002.sdmu.connector.DemoConnector;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Through the running program: the kernel with the demo and file
 * connectors, the main window's actions and its dial.
 */
@Timeout(90)
class JSDMUFrameTest {

	/**
	 * Shared by all tests: boot starts the program only once per JVM and returns the same window.
	 */
	private static JSDMUFrame frame;
	private final Recorder recorder = new Recorder();

	/** Keeps the events of the SDMU. */
	static class Recorder implements SDMUListener {
		final BlockingQueue<SDMUInformation> data = new LinkedBlockingQueue<SDMUInformation>();
		final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		/**
		 * Stays -1 until the first data line; volatile so the test thread sees the code stored by
		 * the thread that delivers data.
		 */
		volatile int lastErrorCode = -1;

		public void onDataReceived(SDMUInformation info, long timestamp, int errorCode, String raw) {
			lastErrorCode = errorCode;
			data.add(info);
		}

		public void onException(Exception e, boolean disconnected) {
			events.add(disconnected ? "lost" : "error");
		}

		public void onConnectionOpening(SDMUTarget target) {
		}

		public void onConnectionOpen(SDMUTarget target) {
			events.add("open");
		}

		public void onConnectionClose(SDMUTarget target) {
			events.add("close");
		}

		SDMUInformation next() throws InterruptedException {
			// Waits up to 15 s for the next record and fails the test with "no data" instead of
			// returning null.
			SDMUInformation info = data.poll(15, TimeUnit.SECONDS);
			if (info == null) {
				throw new AssertionError("no data");
			}
			return info;
		}

		void waitEvent(String event) throws InterruptedException {
			Object e;
			// Discards events other than the wanted one, and they are gone for later calls; after
			// 15 s of silence e is null and the assertEquals fails.
			do {
				e = events.poll(15, TimeUnit.SECONDS);
			} while (e != null && !event.equals(e));
			assertEquals(event, e);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		frame = SDMUTestBoot.boot();
	}

	@BeforeEach
	void listen() {
		// Closing first makes each test start unconnected, whatever the previous one left open.
		Main.getSdmu().close();
		Main.getSdmu().addListener(recorder);
		Main.getSdmuData().setSelectedSDMUTargetIndex(0);
	}

	@AfterEach
	void stop() {
		Main.getSdmu().removeListener(recorder);
		Main.getSdmu().close();
	}

	/**
	 * Waits for the first record so the connector exists and is delivering before the cast; index
	 * 0 must be the Demo target.
	 */
	private DemoConnector openDemo() throws Exception {
		Main.getSdmu().open(Main.getSdmuData().getSelectedSDMUTarget());
		recorder.next();
		return (DemoConnector) Main.getSdmu().getConnector();
	}

	@Test
	void playbackComputesSpeedAndDistanceOfAHandMadeRecord() throws Exception {
		// onDataReceived carries primitives, and still reaches the listener.
		File file = File.createTempFile("play", ".sdmu");
		// D and T are hex. Each line adds 7 turns, 7 x 0.914 x pi = 20.10 m, in 0x71ca = 29130
		// ticks of 34.5 us, about 1.005 s, so 20.0 m/s = 72 km/h. The fourth T, 0x555e, is three
		// steps of 0x71ca taken modulo 0x10000 and must still give 72.
		Files.write(file.toPath(), List.of("Test", "914;1700000000000", "S=1;D=0;T=0;E=0;V=1.0", "S=2;D=7;T=71ca;E=0;V=1.0",
				"S=3;D=e;T=e394;E=0;V=1.0", "S=4;D=15;T=555e;E=0;V=1.0"));
		Main.getSdmu().open(new SDMUTarget(SDMUTarget.eURLScheme.file, file.toURI().getRawPath()));
		assertEquals("Record: Test", Main.getSdmu().getCurrentTarget().getName());
		double[] speeds = { 0, 72.0, 72.0, 72.0 };
		for (int i = 0; i < 4; i++) {
			SDMUInformation info = recorder.next();
			assertEquals(speeds[i], info.speed, 0.05);
			assertEquals(i * 7 * 0.914 * Math.PI, info.milage, 0.01);
			assertEquals(0, info.acceleration, 0.01);
		}
		assertEquals("1.0", Main.getSdmu().getFirmwareVersion());
		// A played record is no target of the list: the selected unit stays.
		assertEquals(0, Main.getSdmuData().getSelectedSDMUTargetIndex());
	}

	@Test
	void demoSliderMovesTheDialAndCloseShowsTheWarning() throws Exception {
		DemoConnector demo = openDemo();
		SwingUtilities.invokeAndWait(() -> {
			// Both setters run on the Swing thread; the loop below skips records until the speed
			// reaches 60.
			demo.setAcceleration(10);
			demo.setSpeed(72);
		});
		SDMUInformation info;
		do {
			info = recorder.next();
		} while (info.speed < 60);
		assertEquals(72, info.speed, 4);
		SDMUTestBoot.waitFor(() -> frame.getJSpeedDial().getSpeedNeedle().isVisible());
		SwingUtilities.invokeAndWait(() -> frame.actionDisconnect.actionPerformed(null));
		recorder.waitEvent("close");
		SDMUTestBoot.waitFor(() -> !frame.getJSpeedDial().getSpeedNeedle().isVisible());
		// The close clears the target after its event.
		SDMUTestBoot.waitFor(() -> Main.getSdmu().getCurrentTarget() == null);
	}

	@Test
	void resetActionsFollowTheDataAndZeroTheOdometer() throws Exception {
		openDemo();
		SwingUtilities.invokeAndWait(() -> ((DemoConnector) Main.getSdmu().getConnector()).setSpeed(100));
		SDMUInformation info;
		do {
			info = recorder.next();
		} while (info.milage < 10);
		// The error code expected from the demo connector by now; both reset actions must then be
		// enabled.
		assertEquals(0x81, recorder.lastErrorCode);
		assertTrue(SDMUAction.resetErrorAction.isEnabled());
		assertTrue(SDMUAction.resetDistanceAction.isEnabled());
		double before = info.milage;
		SwingUtilities.invokeAndWait(() -> SDMUAction.resetDistanceAction.actionPerformed(null));
		// Clearing drops records already queued, so an older record with the old distance is not
		// read as the answer.
		recorder.data.clear();
		assertTrue(recorder.next().milage < before);
		Main.getSdmu().close();
		assertFalse(SDMUAction.resetErrorAction.isEnabled());
	}

	@Test
	void recordWritesTheHeaderAndTheRawLines() throws Exception {
		File file = File.createTempFile("record", ".sdmu");
		openDemo();
		// Records to a file URL while the demo runs; two records are awaited so lines exist before
		// Stop, which ends only the recording.
		Main.getSdmu().record("file://" + file.getAbsolutePath());
		recorder.next();
		recorder.next();
		SwingUtilities.invokeAndWait(() -> frame.actionStop.actionPerformed(null));
		SDMUTestBoot.waitFor(() -> !Main.getSdmu().isRecording());
		assertTrue(Main.getSdmu().isOpen());
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals("Demo", lines.get(0));
		// The header is the target name, then 914 and a number, the same shape as the lines fed to
		// playback.
		assertTrue(lines.get(1).matches("914;\\d+"), lines.get(1));
		assertTrue(lines.get(2).startsWith("S="), lines.get(2));
	}

	@Test
	void lostConnectionReconnectsWhenTheTargetAsksForIt() throws Exception {
		SDMUTarget target = Main.getSdmuData().getSelectedSDMUTarget();
		// The target object is shared with later tests, hence the reset in finally.
		target.setReconnectOnConnectionLost(true);
		try {
			// loseConnection reports an exception with the link dropped; the reconnect flag must
			// then make the SDMU open the target again.
			openDemo().loseConnection();
			recorder.waitEvent("lost");
			recorder.waitEvent("open");
			assertTrue(Main.getSdmu().isOpen());
		} finally {
			target.setReconnectOnConnectionLost(false);
		}
	}

	@Test
	void unitsSwitchConvertsTheDialAndKeepsTheLabelOnRescale() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.getJComboBoxUnits().setSelectedItem(Units.Imperial));
		try {
			assertEquals("Imperial", Main.properties.getProperty(Main.PROP_UNITS));
			JSpeedDial dial = frame.getJSpeedDial();
			assertEquals(Units.Imperial.getMilage(), dial.getDistanceUnit());
			// The label survives the rebuild of a rescale.
			SwingUtilities.invokeAndWait(() -> dial.setMaxSpeed(220));
			assertEquals(Units.Imperial.getMilage(), dial.getDistanceUnit());
			// The odometer comes in metres; 1000 m are 0.62 miles.
			SDMUInformation info = new SDMUInformation();
			info.milage = 1000;
			info.speed = 100;
			frame.onDataReceived(info, 0, 0, "");
			// 1000 m / 1609.344 m per mile = 0.62137, within 0.001 of 0.6214; polled because the
			// dial may update later.
			SDMUTestBoot.waitFor(() -> Math.abs(dial.plot.getDataset(0).getValue().doubleValue() - 0.6214) < 0.001);
		} finally {
			SwingUtilities.invokeAndWait(() -> frame.getJComboBoxUnits().setSelectedItem(Units.Metric));
		}
	}

	@Test
	void csiTesterIsMadeOnceAndOpensFromTheWindow() throws Exception {
		assertFalse(frame.getCSITester().isVisible());
		// invokeLater, not invokeAndWait, so the test thread is not held if the action returns
		// only once its dialog closes.
		SwingUtilities.invokeLater(() -> frame.actionCSITester.actionPerformed(null));
		JDialog wizard = SDMUTestBoot.waitFor(() -> {
			for (java.awt.Window w : frame.getCSITester().getOwnedWindows()) {
				if (w instanceof JDialog && w.isVisible()) {
					return (JDialog) w;
				}
			}
			return null;
		});
		SwingUtilities.invokeAndWait(wizard::dispose);
		SDMUTestBoot.waitFor(() -> !frame.getCSITester().isVisible());
	}
}
