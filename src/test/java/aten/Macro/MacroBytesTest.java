/*
 * Round-trips macros through their byte form. SysMacro and UserMacro are written with
 * getMacroBytes and read back into fresh instances with setMacroBytes. MacroManager.parseKeys
 * turns server hotkey bytes into key records, which compile into a record of length, sum and key
 * bytes. A loaded default preset is run against a proxy viewer. Each test builds its MacroData by
 * hand, so the key lists hold KbMsData pairs from addKey or, for an SN macro, a raw byte message.
 */
package aten.Macro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import aten.ViewerSession;
import aten.device.PacketReader;
import aten.device.PortMenuManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;

/**
 * Macros as the agent sends them to the server and reads them back from its lists.
 */
public class MacroBytesTest
{
	/**
	 * Appends one press and then one release of the key, so every call adds exactly two entries.
	 * The tests index the list on that: two calls put the second key's press at index 2 and its
	 * release at 3.
	 */
	private static void addKey(Vector keys, int keycode, int location)
	{
		KbMsData down = new KbMsData();
		down.keycode = keycode;
		down.keylocation = location;
		down.state = 0x8001;
		// The release is built from the press record and then given the release state 0x8002, the
		// value the tests check.
		KbMsData up = new KbMsData(down);
		up.state = 0x8002;
		keys.add(down);
		keys.add(up);
	}

	@Test
	public void sysMacroSurvivesGetAndSetMacroBytes()
	{
		MacroData data = new MacroData("Login");
		data.macroId = 7;
		addKey(data.getMacrokey(), KeyEvent.VK_A, KeyEvent.KEY_LOCATION_STANDARD);
		addKey(data.getMacrokey(), KeyEvent.VK_ENTER, KeyEvent.KEY_LOCATION_NUMPAD);
		SysMacro macro = new SysMacro(7);
		macro.setMacroData(data);

		byte[] bytes = macro.getMacroBytes();
		SysMacro read = new SysMacro();
		// A one-element array holds the read offset, starting at 0 for a buffer that holds only
		// this macro.
		int[] ptr = { 0 };
		read.setMacroBytes(bytes, ptr, false);

		assertEquals(7, read.getMacroId());
		assertEquals("Login", read.getMacroName());
		Vector keys = read.getMacroData().getMacrokey();
		assertEquals(4, keys.size());
		KbMsData enter = (KbMsData) keys.elementAt(2);
		assertEquals(KeyEvent.VK_ENTER, enter.keycode);
		assertEquals(KeyEvent.KEY_LOCATION_NUMPAD, enter.keylocation);
		assertEquals(0x8001, enter.state);
		assertEquals(0x8002, ((KbMsData) keys.elementAt(3)).state);
	}

	@Test
	public void userMacroKeepsHotkeyMacroKeysAndDelays()
	{
		MacroData data = new MacroData("Desk");
		data.macroId = 3;
		addKey(data.getHotkey(), KeyEvent.VK_F2, KeyEvent.KEY_LOCATION_STANDARD);
		addKey(data.getMacrokey(), KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_LEFT);
		// The test expects the 250 delay to come back on the macro key at index 1, the Control
		// release.
		data.setMacKeyKbMsData(250, 1);
		UserMacro macro = new UserMacro(3);
		macro.setMacroData(data);

		UserMacro read = new UserMacro();
		read.setMacroBytes(macro.getMacroBytes(), new int[1], false);

		assertEquals("Desk", read.getMacroName());
		KbMsData hot = (KbMsData) read.getMacroData().getHotkey().elementAt(0);
		assertEquals(KeyEvent.VK_F2, hot.keycode);
		Vector keys = read.getMacroData().getMacrokey();
		assertEquals(KeyEvent.KEY_LOCATION_LEFT, ((KbMsData) keys.elementAt(0)).keylocation);
		assertEquals(250, ((KbMsData) keys.elementAt(1)).delay);
	}

