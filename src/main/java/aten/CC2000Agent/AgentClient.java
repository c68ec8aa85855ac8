/*
 * Runs the agent's single link to the management server. The constructor parses a '#'-separated
 * config, opens a SecureSocketClient and starts a heartbeat timer. The send methods frame each
 * request with the two-byte client id and the two-byte code. Server replies come back through the
 * handle methods, most of which return 0 on success and -1 when parsing runs past the end index.
 * An init reply starts a chain of session requests, one per device group, held in sessions and
 * stepped by currentSession. Macro lists and password and mode state are cached here and passed on
 * to ClientManager or UserManager.
 */
package aten.CC2000Agent;

import aten.ByteUtil;
import aten.Macro.EncMacroData;
import aten.Macro.PortAccessData;
import aten.Macro.SysMacro;
import aten.Macro.UserMacro;
import aten.PortRecord;
import aten.component.MessageOSD;
import aten.users.UserManager;
import aten.utils.Data.DataConversion;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JFrame;

public class AgentClient{
	/**
	 * Single shared client created by initialize; getInstance returns null until the first
	 * initialize call.
	 */
	private static AgentClient instance = null;

	private SecureSocketClient connection = null;

	private String host=null;
	private String port=null;
	private String clientId = null;
	/**
	 * Two-byte encodings of the numeric client id and code, written by parseConfig and left
	 * unwritten when the field is missing; sendGeneralCmd puts them at the head of every general
	 * command.
	 */
	private byte[] clientIdBytes = new byte[2];
	private String label = null;
	private String code = null;
	private byte[] codeBytes = new byte[2];
	private String tag = null;
	
	/**
	 * Last record parsed by parseReply; sendPortAccess copies the first eight bytes of its id, so
	 * a reply must be parsed before any port access is sent.
	 */
	private PortRecord lastReply = null;
	
	/**
	 * Device groups from ClientManager, filled one session reply at a time; currentSession indexes
	 * the group whose reply is awaited.
	 */
	private ConnectionSession[] sessions = null;
	private int currentSession = 0;

	private MessageOSD messageWindow = null;
	
	/**
	 * Only read and written through its accessors here.
	 */
	private boolean closedByServer = false;
	/**
	 * Whichever task currently drives keepAlive: a HeartbeatTask from the constructor, replaced by
	 * a SyncTask once a password is received.
	 */
	private TimerTask heartbeatTask = null;
	private Timer timer = new Timer();
	private static final int HEARTBEAT_PERIOD_MS = 10000;
	
	/**
	 * Both maps stay null until the first list reply. getSysMacros and getUserMacros treat null as
	 * not yet loaded, and the change handlers refuse updates until then.
	 */
	private HashMap userMacroMap = null;
	private HashMap sysMacroMap = null;
	private Vector userMacros = new Vector();
	private Vector sysMacros = new Vector();
	
	/**
	 * Set by the first showWindow call, which also sends command 3; while it is false, user login,
	 * update and remove replies are ignored.
	 */
	private boolean started = false;

	/**
	 * Static and shared by all callers; handleSetPassword fills both, handleModeChange updates
	 * serverMode, and keepAlive sends password.
	 */
	public static String password = null;
	public static int serverMode = -1;
	
	/**
	 * Creates the client only on the first call; later calls return the existing instance and
	 * ignore their config.
	 */
	public static AgentClient initialize(String config){
		if(instance==null){
			instance = new AgentClient(config);
		}
		return instance;
	}

	public static AgentClient getInstance(){
		return instance;
	}

	public void setLabel(String label){
		this.label = label;
	}

	public String getLabel(){
		return label;
	}
	
	public byte[] getCodeBytes(){
		return codeBytes;
	}
	
	public byte[] getClientIdBytes(){
		return clientIdBytes;
	}
	
