/*
 * Drives a BTManager through a listener that turns callbacks into strings on a queue. A debug
 * message announcing that the manager thread waits for requests releases a semaphore, and each
 * test takes it before sending a request. The tests cover line splitting over a loopback socket,
 * the demo feed reached by an empty URL, and a scan whose inquiry ends with an unknown code. The
 * emulated device starts once for the class. After each test, the manager is awaited idle and then
 * destroyed.
 */
package com.d2002.mrtms.sdmu.j2me;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import com.d2002.bluetooth.EmulatedSDMU;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The MIDlet's message processor over a loopback socket:// link (BlueCove's Connector serves it like btspp://) and its
 * demo feed, and a device scan on BlueCove's emulator, with the listener calls recorded.
 */
@Timeout(30)
class BTManagerTest {

	/**
	 * Filled on the manager's thread and polled by the tests with timeouts, so a missing event
	 * shows as null instead of a hang.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	/**
	 * Starts at zero and gains one permit each time the manager reports that it waits for a
	 * request.
	 */
	private final Semaphore waiting = new Semaphore(0);
	/**
	 * When set, the debug callback injects the inquiry end code 99 from the manager's own thread.
	 * It also stores that thread in processor so the test can join it.
	 */
	private volatile boolean unknownInquiryEnd = false;
	private volatile Thread processor = null;
	private final BTManager manager = new BTManager(new BTManagerListener() {
		public void onInitializationCompleted(boolean status) {
		}

		public void onScanError(String msg) {
			events.add("error " + msg);
		}

		public void onScanCompleted(Vector records) {
		}

		public void onDeviceDiscovered(RemoteDevice device) {
		}

		public void onServiceDiscovered(ServiceRecord service) {
		}

		public void onMessageReceived(String message) {
			events.add("message " + message);
		}

		public void onConnectionChange(boolean status) {
			events.add("connected " + status);
		}

		public void onConnectionLost(Exception e) {
			events.add("lost");
		}

		public void onDebug(String msg) {
			if (msg.contains("Waits for request"))
				waiting.release();
			if (unknownInquiryEnd && msg.contains("Wait for end of device inquiry")) {
				processor = Thread.currentThread();
				// Called from the thread about to wait for the end of the inquiry, so the unknown
				// code reaches it at that point.
				BTManagerTest.this.manager.inquiryCompleted(99);
			}
		}
	});

	@BeforeAll
	static void air() throws Exception {
		EmulatedSDMU.start();
	}

	@AfterEach
	void destroy() throws InterruptedException {
		// The manager must be back in its wait before destroy, or the destroy notification is
		// missed.
		awaitIdle();
		manager.destroy();
	}

	/** Waits until the manager thread waits for a request (a request or destroy notified earlier would be lost). */
	private void awaitIdle() throws InterruptedException {
		assertTrue(waiting.tryAcquire(10, TimeUnit.SECONDS), "manager busy");
		// The debug message comes just before the wait itself, so a short pause lets the thread
		// actually reach it.
		Thread.sleep(200);
	}

	/** The events up to and including the given one. */
	private List<String> eventsUntil(String last) throws InterruptedException {
		List<String> seen = new ArrayList<>();
		String e;
		do {
			// poll returns null after 10 s. The null is kept and ends the loop, so a failed
			// assertion shows where the events stopped.
			e = events.poll(10, TimeUnit.SECONDS);
			seen.add(e);
		} while (e != null && !e.equals(last));
		return seen;
	}

	@Test
	void splitsCrLfAndLfLinesAndEndsOnALostLink() throws Exception {
		// Port 0 takes a free port; the backlog of 1 and the loopback address keep the link local.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			String url = "socket://127.0.0.1:" + server.getLocalPort();
			awaitIdle();
			assertTrue(manager.requestProcess(url));
			try (Socket device = server.accept()) {
				OutputStream out = device.getOutputStream();
				// Two CRLF-ended lines and one LF-ended line. Closing the socket after them gives
				// "lost" and then "connected false".
				out.write("S=1;D=2;T=3\r\nS=2;D=4;T=5\r\nS=3;D=6;T=7\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
			assertEquals(Arrays.asList("connected true", "message S=1;D=2;T=3", "message S=2;D=4;T=5", "message S=3;D=6;T=7", "lost",
					"connected false"), eventsUntil("connected false"));

			// back to idle: a new connection is taken
			awaitIdle();
			assertTrue(manager.requestProcess(url));
			// Accepting and closing at once gives a connection with no message, then the lost-link
			// pair.
			server.accept().close();
			assertEquals(Arrays.asList("connected true", "lost", "connected false"), eventsUntil("connected false"));
		}
	}

	@Test
	void demoFeedSendsTheTimer() throws Exception {
		awaitIdle();
		// An empty URL starts the demo feed, whose first two lines are fixed.
		assertTrue(manager.requestProcess(""));
		assertEquals(Arrays.asList("connected true", "message S=1;D=0;T=7173;E=39", "message S=2;D=0;T=e2e6;E=39"),
				Arrays.asList(events.poll(5, TimeUnit.SECONDS), events.poll(5, TimeUnit.SECONDS), events.poll(5, TimeUnit.SECONDS)));
		manager.cancelProcess();
		// More demo lines may arrive before the cancel takes effect, so only the final event is
		// checked.
		List<String> rest = eventsUntil("connected false");
		assertEquals("connected false", rest.get(rest.size() - 1));
	}

	@Test
	void anUnknownInquiryEndStopsTheManager() throws Exception {
		awaitIdle();
		unknownInquiryEnd = true;
		assertTrue(manager.requestScan());
		// The unknown code 99 is reported through onScanError with this exact text.
		assertEquals("error Code de retour inconnu: 99", events.poll(10, TimeUnit.SECONDS));
		processor.join(5000);
		assertFalse(processor.isAlive());
		// A stopped manager never reports waiting again, so a permit is released here to let the
		// after-each awaitIdle return.
		waiting.release();
	}
}
