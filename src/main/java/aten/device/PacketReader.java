/*
 * Runs a thread that polls a byte stream, reassembles packets framed by a 20-byte header starting
 * with the "ATEN" magic, and dispatches each packet for this device by type to connections, menus,
 * macros and window state. run calls readAvailable every 50 ms. readAvailable carries unparsed
 * bytes between calls in pending and parseOffset, then loops findPacketStart and parsePacket over
 * the combined buffer. markActivity records packet times, and idle polls use them to detect a
 * timeout. Debug text and exception traces go back out as type-14 packets through the listener, so
 * nothing is sent until setListener has been called.
 */
package aten.device;

import aten.Macro.EncMacroData;
import aten.Macro.MacroManager;
import aten.Macro.MacroModFrame;
import aten.Macro.PortAccessData;
import aten.component.OsdToolBar;
import aten.OSDToolBar.OSDToolBarHolder;
import aten.ByteUtil;
import aten.ViewerProtocol;
import aten.ViewerState;
import aten.Setting.SettingsHolder;
import aten.utils.TimedMessageLabel;
import aten.utils.VSDataStore;
import aten.utils.Data.ChangePortUIData;
import aten.utils.Data.DataConversion;
import aten.utils.Data.RealTVWallData;
import aten.utils.Data.ViewerIniData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

public class PacketReader extends Thread {
 private BufferedInputStream input = null;
 private BufferedOutputStream output = null;

 /**
  * Connections indexed by the header's port index; parsePacket casts the selected element to
  * ViewerConnection.
  */
 private Vector ports = null;
 /**
  * Position where scanning resumes in the next combined buffer; reset to 0 whenever the tail is
  * moved into pending.
  */
 private int parseOffset = 0;

 private int deviceId = 0;
 /**
  * Bytes from earlier reads that did not yet form a whole packet; they are placed ahead of the
  * newly read bytes.
  */
 private byte[] pending = null;

 /**
  * Filled by type 7 and 12 packets; the getters hand out copies, or null before the first such
  * packet.
  */
 private byte[] dongleId = null;
 private byte[] portId = null;
 private PortMenuManager handler = null;
 private int channelId = 0;
 /**
  * Epoch milliseconds of the last packet for this device; while it is -1 the idle check never
  * fires.
  */
 private long lastActivity = -1L;
 public static final int TIMEOUT_MS = 10000;
 public ViewerProtocol listener = null;

 public static void logBytes(byte[] b) {
 }

 /**
  * Prefixes the device id and sends the text as a type-14 packet; a send failure is printed, not
  * thrown.
  */
 public void logDebug(String log) {
   String s = "Debug-- ID=" + this.deviceId + ": " + log;
   byte[] buf = new byte[s.getBytes().length + 2];
   int[] pos = { 0 };
   ByteUtil.writeLongString(buf, pos, s);
   try {
     sendPacket(14, buf);
   } catch (Exception e) {
     e.printStackTrace();
   }
 }

 /**
  * Joins the exception text and one line per stack frame, ends with "----", and sends the result
  * as type 14, as logDebug does.
  */
 public void logException(Exception e) {
   int[] pos = { 0 };
   StackTraceElement[] elem = e.getStackTrace();
   String s = "W Trace:\n" + e.toString() + "\n";
   if (elem != null) {
     for (int i = 0; i < elem.length; i++) {
       s = s + elem[i].toString() + "\n";
     }
   }
   s = s + "----";
   byte[] buf = new byte[s.getBytes().length + 2];
   ByteUtil.writeLongString(buf, pos, s);
   try {
     sendPacket(14, buf);
   } catch (Exception e1) {
     e1.printStackTrace();
   }
 }

 /**
  * id is later compared with the masked header id to choose which packets this reader handles.
  */
 public PacketReader(InputStream in, OutputStream out, Vector ports, int id) {
   this.input = new BufferedInputStream(in);
   this.output = new BufferedOutputStream(out);

   this.ports = ports;
   this.deviceId = id;
 }

