/*
 * Holds three lists of macro definitions (preset actions, user macros and extra macros), stores
 * the preset and user lists through object streams, and compiles them into byte records with a
 * length-and-checksum header and a type flag. compile() clears the shared records vector, then
 * encodes the presets under the action flag and the user macros under the macro flag.
 * executeRecord looks up a record by its position and either runs a built-in action or starts a
 * thread that replays a user macro's keys through the toolbar key sender. Helpers turn key
 * sequences into text to find prefix clashes, and parseKeys turns encoded bytes back into key
 * entries using the mapper's key-down and key-up pattern tables.
 */
package aten.Macro;

import aten.ViewerSession;
import aten.CC2000Agent.CC2000Agent;
import aten.component.OsdToolBar;
import aten.device.PortMenuManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * MacroManager is responsible for loading/saving macros and 
 * compiling them into key records. 
 * 
 *
 */
@SuppressWarnings("serial")
public class MacroManager implements Serializable {

	/**
	 * Control if the Macro function is enabled. 
	 */
	public final static boolean FLAG_ENABLED = true;

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MacroManager instance = null;

	/**
	 * One MacroData per entry of actionNames, in the same order, because compileMacros uses the
	 * list index as the action id.
	 */
	private Vector presetMacros;
	/**
	 * User-defined macros; a macro's list index becomes the low bits of its compiled record's
	 * flags and is the index that play() receives.
	 */
	private Vector userMacros;
	/**
	 * Created empty and handed out by getExtraMacros; compile, load and save do not touch it.
	 */
	private Vector extraMacros;

	// Has any changes been made to the user macros? 
	private boolean dirty = false;

	/**
	 * Keycode and location of the first hotkey of the enabled Substitute Alt preset, set by
	 * compileMacros; the key is -1 when that preset is disabled or has not been compiled yet.
	 */
	private int altSubstituteKey;
	private int altSubstituteLocation;

	/**
	 * Same as the Alt pair, but taken from the Substitute Ctrl preset.
	 */
	private int ctrlSubstituteKey;
	private int ctrlSubstituteLocation;

	/**
	 * Compiled MacroRecord list, rebuilt by compile and extended by addRawRecord; executeRecord
	 * reads it by position.
	 */
	Vector   records;
	/**
	 * True while playSequence is sending keys; play() refuses to start a second replay during that
	 * time.
	 */
	boolean  playing  = false;
	int      selected = -1;

	/**
	 * Display names of the preset actions; each index matches a row of actionKeycodes and an
	 * ACTION_ constant.
	 */
	final String[] actionNames =
		{
			"Exit Remote Location",
			"Adjust Video",
			"Toggle OSD",
			"Adjust Mouse",
			"Video Auto-Sync",
			"Show/Hide Local Cursor",
			"Substitute Ctrl Key",
			"Substitute Alt Key" };

	/**
	 * Default hotkey for each preset as keys pressed one after another; loadDefaults turns each
	 * key into a down entry and an up entry.
	 */
	final int[][] actionKeycodes =
		{
			{ KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4}, // Exit Remote Location
			{ KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F7}, // Adjust Video
			{ KeyEvent.VK_F3, KeyEvent.VK_F4, KeyEvent.VK_F5}, // Toggle OSD
			{ KeyEvent.VK_F8, KeyEvent.VK_F7, KeyEvent.VK_F6}, // Adjust Mouse
			{ KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8}, // Video Auto-Sync
			{ KeyEvent.VK_F4, KeyEvent.VK_F5}, // Show/Hide Local Cursor
			{ KeyEvent.VK_F11 }, // Substitute Ctrl key
			{ KeyEvent.VK_F12 }, // Substitute Alt key
	};

	/**
	 * Each action id equals its row in actionNames and actionKeycodes and ends up in the low bits
	 * of a preset record's flags.
	 */
	static final int ACTION_EXIT_REMOTE        = 0;
	static final int ACTION_ADJUST_VIDEO       = 1;
	static final int ACTION_TOGGLE_OSD         = 2;
	static final int ACTION_ADJUST_MOUSE       = 3;
	static final int ACTION_VIDEO_AUTO_SYNC    = 4;
	static final int ACTION_SHOW_LOCAL_CURSOR  = 5;
	static final int ACTION_SUBSTITUTE_CTRL    = 6;
	static final int ACTION_SUBSTITUTE_ALT     = 7;

