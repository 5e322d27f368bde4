/*
 * Stand-in for an XpressNet 3.x command station behind its PC interfaces, for runs and tests only. Not part of the
 * product. Written from public XpressNet 3.x protocol facts: frames are a header byte (high nibble command, low
 * nibble number of data bytes), the data bytes and the XOR of all previous bytes.
 *
 *   java -cp <classes> standin.xpressnet.XpressNetStation                LI-USB server: hex lines on 127.0.0.1:5550,
 *                                                                        5551 only kept open (and pinged)
 *   java -cp <classes> standin.xpressnet.XpressNetStation --lan          LI-LAN: "FFFE"+hex lines on 127.0.0.1:5550,
 *                                                                        broadcasts as "FFFD"+hex
 *   java -cp <classes> standin.xpressnet.XpressNetStation --serial PATH  raw binary frames on a tty, e.g. one end of
 *                                                                        socat -d -d pty,raw,echo=0 pty,raw,echo=0
 *   java -cp <classes> standin.xpressnet.XpressNetStation --tcp PORT     raw binary frames on 127.0.0.1:PORT (the CSI's
 *                                                                        "ipsps:127.0.0.1:PORT" serial port)
 *
 * It keeps a decoder table (speed step mode, speed, functions F0-F12, CVs per address) and answers like a command
 * station: track power (21 80, 21 81, 80), version (21 21), status (21 24), service mode CV read/write in direct,
 * paged and register mode (22 1x, 23 1x) with the result request (21 10: busy once, then the result), locomotive
 * information (E3 00), speed (E4 10-13), function groups (E4 20-22), CV write on main (E6 30) and the interface
 * address (F2 01). Operation commands are acknowledged with 01 04 05; a locomotive driven by another client makes the
 * former one get "locomotive taken over" (E3 40). The decoder on the service track is the one at address 3. Anything
 * else gets "not supported" (61 82). Every frame received and sent is echoed on standard output.
 */
