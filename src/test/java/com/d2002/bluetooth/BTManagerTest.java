/*
 * Tests the Bluetooth manager on the emulator stack with the emulated SDMU device: inquiries,
 * service searches, stream connections, cancelling, and a stack that fails to start. Each request
 * is queued with addRequest, and the test blocks on waitForCompletion. The stack choice is a
 * system property that the manager reads again only on reinitalize.
 */
package com.d2002.bluetooth;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Bluetooth service layer against BlueCove's emulator and the SDMU stand-in device.
 */
@Timeout(60)
public class BTManagerTest {

	@BeforeAll
	static void air() throws Exception {
		// The emulator stack must be selected before reinitalize, so that the manager starts on it
		// rather than on a stack chosen earlier in this JVM.
		EmulatedSDMU.start();
		BTManager.reinitalize();
	}

	@AfterAll
	static void off() {
		BTManager.reinitalize();
	}

	private static DeviceInquiry inquiry() {
		DeviceInquiry di = new DeviceInquiry("SDMU");
		BTManager.getInstance().addRequest(di);
		di.waitForCompletion();
		return di;
	}

	/**
	 * Picks the device by its fixed address and returns null when the inquiry did not see it;
	 * callers assert on that or pass it on.
	 */
	private static RemoteDevice sdmu(DeviceInquiry di) {
		for (RemoteDevice d : di.getDevices())
			if (d.getBluetoothAddress().equals("000195060A99"))
				return d;
		return null;
	}

	@Test
	void inquiryListsDeviceLiveWithClassAndName() {
		assertTrue(BTManager.getInstance().isBluetoothTurnedOn());
		DeviceInquiry di = new DeviceInquiry("SDMU");
		// The wizard shows the device list while the inquiry runs: each device added must reach the list's listeners.
		AtomicInteger added = new AtomicInteger();
		di.getDevices().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				added.incrementAndGet();
			}

			public void intervalRemoved(ListDataEvent e) {
			}

			public void contentsChanged(ListDataEvent e) {
			}
		});
		BTManager.getInstance().addRequest(di);
		di.waitForCompletion();
		RemoteDevice device = sdmu(di);
		assertNotNull(device);
		// Counts one intervalAdded per event, so if several devices were announced in a single
		// event the counter would fall below the list size.
		assertEquals(di.getDevices().size(), added.get());
		assertEquals(DeviceClassDetails.Uncategorized, DeviceClassDetails.fromDeviceClass(BTManager.getInstance().getDeviceClass(device)));
		assertEquals("SDMU 060A99", BTManager.getFriendlyName(device));
	}

	@Test
	void serviceSearchFindsSerialPortOnlyWhenOffered() {
		RemoteDevice device = sdmu(inquiry());
		ServiceSearch ss = new ServiceSearch("SDMU", device, new int[0], new UUID[] { ServiceClassDetails.SerialPort.getUUID() });
		BTManager.getInstance().addRequest(ss);
		ss.waitForCompletion();
		assertEquals(1, ss.getServices().size());
		// The record found must give the same URL the emulated device is opened by, with no
		// authentication or encryption.
		assertEquals(EmulatedSDMU.URL, ss.getServices().get(0).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));

		// No record: the search still completes, empty.
		ServiceSearch none = new ServiceSearch("SDMU", device, new int[0], new UUID[] { new UUID(0x1105) });
		BTManager.getInstance().addRequest(none);
		none.waitForCompletion();
		assertEquals(0, none.getServices().size());
	}

	@Test
	void openConnectionReadsTheDeviceLines() throws Exception {
		StreamConnection conn = BTManager.getInstance().openConnection(EmulatedSDMU.URL);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.openInputStream()));
			// Each line carries S, D, T and E fields in hex and a free-text V field. Only D and T
			// are compared: D must grow from the first line to the second, and T must change.
			Pattern p = Pattern.compile("S=[0-9a-f]+;D=([0-9a-f]+);T=([0-9a-f]+);E=[0-9a-f]+;V=.+");
			Matcher first = p.matcher(in.readLine());
			Matcher second = p.matcher(in.readLine());
			assertTrue(first.matches() && second.matches());
			assertTrue(Integer.parseInt(second.group(1), 16) > Integer.parseInt(first.group(1), 16));
			assertNotEquals(first.group(2), second.group(2));
		} finally {
			conn.close();
		}
	}

	@Test
	void openConnectionPassesTheStackErrorOn() {
		// The wizard reads the stack's own message, so the exception must come through unwrapped.
		IOException e = assertThrows(IOException.class, () -> BTManager.getInstance().openConnection("btspp://000195FFFFFF:1;authenticate=false;encrypt=false;master=false"));
		// Compared by exact class, so a wrapping IOException or a subclass would fail here.
		assertEquals(BluetoothConnectionException.class, e.getClass());
	}

	@Test
	void cancelStopsRunningAndQueuedRequests() throws InterruptedException {
		DeviceInquiry running = new DeviceInquiry("SDMU");
		DeviceInquiry queued = new DeviceInquiry("SDMU");
		long start = System.currentTimeMillis();
		BTManager.getInstance().addRequest(running);
		BTManager.getInstance().addRequest(queued);
		// Gives the first inquiry time to start, so that one request is running and the other is
		// still queued when they are cancelled.
		Thread.sleep(300);
		queued.cancel();
		queued.waitForCompletion();
		running.cancel();
		// A second cancel on the same request must do no harm.
		running.cancel();
		running.waitForCompletion();
		// The emulated inquiry lasts 2 s.
		assertTrue(System.currentTimeMillis() - start < 1500);
		// The queued inquiry never ran, so it completes with no devices.
		assertEquals(0, queued.getDevices().size());
		// The manager goes on with the next request.
		assertNotNull(sdmu(inquiry()));
	}

	@Test
	void bluetoothOffCompletesRequestsAndReinitalizeRetries() {
		// With the bluez stack selected, the manager fails to start, yet an inquiry still
		// completes, empty.
		System.setProperty("bluecove.stack", "bluez");
		try {
			BTManager.reinitalize();
			assertFalse(BTManager.getInstance().isBluetoothTurnedOn());
			assertEquals(0, inquiry().getDevices().size());
		} finally {
			System.setProperty("bluecove.stack", "emulator");
		}
		// Restoring the property alone does not bring the manager back; only the next reinitalize
		// reads it again.
		assertFalse(BTManager.getInstance().isBluetoothTurnedOn());
		BTManager.reinitalize();
		assertTrue(BTManager.getInstance().isBluetoothTurnedOn());
	}
}
