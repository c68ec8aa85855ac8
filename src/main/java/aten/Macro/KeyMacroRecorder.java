package aten.Macro;

import aten.Setting.KeyEventFilter;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.Timer;

/**
 * The KeyMacroRecorder class buffers key events until they either match
 * a configured macro hotkey or fail to match one.
 */

public class KeyMacroRecorder extends Component implements KeyEventFilter {
	
    // ------------ Timer used for timeout ------------
    private Timer timer;
    
    // ------------ Singleton design pattern ------------    
    private static KeyMacroRecorder instance = null;  
    public static KeyMacroRecorder getInstance() {
        // return only a single instance.
       	if(instance == null) {
            instance = new KeyMacroRecorder();            
        }
    	return instance;
    }

    // ------------ Events deferral buffer ------------
    Vector events = new Vector();
    Vector candidates = null;
    long lastKeyTime=0;
    static int matchCount = 0;
    
    public static final int MODE_KEYDOWN = 0;
    public static final int MODE_KEYUP = 1;
    public static final int LOCATION_LEFT = 2;
    
    private KeyMacroRecorder() {
        // timer to flush the deferred events after 2 seconds
        timer = new Timer(2000,new TimeoutListener(this));
    }
    
    synchronized void flushEvents() {
        timer.stop();
        int count = events.size();
        for (int i=0; i<count; i++) {
            KeyEvent event = (KeyEvent)(events.get(i));            
            if (event.getID() == KeyEvent.KEY_PRESSED) {
                aten.OSDToolBar.OSDToolBarHolder.getInstance().keySender.sendKey(this, 0, 
                        event.getKeyCode(), event.getKeyChar(), event.getKeyLocation(), true);
            }
            else if (event.getID() == KeyEvent.KEY_RELEASED) {
                aten.OSDToolBar.OSDToolBarHolder.getInstance().keySender.sendKey(this, 0, 
                        event.getKeyCode(), event.getKeyChar(), event.getKeyLocation(), false);
            }            
        }
        events.clear();
    }   
    
    /**
     * Checks a key event against the configured macro hotkeys. A matched macro
     * is executed, a partial match is deferred, otherwise the deferred events
     * are flushed.
     *
     * @return 1 if the event was consumed, 0 otherwise.
     */
    @Override
    public int handleKeyEvent(KeyEvent e) {
        int mode;        
        if (e.getID() == KeyEvent.KEY_RELEASED) {
            mode = MODE_KEYUP;
        } else if (e.getID() == KeyEvent.KEY_PRESSED) {
            mode = MODE_KEYDOWN;
        } else {
            mode =MODE_KEYDOWN;
        }

        int id = matchKey(mode, e);        
        if (id >= 0) {              
            // if match a macro, replace the event sequences with macros
            events.clear();
            timer.stop();
            MacroManager.getInstance().executeRecord(id);
            lastKeyTime=0;  // over              
        } else if (id == -2) {
            // partially matched: defer the event
            events.add(new KeyEvent(e.getComponent(),
                                        e.getID(),
                                        e.getWhen(),
                                        e.getModifiers(),
                                        e.getKeyCode(),
                                        e.getKeyChar(),
                                        e.getKeyLocation()
                                        ));
            timer.start();              
        } else {
            // not matched: replay the deferred events
            flushEvents();
            return 0;
        }
        return 1;        
    }
    
    /**     
     * Replaces the configured Alt and Ctrl substitute keys with Alt and Ctrl.
     */
    @Override
    public KeyEvent translateKeyEvent(KeyEvent ce) {
        MacroManager mgr = MacroManager.getInstance();
        int keyCode = 0;
        int substituted = 0;
        int modifiers = ce.getModifiers();
        if (ce.getKeyCode() == mgr.getAltSubstituteKey() &&
            ce.getKeyLocation() == mgr.getAltSubstituteLocation()) {             
            keyCode = KeyEvent.VK_ALT;
            substituted = 1;
            if (ce.getID() == KeyEvent.KEY_PRESSED) {
                modifiers |= KeyEvent.ALT_DOWN_MASK;
            }
        }
        if (ce.getKeyCode() == mgr.getCtrlSubstituteKey() &&
            ce.getKeyLocation() == mgr.getCtrlSubstituteLocation()) {             
            keyCode = KeyEvent.VK_CONTROL;
            substituted = 1;
            if (ce.getID() == KeyEvent.KEY_PRESSED) {
                modifiers |= KeyEvent.CTRL_DOWN_MASK;
            }
        }        
        if (substituted != 0) {            
            ce = new KeyEvent((Component)ce.getSource(),
                                        ce.getID(),
                                        ce.getWhen(),
                                        modifiers,                                    
                                        keyCode,
                                        ' ',
                                        KeyEvent.KEY_LOCATION_LEFT
                                        );
        }
        return ce;
    }
    
