/*
 * Holds a single shared registry of devices parsed from server packets, groups them into
 * ConnectionSession objects by IP address, and starts a separate viewer process (a ClientSession)
 * for the group that must be shown. parseDevice or parseDeviceList build the device maps; then
 * initialize numbers the slots, writes the device-list temp file, stops old clients and starts a
 * client for the device chosen by sessionKey. Each client process gets a serialized config file
 * from writeConfigFile and a packed command-line argument. A Timer calls run every four seconds to
 * poll the clients. A PollingThread worker is steered through flags set under its monitor by
 * setActive, startSession and setWorkerPaused. Methods that reach every client copy the clients
 * vector under its lock and then work on that copy.
 */
package aten.CC2000Agent;

import aten.ByteUtil;
import aten.DevicePort;
import aten.Macro.EncMacroData;
import aten.Macro.PortAccessData;
import aten.component.OsdToolBar;
import aten.PortData;
import aten.utils.ByteKey;
import aten.utils.Data.ChangePortUIData;
import aten.utils.Data.DataConversion;
import aten.utils.Data.ErrorMsgData;
import aten.utils.Data.ErrorMsgUIData;
import aten.utils.Data.OSDToolBarData;
import aten.utils.ResourceImages;
import aten.utils.VSDataStore;

import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Extends TimerTask so that the single instance can itself be scheduled on the Timer that
 * startTimers sets up.
 */
public class ClientManager extends TimerTask {

	/**
	 * Created lazily by getInstance; nothing synchronizes the creation.
	 */
	private static ClientManager instance = null;

	/**
	 * Four bytes stored by updateSessionId; startClient reads them as an int and puts them, in
	 * hex, after "-e-" in the client argument.
	 */
	private byte[] tokenBytes = { -1, -1, -1, -1 };
	/**
	 * Label and OSD placement; writeConfigFile and getUiStateBytes write these values, and
	 * loadUiDataFrom and handleClientError replace them.
	 */
	private boolean showLabel = true;
	private int labelX = 100;
	private int labelY = 100;
	private boolean osdShown = false;
	private int osdX = 10;
	private int osdY = 20;
	/**
	 * Stays null until setToolBar, setHotKeyBlade, loadUiDataFrom or handleClientError sets it;
	 * writeConfigFile serializes whatever is here, including null.
	 */
	private ChangePortUIData uiData = null;

	/**
	 * A reused 16-byte array that holds the start of the selected dongle id; getCurrentDevice uses
	 * it as the lookup key into slotsByDongleId.
	 */
	private byte[] sessionKey = null;
	/**
	 * Set by initialize; the next parseDevice call sees it and clears every device map, so a new
	 * list replaces the old one rather than adding to it.
	 */
	private boolean initialized = false;
	/**
	 * Maps a ByteKey of the IP (or IP plus one dongle byte, see parseDevice) to its group, so that
	 * ports at the same address share one ConnectionSession.
	 */
	private HashMap deviceGroupsByIp = new HashMap();
	/**
	 * The same groups in the order they were first seen; selectDevice, balanceClients and
	 * getAllPortBytes rely on this order.
	 */
	private Vector deviceGroups = new Vector();
	private Vector pendingGroups = new Vector();
	/**
	 * Dongle id to entry; a later port with an equal dongle id overwrites the earlier mapping.
	 */
	private HashMap slotsByDongleId = new HashMap();
	/**
	 * Every entry across all groups in group order, filled by flattenSlots; the position of each
	 * entry equals the slot set on it, which switchDevice relies on.
	 */
	private Vector flatSlots = new Vector();

	/**
	 * The running client sessions; the vector's own monitor guards its membership, and startClient
	 * holds it while launching a process.
	 */
	private final Vector clients = new Vector();
	public final PollingThread worker = new PollingThread();
	/**
	 * Guards worker.start(), because starting a Thread a second time throws
	 * IllegalThreadStateException.
	 */
	private boolean workerStarted = false;
	/**
	 * setActive sets active and clears running, and startSession sets running and clears active,
	 * so at most one of the two modes is on at a time.
	 */
	private boolean active = false;
	private boolean scanPaused = false;
	private boolean running = false;
	private boolean clientOpened = false;
	private JFrame frame = null;
	public SessionPoller clientNotifier = new SessionPoller();
	/**
	 * Set by shutdown so that removeClient does not show the OSD again while every client is being
	 * torn down.
	 */
	private boolean closing = false;

	private Timer timer = new Timer();
	private static final int RUN_PERIOD_MS = 4000;
	/**
	 * Cap on live client processes; startClient evicts the oldest client when the cap is reached,
	 * and balanceClients trims down to it.
	 */
	public static int maxClients = 16;

	/**
	 * The constructor starts the session notifier thread and schedules run(), so the first call to
	 * getInstance starts both.
	 */
	private ClientManager() {
		startTimers();
	}

	/**
	 * Ignores its arguments and does the same as the no-argument constructor.
	 */
	private ClientManager(byte buf[], int offset[], int length) {
		startTimers();
	}

	public static ClientManager getInstance() {
		if (instance == null)
			instance = new ClientManager();
		return instance;
	}

	/**
	 * Does nothing when activateVisibleFrame returns non-zero; otherwise it sends
	 * sendFlagWith(true, false) to every ready client.
	 */
	public void resetClients() {
		if (CC2000Agent.frameManager.activateVisibleFrame() != 0)
			return;
		Object snapshot[];
		synchronized (clients) {
			snapshot = clients.toArray();
		}
		if (snapshot == null)
			return;
		for (int i = 0; i < snapshot.length; i++) {
			ClientSession cs = (ClientSession) snapshot[i];
			if (cs.isReady())
				cs.sendFlagWith(true, false);
		}

	}

	/**
	 * Sends sendFlag(true) to every ready client, working on a copy of the list.
	 */
	public void closeClients() {
		Object snapshot[];
		synchronized (clients) {
			snapshot = clients.toArray();
		}
		if (snapshot == null)
			return;
		for (int i = 0; i < snapshot.length; i++) {
			ClientSession cs = (ClientSession) snapshot[i];
			if (cs.isReady())
				cs.sendFlag(true);
		}

	}

	/**
	 * Aborts when applyFrameBounds rejects the buffer. Otherwise it offers the key state to the
	 * clients in list order and stops at the first one whose sendKeyState returns true.
	 */
	public void routeCommand(byte buf[], int offset) {
		if (CC2000Agent.frameManager.applyFrameBounds(buf, offset) != 0)
			return;
		Object snapshot[];
		synchronized (clients) {
			snapshot = clients.toArray();
		}
		if (snapshot == null)
			return;
		for (int j = 0; j < snapshot.length; j++) {
			ClientSession cs = (ClientSession) snapshot[j];
			if (cs.sendKeyState(buf, offset)) {
				// On Linux, or for session types 2, 4, 6 and 7, the same key state is sent a
				// second time after 200 ms; other types get a single send.
				String s = System.getProperty("os.name").toLowerCase();
				boolean isLinux = false;
				if (s.indexOf("linux") >= 0)
					isLinux = true;
				int k = cs.getSessionType();
				if (k == 4 || isLinux || k == 6 || k == 7 || k == 2) {
					try {
						Thread.sleep(200L);
					} catch (Exception exception) {
					}
					cs.sendKeyState(buf, offset);
					return;
				}
				return;
			}
		}

	}