	/**
	 * The top bits give the record kind and VALUE_MASK keeps the low 24 bits, which hold the
	 * action id or the user macro index; for example, user macro 3 gets flags 0x40000003.
	 */
	static final int VALUE_MASK                = 0x00ffffff;
	static final int TYPE_ACTION_FLAG          = 0x80000000;
	static final int TYPE_MACRO_FLAG           = 0x40000000;
	static final int TYPE_RAW_FLAG             = 0x20000000;

	static final int MODE_OFF                  = 0;
	static final int MODE_ON                   = 1;
	static final int MODE_TOGGLE               = 2;

	/**
	 * With MODE_SINGLE, playSequence waits each key's own delay. USE_STORED_STATE tells play() to
	 * take the mode from the macro's state field.
	 */
	public static final int MODE_SINGLE          = 1;
	public static final int USE_STORED_STATE     = 100;

	/**
	 * When false, executeRecord ignores every record; setEnabled changes it.
	 */
	boolean enabled = FLAG_ENABLED;

	public static MacroManager getInstance() {
		if (instance == null) {
			instance = new MacroManager();
		}

		return instance;
	}

	/**
	 * Gives fixed text for the two Windows keys and the two quote keys; any other keycode is
	 * converted through KeyMapper and named by the AWT key text.
	 */
	static String keyName(int keycode) {
		if (keycode == KeyMapper.VK_LWIN) {
			return "L Win";
		} else if (keycode == KeyMapper.VK_RWIN) {
			return "R Win";
		}

		if (keycode == KeyEvent.VK_BACK_QUOTE || keycode == KeyEvent.VK_QUOTE) {
			return (keycode == KeyEvent.VK_BACK_QUOTE) ? "`" : "'";
		}

		return KeyEvent.getKeyText(KeyMapper.toKeyEvent(keycode).getKeyCode());
	}

	///////////////////////// Methods /////////////////////////////////

	static String toKeyString(Vector v) {
		// Joins the names of key-down entries (state 0x8001) only, with no separator, so F2 down,
		// F2 up, F3 down, F3 up gives "F2F3"; hasPrefixConflict compares these strings.
		String s = "";

		int size = v.size();
		for (int i = 0; i < size; i++) {
			KbMsData data = (KbMsData) v.get(i);
			if (data.state == 0x8001) { // Make down only
				s = s + "" + keyName(data.keycode);
			}
		}

		return s;
	}

	/**
	 * Starts with empty lists and sets both substitute keys to -1, meaning no substitute key.
	 */
	MacroManager() {
		presetMacros = new Vector();
		userMacros   = new Vector();
		extraMacros  = new Vector();

		records = new Vector();

		altSubstituteKey  = -1;
		ctrlSubstituteKey = -1;
	}

	// Substitution keys
	int getAltSubstituteKey() {
		return altSubstituteKey;
	}

	int getCtrlSubstituteKey() {
		return ctrlSubstituteKey;
	}

	int getAltSubstituteLocation() {
		return altSubstituteLocation;
	}

	int getCtrlSubstituteLocation() {
		return ctrlSubstituteLocation;
	}

	Vector getPresetMacros()  { return presetMacros; }

	/**
	 * For a KbMsData, copies its code, location and state into element 0 of the three arrays and
	 * returns 0; any other object returns -1 and leaves the arrays unchanged.
	 */
	public int extractKeyData(Object pKey, int[] pCode, int[] pLocation, int[] pState ) {
		if (pKey instanceof KbMsData) {
			KbMsData data = (KbMsData) pKey;
			pCode[0] = data.getKeyCode();
			pLocation[0] = data.getKeyLocation();
			pState[0] = data.getState();
			return 0;
		} else {
			return -1;
		}
	}

	public Vector getUserMacros()  { return userMacros; }
	public Vector getExtraMacros() { return extraMacros; }

	/** This method is called after users make some changes to the macros list. 
	 *  It rebuilds the compiled records and marks the macros as changed. 
	 */
	void compileChanged() {
		// Records are rebuilt before the dirty flag is set; a successful save or load clears the
		// flag again.
		compile();
		dirty = true;
	}

