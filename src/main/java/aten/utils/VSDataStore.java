/*
 * Persists settings to CCMode.dat in the application directory using Java serialization. The file
 * holds the int 30 as a version, then the VSData object, then macro data written by MacroManager.
 * load keeps a clone in cachedData, and save skips writing when the data equals that clone and the
 * macros are not dirty. Before saving, the session log is appended to a destination log file and
 * the source is deleted.
 */
package aten.utils;

import aten.component.OsdToolBar;
import aten.OSDToolBar.OSDToolBarHolder;
import aten.Setting.SettingsHolder;
import aten.Setting.VSData;
import aten.Macro.MacroManager;
import aten.device.SessionCallbacks;
import aten.device.ViewerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * The class used to interact with the filesystem to cache settings data.
 * 
 */

public class VSDataStore implements Serializable, Cloneable {
  /**
   * Set only by load, so save compares against the last loaded data, not the last saved data.
   */
  public static VSData cachedData = null;

  /**
   * A write is needed when nothing is cached, when the data differs from the cache, or when the
   * macros have changed.
   */
  static boolean needsSave(VSData d) {
    if (cachedData == null) {
      return true;
    }

    if (cachedData.equals(d) == false) {
      return true;
    }
    if (MacroManager.getInstance().isDirty()) {
      return true;
    }
    return false;

  }

  /**
   * Logging is turned off first so the viewer stops writing to the file. The destination is the
   * CC2KSN.logfilename property, or else CC2KSN.txt in the application directory, opened in append
   * mode. Any exception is reported, both streams are closed and false is returned.
   */
  public static boolean appendLogFile() {
    FileOutputStream dest = null;
    FileInputStream src = null;
    try {
      String logfileName = OsdToolBar.sessionLogFile;
      if (logfileName == null) {
        return false;
      }
      Properties p = new Properties();
      p.put("Logfile.enable", "off");
      p.put("Logfile.filename", "");
      p.put("Logfile.conflict", "append");
      SessionCallbacks.viewer.changeParameters(p);

      String destLogFile = SettingsHolder.settings.teminalProps
          .getProperty("CC2KSN.logfilename");
      if (null == destLogFile) {
        destLogFile = ViewerConnection.getAppDirectory()
            + System.getProperty("file.separator") + "CC2KSN.txt";
      }
      dest = new FileOutputStream(destLogFile, true);
      byte[] buf = new byte[1024];
      int n, firstOut = 0;

      src = new FileInputStream(logfileName);

      n = src.read(buf);
      firstOut = 1;
      while (n != -1) {
        // firstOut makes the separator newline go out once, before the first chunk; an empty
        // source writes nothing at all, not even the newline.
        if (firstOut != 0) {
          // Separate the appended log from what is already in the file.
          firstOut = 0;
          dest.write("\n".getBytes(), 0, 1);
        }
        dest.write(buf, 0, n);
        n = src.read(buf);
      }

      dest.close();
      src.close();
      // The source is deleted only after both streams are closed and the whole file has been
      // copied.
      new File(logfileName).delete();

      return true;
    } catch (Exception e) {
      SessionCallbacks.getInstance().reportException(0, e);
      try {
        if (src != null) src.close();
        if (dest != null) dest.close();
      } catch (IOException ioe) {
      }
      return false;
    }

  }

  /**
   * The log is appended on every save, even when nothing needs writing. The soft-keyboard indexes
   * are copied into d before the comparison, so a keyboard change alone causes a write.
   */
  public static boolean save(VSData d) {
    appendLogFile();
    if (OSDToolBarHolder.getInstance().isSoftKeyboardActive()) {
      d.softkeyboardindex = OSDToolBarHolder.getInstance().softKeyboard.getKeyboardIndex();
      d.softkeyboardOSIdx = OSDToolBarHolder.getInstance().softKeyboard.getOSIndex();
    }
    if (!needsSave(d)) {
      return true;
    }

    FileOutputStream file = null;
    try {
      // This sets scalemode on the caller's object; load also forces it to 0.
      d.scalemode = 0;
      ObjectOutputStream out = new ObjectOutputStream(
          file = new FileOutputStream(new File(ViewerConnection.getAppDirectory(),
              "CCMode.dat")));
      // Must match the version that load checks; any other value makes load fall back to defaults.
      out.writeInt(30);
      out.writeObject(d);

      // Appended macro data.
      MacroManager.getInstance().save(out);

      out.close();
      return true;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      try {
        if (file != null) file.close();
      } catch (IOException e) {
      }
    }
    return false;
  } // save()

  public static VSData load(boolean reset) {
    VSData result = null;
    Object tempObject = null;
    FileInputStream file = null;
    ObjectInputStream is = null;
    try {
      is = new ObjectInputStream(file = new FileInputStream(new File(ViewerConnection
          .getAppDirectory(), "CCMode.dat")));
      // On a version mismatch, load returns a new VSData with default macros and leaves cachedData
      // unchanged.
      int version = is.readInt();
      if (version != 30) {
        is.close();
        MacroManager.getInstance().loadDefaults();
        return new VSData();
      }
      result = (VSData) is.readObject();
      result.scalemode = 0;
      // The loaded cursor mode is copied into the static toolbar field.
      OsdToolBar.cursorMode = result.cursorMode;
      MacroManager.getInstance().load(is);
      is.close();
      // A clone, so later edits to the returned object do not change the baseline that needsSave
      // compares against.
      cachedData = (VSData) result.clone();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        if (file != null) file.close();
      } catch (IOException ioe) {
      }
      // If the failure happened after readObject, for example while loading macros, the loaded
      // VSData is still returned with default macros, and cachedData is not set.
      MacroManager.getInstance().loadDefaults();
    }
    if (result == null) {
      result = new VSData();
    }

    return result;
  }// load

}
