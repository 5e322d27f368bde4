/*
 * Callbacks for a SocketControllerServer: opened, closed with a reason, a SocketController bound
 * to it, and errors.
 */
package com.d2002.misc;

public interface ISocketControllerServerListener
{
	void onOpen(SocketControllerServer socketControllerServer);
	void onClose(SocketControllerServer socketControllerServer, ECloseRaison reason);
	void onSocketBinding(SocketControllerServer socketControllerServer, SocketController socketController);
	void onException(SocketControllerServer socketControllerServer, Exception exception);
}
