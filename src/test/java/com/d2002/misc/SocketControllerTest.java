package com.d2002.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A client and a server on 127.0.0.1 exchange bytes and see each other close; a worker
 * thread looping on Misc.waitTimeout ends on stop().
 */
@Timeout(30)
class SocketControllerTest
{
	static class Events implements ISocketControllerListener, ISocketControllerServerListener
	{
		/**
		 * Holds at most 20 events; add() throws if the queue is full.
		 */
		final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(20);

		public void onOpen(SocketController s, boolean incoming)
		{
			queue.add("open " + incoming);
		}

		public void onClose(SocketController s, ECloseRaison reason)
		{
			queue.add("close " + reason);
		}

		public void onDataAvailable(SocketController s, byte[] data)
		{
			queue.add(new String(data));
		}

		public void onException(SocketController s, Exception e)
		{
			queue.add(e);
		}

		public void onOpen(SocketControllerServer s)
		{
		}

		public void onClose(SocketControllerServer s, ECloseRaison reason)
		{
		}

		public void onSocketBinding(SocketControllerServer s, SocketController bound)
		{
			queue.add(bound);
		}

		public void onException(SocketControllerServer s, Exception e)
		{
			queue.add(e);
		}

		/**
		 * Returns null when no event arrives within 5 seconds, so a missing event fails the
		 * assertion instead of hanging.
		 */
		Object next() throws InterruptedException
		{
			return queue.poll(5, TimeUnit.SECONDS);
		}
	}

	@Test
	void clientAndServerExchangeBytes() throws Exception
	{
		int port;
		// Binding to port 0 finds a free port, and the socket is closed again so the server can
		// take it.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		Events serverEvents = new Events(), clientEvents = new Events();
		SocketControllerServer server = new SocketControllerServer(port, 0);
		server.addListener(serverEvents);
		server.open();
		SocketController client = new SocketController("127.0.0.1", port, false, 0);
		client.addListener(clientEvents);
		client.open();
		assertEquals("open false", clientEvents.next());
		// The server's first event is the socket it accepted for the client.
		SocketController bound = (SocketController) serverEvents.next();
		// Data and close events of the accepted socket only arrive after a listener is added to
		// it.
		bound.addListener(serverEvents);
		client.write("hello".getBytes());
		assertEquals("hello", serverEvents.next());
		client.close();
		// The side that called close() reports "user", and the other side reports "host".
		assertEquals("close user", clientEvents.next());
		assertEquals("close host", serverEvents.next());
		server.close();
	}

	@Test
	void workerLoopEndsOnStop() throws Exception
	{
		ExtendedThread thread = new ExtendedThread("loop", 2000)
		{
			protected void run()
			{
				// Keeps looping while waitTimeout returns true; stop() is expected to end the
				// loop.
				while (Misc.waitTimeout(25000))
					;
			}
		};
		thread.start();
		assertEquals(ExtendedThread.eState.running, thread.getState());
		thread.stop();
		// Once stop() returns, the thread has to be terminated.
		assertEquals(ExtendedThread.eState.terminated, thread.getState());
	}
}