	public boolean isDirty() {
		return dirty;
	}

	///////////////////////// Domain Methods ///////////////////////////////////

	public void loadDefaults() {
		// Rebuilds only the presets from actionNames and actionKeycodes; user macros are kept, and
		// records are not recompiled here.
		presetMacros.clear();

		for (int i = 0; i < actionNames.length; i++) {
			MacroData data = new MacroData();
			data.name = actionNames[i];

			// Generate a sequence of keys for the hotkey 				
			data.hotkey.clear();
			// Each key gives a down entry (0x8001) followed by an up entry (0x8002), so a
			// three-key hotkey holds six entries and each key is pressed and released before the
			// next.
			for (int j = 0; j < actionKeycodes[i].length; j++) {
				KbMsData down = new KbMsData();
				down.keycode = actionKeycodes[i][j];
				down.keylocation = KeyEvent.KEY_LOCATION_STANDARD;
				// A Control key would get the left location; every other key uses the standard
				// location.
				if (down.keycode == KeyEvent.VK_CONTROL) {
					down.keylocation = KeyEvent.KEY_LOCATION_LEFT;
				}
				down.state = 0x8001;
				data.hotkey.add(down);

				KbMsData up = new KbMsData(down);
				up.state = 0x8002;
				data.hotkey.add(up);
			}

			// Exit Remote and Substitute Alt start enabled, while Substitute Ctrl and the other
			// presets start disabled; the two substitute presets are limited to two hotkey
			// entries, which is one key's down and up.
			if ((i == ACTION_SUBSTITUTE_ALT) || (i == ACTION_SUBSTITUTE_CTRL)) {
				if (i == ACTION_SUBSTITUTE_ALT) {
					data.setUserdata1(1, false); // Enabled
				}
				data.hotkey_max_keys = 2; // No suffix key combination
			} else if (i == ACTION_EXIT_REMOTE) {
				data.setUserdata1(1, false); // Enabled
			} else {
				data.setUserdata1(0, false); // Disabled
			}

			presetMacros.add(data);
		}
	}

