/*
 * Bridges the command station interface to a remote server over two sockets. write() turns each
 * outgoing byte into two lowercase hex digits plus CRLF on port 5550, and text arriving on either
 * socket is stripped of CR/LF, parsed back two hex digits per value and handed to processRxData.
 * open() starts a ping thread that close() stops. The ping thread shares the noCmdSent and
 * serviceMode flags with write() and the listeners. Entering service mode closes 5550, and losing
 * 5551 to the host or an error closes the whole interface.
 */
package com.d2002.lenz.xpressnet30;

import com.d2002.commandstationinterface.AbstractCSIConnector;
import com.d2002.commandstationinterface.AbstractCommandStationInterface;
import com.d2002.commandstationinterface.dcc.DCCListenerAdapter;
import com.d2002.commandstationinterface.dcc.EDCCMode;
import com.d2002.misc.ECloseRaison;
import com.d2002.misc.ExtendedThread;
import com.d2002.misc.ISocketControllerListener;
import com.d2002.misc.Misc;
import com.d2002.misc.SocketController;
import com.d2002.misc.swing2.JPanelBasicGrid;

import java.net.SocketException;

import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * Connector to a LIUSB server: commands are sent as hex text on port 5550,
 * port 5551 is kept open and pinged to monitor the connection.
 */
public class LIUSBServerConnector extends AbstractCSIConnector {
	private final static byte[] CRLF = new String("\r\n").getBytes();//$NON-NLS-1$
	private SocketController socketController5550;
	private SocketController socketController5551;
	private JPanelLIUSBConnector jPanel;
	private SocketControllerListener listener;
	private boolean serviceMode = false;
	private ExtendedThread pingThread = null;
	/**
	 * Set false by write() and back to true after each ping tick, so 5550 is pinged only when a
	 * full ping interval passed with no command sent.
	 */
	private boolean noCmdSent = true;

	public LIUSBServerConnector(AbstractCommandStationInterface csi, String host) {
		super(csi);
		
		System.out.println("Opening LIUSBServerConnector on " + host); //$NON-NLS-1$
		
		// Init
		listener = new SocketControllerListener();
		
		socketController5550 = new SocketController(host, 5550, false, 0);
		socketController5550.addListener(listener);

		socketController5551 = new SocketController(host, 5551, false, 0);
		socketController5551.addListener(listener);
		
		// Tracks DCC mode changes so serviceMode follows the interface.
		getCSI().addListener(0, new CSIListener());
		
		// Init jPanel
		jPanel = new JPanelLIUSBConnector();
		
		// Init ping thread
		pingThread = new ExtendedThread("Ping", 5000) { //$NON-NLS-1$
			@Override
			protected void run() {
				getLog().logln("PING START"); //$NON-NLS-1$
				// Ticks every 25 seconds for as long as Misc.waitTimeout returns true; an
				// exception in one tick is logged and the loop continues.
				while(Misc.waitTimeout(25000)) {
					try {
						getLog().logln("PING 5551"); //$NON-NLS-1$
						socketController5551.write(CRLF);
						
						// An open command socket with no traffic during the last interval gets a
						// bare CRLF.
						if (noCmdSent && socketController5550.isOpen()) {
							getLog().logln("PING 5550"); //$NON-NLS-1$
							socketController5550.write(CRLF);
						}
						
						noCmdSent = true;
					} catch (Exception e) {
						getLog().logException(e);
					}
				}
				
				getLog().logln("PING STOP");				 //$NON-NLS-1$
			}
		};
	}

	@Override
	public JComponent getControlPanel() {
		return jPanel;
	}

