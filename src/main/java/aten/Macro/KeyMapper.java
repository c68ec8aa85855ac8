package aten.Macro;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.HashMap;

/**
 * Maps Java keys to the key bytes of a macro: PS/2 scan code set 1 make (key down) and break
 * (key up) codes. A key is identified by its code, keyCode | (keyLocation << 16).
 */
public class KeyMapper {

	public static final int VK_LWIN = 18177;
	public static final int VK_RWIN = 18178;

	/** Code (Integer) to make bytes (byte[]). */
	public static HashMap keyDownCodes;
	/** Code (Integer) to break bytes (byte[]). */
	public static HashMap keyUpCodes;

	private static final int S = KeyEvent.KEY_LOCATION_STANDARD << 16;
	private static final int L = KeyEvent.KEY_LOCATION_LEFT << 16;
	private static final int R = KeyEvent.KEY_LOCATION_RIGHT << 16;
	private static final int N = KeyEvent.KEY_LOCATION_NUMPAD << 16;

	/** Codes of the keys with the one-byte make codes 0x01 to 0x53, in make code order. */
	private static final int[] MAKE_CODES = {
		KeyEvent.VK_ESCAPE | S, '1' | S, '2' | S, '3' | S, '4' | S, '5' | S, '6' | S, '7' | S, // 01-08
		'8' | S, '9' | S, '0' | S, KeyEvent.VK_MINUS | S, KeyEvent.VK_EQUALS | S,
		KeyEvent.VK_BACK_SPACE | S, KeyEvent.VK_TAB | S, 'Q' | S, // 09-10
		'W' | S, 'E' | S, 'R' | S, 'T' | S, 'Y' | S, 'U' | S, 'I' | S, 'O' | S, // 11-18
		'P' | S, KeyEvent.VK_OPEN_BRACKET | S, KeyEvent.VK_CLOSE_BRACKET | S, KeyEvent.VK_ENTER | S,
		KeyEvent.VK_CONTROL | L, 'A' | S, 'S' | S, 'D' | S, // 19-20
		'F' | S, 'G' | S, 'H' | S, 'J' | S, 'K' | S, 'L' | S, KeyEvent.VK_SEMICOLON | S, KeyEvent.VK_QUOTE | S, // 21-28
		KeyEvent.VK_BACK_QUOTE | S, KeyEvent.VK_SHIFT | L, KeyEvent.VK_BACK_SLASH | S, 'Z' | S, 'X' | S, 'C' | S, 'V' | S, 'B' | S, // 29-30
		'N' | S, 'M' | S, KeyEvent.VK_COMMA | S, KeyEvent.VK_PERIOD | S, KeyEvent.VK_SLASH | S,
		KeyEvent.VK_SHIFT | R, KeyEvent.VK_MULTIPLY | N, KeyEvent.VK_ALT | L, // 31-38
		KeyEvent.VK_SPACE | S, KeyEvent.VK_CAPS_LOCK | S, KeyEvent.VK_F1 | S, KeyEvent.VK_F2 | S,
		KeyEvent.VK_F3 | S, KeyEvent.VK_F4 | S, KeyEvent.VK_F5 | S, KeyEvent.VK_F6 | S, // 39-40
		KeyEvent.VK_F7 | S, KeyEvent.VK_F8 | S, KeyEvent.VK_F9 | S, KeyEvent.VK_F10 | S,
		KeyEvent.VK_NUM_LOCK | S, KeyEvent.VK_SCROLL_LOCK | S, KeyEvent.VK_NUMPAD7 | N, KeyEvent.VK_NUMPAD8 | N, // 41-48
		KeyEvent.VK_NUMPAD9 | N, KeyEvent.VK_SUBTRACT | N, KeyEvent.VK_NUMPAD4 | N, KeyEvent.VK_NUMPAD5 | N,
		KeyEvent.VK_NUMPAD6 | N, KeyEvent.VK_ADD | N, KeyEvent.VK_NUMPAD1 | N, KeyEvent.VK_NUMPAD2 | N, // 49-50
		KeyEvent.VK_NUMPAD3 | N, KeyEvent.VK_NUMPAD0 | N, KeyEvent.VK_DECIMAL | N // 51-53
	};

