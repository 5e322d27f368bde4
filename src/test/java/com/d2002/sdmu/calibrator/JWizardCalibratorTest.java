package com.d2002.sdmu.calibrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.d2002.commandstationinterface.emulator.EmulatorCSI;
import com.d2002.commandstationinterface.tester.JFrameCSITester;
import com.d2002.misc.Classes;
import com.d2002.misc.MetaDataProvider;
import com.d2002.misc.Properties;
import com.d2002.misc.swing2.JLabelProgress;
import com.d2002.misc.swing2.JProgressReportDialog;
import com.d2002.misc.swing2.wizard.JPanelWizard;
import com.d2002.sdmu.JSDMUFrame;
import com.d2002.sdmu.Main;
import com.d2002.sdmu.calibrator.calibration.type1.CalibrationFunction1;
import com.d2002.sdmu.calibrator.calibration.type1.CalibrationFunction2;
import com.d2002.sdmu.reporting.SmtpReporting;
import com.d2002.sdmu.resources.Messages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The calibration wizard opened from the SDMU main window, on EmulatorCSI and the
 * demo unit (whose speed follows the speed steps and the speed table written), and its mailed
 * report. Runs under Xvfb.
 */
@Timeout(400)
class JWizardCalibratorTest {

	private static JSDMUFrame frame;

	@BeforeAll
	static void boot() throws Exception {
		// The program runs once per test JVM, started (in a temporary home) by the SDMU tests' boot.
		Method boot = Class.forName("com.d2002.sdmu.SDMUTestBoot").getDeclaredMethod("boot");
		boot.setAccessible(true);
		frame = (JSDMUFrame) boot.invoke(null);
		Main.getSdmuData().getSelectedSDMUTarget().setReconnectOnConnectionLost(true);
		// Short measures (6 samples after 3 speed-up samples, 2 km/h precision), no warm-up, and the
		// braking distance of the demo unit at its first braking setting.
		Main.getSdmuData().setMetaData(CalibrationFunction1.METASAMPLINGCOUNT, 6);
		Main.getSdmuData().setMetaData(CalibrationFunction1.METASPEEDUPCOUNT, 3);
		Main.getSdmuData().setMetaData(CalibrationFunction1.METAPRECISION, 2.);
		Main.getSdmuData().setMetaData(CalibrationFunction1.METACANCELWARMUP, true);
		Main.getSdmuData().setMetaData(CalibrationFunction1.METABRAKINGDISTANCE, 75);
	}

	@Test
	void speedTableAndBrakingCalibrationFromTheMainWindow() throws Exception {
		JWizardCalibrator wizard = open();
		next(wizard, "SelectCalibration");
		select(wizard, Classes.getDisplayClassName(CalibrationFunction1.class, ""));
		next(wizard, "Commander.0");
		select(wizard, Classes.getDisplayClassName(EmulatorCSI.class, ""));
		next(wizard, "Commander.1");
		waitFor(() -> wizard.isNextButtonEnabled());
		next(wizard, "Commander.2");
		SwingUtilities.invokeAndWait(() -> find(wizard.getCurrentJPanelWizard(), JTextField.class).setText("3"));
		next(wizard, "Calibration.0");
		next(wizard, "Calibration.1");
		next(wizard, "Calibration.2");
		waitFor(() -> wizard.isNextButtonEnabled());
		next(wizard, "Calibration.3");
		waitFor(() -> {
			// A question on a weak speed change is answered with Cancel: the CV stays imprecise.
			for (Window w : Window.getWindows()) {
				if (w instanceof JProgressReportDialog && w.isVisible()) {
					SwingUtilities.invokeLater(w::dispose);
				}
			}
			return wizard.isCompleted() && wizard.getNextButtonText() == null;
		});

		AbstractCalibrationFunction calibration = (AbstractCalibrationFunction) wizard.getCalibration();
		// Every step ends done, skipped or imprecise.
		List<Object> ends = Arrays.asList(icon(1), icon(4), icon(5));
		for (Component c : calibration.getJPanelCalibrator().getJPanelProgress().getComponents()) {
			assertTrue(ends.contains(((JLabelProgress) c).getIcon()), ((JLabel) c).getText());
		}
		// The demo unit runs at the speed table value of the step (km/h): the key steps 7, 14, 21
		// and 28 get a quarter, a half, three quarters and all of the 140 km/h asked for, the steps
		// between them rise evenly.
		int[] table = calibration.getJPanelCalibrator().getJGraph().getValues();
		assertEquals(35, table[6], 4);
		assertEquals(70, table[13], 4);
		assertEquals(105, table[20], 4);
		assertEquals(140, table[27], 4);
		for (int step = 1; step < 28; step++) {
			assertTrue(table[step] > table[step - 1], Arrays.toString(table));
		}
		next(wizard, "DONE");
		String summary = calibration.getSummary();
		assertTrue(summary.contains(String.format(Messages.getString("AbstractCalibrationFunction.3b"), 94, table[27], 255)), summary);
		// The Done page closes the command station and the SDMU, and keeps the station chosen.
		waitFor(() -> !Main.getSdmu().isOpen() && frame.getCSITester().getCSI() == null);
		File file = new File(Properties.getDefaultStoringDirectory(), "CSI/metadata.xml");
		assertEquals(EmulatorCSI.class, MetaDataProvider.load(file).getMetaData(JFrameCSITester.METASELECTEDCSI, (Object) null));
		next(wizard, null);
	}

