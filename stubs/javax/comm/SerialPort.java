/*
 * Stand-in for javax.comm.SerialPort (the Java Communications API, served by no package registry).
 * Written from the callers; serial ports are handed on to com.fazecast:jSerialComm, so a real tty or a
 * pseudo-terminal path such as /dev/pts/N (for example from socat) can be used as a port name.
 */
package javax.comm;

import com.fazecast.jSerialComm.SerialPortDataListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPort extends CommPort {

	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;
	public static final int FLOWCONTROL_NONE = 0;
	public static final int FLOWCONTROL_RTSCTS_OUT = 2;
	public static final int FLOWCONTROL_XONXOFF_OUT = 8;

	// the other javax.comm codes the callers pass as numbers (COMMSettings)
	private static final int STOPBITS_2 = 2;
	private static final int STOPBITS_1_5 = 3;
	private static final int FLOWCONTROL_RTSCTS_IN = 1;
	private static final int FLOWCONTROL_XONXOFF_IN = 4;

	private final String name;
	private final com.fazecast.jSerialComm.SerialPort port;
	private SerialPortEventListener listener = null;
	private boolean notifyDataAvailable = false;
	private boolean notifyOutputEmpty = false;

	SerialPort(String name, com.fazecast.jSerialComm.SerialPort port) {
		this.name = name;
		this.port = port;
	}

	/**
	 * Data bits 5 to 8; stop bits 1, 2 or 3 (1.5); parity none 0, odd 1, even 2, mark 3, space 4 (the same
	 * numbers in jSerialComm).
	 */
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
		int stop;
		switch (stopBits) {
		case STOPBITS_1:
			stop = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
			break;
		case STOPBITS_2:
			stop = com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS;
			break;
		case STOPBITS_1_5:
			stop = com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS;
			break;
		default:
			throw new UnsupportedCommOperationException("Unsupported stop bits: " + stopBits);
		}
		if (!port.setComPortParameters(baudRate, dataBits, stop, parity)) {
			throw new UnsupportedCommOperationException("Cannot set " + baudRate + "," + dataBits + "," + stopBits + "," + parity + " on " + name);
		}
	}

	public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
		int mode = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
		if ((flowcontrol & FLOWCONTROL_RTSCTS_IN) != 0) mode |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
		if ((flowcontrol & FLOWCONTROL_RTSCTS_OUT) != 0) mode |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
		if ((flowcontrol & FLOWCONTROL_XONXOFF_IN) != 0) mode |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
		if ((flowcontrol & FLOWCONTROL_XONXOFF_OUT) != 0) mode |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
		if (!port.setFlowControl(mode)) {
			throw new UnsupportedCommOperationException("Cannot set flow control " + flowcontrol + " on " + name);
		}
	}

	public synchronized void addEventListener(SerialPortEventListener lsnr) throws TooManyListenersException {
		if (listener != null) throw new TooManyListenersException();
		listener = lsnr;
		updateListening();
	}

	public synchronized void removeEventListener() {
		listener = null;
		updateListening();
	}

	public synchronized void notifyOnDataAvailable(boolean enable) {
		notifyDataAvailable = enable;
		updateListening();
	}

	public synchronized void notifyOnOutputEmpty(boolean enable) {
		notifyOutputEmpty = enable;
		updateListening();
	}

	/**
	 * Listens through jSerialComm for exactly the events asked for, while a listener is set. OUTPUT_BUFFER_EMPTY
	 * comes from jSerialComm's data-written event, which not every system reports (a Linux pty does not).
	 */
	private void updateListening() {
		port.removeDataListener();
		final SerialPortEventListener target = listener;
		final int events = (notifyDataAvailable ? com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE : 0)
				| (notifyOutputEmpty ? com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_WRITTEN : 0);
		if (target == null || events == 0) return;
		port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				return events;
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
				if ((event.getEventType() & com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE) != 0) {
					target.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
				}
				if ((event.getEventType() & com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_WRITTEN) != 0) {
					target.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.OUTPUT_BUFFER_EMPTY));
				}
			}
		});
	}

	@Override
	public InputStream getInputStream() {
		return port.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() {
		return port.getOutputStream();
	}

	@Override
	public void close() {
		port.removeDataListener();
		port.closePort();
	}
}
