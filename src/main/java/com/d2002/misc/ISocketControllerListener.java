/*
 * Callbacks for one SocketController: opened (incoming or not), closed with a reason, data
 * received, and errors.
 */
package com.d2002.misc;

public interface ISocketControllerListener
{
	void onOpen(SocketController socketController, boolean incomingConnection);
	void onClose(SocketController socketController, ECloseRaison reason);
	void onDataAvailable(SocketController socketController, byte[] data);
	void onException(SocketController socketController, Exception exception);
}
