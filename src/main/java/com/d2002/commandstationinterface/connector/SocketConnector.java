/*
 * Adapts a SocketController for one TCP host and port into a CSI connector. The constructor
 * registers a listener that logs opens, logs each received byte array and passes it to
 * processRxData, and closes the whole CSI when the socket reports a close caused by an error or by
 * the host. Socket exceptions are both logged and reported to the CSI. open, close and write pass
 * straight through to the SocketController, and write logs each outgoing frame first.
 */
package com.d2002.commandstationinterface.connector;

import com.d2002.commandstationinterface.AbstractCSIConnector;
import com.d2002.commandstationinterface.AbstractCommandStationInterface;
import com.d2002.misc.ECloseRaison;
import com.d2002.misc.ISocketControllerListener;
import com.d2002.misc.Logger;
import com.d2002.misc.SocketController;

import java.net.SocketException;

public class SocketConnector extends AbstractCSIConnector{

	private SocketController socketController;

	public SocketConnector(final AbstractCommandStationInterface csi,String hostname,int port) {
		super(csi);

		socketController = new SocketController(hostname,port,false,0);
		socketController.addListener(new ISocketControllerListener() {
			@Override
			public void onOpen(SocketController socket, boolean reopening) {
				getLog().logln("Socket %s open done reopening=%s",socket,Boolean.toString(reopening));
			}
			@Override
			public void onDataAvailable(SocketController socket, byte[] data) {
				getLog().logln("Socket %s rx %s",socket,getCSI().toString(data));
				processRxData(data);
			}
			@Override
			public void onClose(SocketController socket, ECloseRaison raison) {
				getLog().logln("Socket %s closed by %s",socket,raison);
				// Only error and host closes shut the CSI down; a close for any other reason is
				// only logged.
				switch(raison) {
				case error:
				case host:
					try {
						getCSI().closeOnException(new SocketException("Connection closed by "+raison));
					} catch (Exception e) {
						// onClose declares no exceptions, so a failure in closeOnException is
						// logged here rather than rethrown.
						Logger.logException(e);
					}
					break;
				default:
					break;
				}
			}
			@Override
			public void onException(SocketController socket, Exception ex) {
				Logger.logException(new Exception("Exception on socket "+socket,ex));
				getCSI().notifyOnInternalException(new Exception("Exception on socket "+socket,ex));
			}
		});
	}

	@Override
	public void write(byte[] data) throws Exception {
		getLog().logln("Socket %s tx %s",socketController,getCSI().toString(data));
		socketController.write(data);
	}
	
	@Override
	public void open() throws Exception {
		socketController.open();
	}
	@Override
	public void close() {
		socketController.close();
	}
}