 /**
  * Loops forever: an empty read counts as idle time and sleeps 50 ms. Any exception discards the
  * buffered bytes, reports its trace as type 14 and calls sendWithPayload(deviceId, 0, 0, null).
  * Only an IOException ends the thread; an interrupt during sleep is reported the same way and the
  * loop goes on.
  */
 public void run() {
   markActivity(true);
   while (true) {
     int read = 0;
     try {
       read = readAvailable();
       if (read == 0) {
         markActivity(false);
         sleep(50L);
         continue;
       }

     }
     catch (Exception e)
     {
       // The failed read's bytes are gone; the next read scans from its start.
       this.pending = null;
       this.parseOffset = 0;
       int[] pos = { 0 };
       StackTraceElement[] elem = e.getStackTrace();
       String s = "Trace:\n" + e.toString() + "\n";
       if (elem != null) {
         for (int i = 0; i < elem.length; i++) {
           s = s + elem[i].toString() + "\n";
         }
       }
       s = s + "----";
       byte[] buf = new byte[s.getBytes().length + 2];
       ByteUtil.writeLongString(buf, pos, s);
       try {
         sendPacket(14, buf);
       } catch (Exception e1) {
         e1.printStackTrace();
       }

       try {
         this.listener.sendWithPayload(this.deviceId, 0, 0, null);
       } catch (Exception other) {
         other.printStackTrace();
       }
       // A failing input fails again on every read: the reader ends.
       if (e instanceof IOException) {
         return;
       }
     }
   }
 }

 // Looks for the "ATEN" magic followed by 0xFF; on failure reports where scanning stopped.
 private int findPacketStart(byte[] data, int offset, int[] lastOffset) {
   // Too short to hold even one header, so lastOffset 0 keeps the whole buffer for the next read.
   if (data.length < 20) {
     lastOffset[0] = 0;
     return -1;
   }

   int i;
   // Stops at the last index that still leaves room for a full 20-byte header.
   for (i = offset; i <= data.length - 20; i++) {
     if (data[i] != 65)
       continue;
     if ((data[(i + 4)] & 0xFF) != 255)
       continue;
     if (data[(i + 1)] != 84)
       continue;
     if (data[(i + 2)] != 69)
       continue;
     if (data[(i + 3)] != 78)
       continue;
     return i;
   }

   // On a miss this is the first index not scanned. For a 30-byte buffer scanned from 0 it is 11,
   // so bytes 11 to 29 are kept because they may begin a header.
   lastOffset[0] = i;
   return -1;
 }

