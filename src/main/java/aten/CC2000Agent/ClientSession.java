/*
 * Wraps one child process that speaks a binary framed protocol over its stdin and stdout. send
 * builds outgoing commands with a 20-byte header. readAvailable, called repeatedly by
 * SessionPoller, pulls whatever bytes are waiting, joins frames across calls and hands each
 * complete frame to processCommand. processCommand dispatches on the command number to the
 * ClientManager singleton, the overlay and the frame manager, and often answers with command 1.
 * Flags set by incoming commands (isStarted on 5, connected on 18, ackReceived on 21) gate the
 * outgoing helpers, and readyForCommunication follows the last command 1 or 7 sent.
 */
package aten.CC2000Agent;

import aten.ByteUtil;
import aten.component.OsdOverlay;
import aten.component.PortPanel;
import aten.component.RtvPopup;
import aten.utils.ByteKey;
import aten.utils.Data.DataConversion;
import aten.utils.Data.ErrorMsgData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * 客户端会话类 - 处理CC2000客户端与远程设备之间的通信
 * 提供命令发送、数据接收、客户端管理等功能
 */
public class ClientSession {
	public Process process = null;  // 远程设备进程
	public BufferedOutputStream output = null;  // 输出流
	public BufferedInputStream input = null;  // 输入流
	private BufferedInputStream errorInput = null;  // 错误流
	public int clientId = 0;  // 客户端ID

	/**
	 * Tail of earlier reads not yet consumed as a frame; readAvailable puts it in front of the
	 * next read, and null means nothing is pending.
	 */
	private byte[] receivedData = null;  // 已接收的数据
	/**
	 * Scan start for findFrameStart; every exit from readAvailable resets it to 0 because the kept
	 * tail is re-based to index 0.
	 */
	private int searchPos = 0;  // 搜索位置

	/**
	 * First 8 bytes of every outgoing packet, filled once from clientId by ByteUtil.initHeader in
	 * the constructor.
	 */
	private byte[] packetHeader = new byte[8];  // 数据包头
	/**
	 * Set by the first command 5; until then sendFlagWith does nothing and sendPendingReply only
	 * stores its reply.
	 */
	private boolean isStarted = false;  // 是否已启动
	private PortPanel portView = null;  // 端口视图
	private RtvPopup popup = null;  // 弹出窗口

	private DeviceEntry portInfo = null;  // 端口信息
	/**
	 * When false, isAcked reports true whatever ackReceived holds.
	 */
	private boolean requiresAck = false;  // 是否需要确认
	private boolean ackReceived = false;  // 是否收到确认
	private String name = null;  // 会话名称

	/**
	 * Updated by send after each write: command 7 sets it, and command 1 copies whether its first
	 * data byte is non-zero; sendKeyState sends nothing while it is false.
	 */
	private boolean readyForCommunication = false;  // 是否准备好通信
	/**
	 * Kept by sendPendingReply before start and sent as command 16 once started; it is never
	 * cleared, so a later call with null sends it again.
	 */
	private byte[] pendingReply = null;  // 启动前待发的回复
	/**
	 * Starts as an empty string, so a first setValue of an equal value is not sent.
	 */
	private Object lastValue = "";  // 最后发送的值

	/**
	 * 构造函数
	 * @param _p 远程设备进程
	 * @param _clientId 客户端ID
	 * @param _portInfo 端口信息
	 * @param _name 会话名称
	 */
	public ClientSession(Process _p, int _clientId, DeviceEntry _portInfo,
			String _name) {
		process = _p;
		output = new BufferedOutputStream(process.getOutputStream());
		input = new BufferedInputStream(process.getInputStream());
		errorInput = new BufferedInputStream(process.getErrorStream());
		clientId = _clientId;
		portInfo = _portInfo;
		// portInfo must be non-null here, since its session is read at once.
		requiresAck = portInfo.getSession().isSupported();
		name = _name;
		ByteUtil.initHeader(packetHeader, clientId);
	}

