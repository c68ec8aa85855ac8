package aten.CC2000Agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import aten.ByteUtil;
import aten.DevicePort;
import aten.PipeProcess;
import aten.StandIns;
import aten.ViewerState;
import aten.Macro.EncMacroData;
import aten.Macro.MacroData;
import aten.Macro.MacroManager;
import aten.Macro.SysMacro;
import aten.Macro.UserMacro;
import aten.Setting.SettingsHolder;
import aten.component.FrameManager;
import aten.device.PacketReader;
import aten.device.PortMenuManager;
import aten.utils.ButtonLabel;
import aten.utils.TimedMessageLabel;
import aten.utils.Data.DataConversion;
import aten.utils.Data.ViewerIniData;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The relays between the server and a viewer: macros, port access and the
 * settings a viewer keeps. The server is the stand-in; the agent's AgentClient,
 * ClientManager and ClientSession and the viewer's PacketReader, ViewerConnection and
 * PortMenuManager run in this JVM, joined by pipes in place of the viewer process.
 */
public class ViewerRelayTest
{
	/**
	 * The same ID goes to the viewer's ViewerConnection and PacketReader and to the agent's
	 * ClientSession, so both ends of the pipe use one client id.
	 */
	static final int ID = 0x123456;
	static StandIns.Program server;
	static ClientSession session;
	static aten.device.ViewerConnection viewer;
	/**
	 * The only connection handed to the PacketReader; closeAndStartAgain watches its closed flag.
	 */
	static Device device = new Device();
	static JMenu menu;
	/**
	 * Last text the viewer's side panel got through showTimed, or null until one is shown; the
	 * slot test waits on it.
	 */
	static String sideMessage = null;

	/** The viewer's KVM connection: it only keeps the port it is connected to. */
	static class Device implements aten.ViewerConnection
	{
		/**
		 * The 16-byte dongle id and 8-byte port id last passed to authenticate.
		 */
		byte[] did = new byte[16], pid = new byte[8];
		/**
		 * Volatile so the polling loop in closeAndStartAgain reads the latest value.
		 */
		volatile boolean closed = false;

		/**
		 * Copies the stored ids into the caller's arrays, which need room for 16 and 8 bytes, and
		 * returns 0; synchronized with authenticate so a copy never mixes two ports.
		 */
		public synchronized int sendKeys(byte[] dongleId, byte[] portId)
		{
			System.arraycopy(did, 0, dongleId, 0, 16);
			System.arraycopy(pid, 0, portId, 0, 8);
			return 0;
		}

		/**
		 * Keeps only the ids, cloned so later changes to the caller's arrays leave them as they
		 * are; pos, blade and slot are ignored.
		 */
		public synchronized void authenticate(byte[] dongleId, byte[] portId, byte[] pos, String blade, String slot)
		{
			did = dongleId.clone();
			pid = portId.clone();
		}

		public void transfer(byte[] dongleId, byte[] portId, int width, int height)
		{
		}

		public void setEncryption(boolean show, byte[] pos)
		{
		}

		public byte[] getPayload()
		{
			return new byte[4];
		}

		public void close()
		{
			closed = true;
		}
	}

	static DevicePort port(String did, String name, String blade, String slots)
	{
		DevicePort p = new DevicePort();
		p.dongleId = did.getBytes();
		p.portId[7] = (byte) did.charAt(15);
		p.strIp = "10.0.0.5";
		p.ipAddr = ByteUtil.toBytes(p.strIp);
		p.devName = "KVM A";
		p.portName = name;
		p.hotKeyBladeServer = blade;
		p.strBladeNumberList = slots;
		return p;
	}

	/**
	 * Polls done every 50 ms and fails once it is still false after 10 s; an exception from done
	 * ends the test.
	 */
	static void await(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!done.call().booleanValue())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(50);
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		int serverPort = StandIns.freePort();
		server = StandIns.server(serverPort);
		// Deleted so a mode file left by an earlier run can't change this one.
		new File(aten.device.ViewerConnection.getAppDirectory(), "CCMode.dat").delete();