	/** Code and make bytes of the other keys: F11, F12, the E0 extended keys and Pause (E1 1D 45). */
	private static final int[] OTHER_CODES = {
		KeyEvent.VK_F11 | S, 0x57, KeyEvent.VK_F12 | S, 0x58,
		KeyEvent.VK_ENTER | N, 0xE01C, KeyEvent.VK_CONTROL | R, 0xE01D, KeyEvent.VK_DIVIDE | N, 0xE035,
		KeyEvent.VK_PRINTSCREEN | S, 0xE037, KeyEvent.VK_ALT | R, 0xE038, KeyEvent.VK_HOME | S, 0xE047,
		KeyEvent.VK_UP | S, 0xE048, KeyEvent.VK_PAGE_UP | S, 0xE049, KeyEvent.VK_LEFT | S, 0xE04B,
		KeyEvent.VK_RIGHT | S, 0xE04D, KeyEvent.VK_END | S, 0xE04F, KeyEvent.VK_DOWN | S, 0xE050,
		KeyEvent.VK_PAGE_DOWN | S, 0xE051, KeyEvent.VK_INSERT | S, 0xE052, KeyEvent.VK_DELETE | S, 0xE053,
		VK_LWIN | L, 0xE05B, VK_RWIN | R, 0xE05C, KeyEvent.VK_CONTEXT_MENU | S, 0xE05D,
		KeyEvent.VK_PAUSE | S, 0xE11D45
	};

	/** Source of the events made by toKeyEvent. */
	private static final Component SOURCE = new Canvas();

	private static KeyMapper instance = null;

	static {
		init();
	}

	public static synchronized KeyMapper getInstance() {
		if (instance == null) {
			instance = new KeyMapper();
		}
		return instance;
	}

	/**
	 * Builds the key tables once; also run when the class loads.
	 */
	public static synchronized void init() {
		if (keyDownCodes != null)
			return;

		keyDownCodes = new HashMap();
		keyUpCodes   = new HashMap();
		for (int i = 0; i < MAKE_CODES.length; i++) {
			put(MAKE_CODES[i], 0x01 + i);
		}
		for (int i = 0; i < OTHER_CODES.length; i += 2) {
			put(OTHER_CODES[i], OTHER_CODES[i + 1]);
		}
	}

	/**
	 * Adds a key; the break bytes are the make bytes with bit 7 set, apart from an E0/E1 prefix.
	 */
	private static void put(int code, int make) {
		int n = (make > 0xFFFF) ? 3 : (make > 0xFF) ? 2 : 1;
		byte[] down = new byte[n];
		byte[] up   = new byte[n];
		for (int i = 0; i < n; i++) {
			down[i] = (byte) (make >> (8 * (n - 1 - i)));
			up[i]   = (byte) ((i == 0 && n > 1) ? down[i] : (down[i] | 0x80));
		}
		keyDownCodes.put(Integer.valueOf(code), down);
		keyUpCodes.put(Integer.valueOf(code), up);
	}

	/**
	 * A key-pressed event for a code; a bare key code (location 0) gets the standard location.
	 */
	public static KeyEvent toKeyEvent(int code) {
		int location = code >>> 16;
		if (location == 0)
			location = KeyEvent.KEY_LOCATION_STANDARD;
		return new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0, 0, code & 0xFFFF, KeyEvent.CHAR_UNDEFINED, location);
	}

	/**
	 * The code of a key, tried at its own location, then standard, left and numpad; -1 if unknown.
	 * VK_WINDOWS is taken as the left or right Win key.
	 */
	public static int getKeyIndex(int keycode, int keylocation) {
		if (keycode == KeyEvent.VK_WINDOWS)
			keycode = (keylocation == KeyEvent.KEY_LOCATION_RIGHT) ? VK_RWIN : VK_LWIN;

		int[] locations = { keylocation, KeyEvent.KEY_LOCATION_STANDARD, KeyEvent.KEY_LOCATION_LEFT,
				KeyEvent.KEY_LOCATION_NUMPAD };
		for (int i = 0; i < locations.length; i++) {
			int code = keycode | (locations[i] << 16);
			if (keyDownCodes.containsKey(Integer.valueOf(code)))
				return code;
		}
		return -1;
	}

	/**
	 * Writes the make bytes of a key code to out from off. Returns the byte count, 0 if unknown.
	 */
	public int encodeKeyDown(int index, int off, byte[] out) {
		return copy((byte[]) keyDownCodes.get(Integer.valueOf(index)), off, out);
	}

	/**
	 * Writes the break bytes of a key code to out from off. Returns the byte count, 0 if unknown.
	 */
	public int encodeKeyUp(int index, int off, byte[] out) {
		return copy((byte[]) keyUpCodes.get(Integer.valueOf(index)), off, out);
	}

	private static int copy(byte[] pattern, int off, byte[] out) {
		if (pattern == null)
			return 0;
		System.arraycopy(pattern, 0, out, off, pattern.length);
		return pattern.length;
	}

	/**
	 * Writes the make bytes of a Java key code (standard location first) to out from off.
	 */
	public int mapKeyDown(int vk, int off, byte[] out) {
		return encodeKeyDown(getKeyIndex(vk, KeyEvent.KEY_LOCATION_STANDARD), off, out);
	}

	/**
	 * Writes the break bytes of a Java key code (standard location first) to out from off.
	 */
	public int mapKeyUp(int vk, int off, byte[] out) {
		return encodeKeyUp(getKeyIndex(vk, KeyEvent.KEY_LOCATION_STANDARD), off, out);
	}
}