	/**
	 * 发送命令
	 * @param _clientId 客户端ID
	 * @param _cmdID 命令ID
	 * @param _data 数据
	 * @return 0成功，-1失败
	 */
	public synchronized int send(int _clientId, int _cmdID, byte[] _data) {
		int _data_length = 0;
		if (_data != null) {
			_data_length = _data.length;
		}
		// Layout: 8-byte header, data length at 8, the given client id at 12, command at 16, then
		// the data; 3 data bytes give a 23-byte packet, and null data gives a bare 20-byte one.
		byte packet[] = new byte[_data_length + 4 + 8 + 4 + 4];
		System.arraycopy(packetHeader, 0, packet, 0, 8);
		System.arraycopy(ByteUtil.intToBytes(_data_length), 0, packet, 8, 4);
		System.arraycopy(ByteUtil.intToBytes(_clientId), 0, packet, 12, 4);
		System.arraycopy(ByteUtil.intToBytes(_cmdID), 0, packet, 16, 4);
		if (_data_length > 0) {
			System.arraycopy(_data, 0, packet, 20, _data_length);
		}
		// A failed write removes this session from ClientManager and yields -1, but the readiness
		// update below still runs.
		int retVal = write(packet);
		CC2000Agent.logBytes("send:".getBytes(), 0);
		CC2000Agent.logBytes(packet, 0);
		// Readiness follows what was sent, not any reply; command 1 reads _data[0], so it needs at
		// least one data byte.
		if (_cmdID == 7)
			readyForCommunication = true;
		else if (_cmdID == 1)
			readyForCommunication = _data[0] != 0;
		return retVal;
	}

	/**
	 * 检查是否准备好通信
	 * @return 是否准备好
	 */
	public boolean isReady(){
		return readyForCommunication;
	}
	
	/**
	 * 写入数据
	 * @param _data 数据
	 * @return 0成功，-1失败
	 */
	private int write(byte[] _data) {
		try {
			output.write(_data);
			output.flush();
			return 0;
		} catch (Exception e) {
			CC2000Agent.logObject("ID=" + clientId + " send end.");
			ClientManager.getInstance().removeClient(this);
			return -1;
		}
	}

	/**
	 * 发送到其他客户端
	 * @param _cmdID 命令ID
	 * @param _type 类型
	 * @param _data 数据
	 * @return 0成功，-1失败
	 */
	private int sendForAll(int _cmdID , int _type , byte[] _data) {
		ClientManager clientMgr = ClientManager.getInstance();
		// Passes this session's id along with the command; ClientManager decides which clients
		// receive it.
		clientMgr.broadcastToClients(clientId, _cmdID, _type, _data);
		return 0;
	}

	/**
	 * 发送到本会话之后的下一个会话
	 * @param _cmdID 命令ID
	 * @param _type 类型
	 * @param _data 数据
	 * @return 0成功，-1失败
	 */
	@SuppressWarnings("unchecked")
	private int sendToOtherSession(int _cmdID , int _type , byte[] _data) {
		HashMap processMap = CC2000Agent.processMap;
		ClientSession other = null;
		ClientSession first = null;
		boolean passedSelf = false;
		// Walks the map's key order, skips entries up to and including this session, and sends to
		// the first one after it; if none follows, the first entry seen receives the packet
		// instead.
		for (Object key : processMap.keySet()) {
			other = (ClientSession) (processMap.get(key));
			if(first==null)
				first=other;
			if(other.clientId == this.clientId) {
				passedSelf = true;
				continue;
			}
			if (!passedSelf)
				continue;
			other.send(_cmdID,_type , _data);
			return 0;
		}
		
		// wrap around to the first session
		first.send(_cmdID, _type, _data);
		return 0;
	}

