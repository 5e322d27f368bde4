/*
 * Drives the SDMU installer against a temporary working directory: setUp writes properties.xml and
 * a resources folder, starts a local web server that answers every request with an empty 200, and
 * starts the Bluetooth emulator. The tests share that state and run in a fixed order. The first
 * checks the configuration read from the working directory, the second runs the wizard while the
 * server is up and reads the shortcut command it built, and the third stops the server, so the
 * wizard works offline and leaves the resources, with a local codebase, beside properties.xml.
 */
package com.d2002.sdmu.installer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import com.d2002.bluetooth.BTManager;
import com.d2002.bluetooth.EmulatedSDMU;
import com.d2002.misc.Properties;
import com.d2002.sdmu.Main;
import com.d2002.sdmu.resources.Messages;
import com.sun.net.httpserver.HttpServer;

/**
 * The installer run from a working directory holding properties.xml and resources/, with an
 * in-process web server on 127.0.0.1 standing in for the download site and Bluetooth on through
 * BlueCove's emulator. Pane indexes: 2 no update, 5 JAAS (reached once the install pane is done).
 */
@Timeout(90)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class InstallerTest {

	private static File work;
	private static HttpServer server;
	private static String httpPath;
	/**
	 * Captured when the class loads, so tearDown can put back whatever streams the installer run
	 * leaves set.
	 */
	private static PrintStream out = System.out, err = System.err;
	private static String userDir = System.getProperty("user.dir");

	@BeforeAll
	static void setUp() throws Exception {
		File tmp = Files.createTempDirectory("installer test").toFile();
		System.setProperty("user.home", new File(tmp, "home").getPath());
		// Both the temporary directory and this folder have spaces in their names, so the paths
		// the installer builds and writes are checked with spaces.
		work = new File(tmp, "work dir");
		new File(work, "resources").mkdirs();
		// Port 0 lets the system pick a free port, and httpPath is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// A length of -1 sends the 200 status with no body.
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		server.start();
		httpPath = "http://127.0.0.1:" + server.getAddress().getPort();
		write(new File(work, "properties.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
				+ "<entry key=\"http.path\">" + httpPath + "</entry>\n<entry key=\"jnlp.file\">/SDMU.jnlp</entry>\n"
				+ "<entry key=\"java.version\">1.6</entry>\n</properties>\n");
		write(new File(work, "resources/SDMU.jnlp"), "<jnlp codebase=\"" + httpPath + "\" href=\"SDMU.jnlp\"/>");
		write(new File(work, "resources/SDMU.jar"), "jar");
		// Set only after the files exist; the configuration test reads its values from this
		// directory.
		System.setProperty("user.dir", work.getPath());
		EmulatedSDMU.start();
		BTManager.reinitalize();
	}

	@AfterAll
	static void tearDown() {
		server.stop(0);
		System.setOut(out);
		System.setErr(err);
		System.setProperty("user.dir", userDir);
	}

	@Test
	@Order(1)
	void readsConfigurationFromWorkingDirectory() {
		// Each value is the one written into properties.xml in setUp.
		assertEquals(httpPath, InstallParameters.HTTP_PATH);
		assertEquals("/SDMU.jnlp", InstallParameters.JNLP_FILE);
		assertEquals("1.6", InstallParameters.JAVA_VER);
	}

	@Test
	@Order(2)
	void onlineBuildsRemoteShortcutCommand() throws Exception {
		Installer.main(new String[0]);
		// Installer.main opens its own frame, so the wizard is found as the first content
		// component of a visible JFrame.
		JWizzardInstaller wizard = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JFrame && w.isVisible() && ((JFrame) w).getContentPane().getComponent(0) instanceof JWizzardInstaller)
					return (JWizzardInstaller) ((JFrame) w).getContentPane().getComponent(0);
			return null;
		});
		next(wizard);
		waitFor(() -> pane(wizard) == 5);
		// Online, the shortcut points at the JNLP on the web server, run through javaws.exe in the
		// boot library path.
		assertEquals("\"" + System.getProperty("sun.boot.library.path") + "\\javaws.exe\" -shortcut \"" + httpPath
				+ "/SDMU.jnlp\"", command(wizard));
		String log = new String(Files.readAllBytes(new File(Properties.getLocalDataDirectory("SDMU"), "install.log.txt").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(log.contains("**** TESTING INTERNET CONNECTION **** " + httpPath + "/SDMU.jnlp"), log);
		assertTrue(log.contains("FILE DATED ON"), log);
		SwingUtilities.getWindowAncestor(wizard).setVisible(false);
	}

	@Test
	@Order(3)
	void offlineCopiesResourcesWithLocalCodebase() throws Exception {
		// With the server down the internet test fails, so this test must run after the online
		// one; the wizard passes through pane 2, the no-update pane, before pane 5.
		server.stop(0);
		JWizzardInstaller wizard = new JWizzardInstaller();
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(wizard);
			frame.pack();
			frame.setVisible(true);
		});
		next(wizard);
		waitFor(() -> pane(wizard) == 2);
		next(wizard);
		waitFor(() -> pane(wizard) == 5);
		File home = new File(Main.properties.getFile().getParentFile(), "resources");
		assertEquals("<jnlp codebase=\"file:///" + home.getCanonicalPath() + "/\" href=\"SDMU.jnlp\"/>",
				new String(Files.readAllBytes(new File(home, "SDMU.jnlp").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(home, "SDMU.jar").isFile());
		assertTrue(command(wizard).endsWith(" -shortcut \"" + home + "/SDMU.jnlp\""), command(wizard));
		frame.setVisible(false);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static int pane(JWizzardInstaller wizard) throws Exception {
		int[] index = new int[1];
		// Read on the event thread; the one-element array carries the index out of the lambda.
		SwingUtilities.invokeAndWait(() -> index[0] = wizard.getCurrentWizzardPaneIndex());
		return index[0];
	}

	private static void next(JWizzardInstaller wizard) throws Exception {
		SwingUtilities.invokeAndWait(() -> button(wizard, Messages.getString("JWizzardInstaller.Next")).doClick());
	}

	/**
	 * Depth-first search by button text; null when no button matches.
	 */
	private static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			if (c instanceof Container && button((Container) c, text) != null)
				return button((Container) c, text);
		}
		return null;
	}

	/** The command the wizard runs when it is finished. */
	private static String command(JWizzardInstaller wizard) throws Exception {
		// Read by reflection from the wizard's private javawsCmd field.
		Field f = JWizzardInstaller.class.getDeclaredField("javawsCmd");
		f.setAccessible(true);
		return (String) f.get(wizard);
	}

	private static <T> T waitFor(Callable<T> probe) throws Exception {
		// Polls every 100 ms for about 30 seconds; null or FALSE means keep waiting, and any other
		// value is returned, so a probe can hand back what it found.
		for (int i = 0; i < 300; i++) {
			T t = probe.call();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