	/**
	 * Timer callback, every RUN_PERIOD_MS (4 s): asks each client for its status and notes whether
	 * any client is ready.
	 */
	@Override
	public void run() {
		Object snapshot[];
		synchronized (clients) {
			snapshot = clients.toArray();
		}
		if (snapshot == null)
			return;
		boolean anyReady = false;
		for (int i = 0; i < snapshot.length; i++) {
			ClientSession cs = (ClientSession) snapshot[i];
			// Once a ready client is found, anyReady stays true, but later clients are still
			// polled.
			if (!anyReady)
				anyReady = cs.isReady();
			if (cs.requestStatus() < 0);
			if (i == -1 + snapshot.length)
				break;
		}

		// With no ready client and no visible frame, the OSD is shown so the user still has a
		// window.
		if (!anyReady && !CC2000Agent.frameManager.isAnyFrameVisible())
			CC2000Agent.frameManager.setOsdVisible(true);
	}

	/**
	 * Writes one serialized DevicePort per device, group by group, to a fresh "ABC" temp file in
	 * tmpDir. The file's name goes into ClientPaths.deviceListFileName, which startClient passes
	 * to each client and deleteTempFile removes later. On an exception the trace is printed and
	 * the stream is closed.
	 */
	public void saveDeviceList() {
		FileOutputStream fos = null;
		try {
			File file = File.createTempFile("ABC", "", new File(
					ClientPaths.tmpDir));
			ClientPaths.deviceListFileName = file.getName();
			fos = new FileOutputStream(file, false);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			for (int i = 0; i < deviceGroups.size(); i++) {
				ConnectionSession ds = (ConnectionSession) deviceGroups
						.elementAt(i);
				Vector v = ds.getDevices();
				for (int j = 0; j < v.size(); j++) {
					DeviceEntry dentry = (DeviceEntry) v.elementAt(j);
					Object data = dentry.getPort().toDevicePort();
					oos.writeObject(data);
				}
			}
			oos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The first run comes after 10 ms. Because the task scheduled is this instance, a second call
	 * would throw, since a TimerTask can be scheduled only once.
	 */
	private void startTimers() {
		clientNotifier.start();
		timer.schedule(this, 10, RUN_PERIOD_MS);
	}

	private void reset() {
		deviceGroupsByIp.clear();
		deviceGroups.clear();
		slotsByDongleId.clear();
		flatSlots.clear();
	}

	/**
	 * Sends frame type 3 to each client while holding the lock and then empties the list, even
	 * when some sends throw; always returns 0.
	 */
	private int removeAllClients() {
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				ClientSession cs = (ClientSession) clients.elementAt(i);
				try {
					cs.send(0, 3, null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			clients.removeAllElements();
		}
		return 0;
	}

	/**
	 * Writes the config file that a client process reads. Both branches write three objects, the
	 * port list, the module type, two strings, the address and port, the UI block and uiData in
	 * the same order, so the writes must keep this sequence. Returns the temp file's name, or null
	 * on any failure.
	 */
	private String writeConfigFile(DeviceEntry dentry, String s) {
		ConnectionSession cgroup = dentry.getSession();

		String fileName = null;
		FileOutputStream fos = null;
		try {
			boolean isdvi = false;
			// A module name containing "8600" marks the port as isdvi, which later forces
			// moduleType to 8600 and is copied into PortData.
			if (dentry.getPort().moduleName.indexOf("8600") >= 0)
				isdvi = true;
			File file = File.createTempFile("BCC" + s, "", new File(
					ClientPaths.tmpDir));
			fileName = file.getName();
			fos = new FileOutputStream(file, false);
			ObjectOutputStream oos = new ObjectOutputStream(fos);

			if (CC2000Agent.standalone) {

				// In standalone mode, fixed arrays built here take the place of the connection id,
				// public key and token that the server branch writes.
				byte[] pubKey = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
						13, 14, 15, 16 };
				byte[] symmetricKey;
				if (cgroup.getType() == 2) {
					symmetricKey = "1234567890abcdef".getBytes();
				} else {

					symmetricKey = new byte[16];
					for (int i = 0; i < symmetricKey.length; i++) {
						symmetricKey[i] = (byte) ((i + 1) & 0xff);
					}
					pubKey = new byte[255];
					for (int i = 0; i < pubKey.length; i++) {
						pubKey[i] = (byte) ((i + 1) & 0xff);
					}
				}

				oos.writeObject(symmetricKey);
				oos.writeObject(pubKey);
				// The second array is written twice so that this branch still puts three objects
				// ahead of the port list, as the server branch does.
				oos.writeObject(pubKey);

				
				Vector portList = cgroup.getDevices();
				int size = portList.size();
				// The port list is a count followed by one (portId, access bytes) pair per port;
				// every port here shares one 8-byte access array whose first byte is 3.
				oos.writeInt(size);
				byte[] access = new byte[8];
				access[0] = (byte) (0x3);

				for (int i = 0; i < portList.size(); i++) {
					DeviceEntry tmpentry = (DeviceEntry) portList.elementAt(i);
					oos.writeObject(tmpentry.getPort().portId);
					oos.writeObject(access);
				}

				// moduleType, moduleName, and address
				oos.writeInt(cgroup.getType());
				oos.writeObject("administrator");
				oos.writeObject("password");
				oos.writeObject(cgroup.getIp());
				// Group types 100 and 101 get port 23 and all other types get 9000.
				if (cgroup.getType() == 100
						|| cgroup.getType() == 101) {
					oos.writeInt(23);
				} else {
					oos.writeInt(9000);
				}

				// UI placement block: showLabel, labelX, labelY, osdShown, osdX, osdY, in the same
				// order as the server branch.
				oos.writeBoolean(showLabel);
				oos.writeInt(labelX);
				oos.writeInt(labelY);
				oos.writeBoolean(osdShown);
				oos.writeInt(osdX);
				oos.writeInt(osdY);

				oos.writeObject(uiData);

			} else {
				oos.writeObject(cgroup.getConnId());
				oos.writeObject(cgroup.getPubKey());
				oos.writeObject(cgroup.getToken());
				// allowed dongle id and related access right

				Vector portList = cgroup.getDevices();
				int size = portList.size();

				oos.writeInt(size);

				for (int i = 0; i < portList.size(); i++) {
					DeviceEntry tmpentry = (DeviceEntry) portList.elementAt(i);
					// Ports in mode 6 or 7 are identified by their dongleId, and all other ports
					// by their portId.
					if ((tmpentry.getPort().mode[0] & 0xFF) != 6
							&& (tmpentry.getPort().mode[0] & 0xFF) != 7) {
						oos.writeObject(tmpentry.getPort().portId);
					} else {
						oos.writeObject(tmpentry.getPort().dongleId);
					}
					
					oos.writeObject(tmpentry.getPort().accessRight);
				}

				// moduleType, moduleName, and address
				AgentDevicePort port = dentry.getPort();
				// The module type is mode[0] read as unsigned (0..255), then replaced by 8600 for
				// an isdvi port.
				int moduleType = port.mode[0] & 0xFF;
		        if (isdvi) {
					moduleType = 8600;
				}
				oos.writeInt(moduleType);
				// Device type 1 sends the port's description and location; any other type sends
				// the agent label and the group's connection id as text, or a fixed 16-character
				// string when the id is null.
				if (port.deviceType[0] == 1) {
					oos.writeObject(port.description);
					oos.writeObject(port.location);
				} else {
					oos.writeObject(AgentClient.getInstance().getLabel());
					if (cgroup.getConnId() == null) {
						oos.writeObject("1234567890abcef1");
					} else {
						oos.writeObject(new String(cgroup.getConnId()));
					}
				}

				// With subType 0 the port is taken from the two sizeField bytes, big-endian:
				// {0x23, 0x28} gives 35*256+40 = 9000. Any other subType uses the subnet text and
				// the vlanId bytes instead.
				if (port.subType[0] == 0x0) {
					oos.writeObject(port.strIp);
					oos.writeInt(((port.sizeField[0] & 0xFF) << 8)
							| (port.sizeField[1] & 0xFF));
				} else {
					oos.writeObject(port.subnetMaskText);
					oos.writeInt(((port.vlanId[0] & 0xFF) << 8)
							| (port.vlanId[1] & 0xFF));
				}

				oos.writeBoolean(showLabel);
				oos.writeInt(labelX);
				oos.writeInt(labelY);
				oos.writeBoolean(osdShown);
				oos.writeInt(osdX);
				oos.writeInt(osdY);

				// Refreshes the mode bits in uiData so the config file carries the current active
				// and scan-paused state.
				updateFlags();
				oos.writeObject(uiData);

				PortData portData = new PortData();
				portData.isdvi = isdvi;
				portData.strModuleName = dentry.getPort().moduleName;
				portData.nViewerConType = port.subType[0];
				portData.proxyString = "";
				portData.strOpts = new String[3];
				portData.strOpts[0] = ClientPaths.appDir;
				portData.strOpts[1] = ClientPaths.testTag;
				portData.strOpts[2] = null;
				// The third option holds "serverMode@password" only when a password is set;
				// otherwise it stays null.
				if (AgentClient.password != null) {
					portData.strOpts[2] = AgentClient.serverMode + "@"
							+ AgentClient.password;
				}
				// Viewer connection types 1, 2 and 3 build a proxy string with more address pairs
				// each time: type 1 has DIP/DPT, type 2 puts SSIP/SSPT first, and type 3 also puts
				// MSIP/MSPT first. Each port is two bytes read big-endian. Any other type keeps an
				// empty string.
				if (portData.nViewerConType == 1) {
					portData.proxyString = "VCT=1;" + "DIP=" + port.strIp
							+ ";" + "DPT="
							+ (((port.sizeField[0] & 0xFF) << 8) | (port.sizeField[1] & 0xFF))
							+ ";";
				} else if (portData.nViewerConType == 2) {
					portData.proxyString = "VCT=2;" + "SSIP=" + port.gatewayText
							+ ";" + "SSPT="
							+ (((port.port[0] & 0xFF) << 8) | (port.port[1] & 0xFF))
							+ ";" + "DIP=" + port.strIp + ";" + "DPT="
							+ (((port.sizeField[0] & 0xFF) << 8) | (port.sizeField[1] & 0xFF))
							+ ";";
				} else if (portData.nViewerConType == 3) {
					portData.proxyString = "VCT=3;" + "MSIP=" + port.portText
							+ ";" + "MSPT="
							+ (((port.reserved[0] & 0xFF) << 8) | (port.reserved[1] & 0xFF))
							+ ";" + "SSIP="
							+ port.gatewayText + ";" + "SSPT="
							+ (((port.port[0] & 0xFF) << 8) | (port.port[1] & 0xFF))
							+ ";" + "DIP=" + port.strIp + ";" + "DPT="
							+ (((port.sizeField[0] & 0xFF) << 8) | (port.sizeField[1] & 0xFF))
							+ ";";
				}

				oos.writeObject(portData);
			}
			oos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
			// A null result tells startClient to report "Fail to connect" and start nothing.
			fileName = null;
		}
		return fileName;
	}

	/**
	 * Builds the command line (base java command, group type name, packed argument, IP), writes
	 * the config file and launches the process, all while holding the clients lock. Returns the
	 * new session, or null when the config file or exec fails.
	 */
	private ClientSession startClient(DeviceEntry dentry, boolean waitIfNoSpace) {
		ClientSession cs = null;
		ConnectionSession cgroup = dentry.getSession();
		try {
			synchronized (clients) {
				// Without waitIfNoSpace and with the list at maxClients, the oldest client (index
				// 0) is stopped and removed, and then 500 ms pass; with waitIfNoSpace nothing is
				// evicted, so the count can go past the cap.
				if (!waitIfNoSpace && clients.size() >= maxClients) {
					((ClientSession) clients.remove(0)).sendStop();
					ByteUtil.sleep(500);
				}

				Runtime rt = Runtime.getRuntime();
				String params[] = new String[ClientPaths.javaCommandLine.length + 3];
				for (int i = 0; i < ClientPaths.javaCommandLine.length; i++) {
					params[i] = ClientPaths.javaCommandLine[i];
				}

				params[ClientPaths.javaCommandLine.length] = cgroup.getTypeName();
				// A random id in [0, 0x1000000) names the config file ("BCC"+id), starts the
				// packed argument and identifies the session.
				int id = (int) (Math.random() * 0x1000000);
				// write a config file
				String configFile = writeConfigFile(dentry, "" + id);
				if (configFile == null) {
					CC2000Agent.frameManager.setStatusText("Fail to connect " + cgroup.getIp()
							+ " .");
					return null;
				}

				// Format is id-dongleHex-deviceListFile-c-configFile-e-tokenHex, so saveDeviceList
				// must already have set deviceListFileName.
				params[ClientPaths.javaCommandLine.length + 1] = ""
						+ id
						+ "-"
						+ DataConversion
								.convertBytes2HexString(dentry.getPort().dongleId)
						+ "-" + ClientPaths.deviceListFileName + "-c-" + configFile
						+ "-e-" + Integer.toHexString(ByteUtil.readInt(tokenBytes, 0));
				params[ClientPaths.javaCommandLine.length + 2] = cgroup.getIp();

				for (int i = 0; i < params.length; i++) {
					CC2000Agent.logObject("parameter " + params[i]);
				}
				Process p = rt.exec(params);
				cs = new ClientSession(p, id, dentry, params[ClientPaths.javaCommandLine.length]);
				clients.add(cs);
				// The notifier is handed the live vector itself, so it sees later additions and
				// removals.
				clientNotifier.setSessions(clients);
				CC2000Agent.logObject("new client: "
						+ params[ClientPaths.javaCommandLine.length] + ":-->"
						+ params[ClientPaths.javaCommandLine.length + 1]);
				CC2000Agent.frameManager.setStatusText("Connecting device "
						+ cgroup.getIp() + " ...");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cs;
	}

	/**
	 * Concatenates getBytes() of each entry's port. The buffer grows in 2048-byte steps: 2000
	 * bytes used plus a 100-byte port raises the trigger from 2048 to 4096. Returns an
	 * exact-length copy, or null for no entries.
	 */
	private byte[] joinDeviceBytes(Object[] entries) {
		byte result[];
		if (entries.length <= 0)
			return null;
		byte buffer[] = new byte[2048];
		int trigger = 2048;
		int i = 0;
		for (int j = 0; j < entries.length; j++) {
			DeviceEntry dentry = (DeviceEntry) entries[j];
			byte[] dp = dentry.getPort().getBytes();
			if (trigger < i + dp.length) {
				while (trigger < i + dp.length)
					trigger += 2048;
				byte[] grown = new byte[trigger];
				System.arraycopy(buffer, 0, grown, 0, buffer.length);
				buffer = grown;
			}
			System.arraycopy(dp, 0, buffer, i, dp.length);
			i += dp.length;
		}

		result = new byte[i];
		System.arraycopy(buffer, 0, result, 0, i);
		return result;
	}

	/**
	 * Same concatenation as joinDeviceBytes, but it takes a Vector of AgentDevicePort directly.
	 */
	private byte[] joinPortBytes(Vector v) {
		byte result[];
		if (v.size() <= 0)
			return null;
		byte buffer[] = new byte[2048];
		int trigger = 2048;
		int i = 0;
		for (int j = 0; j < v.size(); j++) {
			AgentDevicePort dp = (AgentDevicePort) v.elementAt(j);
			byte dpb[] = dp.getBytes();
			if (trigger < i + dpb.length) {
				while (trigger < i + dpb.length)
					trigger += 2048;
				byte[] grown = new byte[trigger];
				System.arraycopy(buffer, 0, grown, 0, buffer.length);
				buffer = grown;
			}
			System.arraycopy(dpb, 0, buffer, i, dpb.length);
			i += dpb.length;
		}

		result = new byte[i];
		System.arraycopy(buffer, 0, result, 0, i);
		return result;
	}

	/**
	 * Searches for a client, other than except, that already serves the entry's device. A client
	 * at the same IP matches only when it belongs to the same group and, for supported groups, has
	 * the same sizeField, and that match ends the search. A client at another IP whose label
	 * equals the group's type name, and whose group index is 0 or less, becomes a candidate, but a
	 * later client can replace it.
	 */
	private ClientSession findClientFor(DeviceEntry dentry, ClientSession except) {
		ClientSession cs = null;
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				ClientSession next = (ClientSession) clients.elementAt(i);
				if (except == null || next != except) {
					DeviceEntry clientEntry = next.getPort();
					if (ByteKey.arraysEqual(clientEntry.getPort().ipAddr,
							dentry.getPort().ipAddr)) {
						if (!clientEntry.getSession().isSupported()
								|| ByteKey.arraysEqual(clientEntry.getPort().sizeField,
										dentry.getPort().sizeField)) {
							if (clientEntry.getSession() == dentry.getSession()) {
								cs = next;
								break;
							}
						}
					} else if ((next.getLabel().equals(dentry.getSession()
							.getTypeName()))
							&& (clientEntry.getSession().getIndex() <= 0)) {
						cs = next;
					}
				}
			}

			// A found client that has not acked is stopped and dropped, so the caller starts a new
			// process instead.
			if (cs != null && !cs.isAcked()) {
				clients.remove(cs);
				cs.sendStop();
				cs = null;
			}
		}
		return cs;
	}

	/**
	 * Returns the group after the given one in deviceGroups, or null when the group is last or not
	 * in the list.
	 */
	private ConnectionSession nextDeviceGroup(Object group) {
		int index = deviceGroups.indexOf(group);
		ConnectionSession ds = null;
		if (index < 0)
			return ds;
		index++;
		if (index < deviceGroups.size()) {
			ds = (ConnectionSession) deviceGroups.elementAt(index);
		}
		return ds;
	}

	/**
	 * offset is a one-element array so that parseFields advances a cursor shared with the caller.
	 * Entries are read while at least MIN_PACKET_LENGTH bytes remain, get running indexes from 0,
	 * and are grouped by IP alone.
	 */
	public void parseDeviceList(byte[] buf, int[] offset, int length) {
		int idx = 0;
		int first = offset[0];
		while (offset[0] + AgentDevicePort.MIN_PACKET_LENGTH <= first + length) {

			AgentDevicePort portInfo = new AgentDevicePort();
			portInfo.parseFields(buf, offset, first + length);
			// An entry whose parsing ran past the end of the data is dropped.
			if (offset[0] > first + length)
				break;

			DeviceEntry dentry = new DeviceEntry(portInfo, idx);
			idx++;

			slotsByDongleId.put(new ByteKey(portInfo.dongleId), dentry);
			ConnectionSession cgroup = (ConnectionSession) deviceGroupsByIp
					.get(new ByteKey(portInfo.ipAddr));
			if (cgroup == null) {
				cgroup = new ConnectionSession(portInfo.ipAddr,
						portInfo.mode[0] & 0xFF);
				deviceGroupsByIp.put(new ByteKey(portInfo.ipAddr), cgroup);
				deviceGroups.add(cgroup);
			}
			cgroup.addDevice(dentry);
			dentry.setSession(cgroup);
		}

	}

	/**
	 * Parses one device from the cursor. It returns -1 with the cursor unchanged when the cursor
	 * is already at or past end, and 0 otherwise.
	 */
	public int parseDevice(byte[] buf, int[] offset, int end) {
		if (initialized) {
			reset();
			initialized = false;
		}
		int first = offset[0];
		if (offset[0] >= end) {
			offset[0] = first;
			return -1;
		}
		AgentDevicePort portInfo = new AgentDevicePort();
		portInfo.parseFields(buf, offset, end);

		DeviceEntry dentry = new DeviceEntry(portInfo, null);
		slotsByDongleId.put(new ByteKey(portInfo.dongleId), dentry);

		ByteKey key = new ByteKey(portInfo.ipAddr);
		// For KN1000 or CN8000 modules whose mode byte is at least 100, the group key is the IP
		// plus the last dongle byte (a 4-byte IP gives a 5-byte key), so units behind one address
		// form separate groups.
		if ((dentry.getPort().moduleName.indexOf("KN1000") >= 0
				|| dentry.getPort().moduleName.indexOf("CN8000") >= 0)
				&& portInfo.mode[0] >= 100) {
			// group by ip address plus the last dongle id byte
			byte[] newKey = new byte[portInfo.ipAddr.length + 1];
			System.arraycopy(portInfo.ipAddr, 0, newKey, 0, portInfo.ipAddr.length);
			newKey[newKey.length - 1] = portInfo.dongleId[portInfo.dongleId.length - 1];
			key = new ByteKey(newKey);
		}

		ConnectionSession cgroup = (ConnectionSession) deviceGroupsByIp
				.get(key);
		if (cgroup == null) {
			cgroup = new ConnectionSession(portInfo.ipAddr,
					portInfo.mode[0] & 0xFF);
			deviceGroupsByIp.put(key, cgroup);
			deviceGroups.add(cgroup);
		}
		cgroup.addDevice(dentry);
		dentry.setSession(cgroup);

		return 0;
	}

	/**
	 * Copies at most 16 bytes. An id shorter than 16 bytes leaves the remaining bytes as zero, or
	 * as they were after an earlier call.
	 */
	public void setSessionKey(byte dongleId[]) {
		if (sessionKey == null)
			sessionKey = new byte[16];
		int len = dongleId.length < 16 ? dongleId.length : 16;
		System.arraycopy(dongleId, 0, sessionKey, 0, len);
	}

	public byte[] getSessionKey() {
		return sessionKey;
	}

	/**
	 * Puts the current group first and the other groups after it in list order.
	 */
	public ConnectionSession[] getDeviceGroups() {
		ConnectionSession[] array = new ConnectionSession[deviceGroups.size()];
		array[0] = getCurrentGroup();
		int index = 1;
		ConnectionSession ds = null;
		for (int i = 0; i < deviceGroups.size(); i++) {
			ds = (ConnectionSession) deviceGroups.elementAt(i);
			if (ds != array[0])
				array[index++] = ds;
		}

		return array;
	}

	/**
	 * Falls back to the first device of the first group when sessionKey maps to no entry.
	 */
	public DeviceEntry getCurrentDevice() {
		DeviceEntry dentry = (DeviceEntry) slotsByDongleId.get(new ByteKey(
				sessionKey));
		if (dentry == null) {
			ConnectionSession ds = (ConnectionSession) deviceGroups
					.elementAt(0);
			Vector v = ds.getDevices();
			dentry = (DeviceEntry) v.elementAt(0);
		}
		return dentry;
	}

	public byte[] getDongleId() {
		return getCurrentDevice().getPort().dongleId;
	}

	public ConnectionSession getCurrentGroup() {
		return getCurrentDevice().getSession();
	}

	public Vector getGroups() {
		return deviceGroups;
	}

	public void setToolBar(OSDToolBarData toolbarData) {
		if (uiData == null)
			uiData = new ChangePortUIData();
		uiData.toolBar = toolbarData;
	}

	public void setHotKeyBlade(String hotKeyBladeServer,
			String strBladeNumberList) {
		if (uiData == null)
			uiData = new ChangePortUIData();
		uiData.hotKeyBladeServer = hotKeyBladeServer;
		uiData.strBladeNumberList = strBladeNumberList;
	}

	/**
	 * Runs once per parsed list. Slots are numbered before the list file is written, old clients
	 * are stopped before a new one starts, and applyHotKey runs before startClient so the config
	 * file carries the current device's hot-key data.
	 */
	public void initialize() {
		if (!initialized) {
			flattenSlots();
			saveDeviceList();
			initialized = true;
			removeAllClients();
			DeviceEntry entry = getCurrentDevice();
			applyHotKey(entry.getPort());

			startClient(entry, false);
		}
	}

	/**
	 * Appends to flatSlots and numbers the entries from 0; only reset clears the list, and reset
	 * runs when parseDevice starts a new list.
	 */
	private void flattenSlots() {
		int index = 0;
		for (int i = 0; i < deviceGroups.size(); i++) {
			ConnectionSession ds = (ConnectionSession) deviceGroups.elementAt(i);
			Vector v = ds.getDevices();
			for (int j = 0; j < v.size(); j++) {
				DeviceEntry dentry = (DeviceEntry) v.elementAt(j);
				dentry.setSlot(index);
				flatSlots.add(dentry);
				index++;
			}
		}

	}

	public byte[] getAllPortBytes() {
		Vector allDevices = new Vector();
		for (int i = 0; i < deviceGroups.size(); i++) {
			ConnectionSession ds = (ConnectionSession) deviceGroups.elementAt(i);
			Vector v = ds.getDevices();
			for (int j = 0; j < v.size(); j++) {
				DeviceEntry dentry = (DeviceEntry) v.elementAt(j);
				allDevices.add(dentry.getPort());
			}
		}
		return joinPortBytes(allDevices);
	}

	/**
	 * Returns -1 when no device has this dongle id; otherwise it connects and returns 0.
	 */
	public int routeToDevice(byte[] dongleId, ClientSession except) {
		DeviceEntry entry = (DeviceEntry) slotsByDongleId.get(new ByteKey(
				dongleId));
		if (entry == null) {
			return -1;
		} else {
			connectDevice(entry, except);
			return 0;
		}
	}

	/**
	 * Reuses a client that already serves the device: while the worker is paused it sends only the
	 * display size, and otherwise it switches the client's port. When no client fits, it starts
	 * one and may evict the oldest. Always returns 0.
	 */
	private int connectDevice(DeviceEntry entry, ClientSession except) {
		int result = 0;
		boolean paused;
		synchronized (worker) {
			paused = worker.paused;
		}
		ClientSession target = findClientFor(entry, except);
		if (target == null) {
			startClient(entry, false);
		} else {
			if (paused) {
				target.sendDisplaySize(entry);
			} else {
				target.changePort(entry);
			}
		}
		return result;
	}

	/**
	 * Sends the frame to every client except the one whose clientId equals key.
	 */
	public void broadcastToClients(int key, int length, int frameType,
			byte[] dongleId) {
		synchronized (clients) {
			Object[] array = clients.toArray();
			for (int i = 0; i < array.length; i++) {
				ClientSession cs = (ClientSession) array[i];
				if (cs.clientId != key) {
					cs.send(length, frameType, dongleId);
				}
			}
		}
	}

	/**
	 * Marks closing first so that removeClient leaves the OSD alone. It then saves video settings,
	 * deletes the list file, stops the timer and the agent, sends frame type 3 to each client and
	 * removes it, and disposes the frames. When the server closed the link, a modal message is
	 * shown before exit, and any exception still ends in System.exit(0).
	 */
	public void shutdown() {
		try {
			closing = true;
			VSDataStore.save(OsdToolBar.videoSetting);
			deleteTempFile();

			timer.cancel();
			if (AgentClient.getInstance() != null) {
				AgentClient.getInstance().stop();
			}
			synchronized (clients) {
				Object[] array = clients.toArray();
				for (int i = 0; i < array.length; i++) {
					ClientSession cs = (ClientSession) array[i];
					try {
						cs.send(0, 3, null);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// removeClient takes the clients lock again; Java monitors are reentrant, so
					// this call does not block.
					removeClient(cs);
				}
			}
			CC2000Agent.frameManager.disposeAll();
			if (AgentClient.getInstance() != null
					&& AgentClient.getInstance().isClosedByServer()) {
				CC2000Agent.frameManager.getOsdFrame().setVisible(true);
				CC2000Agent.frameManager.setStatusText("System Closed!");
				JOptionPane.showMessageDialog(CC2000Agent.frameManager.getOsdFrame(),
						"Connection is closed by server.", "Message",
						JOptionPane.WARNING_MESSAGE, ResourceImages
								.loadImageIcon("logo.jpg"));
			}
			CC2000Agent.logObject("exit");
			System.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Sends the access data to ready clients; returns 0.
	 */
	public int sendPortAccess(PortAccessData portAccessData) {
		Object[] snapshot;
		synchronized (clients) {
			snapshot = clients.toArray();
		}
		if (snapshot == null)
			return -1;
		for (int i = 0; i < snapshot.length; i++) {
			ClientSession cs = (ClientSession) snapshot[i];
			if (cs.isReady()) {
				cs.sendData(portAccessData);
			}
		}
		return 0;
	}

	/**
	 * When a ready client is removed outside shutdown and no ready client remains, the OSD is
	 * shown so the user has a window.
	 */
	public void removeClient(ClientSession cs) {
		synchronized (clients) {
			clients.remove(cs);
			if (!closing && cs.isReady()) {
				Object[] array = clients.toArray();
				boolean anyReady = false;
				for (int i = 0; i < array.length; i++) {
					anyReady = ((ClientSession) array[i]).isReady();
					if (anyReady)
						break;
				}
				if (!anyReady)
					CC2000Agent.frameManager.setOsdVisible(true);
			}
		}
	}

	public void deleteTempFile() {
		try {
			File file = new File(ClientPaths.tmpDir, ClientPaths.deviceListFileName);
			file.delete();
		} catch (Exception ex) {
			CC2000Agent.logObject("Close System.");
		}
	}

	/**
	 * Makes room for count groups starting at index start; returns -1 when count is above
	 * maxClients. The projected total is the running clients plus the groups with no client.
	 * Example: cap 16, 14 running, 4 groups of which 1 is served gives 17, so one client that
	 * serves none of those groups is stopped, the oldest first.
	 */
	public int balanceClients(int start, int count) {
		if (count > maxClients) {
			return -1;
		} else {
			synchronized (clients) {
				int clientCount = clients.size();
				boolean[] needed = new boolean[clientCount];
				for (int i = 0; i < clientCount; i++) {
					needed[i] = false;
				}
				int clientsNeeded = 0;
				for (int i = 0; i < count; i++) {
					ClientSession cs = findClientByGroup((ConnectionSession) deviceGroups
							.elementAt(i + start));
					if (cs != null) {
						int idx = clients.indexOf(cs);
						if (idx < 0) {
							CC2000Agent.logObject("Strange client not in the list.");
							continue;
						}
						needed[idx] = true;
						clientsNeeded++;
					}
				}
				// running clients plus the clients still to be started
				clientsNeeded = clientCount + (count - clientsNeeded);
				CC2000Agent.logObject("clientsNeeded = " + clientsNeeded);
				if (clientsNeeded > maxClients) {
					int extra = clientsNeeded - maxClients;
					int removed = 0;
					Object[] snapshot = clients.toArray();
					for (int i = 0; i < snapshot.length; i++) {
						if (!needed[i]) {
							CC2000Agent.logObject("remove: " + i);
							clients.remove(snapshot[i]);
							((ClientSession) snapshot[i]).sendStop();
							removed++;
							if (removed >= extra)
								break;
						}
					}
                }
			}
		}
		return 0;
	}

	/**
	 * Starts a client with waitIfNoSpace true when none serves the group, so nothing is evicted.
	 */
	public ClientSession getClientFor(ConnectionSession cgroup) {
		ClientSession cs = findClientByGroup(cgroup);
		if (cs == null) {
			DeviceEntry dentry = (DeviceEntry) cgroup.getDevices()
					.elementAt(0);
			cs = startClient(dentry, true);
		}
		return cs;
	}

	/**
	 * Matches by IP bytes only and returns the first client found, or null.
	 */
	public ClientSession findClientByGroup(ConnectionSession cgroup) {
		ClientSession cs = null;
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				ClientSession next = (ClientSession) clients.elementAt(i);
				if (ByteKey.arraysEqual(next.getPort().getPort().ipAddr,
						cgroup.getIpBytes())) {
					cs = next;
					break;
				}
			}
		}
		return cs;
	}

	/**
	 * One entry per group in list order; an entry is null when starting that group's client
	 * failed.
	 */
	public Vector getClientsForGroups() {
		Vector v = new Vector();
		ClientSession cs;
		for (int i = 0; i < deviceGroups.size(); i++) {
			ConnectionSession cgroup = (ConnectionSession) deviceGroups
					.elementAt(i);
			cs = findClientByGroup(cgroup);
			if (cs == null) {
				DeviceEntry dentry = (DeviceEntry) cgroup.getDevices()
						.elementAt(0);
				cs = startClient(dentry, true);
			}
			v.add(cs);
		}

		return v;
	}

	/**
	 * Moves to the next device: the next device in the same group, else the first device of the
	 * next group, wrapping to the first group. A null entry, or a single group, gives the first
	 * device of the first group.
	 */
	public DeviceEntry selectDevice(DeviceEntry entry) {

		DeviceEntry next = null;
		if (entry != null) {
			next = entry.getSession().nextDevice(entry);
		}
		if (next == null) {
			if (deviceGroups.size() <= 1) {
				ConnectionSession ds = (ConnectionSession) deviceGroups
						.elementAt(0);
				next = (DeviceEntry) ds.getDevices().elementAt(0);
			} else {
				ConnectionSession ds = null;

				if (entry != null) {
					ds = nextDeviceGroup(entry.getSession());
				}
				if (ds == null) {
					ds = (ConnectionSession) deviceGroups.elementAt(0);
				}
				next = (DeviceEntry) ds.getDevices().elementAt(0);
			}
		}
		applyHotKey(next.getPort());
		connectDevice(next, null);

		return next;
	}

	/**
	 * When both values are present, only the first blade number is kept: "3,5,7" becomes "3".
	 */
	public void applyHotKey(DevicePort portInfo) {
		String hotKeyBladeServer = portInfo.hotKeyBladeServer;
		String strBladeNumberList = portInfo.strBladeNumberList;
		if (hotKeyBladeServer != null && strBladeNumberList != null) {
			String tokens[] = strBladeNumberList.split(",");
			strBladeNumberList = tokens[0];
		}
		setHotKeyBlade(hotKeyBladeServer, strBladeNumberList);
	}

	/**
	 * Does nothing when the state is unchanged. Activation starts the worker if needed, clears its
	 * pending device, sets a 5000 ms poll interval and wakes it; running is cleared either way.
	 */
	public void setActive(boolean activate) {
		if (active == activate)
			return;
		active = activate;
		scanPaused = false;
		running = false;
		synchronized (worker) {
			if (!workerStarted) {
				worker.start();
				workerStarted = true;
			}
			if (activate) {
				worker.ready = true;
				worker.stopped = false;
				worker.setPendingRequest(null);
				worker.setPollIntervalMs(5000);
				worker.notify();
			} else {
				worker.ready = false;
			}
			worker.paused = false;
		}
	}

	/**
	 * Works only in running mode. It steps from the pending slot by delta with wrap-around: slot
	 * 0, delta -1 and 5 slots give -1 % 5 = -1, plus 5 = 4.
	 */
	public void switchDevice(int delta) {
		if (!running)
			return;
		synchronized (worker) {
			int index = (worker.getPendingRequest().getSlot() + delta) % flatSlots.size();
			if (index < 0) {
				index += flatSlots.size();
			}
			if (index < 0) {
				index = 0;
			}
			if (index >= flatSlots.size()) {
				index = flatSlots.size() - 1;
			}
			DeviceEntry devEnt = (DeviceEntry) flatSlots.elementAt(index);
			worker.setPendingRequest(devEnt);
		}
	}

	/**
	 * Resets clientOpened and starts or stops running mode with the pending device cleared.
	 */
	public void setRunning(boolean run) {
		if (running == run)
			return;
		clientOpened = false;
		startSession(run, true, null);
	}

	/**
	 * Running mode sets a 60000 ms poll interval. flag1 clears the pending device; otherwise a
	 * non-null dRemoved becomes pending. The worker is woken only if it was not already ready, and
	 * paused follows run, so connectDevice only resends display size while running.
	 */
	public void startSession(boolean run, boolean flag1, DeviceEntry dRemoved) {
		running = run;
		scanPaused = false;
		active = false;
		synchronized (worker) {
			if (!workerStarted) {
				worker.start();
				workerStarted = true;
			}
			if (run) {
				boolean wasEnabled = worker.ready;
				worker.ready = true;
				worker.stopped = false;
				if (flag1) {
					worker.setPendingRequest(null);
				} else if (dRemoved != null) {
					worker.setPendingRequest(dRemoved);
				}
				worker.setPollIntervalMs(60000);
				if (!wasEnabled) {
					worker.notify();
				}
			} else {
				worker.ready = false;
			}
			worker.paused = run;
		}
	}

	/**
	 * Works only in active mode; it mirrors paused into worker.stopped and scanPaused, then wakes
	 * the worker.
	 */
	public void setWorkerPaused(boolean paused) {
		if (!active)
			return;
		synchronized (worker) {
			if (!workerStarted) {
				worker.start();
				workerStarted = true;
			}
			worker.stopped = paused;
			scanPaused = paused;
			worker.notify();
		}
	}

	public void onClientClosed(byte[] buf) {
		if (active) {
			synchronized (worker) {
				if (workerStarted && worker.ready) {
				}
			}
		}
		// Outside running mode, a closed client hides the main window and the OSD.
		if (!running) {
			notifyState(false);
			CC2000Agent.frameManager.setOsdVisible(false);
		}
	}

	/**
	 * In running mode, an opened client wakes the worker, shows the main window and sets
	 * clientOpened.
	 */
	public void onClientOpened(byte[] buf) {
		if (running) {
			synchronized (worker) {
				if (workerStarted && worker.ready) {
					worker.notify();
				}
			}
			notifyState(true);
			clientOpened = true;
		}
	}

	/**
	 * The byte 16 bytes past index chooses system macros (0) or user macros (any other value);
	 * both use option 3.
	 */
	public Object buildMacroData(byte[] buf, int index) {
		byte macroType = buf[index + 0x10];
		EncMacroData data = new EncMacroData();
		if (macroType == 0) {
			data.option = 3;
			data.bUserMacro = 0; // system macro
			data.SysUserMacroList = AgentClient.getInstance().getSysMacros();
		} else {
			data.option = 3;
			data.bUserMacro = 1; // user macro
			data.SysUserMacroList = AgentClient.getInstance().getUserMacros();
		}
		return data;
	}

	/**
	 * Forwards the macro type to the agent through sendPasswordWithFlag.
	 */
	public void setMacroType(byte macroType) {
		AgentClient.getInstance().sendPasswordWithFlag(macroType);
	}

	/**
	 * Builds a system-macro message and sends it to every ready client.
	 */
	public int sendSystemMacros() {
		EncMacroData data = new EncMacroData();
		data.option = 3;
		data.bUserMacro = 0; // system macro
		data.SysUserMacroList = AgentClient.getInstance().getSysMacros();
		return sendMacro(data);
	}

	/**
	 * Builds a user-macro message and sends it to every ready client.
	 */
	public int sendUserMacros() {
		EncMacroData data = new EncMacroData();
		data.option = 3;
		data.bUserMacro = 1; // user macro
		data.SysUserMacroList = AgentClient.getInstance().getUserMacros();
		return sendMacro(data);
	}

	/**
	 * Passes the string to every ready client; returns 0.
	 */
	public int sendString(String s) {
		Object snapshot[];
		synchronized (clients) {
			snapshot = clients.toArray();
		}
		if (snapshot == null)
			return -1;
		for (int i = 0; i < snapshot.length; i++) {
			ClientSession cs = (ClientSession) snapshot[i];
			if (cs.isReady())
				cs.setValue(s);
		}

		return 0;
	}

	private int sendMacro(EncMacroData obj) {
		Object snapshot[];
		synchronized (clients) {
			snapshot = clients.toArray();
		}
		if (snapshot == null)
			return -1;
		for (int i = 0; i < snapshot.length; i++) {
			ClientSession cs = (ClientSession) snapshot[i];
			if (cs.isReady())
				cs.sendObject(obj);
		}

		return 0;
	}

	/**
	 * Deserializes an EncMacroData from the buffer and hands it to the agent; returns the agent's
	 * result, or 0 when an exception occurs.
	 */
	public int receiveMacro(byte buf[], int offset, int length) {
		int result = 0;
		try {
			EncMacroData emd = (EncMacroData) DataConversion.getObject(buf,
					offset, length);
			result = AgentClient.getInstance().sendMacroData(emd);
		} catch (Exception ex) {
			ex.printStackTrace();
			ByteUtil.stackTraceOf(ex);
		}
		return result;
	}

	public boolean isRunning() {
		return running;
	}

	public void setFrame(JFrame frame) {
		this.frame = frame;
	}

	/**
	 * Passes clientOpened along so the frame manager knows whether a client window is already
	 * open.
	 */
	public void notifyState(boolean visible) {
		CC2000Agent.frameManager.setMainWindowVisible(visible, clientOpened);
	}

	/**
	 * Copies four bytes from buf; the first pair and the second pair are each read big-endian:
	 * {0x01, 0x02, 0x00, 0x10} gives setPosition(258, 16).
	 */
	public void updateSessionId(byte buf[], int offset) {
		System.arraycopy(buf, offset, tokenBytes, 0, 4);
		if (tokenBytes != null) {
			int high = ((tokenBytes[0] & 0xFF) << 8)
					| (tokenBytes[1] & 0xFF);
			int low = ((tokenBytes[2] & 0xFF) << 8)
					| (tokenBytes[3] & 0xFF);
			CC2000Agent.frameManager.setPosition(high, low);
		}
	}

	/**
	 * In full screen both coordinates are 0xFFFF; otherwise the main window's location is used.
	 * Each coordinate becomes two big-endian bytes cut to 16 bits: x = 300 gives 0x01, 0x2C.
	 */
	public byte[] getCursorBytes() {
		Point center;
		if (CC2000Agent.frameManager.fullScreenActive) {
			center = new Point(0x0000FFFF, 0x0000FFFF);
		} else {
			center = CC2000Agent.frameManager.getMainLocation();
		}

		byte result[] = new byte[4];
		result[0] = (byte) ((center.x >> 8) & 0x000000FF);
		result[1] = (byte) (center.x & 0x000000FF);
		result[2] = (byte) ((center.y >> 8) & 0x000000FF);
		result[3] = (byte) (center.y & 0x000000FF);
		return result;
	}

	/**
	 * UI data in the message replaces local placement, uiData and the frame bounds. Code 0 shows
	 * the text and removes the client, code 1 shows the text and the OSD, and other codes are only
	 * logged.
	 */
	public void handleClientError(ClientSession cs, ErrorMsgData emd) {
		if (cs == null)
			return;
		if (emd == null)
			return;
		CC2000Agent.logObject("-->" + cs.clientId + ": " + emd.msg);
		ErrorMsgUIData msgUIData = emd.msgUIData;
		if (msgUIData != null) {
			showLabel = msgUIData.bShowLabel;
			labelX = msgUIData.nLabelX;
			labelY = msgUIData.nLabelY;
			osdShown = msgUIData.bShowOSD;
			osdX = msgUIData.nOSDX;
			osdY = msgUIData.nOSDY;
			uiData = msgUIData.uiData;
			CC2000Agent.frameManager.setPositionAndSize(msgUIData.nFrmX, msgUIData.nFrmY,
					msgUIData.nFrmW, msgUIData.nFrmH);
			CC2000Agent.frameManager.applyToolBarData(uiData);
		}
		if (emd.nCode == 0) {
			CC2000Agent.frameManager.setStatusText(emd.msg);
			removeClient(cs);
		} else if (emd.nCode == 1) {
			CC2000Agent.frameManager.setStatusText(emd.msg);
			CC2000Agent.frameManager.setOsdVisible(true);
		}
	}

	public void loadUiData(byte buf[], int offset) {
		loadUiDataFrom(buf, offset, false);
	}

	/**
	 * Layout: 1 byte showLabel, 2 bytes labelX, 2 labelY, 1 osdShown, 2 osdX, 2 osdY (10 bytes),
	 * then a serialized ChangePortUIData up to the end of the buffer. When deserialization fails,
	 * the placement values are already updated and uiData stays as it was.
	 */
	public void loadUiDataFrom(byte buf[], int offset, boolean applyBounds) {
		OsdToolBar.videoSetting = VSDataStore
				.load(false);
		showLabel = buf[offset++] != 0;
		labelX = ByteUtil.readShort(buf, offset);
		offset += 2;
		labelY = ByteUtil.readShort(buf, offset);
		offset += 2;
		osdShown = buf[offset++] != 0;
		osdX = ByteUtil.readShort(buf, offset);
		offset += 2;
		osdY = ByteUtil.readShort(buf, offset);
		offset += 2;
		try {
			uiData = (ChangePortUIData) DataConversion.getObject(buf, offset,
					buf.length - offset);
			if (applyBounds) {
				CC2000Agent.frameManager.setPositionAndSize(uiData.nFrmX, uiData.nFrmY,
						uiData.nFrmW, uiData.nFrmH);
				CC2000Agent.frameManager.applyToolBarData(uiData);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Bit 0 follows active, and bit 1 follows scanPaused while active; leaving active mode clears
	 * bit 0 but leaves bit 1 as it was.
	 */
	private void updateFlags() {
		ChangePortUIData data = uiData;
		if (data != null) {
			if (active) {
				data.nFlags |= 1;
				if (scanPaused)
					data.nFlags |= 2;
				else
					data.nFlags = data.nFlags & ~2;
			} else {
				data.nFlags = data.nFlags & ~1;
			}
		}
	}

	/**
	 * Serializes uiData after refreshing its flags; returns null on failure.
	 */
	public byte[] getUiDataBytes() {
		ChangePortUIData data = uiData;
		updateFlags();
		byte result[] = null;
		try {
			result = DataConversion.getBytes(data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Fourteen bytes: 4 cursor bytes, then the same 10-byte placement layout that loadUiDataFrom
	 * reads, followed by serialized uiData. Returns null when serialization fails.
	 */
	public byte[] getUiStateBytes() {
		byte stateSizeBuf[] = new byte[14];
		int i = 0;
		byte cursorBuf[] = getCursorBytes();
		System.arraycopy(cursorBuf, 0, stateSizeBuf, i, 4);
		i += 4;
		stateSizeBuf[i++] = (byte) (showLabel ? 1 : 0);
		ByteUtil.writeShort(stateSizeBuf, i, (short) labelX);
		i += 2;
		ByteUtil.writeShort(stateSizeBuf, i, (short) labelY);
		i += 2;
		stateSizeBuf[i++] = (byte) (osdShown ? 1 : 0);
		ByteUtil.writeShort(stateSizeBuf, i, (short) osdX);
		i += 2;
		ByteUtil.writeShort(stateSizeBuf, i, (short) osdY);
		i += 2;
		ChangePortUIData data = uiData;
		updateFlags();
		byte[] uiDataBuf = null;
		try {
			uiDataBuf = DataConversion.getBytes(data);
			byte[] resultBuf = new byte[uiDataBuf.length + stateSizeBuf.length];
			System.arraycopy(stateSizeBuf, 0, resultBuf, 0, stateSizeBuf.length);
			System.arraycopy(uiDataBuf, 0, resultBuf, stateSizeBuf.length,
					uiDataBuf.length);
			return resultBuf;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
