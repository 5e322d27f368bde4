package com.d2002.sdmu.connector;

import com.d2002.sdmu.SDMU;
import com.d2002.misc.Misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

/**
 * 	A SSPConnector is able to receive data from SDMU unit
 * through a Serial port.
 * 
 *	It supports opening/closing of a connection and 
 *	passes the received data to its SDMU.
 */
public class SSPConnector extends AbstractSDMUConnector implements Runnable {
	public static String[] getAvailableURLs () {
		Enumeration portListEnum = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId=null;
		ArrayList<String> URLs = new ArrayList<String>();
		
		while (portListEnum.hasMoreElements()) {
			portId = (CommPortIdentifier) portListEnum.nextElement();
			System.out.println(portId.getName());
			URLs.add("spp://"+portId.getName());
		}
		return URLs.toArray(new String[] {});
	}

	private String url = null;
	private volatile Thread poolingThread = null;
	private volatile boolean stop = false;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private BufferedReader inputBuffer = null;
	private CommPort sppPort = null;
	
	public SSPConnector (SDMU sdmu, String url) {
		super(sdmu);
		if ( !url.startsWith("spp://") ) throw new RuntimeException("SSPConnector does not support following URL scheme: " + url); 
		this.url = url;
	}

	@Override
	public void open () throws Exception 
	{
		System.out.println(url.substring(6));
		CommPortIdentifier sppID = CommPortIdentifier.getPortIdentifier(url.substring(6));
		// "SDMU" is the owner name, and 1000 is the time in milliseconds to wait for another owner
		// to release the port before open fails.
		sppPort = sppID.open("SDMU",1000);
		// Only serial ports get line settings; other port types are used as opened.
		if (sppID.getPortType() == CommPortIdentifier.PORT_SERIAL) {
			((SerialPort)sppPort).setSerialPortParams(9600,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
		}
		inputStream = sppPort.getInputStream();
		outputStream = sppPort.getOutputStream();
		inputBuffer = new BufferedReader(new InputStreamReader(inputStream));

		// stop is reset before the thread starts, so a closed connector can be opened again.
		stop = false;
		poolingThread = new Thread(this);
		poolingThread.start();
	}

	@Override
	public void close () {
		stop = true;
		if ( poolingThread != null ) {
			poolingThread.interrupt();
			// Closing the input stream releases a read that interrupt() cannot end.
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The loop ends only when run() sets poolingThread to null on one of its exits.
			while ( poolingThread!= null ) {
				Misc.waitTimeout(50);
			}
		}
	}

	@Override
	public boolean isOpen() {
		if ( poolingThread != null ) return true;
		else return false;
	}

	/** Send serial command to reset Distance Odometer */
	@Override
	public void resetDistance () {
		// The command is framed by CR LF on both sides; write failures go to the SDMU with false
		// as the second argument.
		String cmd="\r\nRSTTCK\r\n";
		try {
			outputStream.write(cmd.getBytes());
		} catch (Exception e) {
			getSDMU().notifyException(e, false);
		}		
	}
	
	/** Send serial command to reset Error Register */
	@Override
	public void resetError () {
		String cmd = "\r\nRSTERR\r\n";
		try {
			outputStream.write(cmd.getBytes());
		} catch (Exception e) {
			getSDMU().notifyException(e, false);
		}		
	}
	
	public void run () 
	{
		String lineRead;

		try {
			while ( stop == false ) {
				try { 
					// readLine blocks here; close() unblocks it by closing the input stream, which
					// raises the exception handled below.
					lineRead = inputBuffer.readLine();
					
					if ( stop == false ) {
							getSDMU().processAndNotify(lineRead);
					}
					
				} catch (InterruptedIOException e) {
					// fermeture du thread demandée
				} catch (Exception ex) {
					// A failure caused by close() goes to the normal shutdown below.
					if ( stop ) break;
					ex.printStackTrace();
					
					inputStream.close();
					outputStream.close();
					sppPort.close();
					
					// With stop unset, the failure counts as a lost link: the streams and port are
					// closed and the loss is reported with true.
					getSDMU().notifyException(new IOException("Connection lost", ex), true);					
					poolingThread = null;
					return;
				} 
			}
			
			// Reached after stop or through the break above; closes the streams and the port, then
			// clears poolingThread so close() can return.
			inputStream.close();
			outputStream.close();
			sppPort.close();
			
			poolingThread = null;
		} catch (Exception ex) {
			// Failures in the closing steps are only printed.
			ex.printStackTrace();
		} 
	}
}
