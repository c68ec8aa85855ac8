/*
 * Holds one device group reached through a single connection, together with the connection id,
 * public key and token read from the server's session reply. The type picks a client class name
 * from ClientPaths and decides support, which only types 100 and 101 have. AgentClient fills each
 * session through readConnection, and getIp and getIpBytes read the first device's port.
 */
package aten.CC2000Agent;

import aten.ByteUtil;

import java.util.Vector;

public class ConnectionSession{
	private byte[] ipAddr = null;

	private int type = 0;

	private Vector devices = new Vector();
	
	private int index = 1;
	
	private byte[] connId = null;
	private byte[] pubKey = null;
	private byte[] token = null;

	public ConnectionSession(){
	}

	/**
	 * Keeps the given array itself as the IP, not a copy.
	 */
	public ConnectionSession(byte[] buf){
		ipAddr = buf;
	}

	public ConnectionSession(byte[] buf, int type){
		ipAddr = buf;
		this.type = type;
	}

	public void addDevice(DeviceEntry d){
		devices.add(d);
	}
 
	public void readConnection(byte[] buf, int[] offset){
		// Reads three byte arrays in order: connection id, public key, then token.
		connId = ByteUtil.readByteArray(buf, offset);
		pubKey = ByteUtil.readByteArray(buf, offset);
		token = ByteUtil.readByteArray(buf, offset);

		if(devices.size()>0){
			DeviceEntry d = (DeviceEntry)devices.get(0);
			// When the first device's module name contains either listed substring and the type is
			// 100 or 101, ':' and the last byte of the dongle id are appended to connId. For
			// example, id bytes 'a','b' with a dongle ending 0x07 become 'a','b',':',0x07.
			if((d.getPort().moduleName.indexOf("KN1000")>=0 || d.getPort().moduleName.indexOf("CN8000")>=0)
				&& (type==100 || type==101)){
				
				byte[] t = new byte[connId.length+2];
				System.arraycopy(connId, 0, t, 0, connId.length);
				
				//append ':' and the last byte of the dongle id
				t[t.length-2] = 0x3a;			
				byte[] dongle = d.getDongleId();
				t[t.length-1] = dongle[dongle.length-1];
	
				connId = new byte[t.length];
				System.arraycopy(t, 0, connId, 0, connId.length);
				
				CC2000Agent.logObject("connid:"+new String(connId)+",pubkey:"+new String(pubKey));	
			}
		}
		
	}
	
	public byte[] getConnId(){
		return connId;
	}
	
	public byte[] getToken(){
		return token;
	}

	public byte[] getPubKey(){
		return pubKey;
	}

	public int getType(){
		return type;
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	public boolean isSupported(){
		return isSupportedType(type);
	}

	public static boolean isSupportedType(int t){
		boolean ret = false;
		switch(t){
			case 100:
			case 101:
				ret = true;
			break;
		}
		return ret;
	}
	
	public String getTypeName(){
		// Types that are not listed fall back to class name 0.
		String ret = ClientPaths.clientClassNames[0];
		switch(type){
			case 1:
			case 8:
			case 9:
			case 8600:
				ret = ClientPaths.clientClassNames[0];
			break;
			case 2:
			case 4:
			case 6:
			case 7:
				ret = ClientPaths.clientClassNames[2];
			break;
			case 3:
				ret = ClientPaths.clientClassNames[3];
			break;
			case 100:
			case 101:
				ret = ClientPaths.clientClassNames[1];
			break;
		}
		return ret;
	}

	private String getHostLabel(){
		return null;
	}
	
	/**
	 * Reads from the first device, so the group must hold at least one device.
	 */
	public String getIp(){
		return ((DeviceEntry)devices.elementAt(0)).getPort().strIp;		
	}

	public byte[] getIpBytes(){
		return ((DeviceEntry)devices.elementAt(0)).getPort().ipAddr;
	}

	public Vector getDevices(){
		return devices;
	}

	public int getIndex(){
		return index;
	}

	/**
	 * Returns null both when cur is not in the group and when it is the last device.
	 */
	public DeviceEntry nextDevice(DeviceEntry cur){
		int tmp = devices.indexOf(cur);
		if(tmp<0){
			return null;
		}
		else if(tmp+1 < devices.size()){
			return (DeviceEntry)devices.elementAt(tmp+1);
		}
		return null;
	}

	// Convert an unsigned byte to a String number.
	private String toUnsignedString(byte b){
		// Masking maps the byte to 0..255; for example (byte)0xC0, which is -64, becomes "192".
		return ""+(b & 255);
	}

	private String formatIp(){
		int l = 0;
		return new StringBuffer(toUnsignedString(ipAddr[l])).append(".").append(toUnsignedString(ipAddr[l+1])).append(".").append(
			toUnsignedString(ipAddr[l+2])).append(".").append(toUnsignedString(ipAddr[l+3])).toString();
	}
}
