/*
 * Checks what the one boot by SDMUTestBoot left behind and what the running window does next. This
 * covers the title, log, stored and migrated targets, and the notice and first wizard recorded at
 * boot. It also covers the connect wizard's success and failure paths and Help opening the guide.
 * All tests share one program, so the connect test ends disconnected.
 */
package com.d2002.sdmu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.d2002.misc.AbstractLibrary;
import com.d2002.sdmu.resources.Library;
import com.d2002.sdmu.util.JarResource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Start, update notice, target wizards, help; and the start-up faults (library
 * banner, data directory with spaces, connect pane after a failure, help of the edit wizard).
 */
@Timeout(90)
class MainTest {

	@BeforeAll
	static void start() throws Exception {
		SDMUTestBoot.boot();
	}

	@Test
	void startShowsTheMainWindowAndStoresTheDemoTarget() throws Exception {
		JSDMUFrame frame = SDMUTestBoot.window(JSDMUFrame.class);
		assertNotNull(frame);
		assertEquals("SDMU " + Library.getVersionS().getVersion(), frame.getTitle());
		String log = SDMUTestBoot.log();
		assertTrue(log.contains("Running SDMU version " + Library.getVersionS().getVersionAndBuild()));
		assertTrue(log.contains("Opening JSDMUFrame"));
		// Every loaded library prints its banner (raw Library superclasses).
		assertTrue(AbstractLibrary.getInstance(Library.class).toString().startsWith("SDMU "));
		assertTrue(log.contains("Dispose JSDMUSplash"));
		File data = new File(Main.properties.getFile().getParentFile(), "data.xml");
		assertTrue(new String(Files.readAllBytes(data.toPath()), "ISO-8859-1").contains("<uRL>demo://</uRL>"));
	}

	@Test
	void oldLayoutSettingsAreMovedAndTheirTargetsMigrated() {
		assertTrue(Main.properties.getFile().exists());
		// seedOldLayout wrote properties.xml into the default storing directory, the parent of the
		// current properties folder. The start must move it away and migrate its two targets, the
		// second with its 800 mm wheel.
		assertFalse(new File(Main.properties.getFile().getParentFile().getParentFile(), "properties.xml").exists());
		assertEquals(2, Main.getSdmuData().getSDMUTargets().size());
		assertEquals("Old loco", Main.getSdmuData().getSDMUTargets().get(1).getName());
		assertEquals(800, Main.getSdmuData().getSDMUTargets().get(1).getWheelDiameter());
	}

	@Test
	void dataDirectoryWithSpacesKeepsTheLog() throws Exception {
		// The data directory lies under "Java Local Files" (and the temporary home holds a space).
		File dir = Main.properties.getFile().getParentFile();
		// Skipped when the data directory lies outside the temporary home, whose name "sdmu home"
		// supplies the space.
		assumeTrue(dir.getPath().startsWith(SDMUTestBoot.HOME.getPath()));
		assertTrue(dir.getPath().contains(" "));
		assertTrue(new File(dir, "log.txt").length() > 0);
	}

	@Test
	void updateNoticeStoresTheRunningVersion() {
		assertTrue(SDMUTestBoot.noticeShown);
		assertEquals(Library.getVersionS().getVersion(), Main.properties.getProperty(Main.PROP_VERSION));
	}

	@Test
	void firstStartOpensTheWizardOnItsIntroduction() {
		assertEquals(0, SDMUTestBoot.firstWizardPane);
	}

	@Test
	void connectWizardClosesOnSuccessAndStaysOpenAfterAFailure() throws Exception {
		JSDMUFrame frame = SDMUTestBoot.window(JSDMUFrame.class);
		Main.getSdmu().close();
		Main.getSdmuData().setSelectedSDMUTargetIndex(0);
		// invokeLater so the test thread can watch the wizard the action opens; success clears the
		// first-start flag and closes it.
		SwingUtilities.invokeLater(() -> frame.actionConnect.actionPerformed(null));
		SDMUTestBoot.waitFor(() -> "false".equals(Main.properties.getProperty(Main.PROP_FIRSTSTART)));
		SDMUTestBoot.waitFor(() -> SDMUTestBoot.wizard() == null);
		assertTrue(Main.getSdmu().isOpen());

		// A second connection fails (one is open): the message, then the wizard stays with Previous on.
		SwingUtilities.invokeLater(() -> frame.actionConnect.actionPerformed(null));
		// waitFor runs on the test thread when this method reference is built; only dispose runs
		// on the Swing thread.
		SwingUtilities.invokeAndWait(SDMUTestBoot.waitFor(SDMUTestBoot::optionPane)::dispose);
		JSDMUWizard wizard = SDMUTestBoot.waitFor(SDMUTestBoot::wizard);
		// An enabled Previous shows the wizard stayed open after the failure and lets the user go
		// back.
		SDMUTestBoot.waitFor(() -> SDMUTestBoot.button(wizard, "< Previous").isEnabled());
		SwingUtilities.invokeAndWait(wizard::dispose);
		SwingUtilities.invokeAndWait(() -> frame.actionDisconnect.actionPerformed(null));
		SDMUTestBoot.waitFor(() -> Main.getSdmu().getCurrentTarget() == null);
	}

	@Test
	void helpOpensTheExtractedGuideFromBothWizards() throws Exception {
		// The guide is extracted from the program's jar as Main does it, then opened.
		File jar = File.createTempFile("sdmu", ".jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()));
				InputStream guide = Main.class.getResourceAsStream("docs/guide.htm")) {
			// The entry sits under the folder prefix that extractEntry copies into resources/docs
			// of the data directory.
			out.putNextEntry(new JarEntry("com/d2002/sdmu/docs/guide.htm"));
			guide.transferTo(out);
		}
		File docs = new File(Main.properties.getFile().getParentFile(), "resources/docs");
		new JarResource(jar.toURI().toURL(), null).extractEntry("com/d2002/sdmu/docs/", docs);
		assertTrue(new File(docs, "guide.htm").length() > 0);

		// Log mentions of the guide before Help; one more must appear after the click.
		int before = count(SDMUTestBoot.log(), "resources/docs/guide.htm");
		// The edit-a-target wizard answers Help too.
		JFrame window = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			// A wizard built for an existing target, shown in a plain frame and clicked within the
			// same Swing task.
			JSDMUWizard wizard = new JSDMUWizard(Main.getSdmuData().getSelectedSDMUTarget());
			window.setContentPane(wizard);
			window.pack();
			SDMUTestBoot.button(wizard, "Help").doClick();
		});
		SDMUTestBoot.waitFor(() -> count(SDMUTestBoot.log(), "resources/docs/guide.htm") > before);
		assertTrue(SDMUTestBoot.log().contains("cmd.exe /C \"start file:///"));
		assertNull(SDMUTestBoot.optionPane());
		window.dispose();
	}

	private static int count(String text, String part) {
		// Splitting with limit -1 keeps trailing empty pieces, so matches are pieces minus one: "a
		// x b x" split on "x" gives 3 pieces, 2 matches. quote makes the part literal.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
