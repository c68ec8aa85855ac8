/*
 * main loads the port lines, opens the TLS listener, starts a daemon thread reading typed
 * commands, then serves one socket at a time, handing each frame that readFrame finds after the
 * magic bytes to handle, which decodes it with an int[] cursor and replies through send. Both
 * threads share the static state: out, which send and main guard with the class lock, and users,
 * the macro lists, clientId and code, which are not guarded. clientId and code are set only by a
 * registration (0) and stay 0 until then, yet msg, the macro commands and access already write
 * them. A frame without 8A comes back as {0, FF}, so handle prints it as an unknown command.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the management server, for trying the agent (aten.CC2000Agent.CC2000Agent) by
 * hand; not the real server. It listens with SSL on 127.0.0.1 (key pair made at start with the
 * JDK's keytool; its certificate, valid for 127.0.0.1, goes to the trust store
 * target/server-trust.jks that the agent is given with -Djavax.net.ssl.trustStore), speaks the
 * agent's framing (1B 24 B2 B3, length + 2, 8A, command, payload), serves the ports of a data
 * file (ports.txt), prints every command the agent sends and pushes the server events typed on
 * stdin (type "help"). One agent connection at a time.
 *
 * Usage: java ManagementServer <port> <portsDataFile>
 */
public class ManagementServer {
	static final byte[] MAGIC = { 0x1B, 0x24, (byte) 0xB2, (byte) 0xB3 };
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final String[] NAMES = { "registration", "status request", "session request", "user list request",
			"chat status", "message", "?", "keepalive", "?", "?", "system macro list request",
			"system macro change", "user macro list request", "user macro change", "MAC", "port access",
			"screen size", "get info", "password with flag" };
	/** The 8-byte id of the registration reply's port record; the agent sends it back in 15. */
	static final byte[] RECORD_ID = "SRVID001".getBytes(UTF8);
	/** The trust store the agent is given, holding this start's certificate. */
	static final String TRUST_STORE = "target/server-trust.jks";
	static final String HELP = "commands: info <uid> <vid> <x> <y> <w> <h> | mode <n> | password <pw>"
			+ " | reset | close | user <keyHigh> <keyLow> <ip> <name> [busy] | update <keyHigh> <keyLow> <ip> <name>"
			+ " | remove <keyHigh> <keyLow> | msg <keyHigh> <keyLow> <text> | status <keyHigh> <keyLow> <1 free|0 busy>"
			+ " | sysmacros | usermacros | sysmacro|usermacro add|del|change <id> [name]"
			+ " | access <action> <slot> | help";

	static Vector ports = new Vector(); // String[12] per port line of the data file
	static LinkedHashMap users = new LinkedHashMap(); // "keyHigh:keyLow" -> 0x83 login payload
	static LinkedHashMap sysMacros = new LinkedHashMap(); // Integer id -> record as setMacroBytes reads it
	static LinkedHashMap userMacros = new LinkedHashMap();
	static String password = "secret";
	static int serverMode = 0;

