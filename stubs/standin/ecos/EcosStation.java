/*
 * Stand-in for an ESU ECoS command station's PC interface (text commands over TCP), for runs and tests only.
 * Not part of the product. Written from the public protocol facts only; error numbers and texts are its own.
 *
 *   java -cp <classes> standin.ecos.EcosStation [port]     (port 15471 unless given; listens on 127.0.0.1 only)
 *
 * Keeps the power state (starts GO), the locomotives (object ids from 1000; one is there from the start:
 * 1000 addr[5] name["Shunter"] protocol[DCC128]) and the CVs of the decoder on the programming track (CV1=3,
 * CV29=0, the others 0). Commands, one a line: get(1, status), set(1, go|stop), request(id, view|control[, force]),
 * release(id, view|control), queryObjects(10[, addr, name, protocol]), create(10, addr[n], name["x"],
 * protocol[DCC14|DCC28|DCC128], append), get(id, addr|name|protocol|speedstep|dir|func[n]...),
 * set(id, addr[n]|name["x"]|protocol[..]|speedstep[n]|dir[0|1]|func[n,v]|stop...), delete(id),
 * set(5, mode[readdccdirect], cv[n]), set(5, mode[writedccdirect], cv[n,v]), set(5, mode[writedccpomloco], addr[a], cv[n,v]).
 * Each is answered with <REPLY command> ... <END 0 (OK)> (or <END code (text)>). Speed, direction and functions
 * need the control. A change is pushed as <EVENT id> ... <END 0 (OK)> to the connections viewing the object;
 * the programming track reports its CV as <EVENT 5> 5 cv[n,v]; a forced request tells the former holder
 * msg[CONTROL_LOST]. Every command received is echoed on standard output.
 */