	/**
	 * parseConfig runs outside the try, so a non-numeric id or code throws NumberFormatException
	 * out of initialize. Connection failures are caught instead, leaving connection possibly null
	 * and the status text reporting the failure.
	 */
	private AgentClient(String config){
		parseConfig(config);
		try{
			CC2000Agent.frameManager.setStatusText("Connecting server...");
			connection = new SecureSocketClient(host, port);
			connection.start();

			initMessageWindow();
			heartbeatTask = new HeartbeatTask(this);
			// The first keepAlive runs five seconds after connecting, then once every
			// HEARTBEAT_PERIOD_MS, which is ten seconds.
			timer.schedule(heartbeatTask, 5000, HEARTBEAT_PERIOD_MS);
			CC2000Agent.frameManager.setStatusText("Loading port info...");
		}
		catch(Exception e){
			e.printStackTrace();
			CC2000Agent.frameManager.setStatusText("Failed to connect server.");
		}
	}

	/*
		#0: server ip
		#1: server rx port
		#2: client id
		#3: label
		#4: code
		#5: tag
	*/
	private void parseConfig(String config){
		// Fields are positional: "srv#9000#12#pc#34#t" gives host srv, port 9000, client id 12,
		// label pc, code 34 and tag t. Fewer fields leave the later ones null.
		String[] args = config.split("#");
		int i=0;
		int len = args.length;

		if(i<len){
			host = args[i];}
		if(++i<len){
			port = args[i];}
		if(++i<len){
			clientId = args[i];}
		if(++i<len){
			label = args[i];}
		if(++i<len){
			code = args[i];}
		if(++i<len){
			tag = args[i];}

		if(clientId!=null){
			// The cast keeps only the low 16 bits, so an id of 70000 is written as 4464.
			ByteUtil.writeShort(clientIdBytes, 0, (short)Integer.parseInt(clientId, 10));
		}
		if(code!=null){
			ByteUtil.writeShort(codeBytes, 0, (short)Integer.parseInt(code, 10));
		}
	}

	public void keepAlive(){
		sendPassword();
	}