	/**
	 * 处理命令
	 * @param _data 数据
	 * @param _pos 位置
	 * @return 处理后的位置
	 */
	private int processCommand(byte[] _data, int _pos) {
		ClientManager clientMgr = ClientManager.getInstance();
		int remotePos = 0 + _pos;
		if (ByteUtil.readInt(_data, remotePos + 0) != 0x4154454E)
		{
			return -1;
		}

		int sessionId = ByteUtil.readInt(_data, remotePos + 4);
		int datalength = ByteUtil.readInt(_data, remotePos + 8);
		// The header is 20 bytes, so a frame at 5 with 12 data bytes needs 37 bytes in the buffer;
		// if the buffer is shorter, -1 tells readAvailable to keep the bytes from this frame start
		// and wait for more.
		if (datalength + remotePos + 20 > _data.length) {
			return -1;
		}
		if ((sessionId&0xffffff) != clientId) {// 检查ID，如果不相符，跳过这一数据块
			// The skipped frame's end offset is returned, so parsing resumes right after it.
			return datalength + remotePos + 4 + 8 + 4 + 4;
		}
		int platformID = ByteUtil.readInt(_data, remotePos + 12);
		// 最好将platformID和sessionId的低8位对照，不符的话，报为错包
		int command = ByteUtil.readInt(_data, remotePos + 16);
		CC2000Agent.logObject("processCmd from client: "+command);
		// Each case reads its payload from remotePos + 20, and whatever the command, the method
		// returns the offset just past this frame.
		switch (command) {
		// Payload: a 16-byte port packet, the session id at +16 and UI data from +20. After
		// routing the port packet and showing the OSD, the reply is command 1 with flag 0 plus
		// cursor bytes, which also clears readyForCommunication.
		case 0:
			byte[] portPkt = new byte[16];
			System.arraycopy(_data, remotePos + 4 + 8 + 4 + 4, portPkt, 0, 16);
			clientMgr.updateSessionId(_data, remotePos + 4 + 8 + 4 + 4+16);
			clientMgr.loadUiDataFrom(_data, remotePos + 4 + 8 + 4 + 4+16+4, true);
			clientMgr.routeToDevice(portPkt, this);
			CC2000Agent.frameManager.setOsdVisible(true);
			byte[] cursorReply = new byte[1];
			cursorReply[0] = 0;
			cursorReply = ByteUtil.concat(cursorReply,
					clientMgr.getCursorBytes());
			send(0, 1, cursorReply);
			break;
		// Hides both windows locally and sends the same command 1 reply through ClientManager
		// rather than on this session's stream.
		case 2:
			byte[] reply = new byte[1];
			reply[0] = 0;
			CC2000Agent.frameManager.setOsdVisible(false);
			CC2000Agent.frameManager.setMainVisible(false);
			sendForAll(0, 1, ByteUtil.concat(reply,
					clientMgr.getCursorBytes()));
			break;
		case 3:
			clientMgr.shutdown();
			break;
		case 5:
			// Only the first command 5 acts; isStarted is set before sendPendingReply below, so
			// that call sends the stored reply instead of storing null over it.
			if (!isStarted) {
				CC2000Agent.frameManager.setStatusText("");
				isStarted = true;
				byte[] identityPkt = new byte[1];
				identityPkt[0] = 1;
				if (portInfo != null) {
					// A running manager gets this port's view size through sendDisplaySize;
					// otherwise an unlocked overlay closes this port's dongle and replies command
					// 1 with flag 1 and cursor bytes, which marks the session ready.
					if (clientMgr.isRunning()) {
						sendDisplaySize(portInfo);
					} else {
						if(OsdOverlay.getInstance().getOverlayPanel().isLockedMode()==false){
							clientMgr
							.onClientClosed(portInfo.getPort().dongleId);
							identityPkt = ByteUtil.concat(identityPkt, clientMgr
									.getCursorBytes());
							send(0, 1, identityPkt);
						}
						else{
							this.sendPendingReply(null);
						}
					}
				} else {
					CC2000Agent.frameManager
							.setStatusText("Viewer started, but no port!!!");
				}
			}

			break;
		case 6:
			byte[] dongleId = new byte[16];
			// The dongle id sits 8 bytes into the payload, unlike commands 0, 8 and 22, where the
			// 16 bytes start the payload.
			System
					.arraycopy(_data, remotePos + 4 + 8 + 4 + 4 + 8, dongleId, 0, 16);
			boolean match = ByteKey.arraysEqual(dongleId,portInfo.getPort().dongleId);
			if (match)// Equal to this port.
			{
				if (portView != null) {
					portView.updateFromPacket(_data, remotePos+4+8+4+4,datalength);
				}

				clientMgr.onClientOpened(null);
			}
			break;
		case 8:
			CC2000Agent.frameManager.setStatusText("");
			byte[] closedPort = new byte[16];
			System.arraycopy(_data, remotePos + 4 + 8 + 4 + 4, closedPort, 0, 16);
			clientMgr.onClientClosed(closedPort);
			break;
		case 9:
			clientMgr.updateSessionId(_data, remotePos+4+8+4+4);
			clientMgr.loadUiData(_data, remotePos+4+8+4+4+4);
			clientMgr.setActive(true);
			break;
		case 10:
			clientMgr.setActive(false);
			break;
		case 11:
			// Acknowledges with command 1 and flag 0 first, then switches the overlay to locked,
			// non-single mode and loads the UI data before waiting.
			byte[] osdSwitchReply = new byte[1];
			osdSwitchReply[0] = 0;
			send(0, 1, osdSwitchReply);
			try {
				OsdOverlay.getInstance().resetLabel();
			} catch (Exception ex) {				
				JOptionPane.showMessageDialog(null, ByteUtil.stackTraceOf(ex));
			}
			OsdOverlay.getInstance().getOverlayPanel().setSingleMode(false);
			OsdOverlay.getInstance().getOverlayPanel().setLockedMode(true);
			clientMgr.updateSessionId(_data, remotePos + 4 + 8 + 4 + 4);
			clientMgr.loadUiData(_data, remotePos+4+8+4+4+4);
			CC2000Agent.frameManager.setRealTvMode(true);
			try {
				// Polls every 10 ms until the overlay reports it is resized; meanwhile the calling
				// thread, the session poller when reached through readAvailable, reads no other
				// session.
				while (!OsdOverlay.getInstance().isResized())
					Thread.sleep(10);
				CC2000Agent.logObject("starttvwall");
				clientMgr.setRunning(false);
			} catch (Exception _ex) {
				_ex.printStackTrace();
				JOptionPane.showMessageDialog(null, ByteUtil.stackTraceOf(_ex));
			}

			break;
		case 13:
			// Standalone, with no server, there is no message board to show.
			if (AgentClient.getInstance() != null)
				AgentClient.getInstance().showWindow(true);
			break;
		case 14:
			// ByteUtil.readLongString takes its position through a one-element array.
			int[] ref = new int[1];
			ref[0] = remotePos + 4 + 8 + 4 + 4;
			CC2000Agent.logObject(ByteUtil.readLongString(_data,ref));
			break;
		case 15:
			AgentClient.getInstance().sendScreenSize();
			break;
		case 18:
			// Enables requestStatus and sendStop, which do nothing until this arrives.
			connected = true;
			CC2000Agent.logObject("connected: " + clientId);
			break;

		case 19:
			// The popup shows the text only in locked mode, with a popup set and for code 0.
			ErrorMsgData msg = (ErrorMsgData) DataConversion.getObject(_data, remotePos + 4+ 8+ 4+ 4,datalength);
			clientMgr.handleClientError(this, msg);
			if(OsdOverlay.getInstance().getOverlayPanel().isLockedMode() && popup != null 
				&& msg.nCode == 0){
				popup.setVisible(true);
				popup.setText(msg.msg);
			}
			break;
		case 20:
			// when all operation complete, send a event to clear error message dialog.
			if(popup != null)
				popup.setVisible(false);
			break;
		case 21:
			// A non-zero first payload byte means acknowledged; isAcked reports this only when the
			// port's session requires acks.
			ackReceived = _data[remotePos + 4 + 8 + 4 + 4 + 0] != 0;
			break;
		case 22:
			CC2000Agent.frameManager.setStatusText("");
			// Same layout as command 0 (16-byte port, session id, UI data), but it ends with every
			// client closed.
			byte[] closedPortEv = new byte[16];
			System.arraycopy(_data, remotePos + 4 + 8 + 4 + 4, closedPortEv, 0, 16);
			clientMgr.updateSessionId(_data, remotePos + 4 + 8 + 4 + 4+16);
			clientMgr.loadUiData(_data, remotePos+4+8+4+4+16+4);
			clientMgr.onClientClosed(closedPortEv);
			clientMgr.closeClients();
			break;
		case 23:
			// Standalone, with no server, there are no macro lists to send.
			if (AgentClient.getInstance() != null)
				sendObject(clientMgr
					.buildMacroData(_data, remotePos + 20));
			break;
		case 24:
			// remotePos + 20 is the payload start, and datalength bounds it.
			clientMgr.receiveMacro(_data, remotePos + 20, datalength);
			break;
		case 25:
			Object portAccess = DataConversion.getObject(_data, remotePos + 4+ 8+ 4+ 4,datalength);
			AgentClient.getInstance().sendPortAccess(portAccess);
			break;
		case 26:
			clientMgr.setWorkerPaused(true);
			break;
		case 27:
			clientMgr.setWorkerPaused(false);
			break;
		case 29:
			// First payload byte.
			clientMgr.setMacroType(_data[remotePos + 4+ 8+ 4+ 4]);
			break;
		default:
			break;
		}

		return datalength + remotePos + 4 + 8 + 4 + 4;
	}