 // Header: magic, id, payload length, port index, type (five ints, 20 bytes), then the payload.
 private int parsePacket(byte[] data, int offset) {
   // 1096041806 is 0x4154454E, the same four magic bytes that findPacketStart matched, read as one
   // int.
   if (ByteUtil.readInt(data, 0 + offset) != 1096041806)
   {
     return -1;
   }

   int id = ByteUtil.readInt(data, 4 + offset);
   int len = ByteUtil.readInt(data, 8 + offset);
   // Packet incomplete: -1 makes readAvailable keep everything from offset onward for the next
   // read.
   if (len + offset + 20 > data.length)
   {
     return -1;
   }

   // Only the low 24 bits identify the device; a packet for another device is skipped whole by
   // returning the offset just past it.
   id &= 16777215;
   if (id != this.deviceId)
   {
     return len + offset + 20;
   }

   markActivity(true);

   int portIndex = ByteUtil.readInt(data, 12 + offset);
   int type = ByteUtil.readInt(data, 16 + offset);

   aten.ViewerConnection connection = (aten.ViewerConnection)this.ports.elementAt(portIndex);
 

   // Four bytes handed to the connection; set to null when the payload is too short to contain
   // them.
   byte[] pos = new byte[4];
   switch (type) {
   // Payload holds a 16-byte dongle id, an 8-byte port id, optional 4 bytes at payload offset 24
   // and, from 38 bytes on, window state at payload offset 28.
   case 7:
     if (this.dongleId == null)
       this.dongleId = new byte[16];
     if (this.portId == null)
       this.portId = new byte[8];
     System.arraycopy(data, offset + 20, this.dongleId, 0, 16);
     System.arraycopy(data, offset + 20 + 16, this.portId, 0, 8);
     // For example, len 30 copies pos but skips the window state, and len 26 leaves pos null.
     if (len >= 28)
     {
       System.arraycopy(data, offset + 20 + 24, pos, 0, 4);
       if (len >= 38)
       {
         applyWindowState(data, offset + 48);
       }
     }
     else
       pos = null;
 

     PortMenuManager.instance.selectPort(this.dongleId);
     ViewerIniData.validateVSData();
     ViewerIniData.validateOSDToolBarData();
     ChangePortUIData uiData = ViewerIniData.uiData;
     // When no UI data is stored, both the hot-key and the blade list are passed as null.
     connection.authenticate(this.dongleId, this.portId, pos, uiData == null ? null : uiData.hotKeyBladeServer, uiData == null ? null : uiData.strBladeNumberList);

     ViewerIniData.validateDlgUIData();
     PortMenuManager.instance.syncSysMacro();
     PortMenuManager.instance.sendSlotRequest();

     MacroModFrame.getInstance().loadSysUserMacro((byte)0);
     MacroModFrame.getInstance().loadSysUserMacro((byte)1);
     break;
   // Takes the same ids as type 7. Any payload bytes from 28 on are a serialized ChangePortUIData,
   // and two of its fields are also copied into ViewerState.
   case 12:
     if (this.dongleId == null)
       this.dongleId = new byte[16];
     if (this.portId == null)
       this.portId = new byte[8];
     System.arraycopy(data, offset + 20, this.dongleId, 0, 16);
     System.arraycopy(data, offset + 20 + 16, this.portId, 0, 8);
     TvWallManager.getInstance().restoreWall();
     PortMenuManager.instance.setSwitchTimeout(this.dongleId);
     if (len > 28)
     {
       ViewerIniData.uiData = (ChangePortUIData)DataConversion.getObject(
         data, offset + 48, len - 28);
	       if (ViewerIniData.uiData != null){
	     ViewerState.lastError = ViewerIniData.uiData.hotKeyBladeServer;
		ViewerState.lastMessage = ViewerIniData.uiData.strBladeNumberList;
	       }
       }
	
     PortMenuManager.instance.selectPort(this.dongleId);
     // The two shorts come from payload offsets 24 and 26, directly after the port id.
     connection.transfer(this.dongleId, this.portId, 
       ByteUtil.readShort(data, offset + 48 - 4), 
       ByteUtil.readShort(data, offset + 48 - 2));
     PortMenuManager.instance.syncSysMacro();
     PortMenuManager.instance.sendSlotRequest();
     break;
   case 0:
     connection.setEncryption(true, null);
     break;
   // Payload byte 0 is the encryption flag, bytes 1 to 4 the optional pos value, and bytes 5 to 8
   // the window height and then the width.
   case 1:
     if (len >= 5)
     {
       System.arraycopy(data, 21 + offset, pos, 0, 4);
     }
     else
       pos = null;

     // Flag 0 refreshes the toolbar and macro frames. If the main window is visible, it also sends
     // type 22 with the two id arrays, after sendKeys, joined to the connection's payload.
     if (data[(20 + offset)] == 0)
     {
       OSDToolBarHolder.getInstance().refresh();
       MacroModFrame.getInstance().refresh();


       if (SessionCallbacks.getInstance().getFrame(0).getWindow().isVisible()) {
         try {
           byte[] did = new byte[16];
           byte[] pid = new byte[8];
           connection.sendKeys(did, pid);
	   	     this.listener.send(this.deviceId, 22, 
             ByteUtil.concat(did, connection.getPayload()));
         }
         catch (Exception e) {
           e.printStackTrace();
         }
       }
     }

     connection.setEncryption((data[(20 + offset)] != 0), pos);
     if (len >= 9)
     {
       // Height comes before width in the payload, the reverse of setSize's argument order.
       int newHeight = ByteUtil.readShort(data, 20 + offset + 5);
       int newWidth = ByteUtil.readShort(data, 20 + offset + 7);
       SessionCallbacks.getInstance().getFrame(0).getWindow().setSize(newWidth, newHeight);
     }

     break;
   case 16:
     // An updateWall result of 0 triggers a type-20 send with no data.
     if (TvWallManager.getInstance().updateWall((RealTVWallData)DataConversion.getObject(data, offset + 20, len)) == 0)
     {
       SessionCallbacks.getInstance().sendData(0, 20, null);
     }
     break;
   case 24:
     MacroModFrame.getInstance().applyMacro((EncMacroData)DataConversion.getObject(data, 
       offset + 20, 
       len));
     break;
   case 25:
     PortAccessData portAccessData = (PortAccessData)DataConversion.getObject(data, 
       offset + 20, 
       len);

     // Only access data with a positive slot is forwarded.
     if ((portAccessData != null) && (portAccessData.slot > 0)) {
       PortMenuManager.instance.onPortAccess(portAccessData);
     }
     break;
   case 3:   
       // Settings are saved before the connection is closed.
       VSDataStore.save(SettingsHolder.data);
       connection.close();
       break;
   default:
     break;
   }

   // Marked again after dispatch so that slow handling still counts as activity.
   markActivity(true);
   // Offset just past this packet; for example, offset 10 with len 8 gives 38.
   return len + offset + 20;
 }

 /**
  * An active call records the current time. An idle call checks whether more than TIMEOUT_MS (10
  * s) has passed since that time, calls the toolbar's timeout handler if so, and exits the process
  * if the handler throws. Because idle calls do not update the time, the handler runs on every
  * idle poll after the timeout.
  */
 private synchronized void markActivity(boolean active) {
   long time = Calendar.getInstance().getTimeInMillis();
   if (active) {
     this.lastActivity = time;
   }
   else if ((this.lastActivity >= 0L) && (time - this.lastActivity > TIMEOUT_MS)) {
     try {
       OsdToolBar.getInstance().handleTimeout();
     } catch (Exception e) {
       System.exit(0);
     }
   }
 }