	@Override
	public void write(byte[] data) throws Exception {
		// In service mode 5550 has been closed on purpose, so a fixed reply is fed back instead of
		// reopening it. Otherwise a closed socket is reopened on demand.
		if (!socketController5550.isOpen()) {
			if (serviceMode) {
				// Send Error (Not supported in service)
				getLog().logln("Socket tx %s returns not supported in service mode", Misc.byteArrayToString(data)); //$NON-NLS-1$
				processRxData(new int[]{0x61, 0x82, 0xe3});
				return;
			} else {
				socketController5550.open();
			}
		}
		// Example: data {0x21, (byte)0xE3} becomes "21e3\r\n"; %02x on a negative byte yields its
		// unsigned two-digit form.
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<data.length; i++) {
			buffer.append(String.format("%02x", data[i]));//$NON-NLS-1$
		}
		buffer.append("\r\n"); //$NON-NLS-1$
		getLog().logln("Socket tx %s > %s", Misc.byteArrayToString(data), Misc.byteArrayToString(buffer.toString().getBytes())); //$NON-NLS-1$
		socketController5550.write(buffer.toString().getBytes());
		noCmdSent = false;
	}

	@Override
	public void open() throws Exception {
		getLog().logln("Open connector"); //$NON-NLS-1$
		try {
			// Reinit GUI
			jPanel.jRadioButton5550Connected.setSelected(false);
			jPanel.jRadioButton5551Connected.setSelected(false);
			noCmdSent = true;
			
			// 5551 is opened first. During the 250 ms pause a mode change may set serviceMode, and
			// in that case 5550 stays closed.
			serviceMode = false;
			socketController5551.open();
			Misc.waitTimeout(250);
			if (!serviceMode) {
				socketController5550.open();
			}
			
			// Start ping
			pingThread.start();
		} catch (Exception e) {
			getLog().logException(e);
			// Rethrown after logging so the caller sees the failure.
			throw e;
		}
		getLog().logln("Connector open"); //$NON-NLS-1$
	}

	@Override
	public void close() {
		getLog().logln("Close connector"); //$NON-NLS-1$
		// A failure to stop the ping thread is reported and logged, but both sockets are still
		// closed.
		try { pingThread.stop(); } catch (Exception e) { getCSI().notifyOnInternalException(e); if (getLog() != null) getLog().logException(e); }
		socketController5550.close();
		socketController5551.close();
		getLog().logln("Connector closed"); //$NON-NLS-1$
	}

	class CSIListener extends DCCListenerAdapter {
		@Override
		public void onDCCModeChange(EDCCMode mode) {
			// Only transitions act, so repeated SERVICE notifications do not close the socket
			// again.
			if (EDCCMode.SERVICE.equals(mode) && !serviceMode) {
				getLog().logln("Enter SERVICE mode"); //$NON-NLS-1$
				serviceMode = true;
				socketController5550.close();
			}
			// Leaving service mode does not reopen 5550; the next write() does.
			if (!EDCCMode.SERVICE.equals(mode) && serviceMode) {
				getLog().logln("Exit SERVICE mode"); //$NON-NLS-1$
				serviceMode = false;
			}
				
		}
	}

	class SocketControllerListener implements ISocketControllerListener {
		@Override
		public void onOpen(SocketController socket, boolean reopening) {
			getLog().logln("Socket %s open done reopening=%s", socket, Boolean.toString(reopening)); //$NON-NLS-1$

			if (socket.equals(socketController5550)) {				
				jPanel.jRadioButton5550Connected.setSelected(true);
			}
			if (socket.equals(socketController5551)) {
				jPanel.jRadioButton5551Connected.setSelected(true);
			}
		}

		@Override
		public void onClose(SocketController socket, ECloseRaison raison) {
			getLog().logln("Socket %s closed by %s", socket, raison); //$NON-NLS-1$
			
			if (socket.equals(socketController5550)) {
				jPanel.jRadioButton5550Connected.setSelected(false);
			}
			if (socket.equals(socketController5551)) {
				jPanel.jRadioButton5551Connected.setSelected(false);
				// Only a 5551 close for host or error shuts down the interface; any other reason
				// only clears the indicator.
				switch(raison) {
				case host: 
				case error:
					getCSI().closeOnException(new SocketException("Connection closed by " + raison)); //$NON-NLS-1$
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onDataAvailable(SocketController socket, byte[] data) {
			getLog().log("Socket %s rx %s >", socket, Misc.byteArrayToString(data)); //$NON-NLS-1$

			String msg = new String(data).replace("\n", "").replace("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
			
			
			// The check uses the raw length including CR/LF and only reports the problem. Parsing
			// still runs, and a trailing odd digit is dropped because values has msg.length()/2
			// slots.
			if ((data.length % 2) != 0) {
				getCSI().notifyOnInternalException(new Exception("LIUSB Invalid String length " + msg)); //$NON-NLS-1$
			}
			
			int[] values = new int[msg.length() / 2];
			int ln = 0;
			for (int i=0; i<values.length; i++) {
				ln = i << 1;
				// Example: "2124\r\n" gives msg "2124" and values {0x21, 0x24}. A non-hex pair
				// makes Integer.valueOf throw NumberFormatException out of this callback.
				values[i] = Integer.valueOf(msg.substring(ln, ln+2), 16).intValue();
			}
			getLog().logln(" %s", Misc.byteArrayToString(values)); //$NON-NLS-1$

			processRxData(values);
		}

		@Override
		public void onException(SocketController socket, Exception e) {
			getLog().logException(new Exception("Exception on socket " + socket, e)); //$NON-NLS-1$
			getCSI().notifyOnInternalException(new Exception("Exception on socket " + socket, e)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Two disabled radio buttons act as read-only status lights that the socket listener sets.
	 */
	class JPanelLIUSBConnector extends JPanelBasicGrid {
		private JRadioButton jRadioButton5550Connected = new JRadioButton("5550 connected"); //$NON-NLS-1$
		private JRadioButton jRadioButton5551Connected = new JRadioButton("5551 connected"); //$NON-NLS-1$
		
		JPanelLIUSBConnector() {
			setColumnWeight(0, 1);
			setColumnWeight(1, 1);
			
			// Disable buttons
			jRadioButton5550Connected.setEnabled(false);
			jRadioButton5551Connected.setEnabled(false);
			
			addComponent(1, 1, jRadioButton5550Connected);
			addComponent(1, 1, jRadioButton5551Connected);
			nextLine();
		}
	}
}
