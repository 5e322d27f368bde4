package com.d2002.sdmu;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import com.d2002.misc.Properties;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the program once per test JVM the way a user does (Main.main, under Xvfb, in a temporary
 * user.home holding a space), dismisses the update notice and the first-start wizard, and records
 * what was shown.
 */
final class SDMUTestBoot {

	static final File HOME;
	static boolean noticeShown = false;
	static int firstWizardPane = -1;
	private static JSDMUFrame frame = null;

	static {
		try {
			HOME = Files.createTempDirectory("sdmu home").toFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.setProperty("user.home", HOME.getPath());
	}

	static synchronized JSDMUFrame boot() throws Exception {
		if (frame == null) {
			seedOldLayout();
			Thread main = new Thread(() -> Main.main(new String[0]), "sdmu-main");
			main.setDaemon(true);
			main.start();
			JSDMUMessage notice = waitFor(() -> window(JSDMUMessage.class));
			noticeShown = true;
			SwingUtilities.invokeAndWait(notice::dispose);
			frame = waitFor(() -> window(JSDMUFrame.class));
			JSDMUWizard wizard = waitFor(SDMUTestBoot::wizard);
			firstWizardPane = wizard.getCurrentWizzardPaneIndex();
			SwingUtilities.invokeAndWait(wizard::dispose);
			main.join(10000);
		}
		return frame;
	}

	/**
	 * Settings of an older release: properties.xml one level up, with the targets in the Base64
	 * property SDMUData (count, then name, URL and wheel diameter each, then the selected index).
	 */
	private static void seedOldLayout() throws Exception {
		File dir = Properties.getDefaultStoringDirectory();
		dir.mkdirs();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(2);
		out.writeUTF("Demo");
		out.writeUTF("");
		out.writeInt(914);
		out.writeUTF("Old loco");
		out.writeUTF("spp:///dev/ttyS9");
		out.writeInt(800);
		out.writeInt(0);
		java.util.Properties old = new java.util.Properties();
		old.setProperty("SDMUData", Base64.getEncoder().encodeToString(bytes.toByteArray()));
		try (OutputStream xml = Files.newOutputStream(new File(dir, "properties.xml").toPath())) {
			old.storeToXML(xml, "config");
		}
	}

	static <T> T waitFor(Callable<T> probe) throws Exception {
		for (int i = 0; i < 150; i++) {
			T t = probe.call();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	static <T extends Window> T window(Class<T> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isVisible()) {
				return type.cast(w);
			}
		}
		return null;
	}

	/** The wizard shown in a visible dialog, or null. */
	static JSDMUWizard wizard() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getContentPane() instanceof JSDMUWizard) {
				return (JSDMUWizard) ((JDialog) w).getContentPane();
			}
		}
		return null;
	}

	/** The message of a visible option pane, or null. */
	static JDialog optionPane() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getContentPane().getComponentCount() > 0
					&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
				return (JDialog) w;
			}
		}
		return null;
	}

	/** The button of the container showing the text. */
	static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton b = button((Container) c, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	static String log() throws Exception {
		return new String(Files.readAllBytes(new File(Main.properties.getFile().getParentFile(), "log.txt").toPath()), "UTF-8");
	}
}
