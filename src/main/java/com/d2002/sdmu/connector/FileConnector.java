/*
 * Replays a recorded file as if it came from a unit. The constructor turns a file URL into a File.
 * open() reads two header lines into the SDMU's current target and graphic time, then starts a
 * thread that passes one data line to the SDMU after each wait of about a second. stop and
 * poolingThread link close() and isOpen() to that thread; the thread closes the input stream on
 * exit, and close() does not.
 */
package com.d2002.sdmu.connector;

import com.d2002.sdmu.SDMU;
import com.d2002.sdmu.resources.Messages;
import com.d2002.misc.Misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.InvalidParameterException;

/**
 * 
 * FileConnector is able to read a file as if its a SDMU unit. 
 *
 */
public class FileConnector extends AbstractSDMUConnector implements Runnable {
	private File file = null;
	private volatile Thread poolingThread = null;
	private volatile boolean stop = false;
	private InputStream inputStream = null;
	private BufferedReader inputBuffer = null;

	public FileConnector (SDMU sdmu, String url) {
		
		super(sdmu);
		// Rejects the URL only when it neither starts with "file:" nor ends with ".sdmu"; either
		// condition alone lets it through.
		if ( !url.startsWith("file:") && !url.endsWith(".sdmu") ) throw new RuntimeException(Messages.getString("com.d2002.sdmu.connector.FileConnector2")+url); //$NON-NLS-1$ 
		try {
			// Conversion goes from URL to URI to File; any failure along the way comes out as
			// InvalidParameterException.
			file = new File(new URL(url).toURI());
			System.out.println("FileConnector URL = "+file.toURI().toURL()); //$NON-NLS-1$
		} catch (Exception e) {
			throw new InvalidParameterException("Invalid URL value: "+e.getMessage()); //$NON-NLS-1$
		}
	}

	@Override
	public void open () throws Exception 
	{
		inputStream = new FileInputStream(file);
		inputBuffer = new BufferedReader(new InputStreamReader(inputStream));

		try {
			// énoncé du titre
			this.getSDMU().getCurrentTarget().setName(Messages.getString("com.d2002.sdmu.connector.FileConnector3")+inputBuffer.readLine()); 
			
			// The second header line holds semicolon-separated fields: the wheel diameter as an
			// integer, then an optional graphic time as a long. For example, "700;1234" sets 700
			// and 1234.
			String[] data = inputBuffer.readLine().split(";");
			if ( data.length > 0 ) getSDMU().getCurrentTarget().setWheelDiameter(Integer.valueOf(data[0]));
			if ( data.length > 1 ) getSDMU().setGraphicCurrentTime(Long.valueOf(data[1]));
		} catch (Exception e) {
			// A header that cannot be read or parsed closes the file and rethrows, so no thread is
			// started.
			inputStream.close();
			throw e;
		}

		stop = false;
		poolingThread = new Thread(this);
		poolingThread.start();
	}

	@Override
	public void close () {
		stop = true;
		if ( poolingThread != null ) {
			poolingThread.interrupt();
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

	@Override
	public void resetDistance () {
	}
	
	@Override
	public void resetError () {
	}
	
	public void run () 
	{
		String lineRead="";
		try {
			while ( stop == false ) {
				try { 
					// lecture dans le fichier de sa ligne 
					lineRead = null;
					// Blank lines are skipped while input is ready; when nothing is ready, an
					// empty string is passed on instead of waiting.
					while ( lineRead == null ) {
						if ( inputBuffer.ready() ) {
							lineRead = inputBuffer.readLine();
							if ( lineRead.length() == 0 ) lineRead = null;
						} else lineRead = "";
					}

					// WAIT
					synchronized (this) {
						wait(998);
					}
					
					if ( stop == false ) getSDMU().processAndNotify(lineRead);
					
				} catch (InterruptedException e) {
					// fermeture du thread demandée
				} catch (Exception ex) {
					inputStream.close();
					// A read or processing failure closes the file, reports with true as the
					// second argument and ends the thread.
					getSDMU().notifyException(new IOException(Messages.getString("com.d2002.sdmu.connector.FileConnector1"), ex), true); //$NON-NLS-1$
					poolingThread = null;
					return;
				} 
			}
			// On a normal stop the file is closed here, because close() only waits for the thread.
			inputStream.close();
			poolingThread = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}
}