		// the viewer, built as the viewer stand-in builds it
		final PipeProcess process = new PipeProcess();
		ViewerState.toolbarPanel = new TimedMessageLabel();
		ViewerState.statusPanel = new ButtonLabel();
		// Records each message in sideMessage before showing it, so the slot test can wait for the
		// no-access text.
		ViewerState.sidePanel = new TimedMessageLabel() {
			public void showTimed(String msg, int interval)
			{
				sideMessage = msg;
				super.showTimed(msg, interval);
			}
		};
		ViewerState.dialogPanel = new JPanel();
		Vector ports = new Vector();
		ports.add(port("DEV0000000000001", "Port 1", null, null));
		ports.add(port("DEV0000000000003", "Blade 3", "BladeSrv", "1,2"));
		ViewerState.menuItems = ports;
		// Anonymous subclass whose initializer points bufferedOut at the pipe, so what the viewer
		// sends reaches the agent's ClientSession.
		viewer = new aten.device.ViewerConnection(ID) {
			{
				bufferedOut = new BufferedOutputStream(process.viewerOut);
			}
		};
		Vector connections = new Vector();
		connections.add(device);
		// Reads what the agent writes to the viewer and hands it to viewer as listener, with
		// device as its only KVM connection.
		PacketReader reader = new PacketReader(process.viewerIn, process.viewerOut, connections, ID);
		reader.setListener(viewer);
		menu = new PortMenuManager(reader, ports).buildMenu();
		reader.start();

		// the agent, logged in (the registration reply's record goes into lastReply)
		System.setProperty("javax.net.ssl.trustStore", StandIns.TRUST_STORE);
		CC2000Agent.frameManager = new FrameManager();
		// Connects with the trust store set just above; without it the handshake fails, as
		// ServerLoginTest checks. The 5 and 7 come back in the server's log as clientId and code.
		AgentClient agent = AgentClient.initialize("127.0.0.1#" + serverPort + "#5#Agent1#7#DEV0000000000001");
		// A registration reply made by hand, eight name bytes then eight zero bytes; the server
		// later logs those name bytes as id=5352564944303031.
		agent.parseReply(ByteUtil.concat("SRVID001".getBytes(), new byte[8]), 0);
		DeviceEntry entry = new DeviceEntry(new AgentDevicePort(), 0);
		entry.setSession(new ConnectionSession());
		session = new ClientSession(process, ID, entry, "CC2K4140R1Client");
		// Registers the session with the agent so what the server sends can be relayed to this
		// viewer.
		PipeProcess.addToAgent(session);

