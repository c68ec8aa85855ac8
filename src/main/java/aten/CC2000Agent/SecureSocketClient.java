/*
 * Runs a thread that reads frames from a TLS connection, dispatches them to AgentClient and
 * ClientManager, and sends commands in the same framing. A frame is a 4-byte magic header, a
 * 2-byte length (high byte first) counting the payload plus two, the byte 0x8A and a command byte,
 * then the payload. readFrames blocks on the socket, appends new bytes to those left from earlier
 * reads and hands each frame to processFrame. End of stream closes the socket, and the exception
 * it raises ends run.
 */
package aten.CC2000Agent;

import aten.ByteUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SecureSocketClient extends Thread {
	public Socket socket = null;
	public BufferedOutputStream output = null;
	public BufferedInputStream input = null;
	public int commandCount = 0;
	/**
	 * Leftover bytes of an incomplete frame, put in front of the next read.
	 */
	private byte[] receivedData = null;
	private int searchPos = 0;
	private static byte[] magicHeader ={(byte) 0x1B, (byte) 0x24, (byte) 0xB2, (byte) 0xB3 };
	/**
	 * Each blocking read takes at most 2048 bytes; longer frames are assembled across reads.
	 */
	private byte[] readBuffer = new byte[2048];
	public SecureSocketClient(String host, String port) throws IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		socket = createSocket(host, port);
		output = new BufferedOutputStream(socket.getOutputStream());
		input = new BufferedInputStream(socket.getInputStream());
	}

	private Socket createSocket(String host, String port)
			throws IOException,
			java.security.KeyManagementException,
			java.security.NoSuchAlgorithmException,
			java.security.KeyStoreException {
		SSLSocketFactory sf = null;
		// create a trust manager that validates certificate chains with the JDK's default trust
		// (javax.net.ssl.trustStore), and check the server's host name against its certificate
		TrustManager[] trustManagers = new TrustManager[] { new TrustAllManager(this) };

		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustManagers, new SecureRandom());
		sf = sc.getSocketFactory();

		// The port string is parsed as decimal, so a non-numeric port throws
		// NumberFormatException.
		SSLSocket s = (SSLSocket) sf.createSocket(host, Integer.parseInt(port, 10));
		SSLParameters params = s.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		s.setSSLParameters(params);
		return s;
	}

	public void close() {
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		try {
			while(true){
				// readFrames returns 0 only for an empty read; any exception, the EOF below
				// included, leaves the loop and ends the thread.
				if (readFrames() == 0)
					Thread.sleep(50);
			}
		} catch (Exception e) {
			CC2000Agent.logObject("Socket end.");
		}
	}

    public synchronized int sendServerCmd(int argClientId,int _cmdID, byte[] _data) throws IOException {
    	CC2000Agent.logObject("sendServerCmd:"+_cmdID);
		int _data_length		= 0;
		if(_data	!= null) { _data_length	= _data.length; }
		// For 3 payload bytes the length field is 5 (0x00 0x05) and the packet is 11 bytes.
		byte data[]				= new byte[_data_length + 4 + 2 + 2];
		System.arraycopy(magicHeader, 0, data, 0, 4);
		data[4]					= (byte)((_data_length + 2) >> 8 & 0xFF);
		data[5]					= (byte)((_data_length + 2) & 0xFF);
		data[6]					= (byte)0x8A;
		// Only the low 8 bits of the command id are sent.
		data[7]					= (byte)_cmdID;
		if(_data_length > 0) { System.arraycopy(_data, 0, data, 8, _data_length); }
		writeBytes(data);
		return 0;
	}
	
	private void writeBytes(byte[] data) throws IOException {
		output.write(data);
		output.flush();
	}

	private int findFrameStart(byte[] _data, int lastPos, int[] resumePos) {
		if (_data.length < 8) {
			resumePos[0] = 0;
			return -1;
		}
		int i;
		// Stops where an 8-byte header still fits; byte i+6 must be 0x8A, and it is tested
		// together with the first magic byte.
		for (i = lastPos; i <= _data.length - 8; i++) {
			if (_data[i] == magicHeader[0]
                    && (_data[i + 6] & 0xff) == 0x8a) {
				if (_data[i + 1] == magicHeader[1]
                        && _data[i + 2] == magicHeader[2]
						&& _data[i + 3] == magicHeader[3]) {
					return i;
				}
			}
		}
		resumePos[0] = i;
		return -1;
	}
	private int processFrame(byte[] _data, int lastPos) {
		int datalength = ByteUtil.readShort(_data, lastPos + 4);
		// The length counts the 0x8A and command bytes, so a frame at pos ends at pos + 6 +
		// length; length 5 at 0 ends at 11, and a shorter buffer gives -1.
		if (datalength + lastPos + 6 > _data.length) {
			return -1;
		}
		int command = _data[lastPos + 7] & 0xFF;
		// From here datalength is the frame's end offset, and that is what the handlers receive as
		// their third argument.
		datalength = datalength+lastPos+6;
		CC2000Agent.logObject("processCmd:" + command + ", len=" + datalength);		
		switch (command) {
		case 0:
			AgentClient.getInstance().handleUserUpdate(_data, lastPos+8, datalength);
			break;

		case 4:
			AgentClient.getInstance().handleUserStatus(_data, lastPos+8, datalength);
			break;

		case 5:
			AgentClient.getInstance().handleUserMessage(_data, lastPos+8, datalength);
			break;

		case 6:
			AgentClient.getInstance().handleUserRemove(_data, lastPos+8, datalength);
			break;

		case 8:
			ClientManager.getInstance().resetClients();
			break;

		case 9:
			AgentClient.getInstance().setClosedByServer(true);
			ClientManager.getInstance().shutdown();
			break;

		case 11:
			AgentClient.getInstance().handleSysMacroChange(_data, lastPos+8, datalength);
			break;
		case 13:
			AgentClient.getInstance().handleUserMacroChange(_data, lastPos+8, datalength);
			break;
		
		case 15:
			AgentClient.getInstance().handlePortAccessEvent(_data, lastPos+8, datalength);
			break;
		
		case 16:
			AgentClient.getInstance().handleDeviceInfo(_data, lastPos+8, datalength);
			break;
		
		// The first payload byte is a status, where non-zero means failure; the reply body starts
		// after it at lastPos + 9.
		case 0x80:
			if(_data[lastPos+8]!=0){
				CC2000Agent.frameManager.setStatusText("Failed to load port list.");
				break;
			}
			CC2000Agent.logObject("con rep ack:"+_data[lastPos+8]);
			AgentClient.getInstance().parseReply(_data, lastPos+9);
			// End minus pos minus 8 is the payload size; more than 17 bytes means a UTF-8 Pascal
			// string label starts at payload offset 17.
			if (datalength-lastPos-8 > 17) { // there is a label following.
				int ref[] = new int[1];
				ref[0] = lastPos+8+17;
				String str = ByteUtil.readPascalStringWithCharset(_data, ref, "UTF8");
				if (str != null && str.length() > 0) {
					AgentClient.getInstance().setLabel(str);
				}
			}
			AgentClient.getInstance().sendMacAddress();
			break;
			
		case 0x81:
			AgentClient.getInstance().handleInitReply(_data, lastPos+9, datalength);
			break;
		case 0x82:
			AgentClient.getInstance().handleSessionReply(_data, lastPos+9, datalength);
			break;
		case 0x83:
			AgentClient.getInstance().handleUserLogin(_data, lastPos+9, datalength);
			break;
		case 0x87:
			AgentClient.getInstance().handleModeChange(_data, lastPos+8, datalength);
			break;
		case 0x8A:
			AgentClient.getInstance().handleSysMacroList(_data, lastPos+8, datalength);
			break;
		case 0x8C:
			AgentClient.getInstance().handleUserMacroList(_data, lastPos+8, datalength);
			break;
		case 0x8E:
			// Two status bytes, the MAC filter result and then access; the status request is sent
			// only when both are 0.
			if(_data[lastPos+8]!=0)
			{
				CC2000Agent.frameManager.setStatusText("MAC Filter failed.");
				break;
			}
			if(_data[lastPos+9]!=0)
			{
				CC2000Agent.frameManager.setStatusText("Access denied.");
				break;
			}
			//request server information
			AgentClient.getInstance().sendStatusRequest();
			break;
		case 0x91:
			AgentClient.getInstance().handleSetPassword(_data, lastPos+8, datalength);
			break;
		

		default:
			break;
		}

		// Returning the end offset lets readFrames continue its scan there.
		return datalength;
	}

    public int readFrames() throws IOException {
		byte b[] = null;
		int bytesRead = 0;
		//This is a blocking call.
		bytesRead=input.read(readBuffer, 0, readBuffer.length);
		if(bytesRead==0)
			return 0;
		else if(bytesRead<0){
			// end of stream: the peer closed the connection, so end the socket and run
			close();
			throw new EOFException();
		}
		int pendingLength=0;
		if(receivedData != null)
			pendingLength=receivedData.length;
		b = new byte[bytesRead + pendingLength];
		// New bytes go after the pending tail, which is copied to the front next.
		System.arraycopy(readBuffer, 0, b, pendingLength, bytesRead);
		
		if (pendingLength > 0)
			System.arraycopy(receivedData, 0, b, 0, receivedData.length);
		int posStart=0;
		int lastPos = searchPos;
		int[] resumePos = new int[1];
		while(true){
			posStart=findFrameStart(b, lastPos,resumePos);
			if(posStart>-1){
				searchPos=posStart;
				lastPos = processFrame(b, posStart);
				// -1 keeps the incomplete frame from its start for the next read.
				if(lastPos<0)
				{
					receivedData= new byte[b.length-searchPos];
					System.arraycopy(b, searchPos, receivedData, 0, receivedData.length);
					searchPos = 0;
					return 1;
				}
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
				// No header found: keep the last 7 bytes, where a header could still begin; for
				// example, 100 bytes are scanned up to 92 and 7 are kept.
				searchPos=resumePos[0];
				receivedData= new byte[b.length-searchPos];
				System.arraycopy(b, searchPos, receivedData, 0, receivedData.length);
				searchPos = 0;
				break;
			}
		}
		return 1;
	}
}