    /**
    * Match a key to see if it is the key sequence
    * for a macro.
    * 
    * @param mode  One of MODE_KEYDOWN or MODE_KEYUP.
    * @param e  The key event to match.
    * 
    * @return -1 if nothing can be matched, >=0 is the macro index which
    * represent the first one to be matched. -2 if deferred
    */
    int matchKey(int mode, KeyEvent e) {
        int id=-1;
        byte[] data = new byte[128];
              
        byte[] keyByte = new byte[2];
        int offset = 0;
        int len = 0;
        
        // get the key code
        int key = e.getKeyCode();
       
        if (mode == MODE_KEYDOWN) {
            len = KeyMapper.getInstance().mapKeyDown(key, offset, data);
        } else {
            len = KeyMapper.getInstance().mapKeyUp(key, offset, data);
        }
        keyByte[1] = 0;
        
        // if time expired ...
        if (lastKeyTime != 0 && (System.currentTimeMillis() - lastKeyTime) > 2000)
        // reset the pattern
        {
            lastKeyTime=0;
            for (int j=0; j<candidates.size(); j++) {
                MacroRecord mr = (MacroRecord)candidates.get(j);
                mr.reset();
            }        
        }
        
        for (int i = 0; i < len; i++) {
            keyByte[0] = data[i];
            id = matchBytes(keyByte);
            if (id == -2) {
                if (lastKeyTime == 0) {
                    lastKeyTime = System.currentTimeMillis();
                }
                continue;
            } else if (id == -1) {
                lastKeyTime = 0;
                for (int j=0; j<candidates.size(); j++) {
                    MacroRecord mr = (MacroRecord)candidates.get(j);
                    mr.reset();
                }        
                continue;
            }
            // if time over, reset the state of recorder
            if ((System.currentTimeMillis() - lastKeyTime) > 2000) {
                lastKeyTime = 0;
                for (int j=0; j<candidates.size(); j++) {
                    MacroRecord mr = (MacroRecord)candidates.get(j);
                    mr.reset();
                }
                id = -1;
                break;
            }
            matchCount++;
            break;
        }

        return id;
    }
    
    
    /**
    * This function will try to match the byte array
    * to our configured macro records.
    * 
    * @return -2 if the given bytes has been processed and
    * still the match is not concluded.
    *
    * return -1 if the bytes matching has failed.
    * Otherwise, return the macro index which's data has
    * exactly matched to the given bytes.
    */
    int matchBytes(byte[] data) {
        int id=-1;
        this.candidates = MacroManager.getInstance().getRecords();
        if (candidates == null || candidates.size() == 0) {
            return -1;
        }
        for (int i=0; i<candidates.size(); i++) {
            MacroRecord mr = (MacroRecord)candidates.get(i);
            int n = matchEntry(mr, data, mr.position);
            if (n == 0) {
                // decline.
                mr.reset();
            } else {
                id = -2;
                // the data has been responded ...
                // update the match position
                mr.position = n;
                // now check if the data matched ...
                if (mr.position == mr.data[0]) {
                    if ((mr.checksum & 0xFF) == (mr.data[1] & 0xFF)) {
                        id = candidates.indexOf(mr);
                        mr.reset();
                        break;
                    } else {
                        mr.reset();
                    }
                }
            }
        }
        return id;
    }


    /**
    * Intermediatly called by matchBytes().
    * Try to compare the new bytes to the macro's bytes.
    * 
    * @return zero if it has declined to be mached.
    * return the new match position if matches.
    */
    int matchEntry(MacroRecord mr, byte[] data, int startIndex) {
        byte[] keydata = mr.data;
        if (keydata == null) {
            return 0;
        }
    
        int keysize = keydata.length;
         
         // there is something wrong. May be macros modified ?
        if (mr.position > keysize) {
            return 0;
        }
    
         // start to match ...
         // the first two bytes hold the key size and the checksum
        int src = 2;
        
        int i=startIndex, j=0;
        while (data[j] != 0) {
            if (data[j] != keydata[src + i]) {
                i = 0;
                break;
            }
	        mr.checksum += (data[j] & 0xFF);
      	    i++;
      	    if (i == keysize) {                
      	        break;
            }
            j++;
        }
        return i;
    }   
} // end class KeyMacroRecorder