package standin.xpressnet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XpressNetStation {

	public enum Transport { LIUSB, LILAN, RAW }

	/** Decoder state kept per address. */
	public static class Decoder {
		public int stepMode = 2; // 0 = 14, 1 = 27, 2 = 28, 4 = 128 steps
		public int speed = 0x80; // R VVVVVVV as sent, forward and stopped
		public int functions = 0; // bit n = Fn, F0..F12
		public int[] cv = new int[1025];
		Client owner = null;
	}

	/** One link to the PC side: a socket line or a serial device. */
	abstract class Client {
		abstract void send(int[] frame, boolean broadcast) throws IOException;
	}

	private final Transport transport;
	private final Map<Integer, Decoder> decoders = new HashMap<Integer, Decoder>();
	private final List<Client> clients = new ArrayList<Client>();
	private final List<java.io.Closeable> closeables = new ArrayList<java.io.Closeable>();
	private int serviceTrackAddress = 3;
	private int status = 0; // bit 0 power off, bit 1 emergency stop, bit 3 service mode
	private int[] programmingResult = null;
	private int busyPolls = 0;
	private int interfaceAddress = 30;

	public XpressNetStation(Transport transport) {
		this.transport = transport;
		getDecoder(serviceTrackAddress);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("--serial")) {
			new XpressNetStation(Transport.RAW).serveStreams(new FileInputStream(args[1]), new FileOutputStream(args[1]));
		} else if (args.length == 2 && args[0].equals("--tcp")) {
			new XpressNetStation(Transport.RAW).listen(Integer.parseInt(args[1]), true);
		} else if (args.length <= 1 && (args.length == 0 || args[0].equals("--lan"))) {
			new XpressNetStation(args.length == 0 ? Transport.LIUSB : Transport.LILAN).start();
			Thread.currentThread().join(); // serves until killed
		} else {
			System.err.println("usage: XpressNetStation [--lan | --serial PATH | --tcp PORT]");
			System.exit(2);
		}
	}

	// ----------------------------------------------------------------- state
	public synchronized Decoder getDecoder(int address) {
		Decoder decoder = decoders.get(address);
		if (decoder == null) {
			decoder = new Decoder();
			// CV1 short address, CV17/CV18 long address, CV29 bit 5 long address in use
			if (address < 100) {
				decoder.cv[1] = address;
			} else {
				decoder.cv[17] = 0xC0 | (address >> 8);
				decoder.cv[18] = address & 0xFF;
				decoder.cv[29] = 0x20;
			}
			decoders.put(address, decoder);
		}
		return decoder;
	}

	public synchronized int getStatus() {
		return status;
	}

	public synchronized int getInterfaceAddress() {
		return interfaceAddress;
	}

	// ----------------------------------------------------------------- transports
	/** LI-USB server (5550 and 5551) or LI-LAN (5550) on 127.0.0.1; returns at once. */
	public void start() throws IOException {
		listen(5550, false);
		if (transport == Transport.LIUSB) {
			listen(5551, false);
		}
	}

	/** Closes the listening sockets and every client link, as an unplugged station would. */
	public void stop() {
		synchronized (closeables) {
			for (java.io.Closeable c : closeables) {
				try {
					c.close();
				} catch (IOException e) {
					// already closed
				}
			}
			closeables.clear();
		}
	}

	private void listen(final int port, boolean block) throws IOException {
		final ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		synchronized (closeables) {
			closeables.add(server);
		}
		System.out.println("XpressNet " + transport + " listening on 127.0.0.1:" + port);
		Thread thread = new Thread("XpressNet " + port) {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						synchronized (closeables) {
							closeables.add(socket);
						}
						new Thread("XpressNet client " + port) {
							@Override
							public void run() {
								try {
									if (port == 5551) {
										// only kept open: pings are read and dropped
										InputStream in = socket.getInputStream();
										while (in.read() >= 0) {
										}
									} else if (transport == Transport.RAW) {
										serveStreams(socket.getInputStream(), socket.getOutputStream());
									} else {
										serveLines(socket);
									}
								} catch (IOException e) {
									// link closed
								}
								try {
									socket.close();
								} catch (IOException e) {
									// already closed
								}
							}
						}.start();
					}
				} catch (IOException e) {
					// server closed
				}
			}
		};
		if (block) {
			thread.run();
		} else {
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Hex text lines, with the "FFFE"/"FFFD" prefix on LI-LAN. */
	private void serveLines(Socket socket) throws IOException {
		final OutputStream out = socket.getOutputStream();
		Client client = new Client() {
			@Override
			void send(int[] frame, boolean broadcast) throws IOException {
				StringBuilder line = new StringBuilder();
				if (transport == Transport.LILAN) {
					line.append(broadcast ? "FFFD" : "FFFE");
				}
				for (int b : frame) {
					line.append(String.format("%02x", b));
				}
				synchronized (out) {
					out.write((line + "\r\n").getBytes());
					out.flush();
				}
			}
		};
		addClient(client);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					continue; // keep-alive
				}
				if (line.toUpperCase().startsWith("FFFE") || line.toUpperCase().startsWith("FFFD")) {
					line = line.substring(4);
				}
				int[] frame = new int[line.length() / 2];
				for (int i = 0; i < frame.length; i++) {
					frame[i] = Integer.parseInt(line.substring(2 * i, 2 * i + 2), 16);
				}
				receive(client, frame);
			}
		} finally {
			removeClient(client);
		}
	}

	/** Raw binary frames, an FF FE / FF FD prefix skipped. */
	public void serveStreams(InputStream in, final OutputStream out) throws IOException {
		Client client = new Client() {
			@Override
			void send(int[] frame, boolean broadcast) throws IOException {
				byte[] bytes = new byte[frame.length];
				for (int i = 0; i < frame.length; i++) {
					bytes[i] = (byte) frame[i];
				}
				synchronized (out) {
					out.write(bytes);
					out.flush();
				}
			}
		};
		addClient(client);
		System.out.println("XpressNet " + transport + " serving a stream");
		try {
			int b;
			while ((b = in.read()) >= 0) {
				if (b == 0xFF) {
					in.read(); // prefix FF FE / FF FD
					continue;
				}
				int[] frame = new int[(b & 0x0F) + 2];
				frame[0] = b;
				for (int i = 1; i < frame.length; i++) {
					if ((frame[i] = in.read()) < 0) {
						return;
					}
				}
				receive(client, frame);
			}
		} finally {
			removeClient(client);
		}
	}

	private void addClient(Client client) {
		synchronized (clients) {
			clients.add(client);
		}
	}

	private void removeClient(Client client) {
		synchronized (clients) {
			clients.remove(client);
		}
	}

	private void broadcast(int... bytes) {
		int[] frame = frame(bytes);
		System.out.println("XpressNet broadcast " + hex(frame));
		synchronized (clients) {
			for (Client client : clients) {
				try {
					client.send(frame, true);
				} catch (IOException e) {
					// that client is gone
				}
			}
		}
	}

	private void receive(Client client, int[] frame) throws IOException {
		System.out.println("XpressNet rx " + hex(frame));
		int[] answer;
		synchronized (this) {
			answer = answer(client, frame);
		}
		if (answer != null) {
			System.out.println("XpressNet tx " + hex(answer));
			client.send(answer, false);
		}
	}

	// ----------------------------------------------------------------- protocol
	/** Header nibble and XOR byte added to command and data bytes. */
	static int[] frame(int... bytes) {
		int[] frame = new int[bytes.length + 1];
		int xor = 0;
		for (int i = 0; i < bytes.length; i++) {
			frame[i] = i == 0 ? (bytes[0] & 0xF0) | (bytes.length - 1) : bytes[i];
			xor ^= frame[i];
		}
		frame[bytes.length] = xor;
		return frame;
	}

	static String hex(int[] frame) {
		StringBuilder s = new StringBuilder();
		for (int b : frame) {
			s.append(String.format("%02x ", b));
		}
		return s.toString().trim();
	}

	private static final int[] ACK = { 0x01, 0x04, 0x05 };
	private static final int[] NOT_SUPPORTED = { 0x61, 0x82, 0xE3 };

	/** Register numbers of register mode and the CVs they hold. */
	private static final int[] REGISTER_CV = { 0, 1, 2, 3, 4, 29, 6, 7, 8 };

	private int[] answer(Client client, int[] f) {
		int xor = 0;
		for (int b : f) {
			xor ^= b;
		}
		if (xor != 0) {
			return frame(0x61, 0x80); // transfer error
		}
		int c = f[0];
		int d1 = f.length > 2 ? f[1] : -1;
		if (c == 0x21 && d1 == 0x81) { // resume operations
			status = 0;
			programmingResult = null;
			broadcast(0x61, 0x01);
			return null;
		}
		if (c == 0x21 && d1 == 0x80) { // emergency off
			status = 0x01;
			broadcast(0x61, 0x00);
			return null;
		}
		if (c == 0x80) { // emergency stop
			status = 0x02;
			broadcast(0x81, 0x00);
			return null;
		}
		if (c == 0x21 && d1 == 0x21) {
			return frame(0x63, 0x21, 0x36, 0x00); // version 3.6, LZ(V)100
		}
		if (c == 0x21 && d1 == 0x24) {
			return frame(0x62, 0x22, status);
		}
		if (c == 0x21 && d1 == 0x10) { // service mode result
			if ((status & 0x08) == 0 || programmingResult == null) {
				return NOT_SUPPORTED;
			}
			if (busyPolls > 0) {
				busyPolls--;
				return frame(0x61, 0x1F);
			}
			return programmingResult;
		}
		if ((c == 0x22 && (d1 == 0x11 || d1 == 0x14 || d1 == 0x15)) || (c == 0x23 && (d1 == 0x12 || d1 == 0x16 || d1 == 0x17))) {
			boolean register = d1 == 0x11 || d1 == 0x12;
			int cv = register ? (f[2] >= 1 && f[2] <= 8 ? REGISTER_CV[f[2]] : -1) : (f[2] == 0 ? 256 : f[2]);
			status = 0x08;
			busyPolls = 1;
			Decoder decoder = decoders.get(serviceTrackAddress);
			if (decoder == null || cv < 0) {
				programmingResult = frame(0x61, 0x13); // no decoder, data byte not found
			} else {
				if (c == 0x23) {
					decoder.cv[cv] = f[3];
				}
				programmingResult = frame(0x63, d1 == 0x15 || d1 == 0x16 ? 0x14 : 0x10, f[2], decoder.cv[cv]);
			}
			broadcast(0x61, 0x02);
			return null;
		}
		if (c == 0xE3 && d1 == 0x00) { // locomotive information
			Decoder decoder = getDecoder(address(f));
			int busy = decoder.owner != null && decoder.owner != client ? 0x08 : 0;
			return frame(0xE4, busy | decoder.stepMode, decoder.speed, (decoder.functions & 0x1E) >> 1 | (decoder.functions & 1) << 4, (decoder.functions >> 5) & 0xFF);
		}
		if (c == 0xE4 && d1 >= 0x10 && d1 <= 0x13) {
			Decoder decoder = drive(client, f);
			decoder.stepMode = d1 == 0x13 ? 4 : d1 & 0x03;
			decoder.speed = f[4];
			return ACK;
		}
		if (c == 0xE4 && d1 >= 0x20 && d1 <= 0x22) {
			Decoder decoder = drive(client, f);
			int b = f[4];
			if (d1 == 0x20) {
				decoder.functions = (decoder.functions & ~0x1F) | (b & 0x10) >> 4 | (b & 0x0F) << 1;
			} else {
				int shift = d1 == 0x21 ? 5 : 9;
				decoder.functions = (decoder.functions & ~(0x0F << shift)) | (b & 0x0F) << shift;
			}
			return ACK;
		}
		if (c == 0xE6 && d1 == 0x30) { // programming on main
			Decoder decoder = getDecoder(address(f));
			int cv = ((f[4] & 0x03) << 8 | f[5]) + 1;
			if ((f[4] & 0xFC) == 0xEC) {
				decoder.cv[cv] = f[6];
			} else if ((f[4] & 0xFC) == 0xE8 && (f[6] & 0xF0) == 0xF0) {
				int bit = 1 << (f[6] & 0x07);
				decoder.cv[cv] = (f[6] & 0x08) != 0 ? decoder.cv[cv] | bit : decoder.cv[cv] & ~bit;
			} else {
				return NOT_SUPPORTED;
			}
			return ACK;
		}
		if (c == 0xF2 && d1 == 0x01) { // interface XpressNet address
			if (f[2] >= 1 && f[2] <= 31) {
				interfaceAddress = f[2];
			}
			return frame(0xF2, 0x01, interfaceAddress);
		}
		return NOT_SUPPORTED;
	}

	private static int address(int[] f) {
		return (f[2] & 0x3F) << 8 | f[3];
	}

	/** The client now drives the decoder; a former driver is told it lost it. */
	private Decoder drive(Client client, int[] f) {
		Decoder decoder = getDecoder(address(f));
		if (decoder.owner != null && decoder.owner != client) {
			try {
				decoder.owner.send(frame(0xE3, 0x40, f[2], f[3]), false);
			} catch (IOException e) {
				// former driver gone
			}
		}
		decoder.owner = client;
		return decoder;
	}
}
