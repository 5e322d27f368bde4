/*
 * Connects to the unit over a Bluetooth serial-profile link. open() obtains a StreamConnection
 * from BTManager, wraps its input in a line reader and starts a thread that runs run(), which
 * passes each received line to the owning SDMU until stop is set or the link fails. The volatile
 * fields stop and poolingThread are shared between callers and that thread: close() raises stop,
 * interrupts the thread and waits until poolingThread is null, and isOpen() tests that same field.
 * The reset methods need the output stream that open() sets.
 */
package com.d2002.sdmu.connector;

import com.d2002.bluetooth.BTManager;
import com.d2002.misc.Logger;
import com.d2002.sdmu.SDMU;
import com.d2002.sdmu.resources.Messages;
import com.d2002.misc.Misc;
import com.other.Watchdog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public class BTConnector extends AbstractSDMUConnector implements Runnable {
	private String url = null;
	private volatile Thread poolingThread = null;
	private volatile boolean stop = false;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private BufferedReader inputBuffer = null;
	private StreamConnection streamConnection = null;

	public BTConnector (SDMU sdmu,  String url) {
		super(sdmu);
		if ( !url.startsWith("btspp://") ) throw new RuntimeException("BTConnector does not support following URL scheme: " + url); 
		this.url = url;
	}

	@Override
	public void open () throws Exception 
	{
		streamConnection = BTManager.getInstance().openConnection(url);
		
		// Cleared first so that, if opening the input stream fails, the cleanup below does not
		// close a stream left over from an earlier open().
		inputStream = null;
		try {
			inputStream = streamConnection.openInputStream();
			outputStream = streamConnection.openOutputStream();
		} catch (Exception e) {
			try {
				if ( inputStream != null ) inputStream.close();
				streamConnection.close();
			} catch (Exception closeEx) {
				Logger.logException(closeEx);
			}
			// The original failure is rethrown after cleanup, and no pooling thread is started for
			// this attempt.
			throw e;
		}
		
		inputBuffer = new BufferedReader(new InputStreamReader(inputStream));

		// stop is reset before the thread starts, so a connector closed earlier can be opened
		// again; otherwise run() would exit at once.
		stop = false;
		poolingThread = new Thread(this);
		poolingThread.start();
	}

	@Override
	public void close () 
	{
		System.out.println("Closing "+url);
		stop = true;
		if ( poolingThread != null ) {
			System.out.println("Interrupt thread "+ url );
			poolingThread.interrupt();
			// Returns only once run() or the watchdog callback has set poolingThread to null.
			while ( poolingThread!= null ) {
				Misc.waitTimeout(50);
			}
		}
		System.out.println("Thread stopped "+ url );
		// Failures while closing are logged, not rethrown to the caller.
		try {
			inputStream.close();
			outputStream.close();
			streamConnection.close();
			System.out.println("Streams closed "+ url );
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	@Override
	public boolean isOpen() 
	{
		if ( poolingThread != null ) return true;
		else return false;
	}

	/** Send serial command to reset Distance Odometer */
	@Override
	public void resetDistance () {
		// The command is framed by CR LF on both sides. Write failures go to the SDMU with false
		// as the second argument, while a lost link in run() passes true.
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

		// Create WATCHDOG
		Watchdog wdg = new Watchdog(1500) 
		{
			// The callback closes the streams and the connection and clears poolingThread itself,
			// so isOpen() turns false and a waiting close() can return without going through
			// run().
			@Override
			protected void watchdogException() {
				try {
					System.out.println("WATCHDOG exception");
					inputStream.close();
					outputStream.close();
					streamConnection.close();
					poolingThread = null;
				} catch (Exception e) {
					Logger.logException(e);
				} 
			}		
		};

		try {
			while ( stop == false ) {
				try { 
					lineRead = inputBuffer.readLine();
					// End of stream: the peer closed the link, reported as lost below.
					if ( lineRead == null && stop == false ) throw new IOException("End of stream");
					// clear() is called right after each read and again after the line is
					// processed; stop() is called on the normal exit and on the inner failure
					// path, but not in the outer catch.
					wdg.clear();

					// Once close() has set stop, a line that arrived in the meantime is dropped
					// instead of being passed on.
					if ( stop == false ) {
						if ( lineRead != null ) {
							getSDMU().processAndNotify(lineRead);
						}
					}
					
					wdg.clear();
				} catch (InterruptedIOException e) {
					// fermeture du thread demandée
				} catch (Exception ex) {
					// Any other failure, including the end-of-stream case, stops the watchdog,
					// closes everything and reports the loss with true as the second argument;
					// poolingThread is cleared last.
					wdg.stop();
					
					inputStream.close();
					outputStream.close();
					streamConnection.close();
					
					getSDMU().notifyException(new IOException(Messages.getString("BTConnector.ConnectionLost"), ex), true);					//$NON-NLS-1$
					poolingThread = null;
					return;
				} 
			}
			wdg.stop();
			
			inputStream.close();
			outputStream.close();
			streamConnection.close();
			
			poolingThread = null;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Only failures thrown by the cleanup steps above reach here; they are reported only
			// when no stop was requested.
			if ( stop == false ) getSDMU().notifyException(new IOException(Messages.getString("BTConnector.ConnectionLost"), ex), true);	//$NON-NLS-1$
			poolingThread = null;
		} 
	}
}
