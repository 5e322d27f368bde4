/*
 * Stand-in for the SDMU speed-measurement module (the hardware the suite reads), for runs and tests only.
 * Not part of the product.
 *
 * Bluetooth (BlueCove emulator; start EmuServer first, see README):
 *   java -cp <classes>:bluecove-2.1.0.jar:bluecove-emu-2.1.0.jar standin.sdmu.SDMUDevice
 *     Uses bluecove.stack=emulator and address 000195060A99 unless -Dbluecove.stack / -Dbluecove.deviceAddress say
 *     otherwise; EmuServer port with -Dbluecove.emu.rmiRegistryPort (default 8090). Offers the SerialPort service
 *     btspp://localhost:0x1101;name=SDMU (channel 1) and serves one client after the other. The emulator does not
 *     tell the device when a client closes: the device sees it at its next write, so a client reconnecting within
 *     a second gets "Already connected to the same port".
 * Serial (a socat pty pair, e.g. socat -d -d pty,raw,echo=0 pty,raw,echo=0; the program opens the other end):
 *   java -cp <classes>:bluecove-2.1.0.jar standin.sdmu.SDMUDevice --serial /dev/pts/N
 *
 * Sends "S=..;D=..;T=..;E=..;V=emu" + CR LF once a second, values in hex: S +1, D +2 wheel turns and T +28986 ticks
 * of 34.5 us per line (about 20.7 km/h with a 914 mm wheel), E starts at 3. Answers RSTTCK (D back to 0) and RSTERR
 * (E back to 0). Every line sent and command received is echoed on standard output.
 * With -Dstandin.console=true (run it in the foreground then: a background job reading the terminal is stopped), a
 * line "silent MS" on standard input makes the device send nothing for MS milliseconds (lines are still counted),
 * e.g. "silent 2000" to trip the host's 1.5 s watchdog.
 */
package standin.sdmu;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;

public class SDMUDevice {

	public static final String ADDRESS = "000195060A99";

	private int sequence = 0;
	private int distance = 0;
	private int timer = 0;
	private int error = 3;
	private final StringBuilder command = new StringBuilder();
	private static volatile long silentUntil = 0;

	public static void main(String[] args) throws Exception {
		if (Boolean.getBoolean("standin.console")) {
			Thread console = new Thread(SDMUDevice::readConsole, "console");
			console.setDaemon(true);
			console.start();
		}
		if (args.length == 2 && args[0].equals("--serial")) {
			new SDMUDevice().serve(new FileInputStream(args[1]), new FileOutputStream(args[1]));
			return;
		}
		if (System.getProperty("bluecove.stack") == null)
			BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
		if (System.getProperty("bluecove.deviceAddress") == null)
			BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", ADDRESS);
		serveBluetooth(openService());
	}

	/** Registers the SerialPort service; the first server on the device gets channel 1. */
	public static StreamConnectionNotifier openService() throws IOException {
		StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=SDMU");
		System.out.println("SDMU stand-in ready: btspp://localhost:" + new UUID(0x1101) + ";name=SDMU");
		return notifier;
	}

	/** Serves one client after the other until the notifier is closed. */
	public static void serveBluetooth(StreamConnectionNotifier notifier) throws IOException {
		SDMUDevice device = new SDMUDevice();
		while (true) {
			StreamConnection conn = notifier.acceptAndOpen();
			System.out.println("Client connected");
			try {
				device.serve(conn.openInputStream(), conn.openOutputStream());
			} catch (IOException e) {
				System.out.println("Client gone: " + e);
			} finally {
				conn.close();
			}
		}
	}

	/** Writes a line at once and then every second; reads commands in between. Ends on an I/O error. */
	public void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			String line = nextLine();
			if (System.currentTimeMillis() >= silentUntil) {
				System.out.println(line);
				out.write((line + "\r\n").getBytes("US-ASCII"));
				out.flush();
			}
			long end = System.currentTimeMillis() + 1000;
			while (System.currentTimeMillis() < end) {
				while (in.available() > 0)
					receive(in.read());
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Reads "silent MS" lines from standard input. */
	private static void readConsole() {
		try (java.util.Scanner in = new java.util.Scanner(System.in)) {
			while (in.hasNextLine()) {
				String[] words = in.nextLine().trim().split("\\s+");
				if (words.length == 2 && words[0].equals("silent")) {
					silentUntil = System.currentTimeMillis() + Long.parseLong(words[1]);
					System.out.println("Silent for " + words[1] + " ms");
				}
			}
		}
	}

	private synchronized String nextLine() {
		String line = "S=" + Integer.toHexString(sequence) + ";D=" + Integer.toHexString(distance) + ";T=" + Integer.toHexString(timer)
				+ ";E=" + Integer.toHexString(error) + ";V=emu";
		sequence = (sequence + 1) & 0xFF;
		distance = (distance + 2) & 0xFFFF;
		timer = (timer + 28986) & 0xFFFF;
		return line;
	}

	private synchronized void receive(int c) {
		if (c != '\r' && c != '\n') {
			command.append((char) c);
			return;
		}
		String cmd = command.toString().trim();
		command.setLength(0);
		if (cmd.length() == 0)
			return;
		System.out.println("Command " + cmd);
		if (cmd.equals("RSTTCK"))
			distance = 0;
		else if (cmd.equals("RSTERR"))
			error = 0;
	}
}
