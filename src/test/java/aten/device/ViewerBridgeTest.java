/*
 * Hosts the bridge as the viewer does and drives it with agent frames. Each test builds frames
 * with frame(), pushes them through a pipe into PacketReader, and then checks three things: the
 * calls recorded by Host, which port menu item is disabled as the current one, and the frames
 * ViewerConnection wrote into sent, which sent() parses. The ViewerState statics and the handler
 * for frame 0 are replaced before every test, so no test sees another's state.
 */
package aten.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import aten.ByteUtil;
import aten.DevicePort;
import aten.ViewerSession;
import aten.ViewerState;
import aten.Macro.EncMacroData;
import aten.Macro.KbMsData;
import aten.Macro.MacroData;
import aten.Macro.SysMacro;
import aten.Setting.CC2KMacroData;
import aten.Setting.VSDataHandler;
import aten.utils.ButtonLabel;
import aten.utils.TimedMessageLabel;
import aten.utils.Data.ChangePortUIData;
import aten.utils.Data.DataConversion;
import aten.utils.Data.ViewerIniData;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.junit.Before;
import org.junit.Test;

/**
 * The viewer-side bridge hosted as the viewer hosts it: agent frames read by PacketReader, the
 * port menu of PortMenuManager, and what goes back to the agent through ViewerConnection. Ports
 * A1 and A2 share an IP, B1 has another; a dongle id ends with the port's 4-digit tag.
 */
public class ViewerBridgeTest
{
	/**
	 * Written into each frame header by frame() and given to both the reader and the connection,
	 * so the frames built here carry the viewer's own id.
	 */
	static final int ID = 0x123456;

	/** The viewer's KVM connection; it records what the bridge asks of it. */
	static class Host implements ViewerSession
	{
		byte[] did, pid;
		/**
		 * Volatile because, once reader.start() runs, the reader thread appends to it while the
		 * test thread polls it in awaitCalls.
		 */
		volatile String calls = "";

		/**
		 * Reports the current port by copying did and pid into the caller's 16- and 8-byte arrays,
		 * so authenticate() changes what later requests name.
		 */
		public int sendKeys(byte[] d, byte[] p)
		{
			System.arraycopy(did, 0, d, 0, 16);
			System.arraycopy(pid, 0, p, 0, 8);
			return 0;
		}

		public void authenticate(byte[] d, byte[] p, byte[] pos, String blade, String slot)
		{
			did = d.clone();
			pid = p.clone();
			// Bytes 12 to 15 of a dongle id are the port's tag, so authenticating A2 records
			// "authenticate 0102;".
			calls += "authenticate " + new String(d, 12, 4) + ";";
		}

		public void transfer(byte[] d, byte[] p, int w, int h)
		{
			calls += "transfer " + new String(d, 12, 4) + " " + w + "x" + h + ";";
		}

		public void setEncryption(boolean show, byte[] pos)
		{
			calls += show ? "show;" : "hide;";
		}

		public byte[] getPayload()
		{
			// These four bytes come back as 0x01020304 at offset 16 of the frames sent to the
			// agent, right after the 16-byte dongle id.
			return new byte[] { 1, 2, 3, 4 };
		}

		public void close()
		{
			calls += "close;";
		}

		public void sendCommand(ActionEvent e)
		{
		}

		public int getConnectionState()
		{
			return 0;
		}
	}

	DevicePort a1 = port(5, "0101", "A1"), a2 = port(5, "0102", "A2"), b1 = port(6, "0201", "B1");
	Host host = new Host();
	ByteArrayOutputStream sent = new ByteArrayOutputStream();
	PipedOutputStream toReader = new PipedOutputStream();
	PacketReader reader;
	JMenu menu;
	JFrame frame = new JFrame();
	Vector applied = null;

