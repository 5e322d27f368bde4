/*
 * Connects the command station interface either to a local serial port opened through javax.comm
 * or, when the port ID starts with "ipsps:", to a host and port reached through a SocketConnector
 * that then handles all writes. open() picks the path, close() tears down whichever one was set
 * up, and write() sends to the socket if there is one and to the serial output stream otherwise.
 * Serial input arrives through serialEvent and is passed to processRxData. Line-status events are
 * reported to the CSI as internal exceptions.
 */
package com.d2002.commandstationinterface.connector;

import com.d2002.commandstationinterface.AbstractCSIConnector;
import com.d2002.commandstationinterface.AbstractCommandStationInterface;
import com.d2002.misc.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public class SerialPortConnector extends AbstractCSIConnector implements SerialPortEventListener {

	private SerialPort serialPort = null;
	private String serialPortID = null;
	private int baudRate;
	private int openTimeout;

	private SocketConnector socketConnector;
	
	public SerialPortConnector(final AbstractCommandStationInterface csi, String serialPortID, int baudRate,int openTimeout) {
		super(csi);
		this.serialPortID = serialPortID;
		this.baudRate = baudRate;
		this.openTimeout = openTimeout;
	}

	@Override
	public void open() throws Exception {
		// The ID is split on ":", so "ipsps:host:4001" gives args[1]="host" and args[2]="4001". An
		// ID with fewer fields throws ArrayIndexOutOfBoundsException, and a non-numeric port
		// throws NumberFormatException. On this path baudRate is only logged.
		if (serialPortID.startsWith("ipsps:")) {
			String[] args = serialPortID.split(":");

			getLog().logln("Open IP serial link %s:%s at %d bauds",args[1],args[2],baudRate);
			socketConnector = new SocketConnector(getCSI(), args[1], Integer.valueOf(args[2]));
			socketConnector.open();
			
		} else {

			getLog().logln("Open serial link %s at %d bauds",serialPortID,baudRate);
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(serialPortID);
			if (portId.getPortType() != CommPortIdentifier.PORT_SERIAL) {
				throw new Exception("Invalid port type: serial port required");
			}

			// "csi" is the owner name given to javax.comm, and openTimeout is how long open waits
			// for the port to become free before failing.
			serialPort = (SerialPort) portId.open("csi", openTimeout);
			// Framing is fixed at 8 data bits, 1 stop bit and no parity; only the baud rate comes
			// from the caller.
			serialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			// The listener is registered before notifications are enabled, so DATA_AVAILABLE
			// events reach serialEvent.
			serialPort.addEventListener(this);
			serialPort.notifyOnDataAvailable(true);
			serialPort.notifyOnOutputEmpty(true);         
	        getLog().log("Flush serial port: ");
	        // Bytes already buffered when the port opens are read once and logged instead of being
	        // passed to processRxData, so stale input never reaches the receive path.
	        if (serialPort.getInputStream().available() > 0) { 
	            byte[] flushData = new byte[serialPort.getInputStream().available()];
	            serialPort.getInputStream().read(flushData);
	            getLog().logln(Misc.byteArrayToString(flushData));
	        } else {
	            getLog().logln("No data");
	                
	        }

		}
	}

	@Override
	public void close() {
		// Each link is nulled after it closes, so a second call to close does nothing.
		if (socketConnector != null) {
			getLog().logln("Close IP serial link");
			socketConnector.close();
			socketConnector = null;
		}
		
		if (serialPort != null) {
			getLog().logln("Close serial link");
			// Notifications are switched off and the listener is removed before the port closes,
			// so no events fire during or after the close.
			serialPort.notifyOnDataAvailable(false); 
			serialPort.notifyOnOutputEmpty(false); 
			serialPort.removeEventListener();   
			serialPort.close();
			serialPort = null;
		}
	}

	@Override
	public void write(byte[] data) throws Exception {
		if (socketConnector != null) {
			socketConnector.write(data);
		} else {
			// If open() never ran or close() already ran, serialPort is null and this throws
			// NullPointerException.
			serialPort.getOutputStream().write(data);
		}
	}
	
	@Override
	public void serialEvent(SerialPortEvent event) {
		// Break, overrun, framing, parity, carrier-detect, CTS, DSR and ring events all become
		// internal exceptions. Output-empty events and unknown types are ignored.
		switch (event.getEventType()) {
		case SerialPortEvent.BI:
			getCSI().notifyOnInternalException(new Exception("Serial Event:"+event.toString()));
			break;
		case SerialPortEvent.OE:
			getCSI().notifyOnInternalException(new Exception("Serial Event OE:"+event.toString()));
			break;
		case SerialPortEvent.FE:
			getCSI().notifyOnInternalException(new Exception("Serial Event FE:"+event.toString()));
			break;
		case SerialPortEvent.PE:
			getCSI().notifyOnInternalException(new Exception("Serial Event PE:"+event.toString()));
			break;
		case SerialPortEvent.CD:
			getCSI().notifyOnInternalException(new Exception("Serial Event CD:"+event.toString()));
			break;
		case SerialPortEvent.CTS:
			getCSI().notifyOnInternalException(new Exception("Serial Event CTS:"+event.toString()));
			break;
		case SerialPortEvent.DSR:
			getCSI().notifyOnInternalException(new Exception("Serial Event DSR:"+event.toString()));
			break;
		case SerialPortEvent.RI:
			getCSI().notifyOnInternalException(new Exception("Serial Event RI:"+event.toString()));
			break;
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			break;
		case SerialPortEvent.DATA_AVAILABLE:
			try {
				InputStream        in   = serialPort.getInputStream();
				// The loop continues until available() reports zero, because more bytes can arrive
				// while it reads. Each chunk is trimmed to the count actually read: if available()
				// is 10 and read returns 6, only the first 6 bytes are passed on.
				while(in.available() > 0) {
					byte[] data = new byte[in.available()];
					int n = in.read(data);
					if (n > 0) {
						processRxData(n < data.length ? Arrays.copyOf(data, n) : data);
					}
				}
			} catch (IOException e) {
				getCSI().notifyOnInternalException(new Exception("Unable to process input stream",e));
			}
			break;
		default:
			break;
		}
	}

}