	/**
	 * Reads the preset list and then the user list, in the order save writes them. On an I/O or
	 * class error it prints the trace and returns false; if only the second read fails,
	 * presetMacros has already been replaced. Records are not recompiled here.
	 */
	public boolean load(ObjectInputStream stream) {
		try {
			presetMacros = (Vector) stream.readObject();
			userMacros   = (Vector) stream.readObject();

			dirty = false;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Writes presets and then user macros; extraMacros and records are not written. The dirty flag
	 * is cleared only on success.
	 */
	public boolean save(ObjectOutputStream stream) {
		try {
			stream.writeObject(presetMacros);
			stream.writeObject(userMacros);

			dirty = false;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	Vector getRecords() {
		return records;
	}

	/**
	 * Runs on a MacroRunner thread. In MODE_SINGLE each entry waits its own delay before it is
	 * sent; any other mode pauses 300 ms before every sixth entry (i = 5, 11, ...). Only entries
	 * whose state has bit 0x8000 are sent: state 0x8002 is sent as a release and any other flagged
	 * state as a press.
	 */
	void playSequence(Component owner, int mode, Vector keys) {
		int size = keys.size();
		boolean pressed;
		playing = true;
		for (int i = 0; i < size; i++) {
			KbMsData data = (KbMsData) keys.get(i);
			if (mode == MODE_SINGLE)
				sleep(data.delay);
			else {
				if (i % 6 == 5)
					sleep(300);
			}

			if ((data.state & 0x8000) != 0) {
				pressed = data.state != 0x8002;
				aten.OSDToolBar.OSDToolBarHolder.getInstance().keySender.sendKey(owner, 0, data.keycode, ' ', data.keylocation, pressed);
			}
		}
		playing = false;
	}

	/**
	 * An interrupt is swallowed, so the wait can end early.
	 */
	private static void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Returns -1 while a replay is running or when the entry is null; an index out of range makes
	 * get throw. Otherwise it starts a thread that replays the macro's key sequence and returns 1
	 * after a 100 ms pause.
	 */
	public int play(Component owner, int mode, int index) {
		if (playing)
			return -1;

		MacroData data = (MacroData) userMacros.get(index);
		if (data == null) {
			return -1;
		}
		if (mode == USE_STORED_STATE)
			mode = data.state;
		new Thread(new MacroRunner(this, owner, mode, data.getMacrokey())).start();

		// Short pause after starting the playback thread.
		sleep(100);

		return 1;
	}

	/**
	 * Appends each entry's KeyMapper encoding to buffer from offset onward and returns the total
	 * number of bytes written. State 0x8001 is encoded as key down and any other state as key up.
	 * Each encoding passes through a 24-byte scratch array, and the caller must leave enough room
	 * in buffer.
	 */
	int encodeKeys(Vector keys, byte[] buffer, int offset) {
		byte[] keyBytes = new byte[24];

		int size = keys.size();
		int len;
		int total = 0;
		for (int i = 0; i < size; i++) {
			KbMsData data = (KbMsData) keys.get(i);
			int index = KeyMapper.getKeyIndex(data.keycode, data.keylocation);
			if (data.state == 0x8001)
				len = KeyMapper.getInstance().encodeKeyDown(index, 0, keyBytes);
			else
				len = KeyMapper.getInstance().encodeKeyUp(index, 0, keyBytes);

			System.arraycopy(keyBytes, 0, buffer, offset, len);
			offset += len;
			total += len;
		}

		return total;
	}

	/**
	 * Turns each macro that has hotkey entries into a record. Bytes 0 and 1 hold the payload
	 * length and the low byte of the payload's byte sum, and the encoded keys follow; for example,
	 * a payload of 0x10, 0x20 gives the header 2, 0x30. For presets, disabled entries are skipped,
	 * and each substitute preset also sets the matching substitute key.
	 */
	private void compileMacros(int flag, Vector macros) {
		byte[] macrokeys = new byte[256];
		byte[] keyBytes   = new byte[256];

		int size = macros.size();
		int offset, len;

		// Both substitute keys are reset before the presets are scanned, so a disabled substitute
		// preset leaves its key at -1.
		if (flag == TYPE_ACTION_FLAG) {
			altSubstituteKey  = -1;
			ctrlSubstituteKey = -1;
		}
		for (int i = 0; i < size; i++) {
			MacroData data = (MacroData) macros.get(i);

			if (flag == TYPE_ACTION_FLAG) {
				if (data.getUserdata1() == 0)
					continue; // Disabled

				int keycode = -1;

				int location = -1;

				// The list index is compared to action ids, so the preset list must keep the order
				// of actionNames.
				if ((i == ACTION_SUBSTITUTE_ALT) || (i == ACTION_SUBSTITUTE_CTRL)) {
					// Keep only the first key, its down and up entries
					Vector keys = data.getHotkey();
					// Trims the stored hotkey list in place, so the preset itself changes and
					// later saves keep only the first key.
					if (keys.size() > 2) {
						Object key = keys.get(0);
						Object up = keys.get(1);
						keys.removeAllElements();
						keys.add(key);
						keys.add(up);
					}

					KbMsData firstKey = (KbMsData) data.getHotkey().get(0);
					if (firstKey != null) {
						keycode = firstKey.keycode;
						location = firstKey.keylocation;
					}

					if ((i == ACTION_SUBSTITUTE_ALT)) {
						altSubstituteKey = keycode;
						altSubstituteLocation = location;
					}
					if (i == ACTION_SUBSTITUTE_CTRL) {
						ctrlSubstituteKey = keycode;
						ctrlSubstituteLocation = location;
					}
				}
			}

			int num = data.hotkey.size();
			if (num > 0) {
				// The payload starts at index 2, leaving room for the two header bytes.
				int writePos = 2;
				for (int j = 0; j < num; j++) {
					len = 0;
					KbMsData key = (KbMsData) data.hotkey.get(j);

					int index = KeyMapper.getKeyIndex(key.keycode, key.keylocation);

					if (key.state == 0x8001) {
						len = KeyMapper.getInstance().encodeKeyDown(index, 0, keyBytes);
					} else {
						len = KeyMapper.getInstance().encodeKeyUp(index, 0, keyBytes);
					}

					System.arraycopy(keyBytes, 0, macrokeys, writePos, len);

					writePos += len;
				}

				offset = 2;

				// Header: payload length and byte checksum
				int sum = 0;
				len = writePos - offset;
				for (int m = offset; m < writePos; m++) {
					sum += macrokeys[m] & 0x000000FF;
				}
				// Both header values are cast to a byte and keep only their low 8 bits; for
				// example, a sum of 0x1F4 is stored as 0xF4.
				macrokeys[0] = (byte) (len);
				macrokeys[1] = (byte) (sum);

				MacroRecord record = new MacroRecord();
				record.data = new byte[len + offset];
				System.arraycopy(macrokeys, 0, record.data, 0, len + offset);

				// The low bits are the macro's position in its source list, not its position in
				// records.
				record.flags = flag | i;
				records.add(record);
			}
		}
	}

	/**
	 * Clears records first, which also drops raw records added by addRawRecord; presets are then
	 * compiled before user macros.
	 */
	public void compile() {
		records.clear();

		compileMacros(TYPE_ACTION_FLAG, presetMacros);
		compileMacros(TYPE_MACRO_FLAG, userMacros);
	}

	/**
	 * Add a macro to the sending record. 
	 * 
	 * @param flag    The value stored together with the raw record flag. 
	 * @param buffer   The byte array to store the macro
	 * @param offset  The starting position of the macro record. 
	 * @param length  The number of bytes of the raw macro data. 
	 */
	void addRawRecord(int flag, byte[] buffer, int offset, int length) {
		// Copies the bytes as given, with no header, and sets flags to the caller's flag plus
		// TYPE_RAW_FLAG; executeRecord acts on such a record only if the caller's flag carries the
		// action or macro bit.
		MacroRecord record = new MacroRecord();
		record.data = new byte[length];
		System.arraycopy(buffer, offset, record.data, 0, length);

		record.flags = flag | MacroManager.TYPE_RAW_FLAG;
		records.add(record);
	}

	/**
	 * Has the same effect as compile, which also clears records.
	 */
	void recompile() {
		records.clear();
		compile();
	}

	/**
	 * Ignores ids out of range and does nothing while the manager is disabled. The action flag is
	 * checked before the macro flag, and a macro replay gets a new empty JPanel as its owner.
	 */
	void executeRecord(int id) {
		if (id >= 0 && id < records.size()) {
			if (!enabled)
				return;

			MacroRecord record = (MacroRecord) records.get(id);
			if (record == null)
				return;

			int type = record.flags;
			if ((type & MacroManager.TYPE_ACTION_FLAG) != 0) {
				runAction(type & MacroManager.VALUE_MASK);
			} else if ((type & TYPE_MACRO_FLAG) != 0) {
				play(new JPanel(), USE_STORED_STATE, type & VALUE_MASK); // empty component
			}
		}
	}

	/**
	 * Exit, Adjust Video and Adjust Mouse send named commands to the session of the first port;
	 * Toggle OSD toggles the toolbar, and Auto-Sync only logs a message. Any other id, including
	 * the two substitute presets, does nothing here.
	 */
	private void runAction(int actionId) {
		switch (actionId) {
			case ACTION_EXIT_REMOTE:
				((ViewerSession) PortMenuManager.instance.host.getPorts().elementAt(0))
						.sendCommand(new ActionEvent(this, 0, "Exit"));
				break;
			case ACTION_ADJUST_VIDEO:
				((ViewerSession) PortMenuManager.instance.host.getPorts().elementAt(0))
						.sendCommand(new ActionEvent(this, 0, "Settings"));
				break;
			case ACTION_TOGGLE_OSD:
				OsdToolBar.getInstance().toggleVisible();
				break;
			case ACTION_ADJUST_MOUSE:
				((ViewerSession) PortMenuManager.instance.host.getPorts().elementAt(0))
						.sendCommand(new ActionEvent(this, 0, "CaliMouse"));
				break;
			case ACTION_VIDEO_AUTO_SYNC :
				CC2000Agent.logObject("Auto-Sync by Hot Key.");
				break; 
		}
	}

	/**
	 * Returns true when the key-down string of one sequence begins with that of the other; for
	 * example, "F2F3" and "F2F3F4" conflict, but "F3" and "F2F3" do not.
	 */
	boolean hasPrefixConflict(Vector k1, Vector k2) {
		String s1 = toKeyString(k1);
		String s2 = toKeyString(k2);

		if ((s1 == "") || (s2 == ""))
			return false;

		int index;

		index = s1.indexOf(s2);
		if (index == 0)
			return true;
		index = s2.indexOf(s1);
		if (index == 0)
			return true;

		return false;
	}

	/**
	 * Skips the current macro by object identity and stops at the first conflict found.
	 */
	private boolean hasKeyConflict(Vector macros, MacroData current) {
		boolean conflict = false;
		int     size    = macros.size();

		for (int i = 0; i < size; i++) {
			MacroData compare = (MacroData) macros.get(i);
			if (compare != current) { // Skip the current macro
				conflict = hasPrefixConflict(compare.getHotkey(), current.getHotkey());
				if (conflict)
					break;
			}
		}
		return conflict;
	}

	/** Check if the key sequence of current macro overlaps with that of other macros. 
	 */	
	public boolean isConflicting(MacroData current) {
		// Checks the presets first and then the user macros; extraMacros is not checked.
		boolean conflict = false;

		conflict = hasKeyConflict(presetMacros, current);
		if (conflict)
			return true;

		conflict = hasKeyConflict(userMacros, current);

		return conflict;
	}

	/** Check if the macro name collides with that of other existing macros. 
	 */	
	public boolean hasDuplicateName(Vector macros, MacroData current, String name) {
		// Uses an exact, case-sensitive equals and skips the current macro by identity, so a macro
		// may keep its own name.
		int size = macros.size();

		for (int i = 0; i < size; i++) {
			MacroData other = (MacroData) macros.get(i);
			if (other == current)
				continue; // Skip current macro
			if (other.name.equals(name))
				return true;
		}
		return false;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/////////////////////////////// Filters //////////////////////////////////////
	static int    matchedCode;
	/**
	 * Static outputs of matchPattern that parseKeys reads right after each call; they are shared
	 * by every caller.
	 */
	static int    matchedLength;

	/**
	 * Walks the map in its iteration order and returns true at the first pattern whose bytes all
	 * equal the input at offset; matchedCode and matchedLength then describe that pattern.
	 */
	static boolean matchPattern(Map map, byte[] pattern, int offset, int len) {
		boolean matched = false;

		Iterator entries = map.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();

			matchedCode = ((Integer) entry.getKey()).intValue();
			byte[] testPat = (byte[]) entry.getValue();
			matchedLength = testPat.length;

			for (int i = 0; i < testPat.length; i++) {
				// The i < len check counts a pattern longer than the remaining input as a
				// mismatch, so it is never read past the end.
				if (i < len && testPat[i] == pattern[offset + i])
					matched = true;
				else {
					matched = false;

					break;
				}
			}
			if (matched)
				return true;
		}

		return matched;
	}

	/**
	 * Decodes len bytes from offset into KbMsData entries appended to keys. At each position it
	 * tries the key-down table and then the key-up table; a match adds an entry with state 0x8001
	 * or 0x8002 and moves past the whole pattern, while a byte that starts no pattern is skipped
	 * on its own.
	 */
	public static void parseKeys(Vector keys, byte[] buffer, int offset, int len) {
		boolean  matched;
		boolean  found;
		int      state;
		KeyEvent keyEvent;
		KbMsData keydata;

		HashMap keydown = KeyMapper.keyDownCodes;
		HashMap keyup   = KeyMapper.keyUpCodes;
		int endIndex = len + offset;

		while (offset < endIndex) {
			found = matchPattern(keydown, buffer, offset, endIndex - offset);
			state = 0x8001;
			if (!found) {
				// Check for key ups
				matched = matchPattern(keyup, buffer, offset, endIndex - offset);
				state = 0x8002;
			} else
				matched = found;
			if (!matched) {
				offset += 1;
				continue;
			}

			// The matched mapper code is converted into a KeyEvent to get its AWT keycode and
			// location.
			keyEvent = KeyMapper.toKeyEvent(matchedCode);

			offset += matchedLength;

			keydata = new KbMsData();
			keydata.keycode = keyEvent.getKeyCode();
			keydata.keylocation = keyEvent.getKeyLocation();
			keydata.state = state;
			keys.add(keydata);
		}
	}
}