 /**
  * Starting from offset 48 it skips byte 48, moves the toolbar to shorts at 49 and 51, sets status
  * visibility from byte 53 and moves the status panel to shorts at 54 and 56. It then reloads
  * video settings, macros and the macro frame, and deserializes UI data from 58. Errors go to
  * logException.
  */
 private void applyWindowState(byte[] data, int offset) {
   offset++;
   int x = ByteUtil.readShort(data, offset);
   offset += 2;
   int y = ByteUtil.readShort(data, offset);
   offset += 2;
   ((TimedMessageLabel) ViewerState.toolbarPanel).moveTo(x, y);

   ViewerState.statusPanel.setVisible(data[offset] != 0);
   offset++;
   x = ByteUtil.readShort(data, offset);
   offset += 2;
   y = ByteUtil.readShort(data, offset);
   offset += 2;
   ViewerState.statusPanel.setLocation(x, y);
   try
   {
	   OsdToolBar.videoSetting = VSDataStore.load(false);
	   SettingsHolder.data = SettingsHolder.settings = OsdToolBar.videoSetting;

	   if (SessionCallbacks.getInstance().viewer != null) {
		   SessionCallbacks.getInstance().viewer.changeParameters(SettingsHolder.data.teminalProps);
       }

     MacroManager.getInstance().compile();

     MacroModFrame.getInstance().reload();

     // Reads to the end of the whole buffer, not to the end of this packet.
     ViewerIniData.uiData = (ChangePortUIData)DataConversion.getObject(data, offset, data.length - offset);
     if (ViewerIniData.uiData == null)
     {
       return;
     }

   }
   catch (Exception e)
   {
     logException(e);
   }
 }

 /**
  * Reads only the bytes already available, prepends pending and parses in a loop. Returns 0 if
  * nothing was available and 1 otherwise.
  */
 public int readAvailable()
   throws IOException
 {
   int pendingLen = 0;
   int available = this.input.available();
   if (available <= 0)
   {
     return 0;
   }

   if (this.pending != null)
   {
     pendingLen = this.pending.length;
   }
   // New bytes go after the space kept for pending; the pending bytes are copied in after the
   // read.
   byte[] data = new byte[available + pendingLen];

   int read = this.input.read(data, pendingLen, available);
   if (read == -1) {
     throw new EOFException();
   }

   logBytes("Recv:".getBytes());
   logBytes(data);

   if (pendingLen > 0) {
     System.arraycopy(this.pending, 0, data, 0, this.pending.length);
   }

   // parseOffset is 0 after a tail has been saved, so it always indexes into the combined buffer.
   int thisOffset = this.parseOffset;
   int[] lastOffset = new int[1];

   while (true)
   {
     int nextOffset = findPacketStart(data, thisOffset, lastOffset);
     if (nextOffset < 0)
     {
       this.parseOffset = lastOffset[0];
       break;
     }

     this.parseOffset = nextOffset;
     thisOffset = parsePacket(data, nextOffset);


     if (thisOffset < 0)
     {
       break;
     }
     // The buffer was consumed exactly, so nothing is kept.
     if (thisOffset >= data.length)
     {
       this.pending = null;
       this.parseOffset = 0;
       return 1;
     }
     this.parseOffset = thisOffset;
   }

   // Keep the unparsed tail for the next read.
   this.pending = new byte[data.length - this.parseOffset];
   System.arraycopy(data, this.parseOffset, this.pending, 0, 
     this.pending.length);
   this.parseOffset = 0;
   return 1;
 }

 public void setListener(ViewerProtocol listener) {
   this.listener = listener;
 }

 /**
  * Returns -1 when no listener is set; otherwise it forwards the type and data on channelId and
  * returns the listener's result.
  */
 public int sendPacket(int type, byte[] data) throws IOException {
   if (this.listener == null) {
     return -1;
   }
   return this.listener.send(this.channelId, type, data);
 }

 public Vector getPorts()
 {
   // Returns the shared vector itself.
   return this.ports;
 }

 /**
  * A fresh copy on each call, so callers cannot change the stored id.
  */
 public byte[] getDongleId() {
   if (this.dongleId == null)
     return null;
   byte[] data = new byte[16];
   System.arraycopy(this.dongleId, 0, data, 0, 16);
   return data;
 }

 public byte[] getPortId()
 {
   if (this.portId == null)
     return null;
   byte[] data = new byte[8];
   System.arraycopy(this.portId, 0, data, 0, 8);
   return data;
 }
}
