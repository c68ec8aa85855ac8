/*
 * Converts a user macro between MacroData and a flat byte record: macro id, name, a 2-byte data
 * length, the data block, a type byte, then the macro key string. Type 0 data holds the state, a
 * length-prefixed hotkey block, a length-prefixed macro key block and a count-prefixed list of
 * per-key delays. Type 2 replaces the macro key and delay parts with one length-prefixed byte
 * string. setMacroBytes reads the type byte ahead of the block and fills a new MacroData, with a
 * one-element int array carrying the read cursor.
 */
package aten.Macro;

import aten.ByteUtil;

import java.io.Serializable;
import java.util.Vector;

public class UserMacro implements Serializable{
	private int	macroId;
	private MacroData	macroData;
	private int macroType = 0;
	
	public UserMacro() {
		macroId = -1;
	}
    public UserMacro(int insId){
    	// Only the id is set; macroData stays null until setMacroData or setMacroBytes.
    	macroId = insId;
    }
    public int getMacroId(){
    	return macroId;
    }
    public MacroData getMacroData(){
    	return macroData;
    }
    public String getMacroName() {
        return macroData.getName();
    }
    public void setMacroData(MacroData macroData){
        this.macroData = macroData;
        macroType = macroData.macroType;
    }
    public void setMacroName(String value) {
    }
    public byte[] getMacroBytes() {
        // Type 2 macros carry a byte string instead of key entries and use their own layout.
        if (macroType == 2) return getSnMacroBytes();
        // bytes representing the macro content.
        
        MacroData data = macroData;
        {
            int offs = 0;
            int state = macroData.state;
            // offs collects the data block size: 4 for the state, then each block adds a 4-byte
            // length or count field plus its contents.
            offs += 4;
            // hotkey.
            byte[] hotkey_bytes = new byte[10*1024];
            MacroManager mm = MacroManager.getInstance();
            Vector hotkey = data.getHotkey();
            int requiredSize = 5 * hotkey.size();
            if (requiredSize > hotkey_bytes.length) {
                // The 10 KB buffer is replaced when 5 bytes per key would not fit, giving room for
                // 5 bytes per key plus one.
                hotkey_bytes = new byte[requiredSize+1];
            }
            int hotkeyLength = mm.encodeKeys(hotkey, hotkey_bytes, 0);
            offs += 4 + hotkeyLength;
            // macrokey
            byte[] mkey_bytes = new byte[10*1024];
            Vector mkey = data.getMacrokey();
            requiredSize = 5 * mkey.size();
            if (requiredSize > mkey_bytes.length) {
                mkey_bytes = new byte[requiredSize+1];
            }
            int macroKeyLength = mm.encodeKeys(mkey, mkey_bytes, 0);
            offs += 4 + macroKeyLength;
            // macrokey delays: a count followed by one int per key.
            int dcount = mkey.size();
            // Example: a 5-byte hotkey and 2 macro keys encoded in 10 bytes give offs = 4 + (4+5)
            // + (4+10) + (4+2*4) = 39.
            offs += 4 + dcount * 4;
            
            // calculate the required bytes;
            int rqbytes = 0;
            rqbytes += 2; // macro id
            rqbytes += 2; // length of macro name
            try {
                // Counted in UTF-8 bytes to match writeLongStringWithCharset below; if encoding
                // fails, the name adds no bytes.
                rqbytes += macroData.getName().getBytes("UTF8").length; // macro name
            } catch (Exception ee){}
            rqbytes += 2; // for length of macro data.
            rqbytes += offs;
            rqbytes += 1; // for type.
            rqbytes += 2; // for macro key string length
            rqbytes += macroData.getMacroKeyString().length(); // for macro key string
            byte[] macroBytes = new byte[rqbytes];
            // write the data.
            ByteUtil.writeShort(macroBytes, 0, (short)data.macroId);
            int[] pos = new int[1]; pos[0] = 2;
            ByteUtil.writeLongStringWithCharset(macroBytes, pos, macroData.getName(), "UTF8");
            // Cast to short; setMacroBytes adds the value read back to the start of the data block
            // to find the type byte.
            ByteUtil.writeShort(macroBytes, pos[0], (short)offs);
            pos[0] += 2;
            ByteUtil.writeInt(macroBytes, pos[0], state);
            pos[0] += 4;
            ByteUtil.writeInt(macroBytes, pos[0], hotkeyLength);
            pos[0] += 4;
            System.arraycopy(hotkey_bytes, 0, macroBytes, pos[0], hotkeyLength);
            pos[0] += hotkeyLength;
            ByteUtil.writeInt(macroBytes, pos[0], macroKeyLength);
            pos[0] += 4;
            System.arraycopy(mkey_bytes, 0, macroBytes, pos[0], macroKeyLength);
            pos[0] += macroKeyLength;
            {
                ByteUtil.writeInt(macroBytes, pos[0], dcount);
                pos[0] += 4;
                for (int i=0; i<dcount; i++) {
                    // Each macro key element must be a KbMsData, since its delay is read directly;
                    // delays are written in the same order as the keys.
                    int delay = ((KbMsData)mkey.get(i)).delay;
                    ByteUtil.writeInt(macroBytes, pos[0], delay);
                    pos[0] += 4;
                }
            }
            // The type byte sits directly after the data block, which is where setMacroBytes looks
            // for it.
            macroBytes[pos[0]] = (byte)(macroType&0xFF);
            pos[0] += 1;
            ByteUtil.writeLongString(macroBytes, pos, macroData.getMacroKeyString());
            return macroBytes;
        }
    }
    private byte[] getSnMacroBytes() {
        // bytes representing the macro content.
        
        MacroData data = macroData;
        {
            int offs = 0;
            int state = macroData.state;
            offs += 4;
            // hotkey.
            byte[] hotkey_bytes = new byte[10*1024];
            MacroManager mm = MacroManager.getInstance();
            Vector hotkey = data.getHotkey();
            int requiredSize = 5 * hotkey.size();
            if (requiredSize > hotkey_bytes.length) {
                hotkey_bytes = new byte[requiredSize+1];
            }
            int hotkeyLength = mm.encodeKeys(hotkey, hotkey_bytes, 0);
            offs += 4 + hotkeyLength;
            // macrokey
            Vector mkey = data.getMacrokey();
            byte[] ensnmsg = null;
            if (mkey.size() < 1) {
            } else {
                ensnmsg = (byte[])mkey.elementAt(0);
            }
            int enplen=0;
            if (ensnmsg != null) {
                enplen = ensnmsg.length;
            }
            // Example: a 6-byte hotkey and a 10-byte string give offs = 4 + (4+6) + (4+10) = 28.
            offs += 4 + enplen;
            // calculate the required bytes;
            int rqbytes = 0;
            rqbytes += 2; // macro id
            rqbytes += 2; // length of macro name
            // This layout counts the name in characters and writes it with writeLongString rather
            // than the UTF-8 variant used by getMacroBytes.
            rqbytes += macroData.getName().length(); // macro name
            rqbytes += 2; // for length of macro data.
            rqbytes += offs;
            rqbytes += 1; // for type.
            rqbytes += 2; // for macro key string length
            rqbytes += macroData.getMacroKeyString().length(); // for macro key string
            byte[] macroBytes = new byte[rqbytes];
            // write the data.
            ByteUtil.writeShort(macroBytes, 0, (short)data.macroId);
            int[] pos = new int[1]; pos[0] = 2;
            ByteUtil.writeLongString(macroBytes, pos, macroData.getName());
            ByteUtil.writeShort(macroBytes, pos[0], (short)offs);
            pos[0] += 2;
            ByteUtil.writeInt(macroBytes, pos[0], state);
            pos[0] += 4;
            ByteUtil.writeInt(macroBytes, pos[0], hotkeyLength);
            pos[0] += 4;
            System.arraycopy(hotkey_bytes, 0, macroBytes, pos[0], hotkeyLength);
            pos[0] += hotkeyLength;
            ByteUtil.writeInt(macroBytes, pos[0], enplen);
            pos[0] += 4;
            if (ensnmsg != null) {
                System.arraycopy(ensnmsg, 0, macroBytes, pos[0], enplen);
                pos[0] += enplen;
            }
            macroBytes[pos[0]] = (byte)(macroType&0xFF);
            pos[0] += 1;
            ByteUtil.writeLongString(macroBytes, pos, macroData.getMacroKeyString());
            return macroBytes;
        }
    }
    private int setNonKNMacro(byte[] bb, int[] ptr, int snlen) {
        // Only type 2 is parsed; any other nonzero type returns with the cursor still at the start
        // of the data block.
        if (macroType == 2) {
            // macro is just one string ...
            int offs = ptr[0]+snlen;
            MacroData data = macroData;
            int state = ByteUtil.readIntValue(bb, ptr);
            int hlen = ByteUtil.readIntValue(bb, ptr);
            MacroManager.parseKeys(data.getHotkey(), bb, ptr[0], hlen);
            ptr[0] += hlen;
            // length of record...
            int slen = ByteUtil.readIntValue(bb, ptr);
            byte[] bytes = new byte[slen];
            System.arraycopy(bb, ptr[0], bytes, 0, slen);
            macroData.macrokey.add(bytes);
            // Jumps past the data block and the type byte, so the final cursor does not depend on
            // the inner lengths read above.
            ptr[0] = offs+1;
            data.setMode(state);
        }
        return 0;
    }
    public int setMacroBytes(byte[] bb, int[] ptr, boolean addToTriggerList) {
        //-- read macroid
        macroId = ByteUtil.readShortValue(bb, ptr);
        //-- read macro name
        String macroName="";
        macroName = ByteUtil.readLongStringWithCharset(bb, ptr, "UTF8");
        // macro data...
        int slen = ByteUtil.readShortValue(bb, ptr);
        // The type byte follows the data block, so it is read ahead to choose how to parse the
        // block.
        int offs = ptr[0] + slen;
        macroData = new MacroData(macroName);
        // give the value to the macro data bytes.
        macroData.macroId = macroId;
        //-- read type.
        macroType = bb[offs];
        macroData.macroType = (byte)macroType;
        if (macroType != 0) return setNonKNMacro(bb, ptr, slen);
        
        //-- state
        int state = ByteUtil.readIntValue(bb, ptr);
        //-- hotkey size and hotkey data.
        int hlen = ByteUtil.readIntValue(bb, ptr);
        // Hotkey entries are appended to the vector of the new MacroData created above.
        MacroManager.parseKeys(macroData.getHotkey(), bb, ptr[0], hlen);
        ptr[0] += hlen;
        //-- state
        macroData.setMode(state);
        //-- macro key size and macro key data.
        slen = ByteUtil.readIntValue(bb, ptr);
        MacroManager.parseKeys(macroData.getMacrokey(), bb, ptr[0], slen);
        ptr[0] += slen;
        //-- delays
        slen = ByteUtil.readIntValue(bb, ptr);
        for (int i=0; i<slen; i++) {
            // Delays are matched to macro keys by index. If the count is larger than the number of
            // parsed keys, the extra calls return -1 and those delays are dropped.
            macroData.setMacKeyKbMsData(ByteUtil.readIntValue(bb, ptr), i);
        }
        // Resets the cursor to the type byte using the known block length, then steps over it,
        // leaving the cursor at the macro key string.
        ptr[0] = offs;
        macroType = bb[ptr[0]];
        ptr[0] += 1;
        return 0;
    }
}