		// the viewer starts (18); the agent connects it to Port 1 (7), and the viewer asks for
		// the macro lists (23), which the agent gets from the server
		viewer.send(0, 18, null);
		session.send(0, 7, ByteUtil.buildPortPacket(port("DEV0000000000001", "", null, null).dongleId, new byte[8]));
		// Waiting for both requests means the tests begin with the viewer connected and the macro
		// exchange under way.
		server.await("-> 0x8a system macro list", 10000);
		server.await("-> 0x8c user macro list", 10000);
	}

	@AfterClass
	public static void stop()
	{
		// Only the server is stopped; the agent and viewer live in this JVM.
		if (server != null)
			server.stop();
	}

	@Test
	public void macroListsAndChangesReachTheViewerAndItsEditsReachTheServer() throws Exception
	{
		final MacroManager mm = MacroManager.getInstance();
		server.type("sysmacros");
		server.type("usermacros");
		await(new Callable<Boolean>() {
			public Boolean call()
			{
				Vector user = mm.getUserMacros();
				return Boolean.valueOf(mm.getExtraMacros().size() == 1 && user.size() == 1
						&& "User sample".equals(((MacroData) user.get(0)).getName()));
			}
		});
		assertEquals("Sys sample", ((MacroData) mm.getExtraMacros().get(0)).getName());
		MacroData macro = (MacroData) mm.getUserMacros().get(0);
		assertEquals(4, macro.getHotkey().size());
		assertEquals(2, macro.getMacrokey().size());

		// Adds a user macro with id 2, which the multi-macro edits below expect to find.
		server.type("usermacro add 2 Second");
		await(new Callable<Boolean>() {
			public Boolean call()
			{
				return Boolean.valueOf(mm.getUserMacros().size() == 2);
			}
		});

		// the viewer's user changes the first user macro (24)
		EncMacroData md = new EncMacroData();
		// option 2 with bUserMacro 1 is a change to a user macro; the server logs it as 13 with
		// the name and keys.
		md.option = 2;
		md.bUserMacro = 1;
		UserMacro edit = new UserMacro();
		edit.setMacroData(macro);
		md.SysUserMacroList.add(edit);
		viewer.send(0, 24, DataConversion.getBytes(md));
		String line = server.await("^13 user macro change", 10000);
		assertTrue(line, line.contains("option=2 id=1 name=User sample") && line.contains("keys=A "));
		// an edit of several macros reaches the server whole, user (13) and system (11) alike
		for (int user = 1; user >= 0; user--)
		{
			md = new EncMacroData();
			md.option = 2;
			// 1 sends UserMacro entries and 0 SysMacro entries built from the same two macros, so
			// the server logs 13 or 11 and both ids 1 and 2 must appear.
			md.bUserMacro = (byte) user;
			for (int i = 0; i < 2; i++)
			{
				MacroData data = (MacroData) mm.getUserMacros().get(i);
				UserMacro u = new UserMacro();
				u.setMacroData(data);
				SysMacro s = new SysMacro(data.getMacroId());
				s.setMacroData(data);
				md.SysUserMacroList.add(user == 1 ? u : s);
			}
			viewer.send(0, 24, DataConversion.getBytes(md));
			line = server.await(user == 1 ? "^13 user macro change" : "^11 system macro change", 10000);
			assertTrue(line, line.contains("id=1 name=User sample") && line.contains("id=2 name=Second"));
		}
		// and picks a macro type (29)
		viewer.send(0, 29, new byte[] { 1 });
		// The one-byte payload reaches the server as a password-with-flag request with flag 1.
		server.await("^18 password with flag flag=1", 10000);
	}

	@Test
	public void slotRequestReachesTheServerAndItsAnswersSetTheMenu() throws Exception
	{
		// Walks the menu by item text down KVM A, Blade 3, Slot 2; when a name is missing item
		// stays where it was and the assertEquals below fails.
		JMenuItem item = menu;
		String[] path = { "KVM A", "Blade 3", "Slot 2" };
		for (int i = 0; i < path.length; i++)
		{
			Component[] items = ((JMenu) item).getMenuComponents();
			for (int j = 0; j < items.length; j++)
				if (path[i].equals(((JMenuItem) items[j]).getText()))
					item = (JMenuItem) items[j];
		}
		final JMenuItem slot = item;
		assertEquals("Slot 2", slot.getText());

		// The click sends a port access request carrying the registration id, the agent's 5 and 7,
		// the blade's dongle id, slot 2 and the device IP.
		slot.doClick();
		String line = server.await("^15 port access", 10000);
		assertTrue(line, line.contains("id=5352564944303031 clientId=5 code=7") && line.contains("(DEV0000000000003 ")
				&& line.contains("slot=2 dip=10.0.0.5"));
		server.await("relayed back as the grant", 10000);

		// An answer naming slot 5 leaves Slot 2 enabled and shows a no-access message; one naming
		// slot 2 disables its item.
		server.type("access 1 5");
		await(new Callable<Boolean>() {
			public Boolean call()
			{
				return Boolean.valueOf(slot.isEnabled() && "No access right for slot 5.".equals(sideMessage));
			}
		});
		server.type("access 1 2");
		await(new Callable<Boolean>() {
			public Boolean call()
			{
				return Boolean.valueOf(!slot.isEnabled());
			}
		});
	}

	/** The agent closes the viewer (3), and the viewer starts again with what it saved. */
	static void closeAndStartAgain() throws Exception
	{
		// Reset first, since an earlier close leaves it true and the wait would pass at once.
		device.closed = false;
		session.send(0, 3, null);
		await(new Callable<Boolean>() {
			public Boolean call()
			{
				return Boolean.valueOf(device.closed);
			}
		});
		// Emptying the macros and dropping the settings before validateVSData means anything seen
		// afterwards must come from what the viewer saved on close.
		MacroManager.getInstance().getUserMacros().clear();
		SettingsHolder.data = null;
		ViewerIniData.validateVSData();
	}

	@Test
	public void settingsAndMacrosSavedWhenTheViewerClosesAreReadAtItsNextStart() throws Exception
	{
		// the viewer holds the server's user macros and a changed setting
		server.type("usermacros");
		await(new Callable<Boolean>() {
			public Boolean call()
			{
				Vector user = MacroManager.getInstance().getUserMacros();
				return Boolean.valueOf(user.size() > 0 && "User sample".equals(((MacroData) user.get(0)).getName()));
			}
		});
		// Sets session 1's size, read back after the restart from teminalProps key session1.size.
		SettingsHolder.data.setSize(1, "132X43", null);

		closeAndStartAgain();
		assertEquals("132X43", SettingsHolder.data.teminalProps.getProperty("session1.size"));
		Vector macros = MacroManager.getInstance().getUserMacros();
		assertEquals("User sample", ((MacroData) macros.get(0)).getName());
		assertEquals(4, ((MacroData) macros.get(0)).getHotkey().size());

		// a list the server changes after that start is saved at the next close too
		server.type("usermacro add 8 Second Run");
		await(new Callable<Boolean>() {
			public Boolean call()
			{
				Vector user = MacroManager.getInstance().getUserMacros();
				return Boolean.valueOf("Second Run".equals(((MacroData) user.lastElement()).getName()));
			}
		});
		closeAndStartAgain();
		assertEquals("Second Run", ((MacroData) MacroManager.getInstance().getUserMacros().lastElement()).getName());
		// Removes the added macro so the server's user list is back to its starting state for
		// other tests.
		server.type("usermacro del 8");
	}
}
