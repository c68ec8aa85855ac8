/*
 * Describes one KVM port and packs it to bytes and back; setBytes must read the fields in exactly
 * the order getBytes writes them, moving the shared cursor p past each one so the caller can go on
 * reading after the port.
 */
package aten;

import java.io.Serializable;

/**
 * One KVM port as the agent and the viewer share it. getBytes and setBytes pack it as a 32-byte
 * head (dongleId, portId, ipAddr, nSysMacroId) followed by 1-byte-length strings and the access
 * right.
 */
public class DevicePort implements Serializable
{
	private static final long serialVersionUID = 1L;

	public byte[] dongleId = new byte[16];
	public byte[] portId = new byte[8];
	public byte[] ipAddr = new byte[4];
	public byte[] accessRight = new byte[8];

	public String strIp = null;
	public String strPortId = null;
	public String portName = null;
	public String devName = null;
	public String hotKeyBladeServer = null;
	public String strBladeNumberList = null;
	public String strModuleName = null;

	public int nSysMacroId = 0;

	public byte[] getBytes()
	{
		String[] texts = { portName, devName, strIp, strPortId, hotKeyBladeServer, strBladeNumberList, strModuleName };
		// Sized for the worst case, since writeString cuts a string to 255 bytes plus its length
		// byte: 32 + 7 * 256 + 1 + 8 = 1833 bytes, then trimmed to what was written.
		byte[] buf = new byte[32 + texts.length * 256 + 1 + accessRight.length];
		int[] p = { 0 };
		// Needs dongleId, portId and ipAddr of at least 16, 8 and 4 bytes, or the copy throws.
		System.arraycopy(dongleId, 0, buf, 0, 16);
		System.arraycopy(portId, 0, buf, 16, 8);
		System.arraycopy(ipAddr, 0, buf, 24, 4);
		ByteUtil.writeInt(buf, 28, nSysMacroId);
		p[0] = 32;
		for (int i = 0; i < texts.length; i++)
			ByteUtil.writeString(buf, p, texts[i]);
		// The count byte lets readByteArray on the reading side know how many bytes follow.
		buf[p[0]++] = (byte) accessRight.length;
		System.arraycopy(accessRight, 0, buf, p[0], accessRight.length);
		p[0] += accessRight.length;

		byte[] result = new byte[p[0]];
		System.arraycopy(buf, 0, result, 0, p[0]);
		return result;
	}

	public void setBytes(byte[] b, int[] p)
	{
		ByteUtil.readBytes(b, p, dongleId);
		ByteUtil.readBytes(b, p, portId);
		ByteUtil.readBytes(b, p, ipAddr);
		nSysMacroId = ByteUtil.readIntValue(b, p);
		// A string written as null or empty has length 0 and so reads back as null.
		portName = ByteUtil.readPascalString(b, p);
		devName = ByteUtil.readPascalString(b, p);
		strIp = ByteUtil.readPascalString(b, p);
		strPortId = ByteUtil.readPascalString(b, p);
		hotKeyBladeServer = ByteUtil.readPascalString(b, p);
		strBladeNumberList = ByteUtil.readPascalString(b, p);
		strModuleName = ByteUtil.readPascalString(b, p);
		// A zero length gives null and leaves accessRight as it was; only the first 8 bytes of a
		// longer array are kept.
		byte[] right = ByteUtil.readByteArray(b, p);
		if (right != null)
			System.arraycopy(right, 0, accessRight, 0, Math.min(right.length, accessRight.length));
	}
}
