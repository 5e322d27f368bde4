/*
 * Runs the probe entry point against the emulator and checks its printed report. The bluez stack
 * must fail with a BluetoothStateException and the emulator stack must report OK. The emulated
 * device must appear with its address, class, name and one service.
 */
package com.d2002.bluetooth.resources;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.d2002.bluetooth.BTManager;
import com.d2002.bluetooth.EmulatedSDMU;

public class MainTest {

	@Test
	@Timeout(60)
	void probeListsTheEmulatedSDMU() throws Exception {
		// A fresh temporary home directory keeps whatever the probe writes under user.home out of
		// the real one.
		System.setProperty("user.home", Files.createTempDirectory("bt-home").toString());
		EmulatedSDMU.start();
		BTManager.reinitalize();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buffer, true));
		try {
			Main.main(new String[0]);
		} finally {
			System.setOut(out);
			BTManager.reinitalize();
		}
		// Carriage returns are stripped so that the "\n" checks also hold with Windows line
		// endings.
		String report = buffer.toString().replace("\r", "");
		out.print(report);
		assertTrue(report.contains("BLUEZ\njavax.bluetooth.BluetoothStateException"));
		assertTrue(report.contains("EMULATOR\nOK"));
		assertTrue(report.contains("   Address: 000195060A99\n"));
		assertTrue(report.contains("   Class: Uncategorized\n"));
		assertTrue(report.contains("   Name: SDMU 060A99\n"));
		assertTrue(report.contains("   Services: 1\n"));
		assertTrue(report.contains("DEVICE INQUIRY COMPLETED."));
	}
}
