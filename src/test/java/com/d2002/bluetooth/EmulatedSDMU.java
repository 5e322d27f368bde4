package com.d2002.bluetooth;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test set-up shared by the Bluetooth tests: BlueCove's emulator server (EmuServer) in this JVM on a
 * free port, reading bluecove.emulator.properties from the test resources, and the SDMU stand-in
 * device (standin.sdmu.SDMUDevice, address 000195060A99) in a child JVM, so that a
 * BlueCoveImpl.shutdown() here leaves the device up. This JVM then uses the emulator stack.
 */
public class EmulatedSDMU {

	public static final String URL = "btspp://000195060A99:1;authenticate=false;encrypt=false;master=false";

	private static Process device = null;
	private static int port;

	/** Starts the server and the device once per JVM; each call selects the emulator stack again. */
	public static synchronized void start() throws Exception {
		if (device != null) {
			System.setProperty("bluecove.stack", "emulator");
			return;
		}
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread server = new Thread(() -> {
			try {
				com.intel.bluetooth.emu.EmuServer.main(new String[] { "--port", String.valueOf(port) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "EmuServer");
		server.setDaemon(true);
		server.start();
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));

		// The device can join once the server's registry answers.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		device = startDevice("-Dstandin.console=true");
	}

	/**
	 * Starts one more stand-in device in a child JVM on the running server, with the given JVM
	 * options (e.g. -Dbluecove.deviceAddress=...), and returns once it is ready.
	 */
	public static Process startDevice(String... options) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-Dbluecove.emu.rmiRegistryPort=" + port);
		command.addAll(Arrays.asList(options));
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "standin.sdmu.SDMUDevice"));
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroyForcibly()));
		final CountDownLatch ready = new CountDownLatch(1);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null) {
					if (line.startsWith("SDMU stand-in ready"))
						ready.countDown();
				}
			} catch (Exception e) {
			}
		}, "SDMU stand-in output");
		reader.setDaemon(true);
		reader.start();
		if (!ready.await(20, TimeUnit.SECONDS))
			throw new IllegalStateException("SDMU stand-in did not start");
		return process;
	}

	/** Makes the device send nothing for the given time (its "silent MS" console command). */
	public static void fallSilent(long ms) throws Exception {
		device.getOutputStream().write(("silent " + ms + "\n").getBytes("US-ASCII"));
		device.getOutputStream().flush();
	}
}