	@Test
	public void hotkeyBytesFromTheServerCompileToTheSameKeyRecord()
	{
		// Right Ctrl down (E0 1D), F2 down, a byte that is no key, F2 up, Right Ctrl up (E0 9D),
		// Pause down (E1 1D 45)
		byte[] bytes = { (byte) 0xE0, 0x1D, 0x3C, (byte) 0xFF, (byte) 0xBC, (byte) 0xE0, (byte) 0x9D, (byte) 0xE1, 0x1D, 0x45 };
		MacroData data = new MacroData("Hot");
		// Parses the whole array. The test expects five records, with none for the 0xFF byte and
		// the Right Ctrl release at index 3.
		MacroManager.parseKeys(data.getHotkey(), bytes, 0, bytes.length);

		Vector keys = data.getHotkey();
		assertEquals(5, keys.size());
		KbMsData ctrl = (KbMsData) keys.elementAt(0);
		assertEquals(KeyEvent.VK_CONTROL, ctrl.keycode);
		assertEquals(KeyEvent.KEY_LOCATION_RIGHT, ctrl.keylocation);
		assertEquals(0x8001, ctrl.state);
		assertEquals(0x8002, ((KbMsData) keys.elementAt(3)).state);
		assertEquals(KeyEvent.VK_PAUSE, ((KbMsData) keys.elementAt(4)).keycode);

		MacroManager mm = new MacroManager();
		mm.getUserMacros().add(data);
		mm.compile();
		// length, byte sum, then the key bytes without the unknown one
		byte[] record = ((MacroRecord) mm.getRecords().elementAt(0)).data;
		// Nine key bytes remain once the 0xFF byte is left out; they add up to 1205, whose low
		// byte is 0xB5.
		byte[] expected = { 9, (byte) 0xB5, (byte) 0xE0, 0x1D, 0x3C, (byte) 0xBC, (byte) 0xE0, (byte) 0x9D, (byte) 0xE1, 0x1D, 0x45 };
		assertArrayEquals(expected, record);
	}

	@Test
	public void snSysMacroKeepsItsModeHotkeyAndMessage()
	{
		MacroData data = new MacroData("SN");
		data.macroType = 2;
		data.setMode(1);
		addKey(data.getHotkey(), KeyEvent.VK_F3, KeyEvent.KEY_LOCATION_STANDARD);
		// An SN macro's key list carries the message as a raw byte array rather than KbMsData, and
		// the read side must give back the same bytes.
		data.getMacrokey().add("hello".getBytes());
		SysMacro macro = new SysMacro(4);
		macro.setMacroData(data);

		SysMacro read = new SysMacro();
		read.setMacroBytes(macro.getMacroBytes(), new int[1], false);

		assertEquals(1, read.getMacroData().state);
		assertEquals(2, read.getMacroData().getHotkey().size());
		assertEquals(KeyEvent.VK_F3, ((KbMsData) read.getMacroData().getHotkey().elementAt(0)).keycode);
		assertEquals("hello", new String((byte[]) read.getMacroData().getMacrokey().elementAt(0)));
	}

	@Test
	public void presetHotKeyRunsItsActionOnTheViewer()
	{
		final String[] command = { null };
		Vector connections = new Vector();
		// A proxy ViewerSession that only records the action command passed to sendCommand; every
		// other call returns null.
		connections.add(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ViewerSession.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args)
					{
						if (m.getName().equals("sendCommand"))
							command[0] = ((ActionEvent) args[0]).getActionCommand();
						return null;
					}
				}));
		// The PacketReader is given the connections vector holding the proxy, so the preset's
		// command is expected to arrive there.
		new PortMenuManager(new PacketReader(null, null, connections, 1), new Vector());
		MacroManager mm = new MacroManager();
		mm.loadDefaults();
		mm.compile();
		// record 0 is the enabled Exit Remote Location preset
		mm.executeRecord(0);
		assertEquals("Exit", command[0]);
	}
}