package standin.ecos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EcosStation {

	public static final int DEFAULTPORT = 15471;

	private static class Loco {
		int addr;
		String name;
		String protocol;
		int speedstep = 0;
		int dir = 0;
		int[] func = new int[32];
		Client owner = null;
	}

	private class Client implements Runnable {
		final Socket socket;
		final OutputStream out;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(String block) {
			try {
				out.write(block.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			} catch (IOException e) {
				// The connection is gone: its reader ends it
			}
		}

		@Override
		public void run() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1))) {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0) {
						System.out.println("ECoS rx " + line);
						execute(this, line);
					}
				}
			} catch (IOException e) {
				// closed
			} finally {
				disconnect(this);
			}
		}
	}

	private final ServerSocket server;
	private String status = "GO";
	private final LinkedHashMap<Integer, Loco> locos = new LinkedHashMap<Integer, Loco>();
	private int nextId = 1000;
	private final int[] cv = new int[1025];
	private final Map<Integer, Map<Integer, Integer>> pomCVs = new HashMap<Integer, Map<Integer, Integer>>();
	private final Map<Integer, Set<Client>> viewers = new HashMap<Integer, Set<Client>>();
	private final List<Client> clients = new ArrayList<Client>();

	public EcosStation(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		cv[1] = 3;
		Loco loco = newLoco(5, "Shunter", "DCC128");
		loco.func[0] = 1;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Accepts connections in a daemon thread.
	 */
	public EcosStation start() {
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					Client client = new Client(server.accept());
					synchronized (EcosStation.this) {
						clients.add(client);
					}
					Thread reader = new Thread(client, "ECoS client " + client.socket.getPort());
					reader.setDaemon(true);
					reader.start();
				}
			} catch (IOException e) {
				// server closed
			}
		}, "ECoS stand-in");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void close() throws IOException {
		server.close();
		synchronized (this) {
			for (Client client : clients) {
				client.socket.close();
			}
		}
	}

	/**
	 * Value the last write on the main gave to the CV of the address, or null.
	 */
	public synchronized Integer getPomCV(int addr, int number) {
		Map<Integer, Integer> map = pomCVs.get(addr);
		return map == null ? null : map.get(number);
	}

	public static void main(String[] args) throws Exception {
		EcosStation station = new EcosStation(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULTPORT).start();
		System.out.println("ECoS stand-in listening on 127.0.0.1:" + station.getPort());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------------------------------------

	private Loco newLoco(int addr, String name, String protocol) {
		Loco loco = new Loco();
		loco.addr = addr;
		loco.name = name;
		loco.protocol = protocol;
		locos.put(nextId++, loco);
		return loco;
	}

	private synchronized void disconnect(Client client) {
		clients.remove(client);
		for (Set<Client> set : viewers.values()) {
			set.remove(client);
		}
		for (Loco loco : locos.values()) {
			if (loco.owner == client) loco.owner = null;
		}
	}

	/**
	 * Error ending a command.
	 */
	private static class EcosError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		EcosError(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	/**
	 * Pending events: object id and rows, sent after the reply.
	 */
	private final List<Object[]> events = new ArrayList<Object[]>();

	private void execute(Client client, String command) {
		StringBuilder reply = new StringBuilder("<REPLY ").append(command).append(">\r\n");
		List<Object[]> toSend;
		synchronized (this) {
			events.clear();
			try {
				int open = command.indexOf('(');
				if (open < 0 || !command.endsWith(")")) throw new EcosError(10, "unknown command");
				List<String> args = split(command.substring(open + 1, command.length() - 1), ',');
				int id;
				try {
					id = Integer.parseInt(args.get(0).trim());
				} catch (NumberFormatException e) {
					throw new EcosError(11, "unknown object");
				}
				List<String> options = args.subList(1, args.size());
				for (String row : run(client, command.substring(0, open).trim(), id, options)) {
					reply.append(row).append("\r\n");
				}
				reply.append("<END 0 (OK)>\r\n");
			} catch (EcosError e) {
				reply.append("<END ").append(e.code).append(" (").append(e.getMessage()).append(")>\r\n");
				events.clear();
			} catch (RuntimeException e) {
				reply.append("<END 15 (invalid argument)>\r\n");
				events.clear();
			}
			toSend = new ArrayList<Object[]>(events);
		}
		client.send(reply.toString());
		for (Object[] event : toSend) {
			@SuppressWarnings("unchecked")
			List<String> rows = (List<String>) event[2];
			StringBuilder block = new StringBuilder("<EVENT ").append(event[1]).append(">\r\n");
			for (String row : rows) {
				block.append(row).append("\r\n");
			}
			block.append("<END 0 (OK)>\r\n");
			for (Client target : (Set<Client>) event[0]) {
				target.send(block.toString());
			}
		}
	}

	private void event(int id, List<String> rows) {
		Set<Client> set = viewers.get(id);
		if (rows.isEmpty() || set == null || set.isEmpty()) return;
		events.add(new Object[] { new HashSet<Client>(set), id, rows });
	}

	private void eventTo(Client client, int id, String row) {
		List<String> rows = new ArrayList<String>();
		rows.add(row);
		Set<Client> set = new HashSet<Client>();
		set.add(client);
		events.add(new Object[] { set, id, rows });
	}

	private List<String> run(Client client, String name, int id, List<String> options) throws EcosError {
		List<String> rows = new ArrayList<String>();
		switch (name) {
		case "get":
			if (id == 1) {
				rows.add("1 status[" + status + "]");
				return rows;
			}
			Loco loco = loco(id);
			for (String option : options) {
				rows.add(id + " " + value(loco, option));
			}
			return rows;
		case "set":
			if (id == 1) {
				String state = option(options, 0).toUpperCase();
				if (!state.equals("GO") && !state.equals("STOP")) throw new EcosError(15, "unknown option");
				if (!state.equals(status)) {
					status = state;
					event(1, List.of("1 status[" + status + "]"));
				}
				return rows;
			}
			if (id == 5) return program(options);
			set(client, id, loco(id), options);
			return rows;
		case "request":
		case "release":
			if (id != 1 && id != 5 && id != 10) loco(id);
			for (String option : options) {
				option = option.trim();
				if (option.equals("view")) {
					if (name.equals("request")) viewers.computeIfAbsent(id, k -> new HashSet<Client>()).add(client);
					else if (viewers.containsKey(id)) viewers.get(id).remove(client);
				} else if (option.equals("control")) {
					Loco controlled = loco(id);
					if (name.equals("release")) {
						if (controlled.owner == client) controlled.owner = null;
					} else if (controlled.owner != null && controlled.owner != client) {
						if (!options.stream().anyMatch(o -> o.trim().equals("force"))) throw new EcosError(25, "locomotive controlled by another client");
						eventTo(controlled.owner, id, id + " msg[CONTROL_LOST]");
						controlled.owner = client;
					} else {
						controlled.owner = client;
					}
				} else if (!option.equals("force")) {
					throw new EcosError(15, "unknown option");
				}
			}
			return rows;
		case "queryObjects":
			if (id != 10) throw new EcosError(11, "unknown object");
			for (Map.Entry<Integer, Loco> entry : locos.entrySet()) {
				StringBuilder row = new StringBuilder().append(entry.getKey());
				for (String option : options) {
					row.append(' ').append(value(entry.getValue(), option));
				}
				rows.add(row.toString());
			}
			return rows;
		case "create":
			if (id != 10) throw new EcosError(11, "unknown object");
			int addr = -1;
			String locoName = "";
			String protocol = "DCC28";
			for (String option : options) {
				String[] args = args(option);
				switch (optionName(option)) {
				case "addr":
					addr = Integer.parseInt(args[0]);
					break;
				case "name":
					locoName = args[0];
					break;
				case "protocol":
					protocol = args[0];
					break;
				case "append":
					break;
				default:
					throw new EcosError(15, "unknown option");
				}
			}
			if (addr < 1 || addr > 10239) throw new EcosError(15, "invalid address");
			newLoco(addr, locoName, protocol);
			rows.add("10 id[" + (nextId - 1) + "]");
			return rows;
		case "delete":
			Loco deleted = loco(id);
			if (deleted.owner != null && deleted.owner != client) throw new EcosError(25, "locomotive controlled by another client");
			locos.remove(id);
			return rows;
		default:
			throw new EcosError(10, "unknown command");
		}
	}

	private Loco loco(int id) throws EcosError {
		Loco loco = locos.get(id);
		if (loco == null) throw new EcosError(11, "unknown object");
		return loco;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}

	private static String value(Loco loco, String option) throws EcosError {
		switch (optionName(option)) {
		case "addr":
			return "addr[" + loco.addr + "]";
		case "name":
			return "name[" + quote(loco.name) + "]";
		case "protocol":
			return "protocol[" + loco.protocol + "]";
		case "speedstep":
			return "speedstep[" + loco.speedstep + "]";
		case "dir":
			return "dir[" + loco.dir + "]";
		case "func":
			int function = Integer.parseInt(args(option)[0]);
			return "func[" + function + "," + loco.func[function] + "]";
		default:
			throw new EcosError(15, "unknown option");
		}
	}

	private void set(Client client, int id, Loco loco, List<String> options) throws EcosError {
		List<String> changes = new ArrayList<String>();
		for (String option : options) {
			String name = optionName(option);
			String[] args = args(option);
			if (!name.equals("addr") && !name.equals("name") && !name.equals("protocol") && loco.owner != client) {
				throw new EcosError(25, "no control");
			}
			String before = name.equals("stop") ? "speedstep[" + loco.speedstep + "]" : value(loco, name.equals("func") ? "func[" + args[0] + "]" : name);
			switch (name) {
			case "addr":
				loco.addr = Integer.parseInt(args[0]);
				break;
			case "name":
				loco.name = args[0];
				break;
			case "protocol":
				if (!args[0].matches("DCC(14|28|128)")) throw new EcosError(15, "unknown protocol");
				loco.protocol = args[0];
				break;
			case "speedstep":
				loco.speedstep = Integer.parseInt(args[0]);
				break;
			case "dir":
				loco.dir = Integer.parseInt(args[0]);
				break;
			case "func":
				loco.func[Integer.parseInt(args[0])] = Integer.parseInt(args[1]);
				break;
			case "stop":
				loco.speedstep = 0;
				name = "speedstep";
				break;
			default:
				throw new EcosError(15, "unknown option");
			}
			String after = value(loco, name.equals("func") ? "func[" + args[0] + "]" : name);
			if (!after.equals(before)) changes.add(id + " " + after);
		}
		event(id, changes);
	}

	private List<String> program(List<String> options) throws EcosError {
		String mode = null;
		String[] cvArgs = null;
		int addr = -1;
		for (String option : options) {
			switch (optionName(option)) {
			case "mode":
				mode = args(option)[0];
				break;
			case "cv":
				cvArgs = args(option);
				break;
			case "addr":
				addr = Integer.parseInt(args(option)[0]);
				break;
			default:
				throw new EcosError(15, "unknown option");
			}
		}
		if (mode == null || cvArgs == null) throw new EcosError(15, "missing option");
		int number = Integer.parseInt(cvArgs[0]);
		if (number < 1 || number > 1024) throw new EcosError(15, "invalid cv");
		switch (mode) {
		case "readdccdirect":
			event(5, List.of("5 cv[" + number + "," + cv[number] + "]"));
			break;
		case "writedccdirect":
			cv[number] = Integer.parseInt(cvArgs[1]) & 0xFF;
			event(5, List.of("5 cv[" + number + "," + cv[number] + "]"));
			break;
		case "writedccpomloco":
			if (addr < 0) throw new EcosError(15, "missing address");
			pomCVs.computeIfAbsent(addr, k -> new HashMap<Integer, Integer>()).put(number, Integer.parseInt(cvArgs[1]) & 0xFF);
			break;
		default:
			throw new EcosError(15, "unknown mode");
		}
		return new ArrayList<String>();
	}

	// ------------------------------------------------------------------ parsing

	/**
	 * Splits at the separator outside quotes and brackets.
	 */
	private static List<String> split(String text, char separator) {
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') quoted = !quoted;
			else if (!quoted && c == '[') depth++;
			else if (!quoted && c == ']') depth--;
			else if (!quoted && depth == 0 && c == separator) {
				parts.add(text.substring(start, i).trim());
				start = i + 1;
			}
		}
		parts.add(text.substring(start).trim());
		return parts;
	}

	private static String option(List<String> options, int index) throws EcosError {
		if (index >= options.size()) throw new EcosError(15, "missing option");
		return options.get(index).trim();
	}

	private static String optionName(String option) {
		option = option.trim();
		int bracket = option.indexOf('[');
		return bracket < 0 ? option : option.substring(0, bracket).trim();
	}

	/**
	 * Arguments inside the brackets, quotes removed ("" stands for one quote).
	 */
	private static String[] args(String option) throws EcosError {
		option = option.trim();
		int bracket = option.indexOf('[');
		if (bracket < 0) return new String[0];
		if (!option.endsWith("]")) throw new EcosError(15, "invalid option");
		List<String> parts = split(option.substring(bracket + 1, option.length() - 1), ',');
		String[] args = new String[parts.size()];
		for (int i = 0; i < args.length; i++) {
			String part = parts.get(i);
			if (part.length() >= 2 && part.startsWith("\"") && part.endsWith("\"")) part = part.substring(1, part.length() - 1).replace("\"\"", "\"");
			args[i] = part;
		}
		return args;
	}
}