	static OutputStream out = null; // the connected agent, or null
	static int clientId = 0;
	static int code = 0;
	static int sessions = 0;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: java ManagementServer <port> <portsDataFile>");
			return;
		}
		readPorts(args[1]);
		ServerSocket ss = createServerSocket(Integer.parseInt(args[0]));
		System.out.println("listening on 127.0.0.1:" + args[0] + " with " + ports.size() + " ports; agent trust store "
				+ TRUST_STORE + "; " + HELP);
		Thread console = new Thread() {
			public void run() {
				readConsole();
			}
		};
		console.setDaemon(true);
		console.start();
		while (true) {
			Socket s = ss.accept();
			System.out.println("agent connected from " + s.getInetAddress().getHostAddress());
			try {
				synchronized (ManagementServer.class) {
					out = new BufferedOutputStream(s.getOutputStream());
				}
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] frame;
				while ((frame = readFrame(in)) != null)
					handle(frame[1] & 0xFF, frame);
			} catch (IOException e) {
				System.out.println("connection: " + e);
			}
			synchronized (ManagementServer.class) {
				out = null;
			}
			s.close();
			System.out.println("agent disconnected");
		}
	}

	/**
	 * The key pair comes from keytool, written to a temp key store that is removed at exit; its
	 * certificate is written to TRUST_STORE.
	 */
	static ServerSocket createServerSocket(int port) throws Exception {
		String pass = "stubpass";
		File ks = File.createTempFile("stubserver", ".jks");
		ks.delete();
		ks.deleteOnExit();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(new String[] { keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "30", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
				"-storetype", "JKS",
				"-keystore", ks.getPath(), "-storepass", pass, "-keypass", pass }).redirectErrorStream(true).start();
		InputStream pin = p.getInputStream();
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		for (int b; (b = pin.read()) >= 0;)
			msg.write(b);
		if (p.waitFor() != 0)
			throw new IOException("keytool failed: " + msg);
		KeyStore store = KeyStore.getInstance("JKS");
		FileInputStream fin = new FileInputStream(ks);
		store.load(fin, pass.toCharArray());
		fin.close();
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("stub", store.getCertificate("stub"));
		FileOutputStream tout = new FileOutputStream(TRUST_STORE);
		trust.store(tout, pass.toCharArray());
		tout.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pass.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx.getServerSocketFactory().createServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
	}

	static void readPorts(String file) throws IOException {
		BufferedReader r = new BufferedReader(new FileReader(file));
		for (String line; (line = r.readLine()) != null;) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			if (f.length < 12)
				throw new IOException("need 12 fields: " + line);
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i].trim();
				if (f[i].equals("-"))
					f[i] = "";
			}
			ports.add(f);
		}
		r.close();
	}

	/** Returns 8A, command, payload of the next frame, or null at the end of the stream. */
	static byte[] readFrame(DataInputStream in) throws IOException {
		int m = 0;
		while (m < 4) {
			int b = in.read();
			if (b < 0)
				return null;
			m = ((byte) b == MAGIC[m]) ? m + 1 : ((byte) b == MAGIC[0] ? 1 : 0);
		}
		byte[] f = new byte[in.readUnsignedShort()];
		in.readFully(f);
		if (f.length < 2 || (f[0] & 0xFF) != 0x8A) {
			System.out.println("bad frame: " + hex(f, 0, f.length));
			return new byte[] { 0, (byte) 0xFF };
		}
		return f;
	}

	static synchronized void send(int cmd, Out payload, String what) {
		if (out == null) {
			System.out.println("no agent connected");
			return;
		}
		try {
			out.write(MAGIC);
			out.write((payload.size() + 2) >> 8);
			out.write(payload.size() + 2);
			out.write(0x8A);
			out.write(cmd);
			payload.writeTo(out);
			out.flush();
			System.out.println("  -> 0x" + Integer.toHexString(cmd) + " " + what);
		} catch (IOException e) {
			System.out.println("send failed: " + e);
		}
	}

	/** Prints one received command decoded, then answers it. */
	static void handle(int cmd, byte[] f) {
		int[] p = { 2 };
		String line = cmd + " " + (cmd < NAMES.length ? NAMES[cmd] : "?");
		try {
			if (cmd != 0 && cmd != 15)
				p[0] += 4; // clientId, code
			switch (cmd) {
			case 0:
				clientId = u16(f, p);
				code = u16(f, p);
				String ip = pstr(f, p);
				String label = pstr(f, p);
				System.out.println(line + " clientId=" + clientId + " code=" + code + " ip=" + ip + " label=" + label);
				// the registering agent is one of the server's users from now on
				users.put(clientId + ":" + code, login(clientId, code, false, ip, label));
				send(0x80, new Out().u8(0).raw(RECORD_ID).raw(new byte[8]).pstr(label),
						"registration ok, record id " + new String(RECORD_ID, UTF8) + ", label " + label);
				break;
			case 1:
				System.out.println(line + " " + new String(bytes(f, p, f.length - p[0]), UTF8));
				for (int i = 0; i < ports.size(); i++) {
					String[] d = (String[]) ports.get(i);
					boolean last = i == ports.size() - 1;
					send(0x81, new Out().u8(0).u8(last ? 1 : 0).raw(deviceRecord(d)),
							"port " + d[0] + " " + d[6] + " on " + d[4] + (last ? " (final)" : ""));
				}
				break;
			case 2:
				byte[] did = bytes(f, p, 16);
				System.out.println(line + " dongle=" + hex(did, 0, 16) + " (" + portOf(did) + ")");
				sessions++;
				String conn = "CONN" + (100000000000L + sessions);
				byte[] pubKey = new byte[16];
				for (int i = 0; i < pubKey.length; i++)
					pubKey[i] = (byte) (i + 1);
				byte[] token = { 0x70, 0x6F, 0x6B, 0x65, 0, 0, 0, (byte) sessions };
				send(0x82, new Out().u8(0).barr(conn.getBytes(UTF8)).barr(pubKey).barr(token),
						"session connId " + conn + " token " + hex(token, 0, token.length));
				break;
			case 3:
				System.out.println(line + " (" + users.size() + " users known)");
				for (Iterator it = users.keySet().iterator(); it.hasNext();) {
					Object key = it.next();
					send(0x83, (Out) users.get(key), "user login " + key);
				}
				break;
			case 4:
				System.out.println(line + " address=" + hex(bytes(f, p, 8), 0, 8) + " type=" + u8(f, p));
				break;
			case 5:
				byte[] from = bytes(f, p, 8);
				String to = u16(f, p) + ":" + u16(f, p);
				byte[] dest = bytes(f, p, 8);
				int n = u16(f, p);
				byte[] head = bytes(f, p, 4);
				System.out.println(line + " from=" + hex(from, 0, 8) + " to=" + to + " dest=" + hex(dest, 0, 8)
						+ " head=" + hex(head, 0, 4) + " text=" + new String(bytes(f, p, n - 4)));
				break;
			case 7:
				System.out.println(line + " password=" + lstr(f, p));
				break;
			case 10:
			case 12:
				System.out.println(line);
				sendMacros(cmd == 12);
				break;
			case 11:
			case 13:
				System.out.println(line + macroChange(f, p, cmd == 13 ? userMacros : sysMacros));
				break;
			case 14:
				System.out.println(line + " mac=" + new String(bytes(f, p, f.length - p[0]), UTF8));
				send(0x8E, new Out().u8(0).u8(0), "MAC filter ok, access ok");
				break;
			case 15:
				System.out.println(line + " status=" + u8(f, p) + " id=" + hex(bytes(f, p, 8), 0, 8) + " clientId="
						+ u16(f, p) + " code=" + u16(f, p) + " dongle=" + hex(f, p[0], p[0] + 16) + " ("
						+ portOf(bytes(f, p, 16)) + ") slot=" + u8(f, p) + " dip=" + pstr(f, p));
				send(0x0F, new Out().raw(Arrays.copyOfRange(f, 2, f.length)), "port access relayed back as the grant");
				break;
			case 16:
				System.out.println(line + " width=" + u16(f, p) + " height=" + u16(f, p));
				break;
			case 17:
				System.out.println(line);
				send(0x91, new Out().u8(1).lstr(password).u8(serverMode),
						"info: role 1, password " + password + ", server mode " + serverMode);
				break;
			case 18:
				System.out.println(line + " flag=" + u8(f, p) + " password=" + lstr(f, p));
				break;
			default:
				System.out.println(line + " payload=" + hex(f, 2, f.length));
			}
		} catch (RuntimeException e) {
			System.out.println(line + " (cannot decode " + e + "): " + hex(f, 2, f.length));
		}
	}

	/** Decodes an agent's 11/13 (option, then each macro's record and key string) and applies it to the list. */
	static String macroChange(byte[] f, int[] p, LinkedHashMap list) {
		if (p[0] >= f.length)
			return " (no macro)";
		int option = u8(f, p);
		String text = "";
		while (p[0] < f.length) {
			int start = p[0];
			int id = u16(f, p);
			String name = lstr(f, p);
			int dlen = u16(f, p);
			p[0] += dlen;
			int type = u8(f, p);
			byte[] record = Arrays.copyOfRange(f, start, p[0]);
			String keys = lstr(f, p);
			if (option == 1)
				list.remove(Integer.valueOf(id));
			else
				list.put(Integer.valueOf(id), record);
			text += " option=" + option + " id=" + id + " name=" + name + " dlen=" + dlen + " type=" + type + " keys=" + keys
					+ " (list now " + list.size() + ")";
		}
		return text;
	}

	static void sendMacros(boolean user) {
		LinkedHashMap list = user ? userMacros : sysMacros;
		Out o = new Out().u8(0).u16(list.size());
		for (Iterator it = list.values().iterator(); it.hasNext();)
			o.raw((byte[]) it.next());
		send(user ? 0x8C : 0x8A, o, (user ? "user" : "system") + " macro list, " + list.size() + " macros " + list.keySet());
	}

	/**
	 * One macro record as setMacroBytes reads it: id, name (2-byte length, UTF-8), data length,
	 * data, type 0. The keys are scan codes (set 1, make and break). A system macro's data is its
	 * keys, A; a user macro's is state 0, the hotkey Ctrl+F2, the keys A and a delay per key (the
	 * 4-byte ints written as two u16).
	 */
	static byte[] macroRecord(boolean user, int id, String name) {
		byte[] keys = { 0x1E, (byte) 0x9E };
		byte[] hotkey = { 0x1D, 0x3C, (byte) 0xBC, (byte) 0x9D };
		Out data = new Out().raw(keys);
		if (user)
			data = new Out().u16(0).u16(0).u16(0).u16(hotkey.length).raw(hotkey).u16(0).u16(keys.length).raw(keys)
					.u16(0).u16(2).u16(0).u16(0).u16(0).u16(100);
		return new Out().u16(id).lstr(name).u16(data.size()).raw(data.toByteArray()).u8(0).toByteArray();
	}

	/** One 0x81 device record in the order AgentDevicePort.parseFields reads it (network layout). */
	static byte[] deviceRecord(String[] d) {
		Out o = new Out().raw(dongle(d[0])).barr(unhex(d[1])).u8(Integer.parseInt(d[2])).u8(Integer.parseInt(d[3]));
		o.pstr(d[4]).u16(Integer.parseInt(d[5])).u16(0); // ip, device tcp port, flags
		o.pstr("255.255.255.0").u16(0).pstr("0.0.0.0").u16(0).pstr("").u16(0); // mask, vlan, gateway, port, text, reserved
		o.pstr(d[6]).pstr(d[7]).barr(unhex(d[8]));
		o.u8(0).pstr("").pstr("").u16(0).pstr(""); // device type, description, location, macro id, extra info
		o.pstr(d[9]).pstr(d[10]).pstr("").pstr(d[11]); // blade server hot key, blade numbers, extra info 2, module
		return o.toByteArray();
	}

	static byte[] dongle(String s) {
		return Arrays.copyOf(s.getBytes(UTF8), 16);
	}

	static String portOf(byte[] did) {
		for (int i = 0; i < ports.size(); i++) {
			String[] d = (String[]) ports.get(i);
			if (Arrays.equals(dongle(d[0]), did))
				return d[0] + " " + d[6] + " on " + d[4];
		}
		return "unknown";
	}

	static void readConsole() {
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		try {
			for (String line; (line = r.readLine()) != null;) {
				try {
					command(line.trim().split("\\s+"), line.trim());
				} catch (RuntimeException e) {
					System.out.println("bad command (" + e + "); " + HELP);
				}
			}
		} catch (IOException e) {
			System.out.println("stdin: " + e);
		}
	}

	/** One typed server event. */
	static void command(String[] words, String line) {
		String c = words[0];
		if (c.equals("info")) {
			send(0x10, new Out().u16(num(words[1])).u16(num(words[2])).u8(1).u16(num(words[3])).u16(num(words[4])).u16(num(words[5]))
					.u16(num(words[6])), "device info");
		} else if (c.equals("mode")) {
			serverMode = num(words[1]);
			send(0x87, new Out().u8(1).u8(serverMode), "mode " + serverMode);
		} else if (c.equals("password")) {
			password = words[1];
			send(0x91, new Out().u8(1).lstr(password).u8(serverMode), "password " + password);
		} else if (c.equals("reset")) {
			send(8, new Out(), "reset");
		} else if (c.equals("close")) {
			send(9, new Out(), "close");
		} else if (c.equals("user") || c.equals("update")) {
			int kh = num(words[1]);
			int kl = num(words[2]);
			boolean busy = words.length > 5 && words[5].equals("busy");
			Out login = login(kh, kl, busy, words[3], words[4]);
			users.put(kh + ":" + kl, login);
			if (c.equals("user"))
				send(0x83, login, "user login " + kh + ":" + kl + " " + words[4] + (busy ? " busy" : ""));
			else
				send(0, new Out().u16(kh).u16(kl).pstr(words[3]).pstr(words[4]).raw(address(kh, kl)), "user update " + kh + ":" + kl);
		} else if (c.equals("remove")) {
			int kh = num(words[1]);
			int kl = num(words[2]);
			users.remove(kh + ":" + kl);
			send(6, new Out().u16(kh).u16(kl).raw(address(kh, kl)), "user remove " + kh + ":" + kl);
		} else if (c.equals("msg")) {
			int kh = num(words[1]);
			int kl = num(words[2]);
			byte[] text = line.split("\\s+", 4)[3].getBytes();
			send(5, new Out().u16(kh).u16(kl).raw(address(kh, kl)).u16(0).u16(0).raw(address(clientId, code))
					.u16(4 + text.length).raw(new byte[] { 0, 0, 0, 1 }).raw(text), "message from " + kh + ":" + kl);
		} else if (c.equals("status")) {
			int kh = num(words[1]);
			int kl = num(words[2]);
			send(4, new Out().u16(kh).u16(kl).raw(address(kh, kl)).u8(num(words[3])), "user status " + kh + ":" + kl);
		} else if (c.equals("sysmacros") || c.equals("usermacros")) {
			boolean user = c.equals("usermacros");
			LinkedHashMap list = user ? userMacros : sysMacros;
			if (list.isEmpty())
				list.put(Integer.valueOf(1), macroRecord(user, 1, user ? "User sample" : "Sys sample"));
			sendMacros(user);
		} else if (c.equals("sysmacro") || c.equals("usermacro")) {
			boolean user = c.equals("usermacro");
			int op = Arrays.asList(new String[] { "add", "del", "change" }).indexOf(words[1]);
			int id = num(words[2]);
			byte[] record = macroRecord(user, id, words.length > 3 ? line.split("\\s+", 4)[3] : "Macro " + id);
			if (op < 0)
				throw new IllegalArgumentException(words[1]);
			LinkedHashMap list = user ? userMacros : sysMacros;
			if (op == 1)
				list.remove(Integer.valueOf(id));
			else
				list.put(Integer.valueOf(id), record);
			send(user ? 13 : 11, new Out().u16(clientId).u16(code).u8(op).raw(record), c + " " + words[1] + " " + id);
		} else if (c.equals("access")) {
			String[] blade = null;
			for (int i = 0; i < ports.size() && blade == null; i++)
				if (((String[]) ports.get(i))[9].length() > 0)
					blade = (String[]) ports.get(i);
			send(15, new Out().u8(num(words[1])).raw(RECORD_ID).u16(clientId).u16(code).raw(dongle(blade[0]))
					.u8(num(words[2])).pstr(blade[4]), "port access " + words[1] + " slot " + words[2] + " on " + blade[0]);
		} else if (c.length() > 0) {
			System.out.println(HELP);
		}
	}

	/** A user's 0x83 login payload. */
	static Out login(int keyHigh, int keyLow, boolean busy, String ip, String name) {
		return new Out().u8(0).u8(0).u16(keyHigh).u16(keyLow).raw(address(keyHigh, keyLow)).u8(busy ? 0 : 1).pstr(ip).pstr(name);
	}

	/** A user's 8-byte address: 4 zero bytes, then its key. */
	static byte[] address(int keyHigh, int keyLow) {
		return new Out().u16(0).u16(0).u16(keyHigh).u16(keyLow).toByteArray();
	}

	static int num(String s) {
		return Integer.parseInt(s);
	}

	/** Payload builder: integers big-endian, pstr 1-byte length, lstr 2-byte length, strings UTF-8. */
	static class Out extends ByteArrayOutputStream {
		Out u8(int v) {
			write(v);
			return this;
		}

		Out u16(int v) {
			write(v >> 8);
			write(v);
			return this;
		}

		Out raw(byte[] b) {
			write(b, 0, b.length);
			return this;
		}

		Out barr(byte[] b) {
			return u8(b.length).raw(b);
		}

		Out pstr(String s) {
			return barr(s.getBytes(UTF8));
		}

		Out lstr(String s) {
			byte[] b = s.getBytes(UTF8);
			return u16(b.length).raw(b);
		}
	}

	// ---- readers; p is the cursor, moved past what was read

	static int u8(byte[] b, int[] p) {
		return b[p[0]++] & 0xFF;
	}

	static int u16(byte[] b, int[] p) {
		return (u8(b, p) << 8) | u8(b, p);
	}

	static byte[] bytes(byte[] b, int[] p, int n) {
		if (p[0] + n > b.length)
			throw new ArrayIndexOutOfBoundsException("need " + n + " bytes at " + p[0]);
		p[0] += n;
		return Arrays.copyOfRange(b, p[0] - n, p[0]);
	}

	static String pstr(byte[] b, int[] p) {
		return new String(bytes(b, p, u8(b, p)), UTF8);
	}

	static String lstr(byte[] b, int[] p) {
		return new String(bytes(b, p, u16(b, p)), UTF8);
	}

	static byte[] unhex(String s) {
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return r;
	}

	static String hex(byte[] b, int from, int to) {
		StringBuffer sb = new StringBuffer();
		for (int i = from; i < to && i < b.length; i++)
			sb.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1));
		return sb.toString();
	}
}