	/**
	 * Sends command 7 with the password. The buffer holds two bytes plus one per password
	 * character, so it is two bytes when no password is set yet. Failures are printed, not
	 * rethrown.
	 */
	private void sendPassword(){
		try{
			if(connection!=null){
				int len = 0;
				if(password!=null){
					len = password.length();
				}
				byte[] data = new byte[2+len];
				int[] offset = new int[1];
				offset[0] = 0;
				ByteUtil.writeLongString(data, offset, password);
				sendGeneralCmd(7, data);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//00
	public void sendRegistration(){
		// Payload is id (2), code (2), IP length (1), IP text, label length (1), label text. For
		// example, an 8-byte IP text and label "pc" give 5+2+1+8 = 16 bytes. Needs a started
		// connection and a non-null label.
		byte[] localIp = connection.socket.getLocalAddress().getHostAddress().getBytes();
		
		byte[] data = new byte[5+label.length()+1+localIp.length];
		System.arraycopy(clientIdBytes, 0, data, 0, 2);
		System.arraycopy(codeBytes, 0, data, 2, 2);
		data[4] = (byte)localIp.length;
		System.arraycopy(localIp, 0, data, 5, localIp.length);
		data[5+localIp.length] = (byte)(label.length() & 0x0FF);
		System.arraycopy(label.getBytes(), 0, data, 6+localIp.length, label.length());
		try{
			connection.sendServerCmd(0, 0, data);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	// 01 
	public void sendStatusRequest(){
		// Asks for general info (command 17) before sending the status request.
		sendGetInfo();

		// Id and code are followed by sixteen 0x30 filler bytes, twenty bytes in all.
		byte[] data = new byte[20];
		System.arraycopy(clientIdBytes, 0, data, 0, 2);
		System.arraycopy(codeBytes, 0, data, 2, 2);
		for(int i=4; i<20; i++){
			data[i] = 0x30;
		}

		try{
			connection.sendServerCmd(0, 1, data);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	//11H, 17
	public void sendGetInfo(){
		sendGeneralCmd(17, null);
	}

	//12H, 18
	public void sendPasswordWithFlag(byte clientFlag){
		int len = 0;
		if(password!=null){
			len = password.length();
		}
		// Flag byte first, then two bytes plus the password characters, written from offset 1.
		byte[] data = new byte[3+len];
		data[0] = clientFlag;
		int[] offset = new int[1];
		offset[0] = 1;
		ByteUtil.writeLongString(data, offset, password);
		sendGeneralCmd(18, data);
	}

	/**
	 * Frames every general command: four header bytes (client id, code) followed by cmdData, or
	 * the header alone when cmdData is null or empty. A null connection after stop throws inside
	 * the try and is only printed.
	 */
	public void sendGeneralCmd(int cmd, byte[] cmdData){
		int dataLen = 0;
		if(cmdData!=null){
			dataLen = cmdData.length;
		}
		CC2000Agent.logObject("sendGeneralCmd:"+cmd);
		byte[] data = new byte[4+dataLen];
		System.arraycopy(clientIdBytes, 0, data, 0, 2);
		System.arraycopy(codeBytes, 0, data, 2, 2);
		if(dataLen>0){
			System.arraycopy(cmdData, 0, data, 4, dataLen);
		}
		try{
			connection.sendServerCmd(0, cmd, data);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces lastReply with the record at from and returns the offset just past it, so the
	 * caller can keep parsing.
	 */
	public int parseReply(byte[] buf, int from){
		lastReply = new PortRecord();
		int[] offset = new int[1];
		offset[0] = from;
		lastReply.parse(buf, offset);

		return offset[0];
	}
	
	public int handleInitReply(byte[] buf, int from, int to){
		// The leading byte flags the final init record. Device data is collected from every
		// record, but setup runs only when this byte is non-zero.
		int lastRecord = buf[from];
		int[] offset = new int[1];
		offset[0] = from + 1;
		ClientManager.getInstance().parseDevice(buf, offset, to);
		if(lastRecord!=0){
			// On the final record, set up paths, key the session from the config tag, take the
			// device groups and hide the message window (which on first use sends command 3). Then
			// ask for the first group's session with command 2 and the dongle id.
			ClientPaths.initialize();			
			ClientManager.getInstance().setSessionKey(tag.getBytes());
			sessions = ClientManager.getInstance().getDeviceGroups();
			currentSession = 0;

			showWindow(false);
			sendGeneralCmd(2, ClientManager.getInstance().getDongleId());
		}
		return 0;
	}

	public int handleSessionReply(byte[] buf, int from, int to){
		int[] offset = new int[1];
		offset[0] = from;
		// Each reply belongs to the group at currentSession. The next group is requested only
		// after this one is read, so groups fill strictly in order.
		sessions[currentSession].readConnection(buf, offset);
		
		// The main window is launched once, on the first group's reply.
		if(currentSession<=0){
			CC2000Agent.logObject("launchWindow");
			CC2000Agent.launchWindow();
			CC2000Agent.logObject("launchWindow return");
		}
		
		// With three groups, the replies for groups 0 and 1 each request the next group's first
		// device, and the reply for group 2 ends the chain.
		if(currentSession<sessions.length-1){
			currentSession++;
			CC2000Agent.logObject("sendGeneralCmd ");
			sendGeneralCmd(2, ((DeviceEntry)sessions[currentSession].getDevices().elementAt(0)).getPort().dongleId);
			CC2000Agent.logObject("sendGeneralCmd done");
		}
		
		// A record that ran beyond its end index returns -1, after the state changes above have
		// already been made.
		if(offset[0] > to){
			return -1;
		}
		else{
			return 0;		
		}
	}

	public int handleUserLogin(byte[] buf, int from, int to){
		if(!isStarted()){
			return 0;
		}

		// The leading byte is read, but the login data is parsed starting at from + 1.
		byte bForce = buf[from];
		int[] offset = new int[1];
		offset[0] = from + 1;

		UserManager.getInstance().handleLogin(buf, offset, to);

		if(offset[0] > to){
			return -1;
		}
		return 0;
	}

	public int handleUserUpdate(byte[] buf, int from, int to){
		if(!isStarted()){
			return 0;
		}

		// Updates also need the message window, which UserManager uses as its display.
		if(messageWindow == null){
			return 0;
		}

		int[] offset = new int[1];
		offset[0] = from;

		UserManager.getInstance().handleUpdate(buf, offset, to);

		if(offset[0] > to){
			return -1;
		}
		return 0;
	}

	public int handleUserRemove(byte[] buf, int from, int to){
		if(!isStarted()){
			return 0;
		}

		// Same guard as handleUserUpdate: removals are dropped until the client is started and has
		// a message window.
		if(messageWindow == null){
			return 0;
		}

		int[] offset = new int[1];
		offset[0] = from;

		UserManager.getInstance().handleRemove(buf, offset, to);

		if(offset[0] > to){
			return -1;
		}
		return 0;
	}

	/**
	 * Reads seven fixed fields: UID (2), VID (2), NUM (1), cursor X (2), Y (2), bitmap length (2)
	 * and width (2), 13 bytes in all. The record is rejected if they pass the end index.
	 */
	public int handleDeviceInfo(byte[] buf, int from, int to){
		int[] offset = new int[1];
		offset[0] = from;
		byte[] devUid = new byte[2];
		byte[] devVid = new byte[2];
		byte[] devNum = new byte[1];
		byte[] curX = new byte[2];
		byte[] curY = new byte[2];
		byte[] curBmpLen = new byte[2];
		byte[] curBmpWidth = new byte[2];
		ByteUtil.readBytes(buf, offset, devUid);
		ByteUtil.readBytes(buf, offset, devVid);
		ByteUtil.readBytes(buf, offset, devNum);		
		ByteUtil.readBytes(buf, offset, curX);
		ByteUtil.readBytes(buf, offset, curY);
		ByteUtil.readBytes(buf, offset, curBmpLen);
		ByteUtil.readBytes(buf, offset, curBmpWidth);

		if(offset[0] > to){
			return -1;
		}

		String tmp = "UID:"+ByteUtil.readShort(devUid,0)+"\n";
		tmp += "VID:"+ByteUtil.readShort(devVid,0)+"\n";
		tmp += "NUM:"+devNum[0]+"\n";
		tmp += "X:"+ByteUtil.readShort(curX,0)+"\n";
		tmp += "Y:"+ByteUtil.readShort(curY,0)+"\n";
		tmp += "L:"+ByteUtil.readShort(curBmpLen,0)+"\n";
		tmp += "W:"+ByteUtil.readShort(curBmpWidth,0)+"\n";

		// cursor x/y, then bitmap width and length
		byte[] info = new byte[8];
		// from+5 skips UID, VID and NUM to reach the raw cursor X and Y bytes. Width is then
		// placed before length, the reverse of their order on the wire.
		System.arraycopy(buf, from+5, info, 0, 4);
		System.arraycopy(curBmpWidth, 0, info, 4, 2);
		System.arraycopy(curBmpLen, 0, info, 6, 2);
		ClientManager.getInstance().routeCommand(info, 0);
		return 0;
	}
	
	public int handleSetPassword(byte[] buf, int from, int to){
		// Layout is a role byte, the password as a long string, then a mode byte. Returns the
		// role, or -1 if the range is empty or the data runs short.
		if(from < 0 || from >= to || to > buf.length){
			return -1;
		}
		int[] offset = new int[1];
		offset[0] = from;
		int role = buf[offset[0]];
		offset[0]++;
		password = ByteUtil.readLongString(buf, offset);
		if(offset[0] >= to){
			return -1;
		}
		serverMode = buf[offset[0]];
		offset[0]++;
		if(offset[0] > to){
			return -1;
		}
		// A received password swaps the ten-second heartbeat for a SyncTask that starts after one
		// second and repeats every two; purge drops the cancelled task from the timer queue.
		if(password!=null){
			if(heartbeatTask!=null){
				heartbeatTask.cancel();
			}
			timer.purge();
			heartbeatTask = new SyncTask(this);
			timer.schedule(heartbeatTask, 1000, 2000);
		}

		return role;
	}

	public int handleModeChange(byte[] buf, int from, int to){
		if(from < 0 || from >= to || to > buf.length){
			return -1;
		}
		int[] offset = new int[1];
		offset[0] = from;
		int role = buf[offset[0]];
		offset[0]++;

		// A record holding only the role byte returns the role without touching serverMode.
		if(offset[0] >= to){
			return role;
		}
		int mode = buf[offset[0]];
		offset[0]++;
		
		if(offset[0] > to){
			return -1;
		}
		// The new mode is also passed to ClientManager as decimal text; mode 3 becomes "3".
		serverMode = mode;
		ClientManager.getInstance().sendString(""+serverMode);
		
		return role;
	}

	public int handleUserMessage(byte[] buf, int from, int to){
		int[] offset = new int[1];
		offset[0] = from;
		
		UserManager.getInstance().handleMessage(buf, offset, to);

		if(offset[0] > to){
			return -1;
		}
		return 0;
	}

	public int handleUserStatus(byte[] buf, int from, int to){
		int[] offset = new int[1];
		offset[0] = from;
		
		UserManager.getInstance().handleStatusChange(buf, offset, to);
		
		if(offset[0] > to){
			return -1;
		}
		return 0;
	}
	
	public int handleSysMacroList(byte[] buf, int from, int to){
		int len = 0;
		// A non-zero status byte rejects the list without clearing the cached macros.
		if(buf[from] != 0){
			return -1;
		}

		if(sysMacroMap == null){
			sysMacroMap = new HashMap();
		}
		// Each list reply replaces the whole cache. Creating the map also marks the list as loaded
		// for getSysMacros.
		sysMacroMap.clear();
		sysMacros.clear();
		SysMacro macro = null;
		
		int[] offset = new int[1];
		offset[0] = from + 1;
		// A two-byte count follows the status byte. A macro that fails to parse ends the loop,
		// keeping the macros read so far.
		len = ByteUtil.readShortValue(buf, offset);
		for(int i=0; i<len; i++){
			macro = new SysMacro();
			try{
				macro.setMacroBytes(buf, offset, false);
			}
			catch(Exception e){
				e.printStackTrace();
				break;
			}
			sysMacroMap.put(macro.getMacroId(), macro);
			sysMacros.add(macro);
		}
		
		// The handler returns whatever forwarding the refreshed list to ClientManager returns.
		return ClientManager.getInstance().sendSystemMacros();
	}
	
	public int handleUserMacroList(byte[] buf, int from, int to){
		int len = 0;
		// Same flow as handleSysMacroList, for user macros: status byte 0, a two-byte count, then
		// the macros, passed on through sendUserMacros.
		if(buf[from] != 0){
			return -1;
		}

		if(userMacroMap==null){
			userMacroMap = new HashMap();
		}
		userMacroMap.clear();
		userMacros.clear();
		UserMacro macro = null;
		
		int[] offset = new int[1];
		offset[0] = from + 1;
		len = ByteUtil.readShortValue(buf, offset);
		for(int i=0; i<len; i++){
			macro = new UserMacro();
			try{
				macro.setMacroBytes(buf, offset, false);
			}
			catch(Exception e){
				e.printStackTrace();
				break;
			}
			userMacroMap.put(macro.getMacroId(), macro);
			userMacros.add(macro);
		}
		
		return ClientManager.getInstance().sendUserMacros();
	}
	
	public int handleSysMacroChange(byte[] buf, int from, int to){
		// Changes apply only after a full list has been received.
		if(sysMacroMap == null){
			return -1;
		}

		HashMap map = sysMacroMap;
		Vector v = sysMacros;

		// Needs four skipped bytes plus the action byte, so the macro itself starts at from + 5.
		if(from < 0 || from + 5 > to || to > buf.length){
			return -1;
		}

		int[] offset = new int[1];
		offset[0] = from + 4;
		byte cmd = buf[offset[0]];
		offset[0]++;
		SysMacro macro = new SysMacro();
		try{
			macro.setMacroBytes(buf, offset, true);
		}
		catch(Exception e){
			e.printStackTrace();
			return -1;
		}
		
		// Action 0 adds, 1 removes by id, and 2 replaces or inserts; a replaced macro moves to the
		// end of the vector. Any other action changes nothing but still resends the list.
		if(cmd == 0){
			map.put(macro.getMacroId(), macro);
			v.add(macro);
		}
		else if(cmd == 1){
			// For an unknown id, remove returns null and the vector is left unchanged.
			Object o = map.remove(macro.getMacroId());
			v.remove(o);
		}
		else if(cmd == 2){
			Object prev = map.get(macro.getMacroId());
			if(prev == null){
				v.add(macro);
			}
			else{
				v.remove(prev);
				v.add(macro);
			}
			map.put(macro.getMacroId(), macro);
		}
		
		return ClientManager.getInstance().sendSystemMacros();
	}
	
	public int handleUserMacroChange(byte[] buf, int from, int to){
CC2000Agent.logObject("recvUsrMacroChg");
		// Mirrors handleSysMacroChange for user macros, with the same layout and the same action
		// codes.
		if(userMacroMap==null){
			return -1;
		}

		HashMap map = userMacroMap;
		Vector v = userMacros;
		if(from < 0 || from + 5 > to || to > buf.length){
			return -1;
		}
		int[] offset = new int[1];
		offset[0] = from + 4;
		byte cmd = buf[offset[0]];
		offset[0]++;
		UserMacro macro = new UserMacro();
		try{
			macro.setMacroBytes(buf, offset, true);
		}
		catch(Exception e){
			e.printStackTrace();
			return -1;
		}
		
		if(cmd == 0){
			map.put(macro.getMacroId(), macro);
			v.add(macro);
		}
		else if(cmd == 1){
			Object o = map.remove(macro.getMacroId());
			v.remove(o);
		}
		else if(cmd == 2){
			Object prev = map.get(macro.getMacroId());
			if(prev == null){
				v.add(macro);
			}
			else{
				v.remove(prev);
				v.add(macro);
			}
			map.put(macro.getMacroId(), macro);
		}
		
CC2000Agent.logObject("recvUsrMacroChg-->reloadUsrMacro");
		return ClientManager.getInstance().sendUserMacros();
	}
	
	public int handlePortAccessEvent(byte[] buf, int from, int to){
		// Fixed 30-byte event: action (1), 12 skipped bytes, device id (16) and slot (1).
		if(from < 0 || from + 30 > to || to > buf.length){
			return -1;
		}
		int offset = from;

		byte action = buf[offset];
		offset++;		

		offset += 12;
		
		byte[] did = new byte[16];
		System.arraycopy(buf, offset, did, 0, 16);
		offset += did.length;

		byte slot = buf[offset];
		offset++;
		// The slot is a signed byte, so 0 and values from 0x80 upward (read as -128 to -1) are
		// dropped without an error.
		if(slot <= 0){
			return 0;
		}
		
		PortAccessData data = new PortAccessData();
		data.status = action;
		data.did = did;
		data.slot = (short)slot;
		// Incoming events carry no dip, so none is passed on.
		data.dip = null;
		
		ClientManager.getInstance().sendPortAccess(data);
		return 0;
	}

	private void initMessageWindow(){
		// Only the first call fetches the MessageOSD instance, starts it and hands it to
		// UserManager as its display.
		if(messageWindow==null){
			messageWindow = MessageOSD.getInstance();
			messageWindow.startSingleUserDemo();
			
			UserManager.getInstance().setDisplay(messageWindow);
		}
	}

	public void showWindow(boolean visible){
		if(messageWindow==null){
			initMessageWindow();
		}

		// The first call marks the client started and sends command 3, whether the window is being
		// shown or hidden.
		if(!started){
			started = true;
			sendGeneralCmd(3, null);
		}

		if(visible){
			JFrame w = messageWindow.getWindow();
			if(w==null){
				return;
			}
			// Pins, restores and raises the frame twice, releasing always-on-top each time. The
			// frame ends visible and in front, but not pinned.
			w.setAlwaysOnTop(true);
			w.setState(JFrame.NORMAL);
			w.toFront();
			w.setVisible(true);
			w.setAlwaysOnTop(false);
			w.setAlwaysOnTop(true);
			w.setState(JFrame.NORMAL);
			w.toFront();
			w.setVisible(true);
			w.setAlwaysOnTop(false);
		}
		else{
			messageWindow.setFrameVisible(false);
		}

	}

	public boolean isClosedByServer(){
		return closedByServer;
	}

	public void setClosedByServer(boolean closed){
		closedByServer = closed;
	}

	public void stop(){
		// Cancelling the timer stops keepAlive for good, since a cancelled Timer accepts no new
		// tasks.
		timer.cancel();
		if(connection!=null){
			// The field is cleared before closing, so sendPassword sees null and other sends fail
			// inside their try.
			SecureSocketClient tmp = connection;
			connection = null;
			tmp.close();
		}
	}
	
	public void sendMacAddress(){
		// Command 14 carries the MAC address as hex text from getMacString.
		sendGeneralCmd(14, getMacString(connection.socket).getBytes());
	}
		
	public void sendScreenSize(){
		// Width and then height as two-byte values, for example 1920 and 1080, sent as command 16.
		byte[] tmp = new byte[4];

		Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		ByteUtil.writeShort(tmp, 0, (short)scrSize.width);
		ByteUtil.writeShort(tmp, 2, (short)scrSize.height);
		sendGeneralCmd(16, tmp);
	}
	
	public void sendSysMacroRequest(){
		sendGeneralCmd(10, null);
	}
	
	public void sendUserMacroRequest(){
		sendGeneralCmd(12, null);
		CC2000Agent.logObject("CMD_GET_USRMCR_REQ");
	}

	public void sendPortAccess(Object data){
		if(data==null || !(data instanceof PortAccessData)){
			return;
		}

		PortAccessData access = (PortAccessData)data;
		if(access.slot <= 0){
			return;
		}
		
		// Length is 31 plus the dip length. The fixed fields below fill the first 30 bytes, and
		// writeString writes the dip from offset 30.
		int len = 31;
		if(access.dip!=null){
			len += access.dip.length();
		}
		
		byte[] buf = new byte[len];

		int offset = 0;
		buf[offset] = access.status;
		offset++;
		
		// Relies on lastReply having been set by parseReply.
		System.arraycopy(lastReply.id, 0, buf, offset, 8);//id
		offset += 8;
		System.arraycopy(clientIdBytes, 0, buf, offset, 2);//cid
		offset += 2;
		System.arraycopy(codeBytes, 0, buf, offset, 2);//code
		offset += 2;
		System.arraycopy(access.did, 0, buf, offset, 16);
		offset += 16;

		// Only the low eight bits of the slot are kept.
		buf[offset] = (byte)(access.slot & 0x0FF);
		offset ++;

		int[] of = new int[1];
		of[0] = offset;
		ByteUtil.writeString(buf, of, access.dip);

		try{
			connection.sendServerCmd(0, 15, buf);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Command 11 carries system macros and command 13 user macros. The payload is the option byte
	 * followed by each macro's bytes in list order.
	 */
	public int sendMacroData(EncMacroData macroData){
		byte option = macroData.option;
		byte[] b = null;
		int cmd = 0;
		if(macroData.bUserMacro == 0){
			cmd = 11;
			// Options outside 0 to 2, or an empty list, leave b null, so only the four header
			// bytes are sent.
			if(option==0 || option==1 || option==2){
				Vector list = macroData.SysUserMacroList;
				Object[] ml = list.toArray();
				for(int i=0; i<ml.length; i++){	
					SysMacro p = (SysMacro)list.get(i);
					if(b==null){
						b = ByteUtil.concat(new byte[]{option}, p.getMacroBytes());
					}
					else{
						b = ByteUtil.concat(b, p.getMacroBytes());
					}
				}
			}
		}
		else{
			cmd = 13;
			if(option==0 || option==1 || option==2){
				Vector list = macroData.SysUserMacroList;
				Object[] ml = list.toArray();
				for(int i=0; i<ml.length; i++){	
					UserMacro p = (UserMacro)list.get(i);
					if(b==null){
						b = ByteUtil.concat(new byte[]{option}, p.getMacroBytes());
					}
					else{
						b = ByteUtil.concat(b, p.getMacroBytes());
					}
				}
			}
		}

		sendGeneralCmd(cmd, b);
		
		return 0;
	}
	
	public Vector getSysMacros(){
		// Before the first list reply, each call sends a request and returns the still-empty
		// vector, which fills once handleSysMacroList runs.
		if(sysMacroMap == null){
			getInstance().sendSysMacroRequest();
		}
		return sysMacros;
	}
	
	public Vector getUserMacros(){
		// Same lazy request as getSysMacros, using command 12 for user macros.
		if(userMacroMap == null){
			getInstance().sendUserMacroRequest();
		}
		return userMacros;
	}
	
	private synchronized boolean isStarted(){
		return started;
	}
	
	public static String getMacString(Socket s){
		// Falls back to twelve '0' characters when the lookup throws or yields fewer than 12
		// characters.
		String mac = "000000000000";		
		try{
			mac = DataConversion.convertBytes2HexString(NetworkInterface.getByInetAddress(s.getLocalAddress()).getHardwareAddress());
			if(mac==null || mac.length()<12){
				mac = "000000000000";
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		CC2000Agent.logObject("getMacString:"+mac);
		return mac;
	}
	
}
