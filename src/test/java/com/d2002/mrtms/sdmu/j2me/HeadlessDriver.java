package com.d2002.mrtms.sdmu.j2me;

import java.awt.event.KeyEvent;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.swing.JLabel;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import standin.sdmu.SDMUDevice;

/**
 * Started by SDMUMIDletTest in a JVM of its own on the MIDlet classpath (target/midlet-lib): runs the MIDlet in
 * MicroEmulator's Headless host and presses its commands as a user would, printing "DRIVER ..." lines of what the
 * screens show. Modes: "refresh" feeds lines to the measurement screen; "bluetooth" and "restart" run with BlueCove's
 * in-process emulator and the SDMU stand-in device, the second on the RMS the first left: it shows the second target,
 * then types a new name and wheel diameter into it through Modifier with MicroEmulator's keys, and keeps them (OK, Fin).
 */
public class HeadlessDriver {

	private static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, java.nio.charset.StandardCharsets.UTF_8);

	public static void main(String[] args) throws Exception {
		String mode = args[0];
		if (!mode.equals("refresh")) {
			EmulatorTestsHelper.startInProcessServer();
			// The MIDlet's threads share one emulated local device; the stand-in has its own.
			EmulatorTestsHelper.useThreadLocalEmulator();
			BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
			Thread device = new Thread(() -> {
				try {
					EmulatorTestsHelper.useThreadLocalEmulator(null, SDMUDevice.ADDRESS);
					SDMUDevice.serveBluetooth(SDMUDevice.openService());
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			device.setDaemon(true);
			device.start();
		}
		Thread host = new Thread(() -> {
			try {
				Class.forName("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) new String[] {
						"--rms", mode.equals("refresh") ? "memory" : "file", "--appclassloader", "system", SDMUMIDlet.class.getName() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		host.setDaemon(true);
		host.start();
		try {
			await("SplashForm");
			if (mode.equals("refresh"))
				refresh(args);
			else if (mode.equals("bluetooth"))
				bluetooth();
			else
				restart();
			out.println("DRIVER done");
		} catch (Throwable e) {
			e.printStackTrace(out);
		}
		System.exit(0);
	}

	private static void refresh(String[] lines) throws Exception {
		Object screens = field(MIDletBridge.getCurrentMIDlet(), "mainForm");
		Form result = (Form) field(screens, "sDMUResult");
		Method refresh = result.getClass().getMethod("refresh", String.class);
		refresh.setAccessible(true);
		for (int i = 1; i < lines.length; i++) {
			refresh.invoke(result, lines[i]);
			out.println("DRIVER " + lines[i] + " -> " + ((StringItem) result.get(1)).getText() + " | " + ((StringItem) result.get(3)).getText());
		}
	}

	private static void bluetooth() throws Exception {
		press("Démmarer");
		List targets = (List) await("TargetList");
		out.println("DRIVER targets " + entries(targets));
		targets.setSelectedIndex(1, true);
		press("Supprimer");
		out.println("DRIVER targets " + entries(targets));
		press("Nouveau");
		await("PreConnectForm");
		press("OK");
		List found = (List) await("BTList");
		out.println("DRIVER found " + entries(found));
		select(0);
		Form info = (Form) await("SDMUInfo");
		((TextField) info.get(1)).setString("914");
		press("OK");
		Form result = (Form) await("SDMUResult");
		press("Connecter");
		// Two readings after the speed shows, each once the distance has grown.
		String distance = ((StringItem) result.get(3)).getText();
		for (int n = 0; n < 2; n++) {
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end && (((StringItem) result.get(3)).getText().equals(distance)
					|| ((StringItem) result.get(1)).getText().equals("0 km/h")))
				Thread.sleep(50);
			distance = ((StringItem) result.get(3)).getText();
			out.println("DRIVER measure " + ((StringItem) result.get(1)).getText() + " | " + distance + " | " + ((StringItem) result.get(5)).getText());
		}
		press("Deconnecter");
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && command(result, "Connecter") == null)
			Thread.sleep(50);
		press("Fin");
	}

	private static void restart() throws Exception {
		press("Démmarer");
		List targets = (List) await("TargetList");
		out.println("DRIVER targets " + entries(targets));
		select(1);
		Form info = (Form) await("SDMUInfo");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < info.size(); i++)
			b.append(((StringItem) info.get(i)).getText()).append(" | ");
		out.println("DRIVER info " + b);
		press("Modifier");
		await("SDMUInfo");
		Form edit = (Form) display().getCurrent();
		// the diameter first: MicroEmulator's first key lookup adds its BackSpace button, so that key would be lost
		key(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		for (int i = ((TextField) edit.get(1)).size(); i > 0; i--)
			key(KeyEvent.VK_BACK_SPACE, '\b');
		type("925");
		key(KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		for (int i = ((TextField) edit.get(0)).size(); i > 0; i--)
			key(KeyEvent.VK_BACK_SPACE, '\b');
		type("Loco 7");
		press("OK");
		await("SDMUResult");
		press("Fin");
	}

	/** Presses and releases a key the way MicroEmulator's window passes it on to its J2SEInputMethod. */
	private static void key(int code, char c) throws Exception {
		Object input = DeviceFactory.getDevice().getInputMethod();
		Class<?> button = Class.forName("org.microemu.device.j2se.J2SEButton");
		Object b = input.getClass().getMethod("getButton", KeyEvent.class).invoke(input, new KeyEvent(new JLabel(), KeyEvent.KEY_PRESSED, 0, 0, code, c));
		char keyChar = c >= 32 && c != KeyEvent.CHAR_UNDEFINED ? c : '\0';
		input.getClass().getMethod("buttonPressed", button, char.class).invoke(input, b, keyChar);
		input.getClass().getMethod("buttonReleased", button, char.class).invoke(input, b, keyChar);
		Thread.sleep(100);
	}

	private static void type(String text) throws Exception {
		for (char c : text.toCharArray())
			key(KeyEvent.getExtendedKeyCodeForChar(c), c);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits up to 20 s for a screen of the named class, then a little longer (the manager's wait() must be reached). */
	private static Displayable await(String screen) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Displayable d = MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
			if (d != null && d.getClass().getSimpleName().equals(screen)) {
				Thread.sleep(300);
				return d;
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException("no " + screen + ", showing " + display().getCurrent());
	}

	private static Command command(Displayable d, String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(d))
			if (((Command) c).getLabel().equals(label))
				return (Command) c;
		return null;
	}

	private static void press(String label) throws Exception {
		Displayable d = display().getCurrent();
		Command c = command(d, label);
		if (c == null)
			throw new IllegalStateException("no command " + label + " on " + d);
		display().commandAction(c, d);
	}

	private static void select(int index) {
		List l = (List) display().getCurrent();
		l.setSelectedIndex(index, true);
		display().commandAction(List.SELECT_COMMAND, l);
	}

	private static String entries(List l) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.size(); i++)
			b.append(i == 0 ? "" : ", ").append(l.getString(i));
		return "[" + b + "]";
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
