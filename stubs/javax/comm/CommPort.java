/*
 * Stand-in for javax.comm.CommPort (the Java Communications API, served by no package registry).
 * Written from the callers; serial ports are handed on to com.fazecast:jSerialComm, so a real tty or a
 * pseudo-terminal path such as /dev/pts/N (for example from socat) can be used as a port name.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void close();
}
