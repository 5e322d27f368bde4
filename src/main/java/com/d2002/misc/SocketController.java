/*
 * Wraps one TCP socket and reports its traffic and life cycle to listeners as onOpen,
 * onDataAvailable, onException and onClose events. closingRaison holds the state: null means open,
 * and any other value is why it last closed. Opening starts a listening thread that reads the
 * input stream until end of stream, a read timeout, an error or close. The opener blocks on
 * startSemaphore until that thread has marked the controller open, and close blocks on
 * stopSemaphore until the thread has fired onClose.
 */
package com.d2002.misc;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;

public class SocketController extends PersistentEventNotifier<ISocketControllerListener> {

	private boolean serverSide=false;
	private String hostName;
	private int port;
	private Socket socket;
	private boolean autoOpen;
	private int autoCloseTimeout;
	/**
	 * Starts non-null, so a new client-side controller counts as closed until open or an
	 * auto-opening write.
	 */
	private ECloseRaison closingRaison=ECloseRaison.error;
	private Semaphore startSemaphore=null;
	private Semaphore stopSemaphore=null;
	
	public SocketController(String hostName,int port,boolean autoOpen,int autoCloseTimeout) {
		this.hostName=hostName;
		this.port=port;
		this.autoOpen=autoOpen;
		this.autoCloseTimeout=autoCloseTimeout;
		startSemaphore=new Semaphore(0,true);
		stopSemaphore=new Semaphore(0,true);
	}
	
	/**
	 * Used for a socket a server has already accepted: the controller is marked server side,
	 * cannot be reopened, and its reading thread starts at once.
	 */
	SocketController(Socket socket,int autoCloseTimeout) throws IOException {
		serverSide=true;
		hostName=socket.getInetAddress().getHostName();
		port=socket.getLocalPort();
		autoOpen=false;
		this.autoCloseTimeout=autoCloseTimeout;
		startSemaphore=new Semaphore(0,true);
		stopSemaphore=new Semaphore(0,true);
		this.socket=socket;
		// A positive timeout makes a read that waits that many milliseconds with no data end the
		// connection with the timeout reason; zero or less leaves reads without a limit.
		if (autoCloseTimeout>0) {
			this.socket.setSoTimeout(autoCloseTimeout);
		}
		startThread();
	}
	public String getHostName() {return hostName;}
	public int getPort() {return port;}
	public Socket getSocket() {return socket;}
	
	public void write(byte[] data) throws IOException {
		// When auto-opening, a closed controller reconnects before each write; if it is still
		// open, openAndStartThread returns at once.
		if (autoOpen)
			openAndStartThread(true);
		socket.getOutputStream().write(data);
	}
	public boolean isAutoOpen() {return autoOpen;}
	public int getAutoCloseTimeout() {return autoCloseTimeout;}
	public boolean isOpen() {
		if (closingRaison==null)
			return true;
		return false;
	}
	public boolean isServerSide() {return serverSide;}
	public ECloseRaison getClosingRaison() {return closingRaison;}
	
	public void open() throws IOException {openAndStartThread(false);}
	public void close() {
		if (closingRaison!=null)
			return;
		closingRaison=ECloseRaison.user;
		try {
			socket.close();
		} catch (Exception t) {
			notifyEvent("onException", this, new Exception("Unable to close socket "+this,t));
		}
		// Waits for the release made by the listening thread only after onClose (permits left by
		// an earlier thread were drained when this one started).
		stopSemaphore.acquireUninterruptibly();
	}
	
	private void openAndStartThread(boolean repopening) throws IOException {
		if (serverSide)
			throw new IOException("Unable to open the server side of a socket bounding");
		if (closingRaison==null)
			return;
		// Stays marked closed with the error reason until the listening thread sets it to null, so
		// a failed connect leaves the controller closed.
		closingRaison=ECloseRaison.error;
		socket=new Socket(hostName,port);
		if (autoCloseTimeout>0) {
			socket.setSoTimeout(autoCloseTimeout);
		}
		startThread();
		// onOpen is fired only if the thread has not already closed again; repopening tells
		// listeners whether a write caused the reconnect.
		if (closingRaison==null)
			notifyEvent("onOpen", this, repopening);
	}
	
	private void startThread() throws IOException {
		Thread listeningThread=new Thread(new SocketControllerListeningRunnable());
		stopSemaphore.drainPermits();
		listeningThread.start();
		startSemaphore.acquireUninterruptibly();
	}
	
	class SocketControllerListeningRunnable implements Runnable {

		public void run() {
			closingRaison=null;
			startSemaphore.release(1);
			byte[] data=new byte[1024];
			while (closingRaison==null) {
				try {
					int size=socket.getInputStream().read(data);
					if (size>0) {
						notifyEvent("onDataAvailable", SocketController.this, Misc.resizeByteArray(data, 0, size));
					} else {
						// A read that returns no bytes means the peer ended the stream.
						closingRaison=ECloseRaison.host;
						break;
					}
				} catch (SocketTimeoutException e) {
					closingRaison=ECloseRaison.timeout;
					break;
				} catch (SocketException e) {
					if (closingRaison!=ECloseRaison.user) {
						if (e.getMessage().equals("Connection reset")) {
							closingRaison=ECloseRaison.host;
						}
						else {
							notifyEvent("onException",SocketController.this,new Exception("SocketException in thread of socket "+SocketController.this, e));
							closingRaison=ECloseRaison.error;
							break;
						}
					}
				} catch (Exception e) {
					if (closingRaison!=ECloseRaison.user) {
						notifyEvent("onException",SocketController.this,new Exception("Exception in thread of socket "+SocketController.this, e));
						closingRaison=ECloseRaison.error;
					}
					else {
						Logger.logln("csi","connection closed by user");
					}
					break;
				}
			}
			try {
				socket.close();
			}
			catch (Exception e) {
				ErrorBox.display(e);
			}
			notifyEvent("onClose", SocketController.this,closingRaison);
			stopSemaphore.release(1);
		}
	}
	public String toString() {
		return hostName+":"+port;
	}
	@Override
	public void addListener(ISocketControllerListener listener) {
		super.addListener(listener);
	}
	@Override
	public void removeListener(ISocketControllerListener listener) {
		super.removeListener(listener);
	}
	@Override
	public void removeAllListeners() {
		super.removeAllListeners();
	}
	
}
