/*
 * Holds one macro's settings in serializable form: name, id, type, state, the hotkey and macro key
 * vectors, key limits and two user values. For type 0 the macro key vector holds key entries that
 * MacroManager turns into text. For type 2 it holds a single byte array that is shown directly as
 * text.
 */
package aten.Macro;

import java.io.Serializable;
import java.util.Vector;

public class MacroData implements Serializable{
	String			name;
	int	macroId;
	byte macroType;
	int 			state;
	Vector	hotkey; // hotkey sequence
	Vector	macrokey; // macro sequence
    private int userdata1;
    int    userdata2;
	int		hotkey_max_keys; // max keys configured
	int		macro_max_keys; // max keys configured

	public	MacroData() {
		hotkey = new Vector();
		macrokey = new Vector();
		hotkey_max_keys =0;
		macro_max_keys =0;
		userdata2 = 0;
		userdata1 = 0;
		macroType = 0;
	}
	public	MacroData(String insName) {
		name = insName;
		state = 0;
		hotkey = new Vector();
		macrokey = new Vector();
		userdata2 = 0;
		userdata1 = 0;
		hotkey_max_keys =0;
		macro_max_keys =0;
		macroType = 0;
	}
    /**
     * The vectors are new but their elements are shared with the source, so changing a key entry's
     * delay in the copy also changes it in the original.
     */
    public MacroData(MacroData macroData) {
        name = macroData.getName();
        macroId = macroData.macroId;
        macroType = macroData.macroType;
        state = macroData.state;
        userdata1 = macroData.userdata1;
        userdata2 = macroData.userdata2;
        hotkey_max_keys = macroData.hotkey_max_keys;
        macro_max_keys = macroData.macro_max_keys;
        
        hotkey = new Vector(macroData.getHotkey());
        macrokey = new Vector(macroData.getMacrokey());        
    }
	//
	String getHotkeyString() {
		return MacroManager.toKeyString(hotkey);
	}
	String getMacroKeyString() {
	    if (macroType == 0) {
	        return MacroManager.toKeyString(macrokey);
	    } else if (macroType == 2) {
	        if (macrokey.size() <= 0) {
                return "";
            }
	        byte[] ensn = (byte[])macrokey.elementAt(0);
	        if (ensn == null) {
	            return "";
	        }
	        // Type 2 text is built from at most the first 256 bytes using the platform default
	        // charset; an empty vector or null entry gives an empty string.
	        int pl = ensn.length;
	        if (pl>256) pl=256;
	        return new String(ensn, 0, pl);
	    }
	    return "Not supported macro type.";
	}

	//
	public String getName(){
		return name;
	}
	void	setName(String insNm){
		name = insNm;
	}
	public Vector	getHotkey(){
		return hotkey;
	}
	void	setHotkey(Vector vctHot){
		hotkey = vctHot;
	}
	public Vector	getMacrokey(){
		return macrokey;
	}
	void	setMackey(Vector vctMac){
		macrokey = vctMac;
	}
    public int getMacroId() {
        return macroId;
    }
    
    /**
     * Only the delay of an existing entry changes. An index past the end returns -1, and an
     * element that is not KbMsData throws ClassCastException.
     */
    public int setMacKeyKbMsData(int insDelay, int insIndex){
    	if(insIndex >= macrokey.size())
           return -1;

    	KbMsData data = (KbMsData)macrokey.get(insIndex);
    	data.delay  = insDelay;

    	return 0;
    }
    public void setMode(int state) {
        this.state = state;
    }
    /**
     * Passing change as true also calls MacroManager.compileChanged after the value is stored.
     */
    void setUserdata1(int value, boolean change) {
        userdata1 = value;
        if (change) MacroManager.getInstance().compileChanged();
    }
    int getUserdata1() {
        return userdata1;
    }
}