	static DevicePort port(int ip, String tag, String name)
	{
		DevicePort p = new DevicePort();
		p.ipAddr = new byte[] { 10, 0, 0, (byte) ip };
		// For example, port(5, "0102", "A2") gives "DEV000000005" (12 bytes) followed by "0102",
		// which makes 16 bytes; this holds only for one-digit ip values.
		p.dongleId = ("DEV00000000" + ip + tag).getBytes();
		// The tag as a number, so "0102" sets the last byte to 102.
		p.portId[7] = (byte) Integer.parseInt(tag);
		p.portName = name;
		p.devName = "KVM " + ip;
		p.strIp = "10.0.0." + ip;
		return p;
	}

	@Before
	public void hostTheBridge() throws Exception
	{
		ViewerState.toolbarPanel = new TimedMessageLabel();
		ViewerState.statusPanel = new ButtonLabel();
		ViewerState.sidePanel = new TimedMessageLabel();
		ViewerState.dialogPanel = new JPanel();
		ViewerState.frameCounter = 2;
		ViewerState.menuItems = new Vector(Arrays.asList(new DevicePort[] { a1, a2, b1 }));
		ViewerIniData.validateVSData();
		// The host starts on A1, so A1 is the port the bridge treats as current.
		host.did = a1.dongleId;
		host.pid = a1.portId;
		ViewerConnection connection = new ViewerConnection(ID);
		// Redirects whatever the connection sends to the agent into sent, where sent() can find
		// it.
		connection.bufferedOut = new BufferedOutputStream(sent);
		// The 1 MiB pipe buffer lets the test thread write whole frames without blocking before
		// anything reads them. The vector's only session sits at index 0, which is why a header
		// index of 1 cannot be resolved.
		reader = new PacketReader(new PipedInputStream(toReader, 1 << 20), System.out, new Vector(Arrays.asList(new Object[] { host })), ID);
		reader.setListener(connection);
		menu = new PortMenuManager(reader, ViewerState.menuItems).buildMenu();
		// Frame 0's handler exposes the test's JFrame, so resizes can be checked, and keeps the
		// macro keys it is given in applied.
		SessionCallbacks.getInstance().setFrame(0, new VSDataHandler() {
			public JFrame getWindow()
			{
				return frame;
			}

			public void apply(Vector keys)
			{
				applied = keys;
			}
		});
	}

	/** An agent frame for this viewer. */
	static byte[] frame(int type, byte[] payload)
	{
		byte[] h = new byte[20];
		ByteUtil.initHeader(h, ID);
		// The header is 20 bytes, with the payload length at offset 8 and the frame type at offset
		// 16; sent() walks frames using the same offsets.
		ByteUtil.writeInt(h, 8, payload.length);
		ByteUtil.writeInt(h, 16, type);
		return ByteUtil.concat(h, payload);
	}

	/** An agent frame, read at once. */
	void feed(int type, byte[] payload) throws Exception
	{
		toReader.write(frame(type, payload));
		// Reads on the test thread, so the frame has been handled by the time feed returns.
		reader.readAvailable();
	}

	/** Waits for the reader thread to have made these calls. */
	void awaitCalls(String calls) throws Exception
	{
		// Polls for at most 50 × 100 ms, about 5 s, and then asserts, so a timeout reports the
		// calls that were actually made.
		for (int i = 0; i < 50 && !host.calls.equals(calls); i++)
			Thread.sleep(100);
		assertEquals(calls, host.calls);
	}

	/** The payload of the last frame of this type sent to the agent, or null. */
	byte[] sent(int type)
	{
		byte[] b = sent.toByteArray();
		byte[] found = null;
		// Steps from frame to frame by 20 plus the length at offset 8 and keeps the last frame
		// that matches; a trailing partial header is ignored.
		for (int i = 0; i + 20 <= b.length; i += 20 + ByteUtil.readInt(b, i + 8))
			if (ByteUtil.readInt(b, i + 16) == type)
				found = Arrays.copyOfRange(b, i + 20, i + 20 + ByteUtil.readInt(b, i + 8));
		return found;
	}

	JMenuItem item(String text)
	{
		return find(menu, text);
	}