	@Test
	void backAndNextKeepTheChosenCalibrationPagesOnly() throws Exception {
		JWizardCalibrator wizard = open();
		next(wizard, "SelectCalibration");
		select(wizard, Classes.getDisplayClassName(CalibrationFunction1.class, ""));
		next(wizard, "Commander.0");
		previous(wizard, "SelectCalibration");
		previous(wizard, "FP");
		next(wizard, "SelectCalibration");
		select(wizard, Classes.getDisplayClassName(CalibrationFunction2.class, ""));
		next(wizard, "Commander.0");
		assertEquals(Arrays.asList("FP", "SelectCalibration", "Commander.0", "Commander.1", "Commander.2", "Calibration.0",
				"Calibration.1", "Calibration.2", "DONE", "REPORT_FORM", "REPORT_SENDING"), pages(wizard));
		assertTrue(wizard.getCalibration() instanceof CalibrationFunction2);
		cancel(wizard);
		next(wizard, null);
	}

	@Test
	void reportOfACancelledCalibrationIsMailed() throws Exception {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try {
			// The SMTP settings come from the System.properties of the SDMU library.
			assertEquals("127.0.0.1:8025", SmtpReporting.smtpHost + ":" + SmtpReporting.smtpPort);
			SmtpReporting.smtpPort = Integer.toString(smtp.getSmtp().getPort());
			JWizardCalibrator wizard = open();
			next(wizard, "SelectCalibration");
			next(wizard, "Commander.0");
			cancel(wizard);
			SwingUtilities.invokeAndWait(() -> find(wizard.getCurrentJPanelWizard(), JCheckBox.class).doClick());
			next(wizard, "REPORT_FORM");
			SwingUtilities.invokeAndWait(() -> find(wizard.getCurrentJPanelWizard(), JTextField.class).setText("driver@localhost"));
			next(wizard, "REPORT_SENDING");
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("driver@localhost", mail.getFrom()[0].toString());
			assertEquals(SmtpReporting.smtpAddressTo, mail.getAllRecipients()[0].toString());
			assertEquals(Messages.getString("JWizardCalibrator.21"), mail.getSubject());
			assertTrue(mail.getContent().toString().contains(Messages.getString("JWizardCalibrator.4")));
			waitFor(() -> wizard.isNextButtonEnabled());
			next(wizard, null);
		} finally {
			smtp.stop();
		}
	}

	static Object icon(int status) {
		JLabelProgress label = new JLabelProgress("");
		label.setProgressStatus(status);
		return label.getIcon();
	}

	/** Opens the wizard with the main window's Calibration button. */
	static JWizardCalibrator open() throws Exception {
		String name = Messages.getString("JSDMUFrame.Action.Calibration");
		AbstractButton button = null;
		for (AbstractButton b : findAll(frame.getContentPane(), AbstractButton.class)) {
			if (b.getAction() != null && name.equals(b.getAction().getValue(Action.SHORT_DESCRIPTION))) {
				button = b;
			}
		}
		SwingUtilities.invokeLater(button::doClick);
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JWizardCalibrator && w.isVisible()) {
					return (JWizardCalibrator) w;
				}
			}
			return null;
		});
	}

	/** Presses Next and waits for the page named (null: the wizard closed). */
	static void next(JWizardCalibrator wizard, String page) throws Exception {
		press(wizard, wizard.getNextAction(), page);
	}

	static void previous(JWizardCalibrator wizard, String page) throws Exception {
		press(wizard, wizard.getPreviousAction(), page);
	}

	/** Presses Cancel, which leads to the Done page once a calibration is chosen. */
	static void cancel(JWizardCalibrator wizard) throws Exception {
		press(wizard, null, "DONE");
	}

	static void press(JWizardCalibrator wizard, Action action, String page) throws Exception {
		SwingUtilities.invokeLater(() -> {
			for (AbstractButton b : findAll(wizard.getContentPane(), AbstractButton.class)) {
				if (action == null ? com.d2002.misc.resources.Messages.Cancel.equals(b.getText()) : b.getAction() == action) {
					b.doClick();
				}
			}
		});
		if (page == null) {
			waitFor(() -> !wizard.isDisplayable());
		} else {
			waitFor(() -> page.equals(wizard.getCurrentJPanelWizard().getName()));
		}
	}

	static void select(JWizardCalibrator wizard, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(wizard.getCurrentJPanelWizard(), JComboBox.class).setSelectedItem(item));
	}

	/** The page names of the wizard, in order. */
	static List<String> pages(JWizardCalibrator wizard) {
		List<String> names = new ArrayList<String>();
		for (Component c : wizard.getCurrentJPanelWizard().getParent().getComponents()) {
			names.add(c.getName());
		}
		return names;
	}

	static <T> T find(Container container, Class<T> type) {
		return find(container, type, 0);
	}

	static <T> T find(Container container, Class<T> type, int index) {
		return findAll(container, type).get(index);
	}

	static <T> List<T> findAll(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(findAll((Container) c, type));
			}
		}
		return found;
	}

	static <T> T waitFor(Callable<T> probe) throws Exception {
		for (int i = 0; i < 3000; i++) {
			T t = probe.call();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
