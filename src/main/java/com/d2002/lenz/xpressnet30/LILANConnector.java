/*
 * Carries command station bytes over TCP to port 5550 of the given host, as text lines. Each
 * outgoing frame is written as "FFFE", then two lowercase hex digits per byte, then CRLF. Each
 * incoming line is hex-decoded, an FF FE or FF FD prefix is removed, and the bytes go to
 * `processRxData`. A ping thread writes a bare CRLF roughly every 25 seconds when no command was
 * sent in that time. When the command station switches to SERVICE mode the socket is closed, and
 * writes are answered locally until a write after that mode ends reopens the socket.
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

import javax.swing.JComponent;
import javax.swing.JRadioButton;

public class LILANConnector extends AbstractCSIConnector
{
	/**
	 * A bare line ending, written by the ping thread as a keep-alive line.
	 */
	private static final byte[] CRLF = new String("\r\n").getBytes();
	
	private SocketController socketController5550;
	private JPanelLIUSBConnector jPanel;
	private SocketControllerListener listener;
	/**
	 * Set by `CSIListener` on entering SERVICE mode; `write` checks it only when the socket is
	 * closed.
	 */
	private boolean serviceMode = false;
	private ExtendedThread pingThread = null;
	/**
	 * Cleared by each `write` and set again by the ping thread after every tick, so a ping goes
	 * out only if nothing was written during the previous interval.
	 */
	private boolean noCmdSent = true;
		
	public LILANConnector(AbstractCommandStationInterface csi, String host)
	{
		super(csi);
		
		System.out.println("Opening LILANConnector on "+host);
		
		listener = new SocketControllerListener();
		this.socketController5550 = new SocketController(host, 5550, false, 0);
		socketController5550.addListener(listener);
		
		this.getCSI().addListener(0, new CSIListener());

		jPanel = new JPanelLIUSBConnector();
		
		pingThread = new ExtendedThread("Ping", 5000)
		{
			@Override
			protected void run() 
			{
				LILANConnector.this.getLog().logln("PING START");
			
				// Each pass waits 25000 through `Misc.waitTimeout`, and the loop ends once that
				// call returns false.
				while (Misc.waitTimeout(25000))
				{
					try
					{
						// Example: a write at 10 s clears the flag, so the tick at 25 s skips the
						// ping and resets the flag; the tick at 50 s pings if nothing was written
						// in between.
						if (noCmdSent && socketController5550.isOpen())
						{
							LILANConnector.this.getLog().logln("PING 5550");
							socketController5550.write(LILANConnector.CRLF);
						}
						
						noCmdSent = true;
					}
					catch (Exception e)
					{
						LILANConnector.this.getLog().logException(e);
					}
				}

				LILANConnector.this.getLog().logln("PING STOP");
			}
		};
	}
	
	public JComponent getControlPanel() 
	{
		return jPanel;
	}
	
	@Override
	public void write(byte[] data) throws Exception 
	{
		// A closed socket is answered locally while in service mode; otherwise it is reopened on
		// demand before sending.
		if (!socketController5550.isOpen())
		{
			if (serviceMode)
			{
				getLog().logln("Socket tx %s returns not supported in service mode", Misc.byteArrayToString(data));
				// Local reply instead of sending
				processRxData(new int[] {0x61, 0x82, 0xe3 });						
				return;
			}
			
			socketController5550.open();
		}
		
		// Example: data {0x21, 0x24, 0x05} becomes "FFFE212405\r\n"; `%02x` on a byte gives its
		// unsigned value, so (byte) 0xE3 becomes "e3".
		StringBuffer l=new StringBuffer();

		// LI USB frame
		l.append("FFFE");
		
		for (int i=0; i< data.length;i++)
		{
			l.append(String.format("%02x",data[i]));
		}

		l.append("\r\n");
		
		getLog().logln("Socket tx %s > %s", Misc.byteArrayToString(data), Misc.byteArrayToString(l.toString().getBytes()));
		
		socketController5550.write(l.toString().getBytes());
		
		// Marks that a command went out, so the next ping tick skips its keep-alive.
		noCmdSent = false;
	}

	@Override
	public void open() throws Exception 
	{
		getLog().logln("Open connector");
		
		try
		{			
			jPanel.jRadioButton5550Connected.setSelected(false);
			jPanel.jRadioButton5551Connected.setSelected(false);
			
			// State is reset on each open, so writes go to the socket and the first ping tick may
			// ping.
			noCmdSent = true;
			serviceMode = false;
			
			Misc.waitTimeout(250);
			
			if (!serviceMode)
			{
				socketController5550.open();
			}
			
			// The ping thread starts only after the socket opened; if opening throws, the
			// exception is logged and rethrown, and no ping thread starts.
			pingThread.start();
		}
		catch (Exception e)
		{
			getLog().logException(e);
			throw e;
		}
		
		getLog().logln("Connector open");
	}

	@Override
	public void close() 
	{
		getLog().logln("Close connector");
		
		try
		{
			// A failure to stop the ping thread is reported to the command station interface and
			// logged, but the socket is still closed.
			pingThread.stop();
		}
		catch (Exception e)
		{
			getCSI().notifyOnInternalException(e);
			
			if (getLog()!=null)
			{
				getLog().logException(e);
			}
		}
		
		socketController5550.close();
		
		getLog().logln("Connector closed");
	}
	
	class SocketControllerListener implements ISocketControllerListener
	{
		@Override
		public void onOpen(final SocketController socket, boolean reconnection) 
		{
			getLog().logln("Socket %s open done reopening=%s", socket, Boolean.toString(reconnection));
						
			// Only events for the 5550 controller update the matching status indicator.
			if (socket.equals(socketController5550))
			{
				jPanel.jRadioButton5550Connected.setSelected(true);
			}
		}

		@Override
		public void onClose(final SocketController socket, ECloseRaison raison) 
		{		
			getLog().logln("Socket %s closed by %s", socket, raison);
				
			if (socket.equals(socketController5550))
			{
				jPanel.jRadioButton5550Connected.setSelected(false);
			}
		}

		@Override
		public void onDataAvailable(final SocketController socket, final byte[] data) 
		{
			getLog().log("Socket %s rx %s >", socket, Misc.byteArrayToString(data));
			
			// Line endings are removed before decoding, so "FFFE6100\r\n" becomes "FFFE6100",
			// which decodes to {0xff, 0xfe, 0x61, 0x00} and is then cut to {0x61, 0x00}.
			String msg = new String(data).replace("\n", "").replace("\r","");
						
			int[] rxData = null;

			// The odd-length test counts the raw bytes, line endings included, and only reports;
			// decoding goes on.
			if (data.length % 2 != 0)
			{
				getCSI().notifyOnInternalException(new Exception("LIUSB Invalid String length "+msg));
			}

			// Integer division drops a trailing odd hex digit: "FFFE610" yields three values.
			rxData = new int[msg.length()/2];
			
			int p = 0;
			
			for (int i=0; i<rxData.length;i++)
			{
				p = i << 1;			
				rxData[i] = Integer.valueOf(msg.substring(p, p+2), 16);
			}			
			
			// The FF FE (answer) and FF FD (broadcast) prefixes are stripped; other lines are passed
			// on whole.
			if (rxData[0] == 0xff && rxData[1] == 0xfe)
			{
				rxData = Misc.resizeIntArray(rxData, 2 ,rxData.length - 2);
				getLog().logln("answer %s", Misc.byteArrayToString(rxData));
			}
			else if (rxData[0] == 0xff && rxData[1] == 0xfd)
			{
				rxData = Misc.resizeIntArray(rxData, 2 ,rxData.length - 2);
				getLog().logln("boadcast %s", Misc.byteArrayToString(rxData));								
			}
			else
			{
				getLog().logln("unknwon %s", Misc.byteArrayToString(rxData));				
			}
						
			// Lines without a known prefix are passed on whole.
			processRxData(rxData);
		}

		@Override
		public void onException(SocketController socket, Exception e) 
		{
			// A socket exception is both logged and forwarded to the command station interface.
			getLog().logException(new Exception("Exception on socket "+socket, e));
			getCSI().notifyOnInternalException(new Exception("Exception on socket "+socket, e));
		}		
	}
	
	class CSIListener extends DCCListenerAdapter
	{
		@Override
		public void onDCCModeChange(EDCCMode dccMode) 
		{
			// Entering SERVICE closes the socket; leaving it only clears the flag, so the socket
			// is not reopened until the next `write`.
			if (EDCCMode.SERVICE.equals(dccMode) && !serviceMode) 
			{
				getLog().logln("Enter SERVICE mode");
				serviceMode = true;
				socketController5550.close();
			}
			
			if (!EDCCMode.SERVICE.equals(dccMode) && serviceMode) 
			{
				getLog().logln("Exit SERVICE mode");
				serviceMode = false;
			}
		}		
	}
	
	/**
	 * Status panel whose two radio buttons are disabled, so they act as indicators and cannot be
	 * clicked. The 5550 button follows socket open and close events, while the 5551 button is only
	 * ever cleared, in `open`.
	 */
	class JPanelLIUSBConnector extends JPanelBasicGrid
	{
		private JRadioButton jRadioButton5550Connected;
		private JRadioButton jRadioButton5551Connected;
		
		JPanelLIUSBConnector()
		{
			jRadioButton5550Connected = new JRadioButton("5550 connected");
			jRadioButton5551Connected = new JRadioButton("5551 connected");
			
			// Two columns of equal weight, one per indicator, on a single row.
			this.setColumnWeight(0, 1d);
			this.setColumnWeight(1, 1d);
			
			jRadioButton5550Connected.setEnabled(false);
			jRadioButton5551Connected.setEnabled(false);
			
			this.addComponent(1, 1, jRadioButton5550Connected);
			this.addComponent(1, 1, jRadioButton5551Connected);
			this.nextLine();
		}
	}	
}