	static JMenuItem find(JMenu m, String text)
	{
		Component[] items = m.getMenuComponents();
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] instanceof JMenuItem && text.equals(((JMenuItem) items[i]).getText()))
				return (JMenuItem) items[i];
			// Searches submenus depth first and returns the first item whose text matches.
			if (items[i] instanceof JMenu && find((JMenu) items[i], text) != null)
				return find((JMenu) items[i], text);
		}
		return null;
	}

	static byte[] concat(byte[][] parts)
	{
		byte[] all = new byte[0];
		for (int i = 0; i < parts.length; i++)
			all = ByteUtil.concat(all, parts[i]);
		return all;
	}

	@Test
	public void portMenuSwitchesLocallyOnTheSameIpAndThroughTheAgentOtherwise()
	{
		// A2 shares A1's IP, so the switch happens locally: the host authenticates, A2 becomes the
		// disabled current item, and no type 0 frame is sent.
		item("A2").doClick();
		assertEquals("authenticate 0102;", host.calls);
		assertFalse(item("A2").isEnabled());
		assertNull(sent(0));

		// B1 is on another IP, so the bridge sends a type 0 request naming B1's dongle and leaves
		// the host on A2.
		item("B1").doClick();
		byte[] request = sent(0);
		assertEquals("0201", new String(request, 12, 4));
		assertEquals(0x01020304, ByteUtil.readInt(request, 16));
		assertEquals("authenticate 0102;", host.calls);
	}

	@Test
	public void portChangeFromTheAgentWithoutUiDataConnectsAndSelectsThePort() throws Exception
	{
		// The values 10 and 20 here are the ones asserted as the status panel's location.
		byte[] state = { 1, 0, 30, 0, 40, 1, 0, 10, 0, 20 };
		feed(7, concat(new byte[][] { a2.dongleId, a2.portId, { 0, 100, 0, 100 }, state, DataConversion.getBytes(null) }));
		assertEquals("authenticate 0102;", host.calls);
		assertFalse(item("A2").isEnabled());
		assertNull(ViewerIniData.uiData);
		assertTrue(ViewerState.statusPanel.isVisible());
		assertEquals(new Point(10, 20), ViewerState.statusPanel.getLocation());
	}

	@Test
	public void previewRequestTransfersThePortAndSetsTheSwitchTimeoutByGroupSize() throws Exception
	{
		ChangePortUIData ui = new ChangePortUIData();
		ui.hotKeyBladeServer = "Srv";
		// The bytes {1, 0, 0, 192} read as two 16-bit values, 0x0100 = 256 and 0x00C0 = 192, which
		// gives "256x192"; the UI data's blade hot key ends up in lastError.
		feed(12, concat(new byte[][] { b1.dongleId, b1.portId, { 1, 0, 0, (byte) 192 }, DataConversion.getBytes(ui) }));
		assertEquals("transfer 0201 256x192;", host.calls);
		assertEquals(1, ViewerState.connectionMode);
		assertEquals("Srv", ViewerState.lastError);

		// Sends a preview with no UI data, this time for A1, which shares its IP with A2; B1 has
		// its IP to itself.
		feed(12, concat(new byte[][] { a1.dongleId, a1.portId, { 0, 64, 0, 48 } }));
		assertEquals(5000, ViewerState.connectionMode);
	}

	@Test
	public void hideRequestReportsThePortItLeavesAndResizesTheFrame() throws Exception
	{
		frame.setVisible(true);
		// The last four bytes are 0x012C = 300 and 0x0190 = 400, the sides the frame is resized
		// to. The type 22 report names A1 because the host is on it.
		feed(1, new byte[] { 0, 0, 5, 0, 6, 1, 44, 1, (byte) 144 });
		byte[] closed = sent(22);
		assertArrayEquals(a1.dongleId, Arrays.copyOf(closed, 16));
		assertEquals(0x01020304, ByteUtil.readInt(closed, 16));
		assertEquals("hide;", host.calls);
		assertEquals(new Dimension(400, 300), frame.getSize());
		frame.dispose();
	}

	@Test
	public void closeRequestClosesTheConnection() throws Exception
	{
		feed(3, new byte[0]);
		assertEquals("close;", host.calls);
	}

	@Test
	public void portChangedByAnotherUserIsSelectedWithoutConnecting()
	{
		frame.setVisible(true);
		// Index 1 of menuItems is A2, so it is selected without the host authenticating.
		PortMenuManager.instance.onPortChanged(0, 1);
		assertFalse(item("A2").isEnabled());

		ViewerState.dialogPanel.setVisible(false);
		// Index 5 matches none of the three ports, and this is the case where the dialog panel is
		// shown.
		PortMenuManager.instance.onPortChanged(0, 5);
		assertTrue(ViewerState.dialogPanel.isVisible());
		assertEquals("", host.calls);
		frame.dispose();
	}

	@Test
	public void systemMacroOfTheNewPortIsHandedToTheFrame() throws Exception
	{
		// A2 names system macro 7. The list fed below holds one macro whose record carries id 7,
		// so switching to A2 hands key 65 to the handler.
		a2.nSysMacroId = 7;
		MacroData keys = new MacroData("Sys 7");
		KbMsData key = new KbMsData();
		key.keycode = 65;
		key.state = 0x8001;
		keys.getMacrokey().add(key);
		SysMacro written = new SysMacro();
		written.setMacroData(keys);
		// the record as the server sends it, with its macro id
		byte[] record = written.getMacroBytes();
		ByteUtil.writeShort(record, 0, (short) 7);
		SysMacro macro = new SysMacro();
		macro.setMacroBytes(record, new int[1], false);
		EncMacroData list = new EncMacroData();
		list.option = 3;
		list.SysUserMacroList.add(macro);
		feed(24, DataConversion.getBytes(list));

		// A type 7 payload of just the dongle id and port id, with no size, state or UI data, is
		// enough for this switch.
		feed(7, concat(new byte[][] { a2.dongleId, a2.portId }));
		assertEquals(65, ((CC2KMacroData) applied.elementAt(0)).keycode);
	}

	@Test
	public void previewOfABladeSlotWhoseTextIsNoNumberSkipsOnlyTheSlotRequest() throws Exception
	{
		// blade fields as the standalone start's sample ports have them: filler, not numbers
		b1.hotKeyBladeServer = "Srv";
		b1.strBladeNumberList = "x";
		// Rebuilds the menu so that it is built from B1's changed blade fields.
		new PortMenuManager(reader, ViewerState.menuItems).buildMenu();
		ChangePortUIData ui = new ChangePortUIData();
		ui.hotKeyBladeServer = "Srv";
		ui.strBladeNumberList = "x";
		feed(12, concat(new byte[][] { b1.dongleId, b1.portId, { 1, 0, 0, (byte) 192 }, DataConversion.getBytes(ui) }));
		assertEquals("transfer 0201 256x192;", host.calls);
		assertNull(sent(25));
	}

	@Test
	public void aFrameWhoseHandlerFailsDoesNotCostTheNextFrame() throws Exception
	{
		// a port index the viewer does not have: the handler throws
		byte[] failing = frame(7, concat(new byte[][] { a2.dongleId, a2.portId }));
		ByteUtil.writeInt(failing, 12, 1);
		reader.start();
		// the failing frame comes second in its read
		toReader.write(ByteUtil.concat(frame(28, new byte[0]), failing));
		// Gives the reader thread time to handle both frames before the good frame is written.
		Thread.sleep(300);
		toReader.write(frame(7, concat(new byte[][] { a1.dongleId, a1.portId })));
		// Only A1's authentication appears, so the failing frame made no call but also did not
		// stop the reader.
		awaitCalls("authenticate 0101;");
	}

	@Test
	public void aReaderWhoseInputFailsEnds() throws Exception
	{
		// the viewer's standard input, closed: every read of it throws
		File file = File.createTempFile("stdin", null);
		file.deleteOnExit();
		FileInputStream in = new FileInputStream(file);
		in.close();
		// Reuses the live reader's sessions and listener, so only the failing input is different.
		PacketReader ended = new PacketReader(in, System.out, reader.getPorts(), ID);
		ended.setListener(reader.listener);
		ended.start();
		// Waits up to 2 s for the thread to end on its own.
		ended.join(2000);
		assertFalse(ended.isAlive());
	}
}
