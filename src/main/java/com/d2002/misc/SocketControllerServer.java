/*
 * Listens on one server port and hands each accepted connection to listeners as a server-side
 * SocketController through onSocketBinding. As in SocketController, a null closingRaison means
 * listening and any other value is the reason it stopped. open starts the accepting thread and
 * waits on startSemaphore until that thread is running. close closes the server socket and waits
 * on stopSemaphore until the thread has fired onClose.
 */
package com.d2002.misc;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;

public class SocketControllerServer extends PersistentEventNotifier<ISocketControllerServerListener> {

	private int port;
	private ServerSocket socket;
	private int autoCloseTimeout;
	private ECloseRaison closingRaison=ECloseRaison.error;
	private Semaphore startSemaphore=null;
	private Semaphore stopSemaphore=null;
	
	public SocketControllerServer(int port,int autoCloseTimeout) {
		this.port=port;
		this.autoCloseTimeout=autoCloseTimeout;
		startSemaphore=new Semaphore(0,true);
		stopSemaphore=new Semaphore(0,true);
	}
	
	public int getPort() {return port;}
	public ServerSocket getSocket() {return socket;}
	public int getAutoCloseTimeout() {return autoCloseTimeout;}
	public boolean isOpen() {
		if (closingRaison==null)
			return true;
		return false;
	}
	public ECloseRaison getClosingRaison() {return closingRaison;}
	
	public void open() throws IOException {openAndStartThread();}
	public void close() {
		if (closingRaison!=null)
			return;
		// Set before the socket is closed, so the accept failure this causes is taken as a
		// requested close and not reported as onException.
		closingRaison=ECloseRaison.user;
		try {
			socket.close();
		} catch (Exception t) {
			notifyEvent("onException", this, new Exception("Unable to close socket "+this,t));
		}
		stopSemaphore.acquireUninterruptibly();
	}
	
	private void openAndStartThread() throws IOException {
		if (closingRaison==null)
			return;
		closingRaison=ECloseRaison.error;
		socket=new ServerSocket(port);
		Thread listeningThread=new Thread(new SocketControllerServerListeningRunnable());
		// Clears permits left by an earlier run, so the next close waits for this thread's own
		// release.
		stopSemaphore.drainPermits();
		listeningThread.start();
		startSemaphore.acquireUninterruptibly();
		if (closingRaison==null)
			notifyEvent("onOpen", this);
	}
	
	class SocketControllerServerListeningRunnable implements Runnable {

		public void run() {
			closingRaison=null;
			startSemaphore.release(1);
			System.out.println("Server "+SocketControllerServer.this+" ready");
			while (closingRaison==null) {
				try {
					// The accepted controller starts its reading thread in its constructor, before
					// onSocketBinding is fired, and server-side controllers fire no onOpen.
					SocketController sc=new SocketController(socket.accept(),autoCloseTimeout);
					notifyEvent("onSocketBinding", SocketControllerServer.this, sc);
				} catch (SocketTimeoutException e) {
					closingRaison=ECloseRaison.timeout;
					break;
				} catch (SocketException e) {
					if (closingRaison!=ECloseRaison.user) {
						// A reset only records the host reason without breaking; the loop test
						// then ends the loop.
						if (e.getMessage().equals("Connection reset")) {
							closingRaison=ECloseRaison.host;
						}
						else {
							notifyEvent("onException",SocketControllerServer.this,new Exception("SocketException in thread of socket "+SocketControllerServer.this, e));
							closingRaison=ECloseRaison.error;
							break;
						}
					}
				} catch (Exception e) {
					if (closingRaison!=ECloseRaison.user) {
						notifyEvent("onException",SocketControllerServer.this,new Exception("Exception in thread of socket "+SocketControllerServer.this, e));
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
			// onClose comes before the release, so a caller blocked in close returns only after
			// listeners have seen it.
			notifyEvent("onClose", SocketControllerServer.this,closingRaison);
			stopSemaphore.release(1);
		}
	}
	public String toString() {
		return "<server>:"+port;
	}
	@Override
	public void addListener(ISocketControllerServerListener listener) {
		super.addListener(listener);
	}
	@Override
	public void removeListener(ISocketControllerServerListener listener) {
		super.removeListener(listener);
	}
	@Override
	public void removeAllListeners() {
		super.removeAllListeners();
	}
	
}