	/**
	 * 读取错误流
	 */
	private void flushError() {
		try {
			boolean first = true;
			// Reads only what is already available, so it does not block; the label is logged
			// once, before the first byte.
			while (errorInput.available() > 0) {
				if(first)
					CC2000Agent.logObject("CC2000 ID " +this.clientId+" Error: ");
				first=false;
				char d = (char) errorInput.read();
				CC2000Agent.logChar(d);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取可用数据
	 * @return 有数据时返回1，否则返回0
	 * @throws IOException IO异常
	 */
	public int readAvailable() throws IOException {
		byte b[] = null;
		int bytesRead = 0;
		// Stderr is drained on every poll, even when stdout has nothing.
		flushError();
		if ((bytesRead = input.available()) > 0) {
			int pendingLength=0;
			if(receivedData != null)
				pendingLength=receivedData.length;
			// New bytes go after the pending tail, which is copied to the front afterwards, so b
			// holds the tail and then the new data.
			b = new byte[bytesRead + pendingLength];
			if (input.read(b, pendingLength, bytesRead) == -1)
				return 0;
			CC2000Agent.logBytes("recv:".getBytes(), 0);
			CC2000Agent.logBytes(b, pendingLength);
			if (pendingLength > 0)
				System.arraycopy(receivedData, 0, b, 0, receivedData.length);
			int posStart=0;
			// searchPos is 0 on entry, since every exit below resets it.
			int lastPos = searchPos;
			int[] resumePos = new int[1];
			while(true){
				posStart=findFrameStart(b, lastPos,resumePos);
				if(posStart>-1){
					searchPos=posStart;
					// A found frame has at least 20 bytes to the buffer end, so -1 here means its
					// data runs past b.
					lastPos = processCommand(b, posStart);
					if(lastPos<0)
					{
						// Keeps the partial frame from its start for the next call.
						receivedData= new byte[b.length-searchPos];
						System.arraycopy(b, searchPos, receivedData, 0, receivedData.length);
						searchPos = 0;
						return 1;
					}
					// This frame ended the buffer, so nothing is left over.
					if(lastPos >= b.length)
					{
						//done all
						receivedData=null;
						searchPos=0;
						break;
					}
					
					//update next search position.
					searchPos = lastPos;
				}
				else
				{
					// No marker found: keep the last 19 bytes, where a header could still begin.
					// For example, 30 bytes are scanned from 0, the scan stops at 11 and 19 bytes
					// are kept, while a buffer under 20 bytes is kept whole.
					searchPos=resumePos[0];
					receivedData= new byte[b.length-searchPos];
					System.arraycopy(b, searchPos, receivedData, 0, receivedData.length);
					searchPos = 0;
					break;
				}
			}
			// 1 tells the poller data arrived, even if no frame completed.
			return 1;
		}
		return 0;
	}

	/**
	 * 设置屏幕视图
	 * @param b 端口面板
	 */
	private void setScreen(PortPanel b) {
		portView = b;
	}

	/**
	 * 设置端口信息
	 * @param thePort 设备条目
	 */
	private void setPort(DeviceEntry thePort) {
		portInfo = thePort;
		if (portInfo != null) {
			// Selects the port in the overlay and takes its view, which sendDisplaySize measures.
			OsdOverlay.getInstance().getOverlayPanel().select(portInfo);
			setScreen(portInfo.getView());
		}
	}

	/**
	 * 获取端口信息
	 * @return 设备条目
	 */
	public DeviceEntry getPort() {
		return portInfo;
	}

	public void changePort(DeviceEntry dev){
		CC2000Agent.frameManager.setStatusText("Change Port ...");
		AgentDevicePort port = dev.getPort();
		try
		{			
			//port
			byte[] data2 = ByteUtil.buildPortPacket(port.dongleId,port.portId);
			byte[] data = ClientManager.getInstance().getUiStateBytes();
			data = ByteUtil.concat(data2, data);
			// Command 7 with the port packet followed by UI state; send then marks the session
			// ready.
			this.send(0, 7,data);
		}
		catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/**
	 * 发送显示大小到服务器
	 * @param dev 设备条目
	 */
	public void sendDisplaySize(DeviceEntry dev){
		// setPort must run first, so that portView is this port's view.
		setPort(dev);
		byte[] _method = null;
		AgentDevicePort port = dev.getPort();
		try {
			portView.getWidth();
			_method = new byte[4]; // 宽和高各占一个short
			// Width and height minus a margin on each side, so 800 with a margin of 5 sends 790;
			// the payload is the port packet, these 4 bytes, then any UI data, sent as command 12.
			ByteUtil.writeShort(_method, 0, (short)(portView.getWidth()-2*PortPanel.margin));
			ByteUtil.writeShort(_method, 0+2, (short)(portView.getHeight()-2*PortPanel.margin));
			byte[] uiDataBytes = ClientManager.getInstance().getUiDataBytes();
			if(uiDataBytes!=null && uiDataBytes.length>0)
				_method = ByteUtil.concat(_method, uiDataBytes);
			//port
			byte[] data = ByteUtil.buildPortPacket(port.dongleId,port.portId);
			data = ByteUtil.concat(data, _method);
			this.send(0, 12,data);
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}

	}
	
	public String getLabel()
	{
		return this.name;
	}

	public synchronized void sendPendingReply(byte[] reply) {
		// Before start, the reply replaces any stored one, even when it is null.
		if (!isStarted) {
			pendingReply = reply;
			return;
		}
		if (reply ==null)
		{
			reply = pendingReply;
			
		}
		if(reply == null)
			return;
		try {
			send(0, 16, reply);
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	private boolean connected = false;
	public int requestStatus() {
		if (!connected)
			return 0;
		try {
			// Command 17 without data; send returns 0 or -1, so the result is 0 unless the write
			// failed.
			int ret = send(0, 17, null);
			if(ret>=0)
				return 0;
			return ret;
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
		return 0;
	}

	public void setPopup(RtvPopup popup) {
		this.popup = popup;
	}

	public void sendFlag(boolean hide) {
		sendFlagWith(hide, true);
	}

	public void sendFlagWith(boolean hide, boolean withPosition) {
		if (isStarted == false) {
			return;
		}
		byte[] reply = new byte[1];
		reply[0] = 0;
		// Flag byte 1 hides and 0 shows; as command 1 it also sets readyForCommunication to the
		// value of hide.
		if (hide)
			reply[0] = 1;
		if (withPosition)
			reply = ByteUtil.concat(reply, ClientManager
					.getInstance().getCursorBytes());
		try {
			send(0, 1, reply);
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}
	
	public boolean sendKeyState(byte[] data,int offset)
	{
		if(readyForCommunication==false)
			return readyForCommunication;
		// Flag 1 followed by 8 bytes copied from data at offset, so data must hold offset + 8
		// bytes.
		byte[] reply = new byte[8+1];
		reply[0] = 1;
		System.arraycopy(data, offset, reply, 1, 8);
		try {
			send(0, 1, reply);
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
		// Still true here, since command 1 with flag 1 keeps it set.
		return readyForCommunication;
	}

	public void sendObject(Object obj) {
		try{
			// Serialized object as command 24.
			send(0, 24, DataConversion.getBytes(obj));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setValue(Object value) {
		// Sends command 28 only when the value differs from the last one sent.
		if(this.lastValue.equals(value))
			return;
        this.lastValue=value;
		try{
			send(0, 28, DataConversion.getBytes(value));
		}catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public void sendData(Object obj) {
		try{
			// Serialized object as command 25.
			send(0, 25, DataConversion.getBytes(obj));
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void sendStop() {
		// Command 3 is sent only after command 18 has been received.
		if(connected==false)
			return;
		try{
			send(0, 3, null);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isAcked() {
		if(this.requiresAck)
			return ackReceived;
		return true;
	}

	public int getSessionType() {
		return this.portInfo.getSession().getType();
	}

	private int findFrameStart(byte[] _data, int lastPos, int[] resumePos) {
		if (_data.length < 20) {
			resumePos[0] = 0;
			return -1;
		}
		int i;
		// Stops where a full 20-byte header still fits; byte i+4, the first session-id byte, must
		// also be 0xff, and it is tested together with the first marker byte before the other
		// three.
		for (i = lastPos; i <= _data.length - 20; i++) {
			if (_data[i] == (byte) 0x41 && (_data[i + 4] & 0xff) == 0xff) {
				if (_data[i + 1] == (byte) 0x54 && _data[i + 2] == (byte) 0x45
						&& _data[i + 3] == (byte) 0x4E) {
					return i;
				}
			}
		}
		// i is the first unscanned index, where the caller resumes.
		resumePos[0] = i;
		return -1;
	}
}
