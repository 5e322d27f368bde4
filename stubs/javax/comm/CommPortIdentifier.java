/*
 * Stand-in for javax.comm.CommPortIdentifier (the Java Communications API, served by no package registry).
 * Written from the callers; serial ports are handed on to com.fazecast:jSerialComm, so a real tty or a
 * pseudo-terminal path such as /dev/pts/N (for example from socat) can be used as a port name, and listed
 * with -Djavax.comm.ports=PATH[:PATH...].
 */
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	/**
	 * The serial ports the system reports, named by their device path (for example /dev/ttyS0 or COM1), then the
	 * device paths the system property javax.comm.ports lists (separated by the path separator), such as the
	 * pseudo-terminals of a socat pair, which the system does not report.
	 */
	public static Enumeration getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
			ports.add(new CommPortIdentifier(port.getSystemPortPath()));
		}
		for (String path : System.getProperty("javax.comm.ports", "").split(File.pathSeparator)) {
			if (path.length() > 0) {
				ports.add(new CommPortIdentifier(path));
			}
		}
		return ports.elements();
	}

	/** A port the system reports (by path or short name), or any existing device path such as /dev/pts/3. */
	public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
		for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
			if (portName.equals(port.getSystemPortPath()) || portName.equals(port.getSystemPortName())) {
				return new CommPortIdentifier(port.getSystemPortPath());
			}
		}
		if (new File(portName).exists()) {
			return new CommPortIdentifier(portName);
		}
		throw new NoSuchPortException("No such port: " + portName);
	}

	public String getName() {
		return name;
	}

	/** Every port handed on to jSerialComm is a serial port. */
	public int getPortType() {
		return PORT_SERIAL;
	}

	/**
	 * Opens the port, trying again for up to timeout milliseconds while it cannot be opened (for example
	 * because another program holds it). The owner name is not kept.
	 */
	public CommPort open(String owner, int timeout) throws PortInUseException {
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		// reads block until at least one byte is there, as javax.comm reads do without a receive timeout
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
		long end = System.currentTimeMillis() + timeout;
		while (!port.openPort()) {
			if (System.currentTimeMillis() >= end) {
				throw new PortInUseException("Port " + name + " cannot be opened for " + owner);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new PortInUseException("Interrupted while opening port " + name);
			}
		}
		return new SerialPort(name, port);
	}
}
