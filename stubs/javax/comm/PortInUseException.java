/*
 * Stand-in for javax.comm.PortInUseException (the Java Communications API, served by no package registry).
 * Written from the callers; serial ports are handed on to com.fazecast:jSerialComm, so a real tty or a
 * pseudo-terminal path such as /dev/pts/N (for example from socat) can be used as a port name.
 */
package javax.comm;

public class PortInUseException extends Exception {

	private static final long serialVersionUID = 1L;

	public PortInUseException(String message) {
		super(message);
	}
}
