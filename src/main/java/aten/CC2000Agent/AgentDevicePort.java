package aten.CC2000Agent;

import aten.DevicePort;
import aten.ByteUtil;
import aten.utils.Data.DataConversion;

/**
 * Device port record read from an agent packet. It adds the agent-side fields to DevicePort,
 * declared in the order they are read.
 */
public class AgentDevicePort extends DevicePort
{
	/**
	 * parseFields rejects anything shorter than this. The check is against the array length, not
	 * against dataSize.
	 */
	public static final int MIN_PACKET_LENGTH = 49;

	public byte[] mode = new byte[1];

	public byte[] subType = new byte[1]; // SubType

	public byte[] sizeField = new byte[2]; // size

	public byte[] flagsField = new byte[2]; // port

	public byte[] subnetMask = new byte[4]; // mask
	public String subnetMaskText = null; // maskStr

	public byte[] vlanId = new byte[2]; // vlanId

	public byte[] gatewayAddr = new byte[4]; // gateway
	public String gatewayText = null; // gatewayStr

	public byte[] port = new byte[2]; // port
	public String portText = null; // portStr

	public byte[] reserved = new byte[2]; // dummy2

	public byte[] deviceType = new byte[1];

	public String description = null;
	public String location = null;

	public byte[] macroIdBytes = new byte[2];

	public String extraInfo = null;
	public String extraInfo2 = null;

	public String moduleName = "";

	private DeviceEntry owner = null;

	public void setOwner(DeviceEntry client)
	{
		owner = client;
	}

	/**
	 * Copies only the shared DevicePort fields, plus moduleName into strModuleName. Mode, subType
	 * and the network fields are not carried over.
	 */
	public DevicePort toDevicePort()
	{
		DevicePort devicePort = new DevicePort();
		devicePort.accessRight = this.accessRight;
		devicePort.devName = this.devName;
		devicePort.dongleId = this.dongleId;
		devicePort.ipAddr = this.ipAddr;
		devicePort.portId = this.portId;
		devicePort.portName = this.portName;
		devicePort.strIp = this.strIp;
		devicePort.strPortId = this.strPortId;
		devicePort.hotKeyBladeServer = this.hotKeyBladeServer;
		devicePort.strBladeNumberList = this.strBladeNumberList;
		devicePort.nSysMacroId = this.nSysMacroId;
		devicePort.strModuleName = this.moduleName;
		
		return devicePort;
	}

	/**
	 * Parse incoming buffer to object properties.
	 * 
	 * @param buffer
	 *            byte array.
	 * @param dataSize
	 *            number of valid bytes in the buffer.
	 * @return 0 on success, -1 if the buffer is too short.
	 */
	public int parseFrom(byte[] buffer, int dataSize)
	{
		// One-element array used as a read cursor; every ByteUtil reader advances FP[0] past what
		// it consumed.
		int[] FP = new int[1];

		FP[0] = 0;

		return parseFields(buffer, FP, dataSize);
	}

	/**
	 * The field layout depends on CC2000Agent.standalone: fixed-width binary fields when true,
	 * length-prefixed strings when false. Both layouts share the tail that starts at PortName.
	 */
	public int parseFields(byte[] data, int[] FP, int dataSize)
	{
		if (data.length < MIN_PACKET_LENGTH)
			return -1;

		if (CC2000Agent.standalone)
		{
			// In this layout portId has a fixed width, and strPortId is its raw bytes as a String.
			// The IP is four raw bytes.
			ByteUtil.readBytes(data, FP, this.dongleId);

			// Port ID
			ByteUtil.readBytes(data, FP, this.portId);
			this.strPortId = new String(this.portId);

			// Mode
			ByteUtil.readBytes(data, FP, this.mode);

			// SubType
			ByteUtil.readBytes(data, FP, this.subType);

			// IP
			ByteUtil.readBytes(data, FP, this.ipAddr);
			// The mask turns signed bytes into 0-255; for example (byte)-124 prints as 132.
			this.strIp = (ipAddr[0]&0xFF) + "." + (ipAddr[1]&0xFF) + "." + (ipAddr[2]&0xFF) + "." + (ipAddr[3]&0xFF);

			// Size
			ByteUtil.readBytes(data, FP, this.sizeField);

			// Ports
			ByteUtil.readBytes(data, FP, this.flagsField);

			// Mask
			ByteUtil.readBytes(data, FP, this.subnetMask);

			// vlanId
			ByteUtil.readBytes(data, FP, this.vlanId);

			// gateway
			ByteUtil.readBytes(data, FP, this.gatewayAddr);

			// port
			ByteUtil.readBytes(data, FP, this.port);
		}
		else
		{
			ByteUtil.readBytes(data, FP, this.dongleId);

			// Port ID
			byte[] temBuf = ByteUtil.readByteArray(data, FP);

			// Pre-filling with 0xFF means a shorter received array leaves the tail as 0xFF. A
			// longer one is cut to portId.length.
			for (int i = 0; i < this.portId.length; i++)
			{
				this.portId[i] = (byte) 0xFF;
			}

			if (temBuf != null)
			{
				int j;
				if (this.portId.length < temBuf.length)
					j = this.portId.length;
				else
					j = temBuf.length;

				System.arraycopy(temBuf, 0, this.portId, 0, j);
			}

			// The hex string covers the whole of portId, 0xFF padding included.
			this.strPortId = DataConversion.convertBytes2HexString(this.portId);

			// Mode
			ByteUtil.readBytes(data, FP, this.mode);

			// SubType
			ByteUtil.readBytes(data, FP, this.subType);

			// IP
			this.strIp = ByteUtil.readPascalString(data, FP);

			// The text is read first and the byte array is rebuilt from it, replacing the previous
			// array object; mask and gateway work the same way.
			ipAddr = ByteUtil.toBytes(strIp);

			// Size
			ByteUtil.readBytes(data, FP, this.sizeField);

			// Ports
			ByteUtil.readBytes(data, FP, this.flagsField);

			// Mask
			this.subnetMaskText = ByteUtil.readPascalString(data, FP);

			subnetMask = ByteUtil.toBytes(subnetMaskText);

			// vlanId
			ByteUtil.readBytes(data, FP, this.vlanId);

			// gateway
			this.gatewayText = ByteUtil.readPascalString(data, FP);

			this.gatewayAddr = ByteUtil.toBytes(gatewayText);

			// port
			ByteUtil.readBytes(data, FP, this.port);

			this.portText = ByteUtil.readPascalString(data, FP);

			ByteUtil.readBytes(data, FP, this.reserved);
		}

		// PortName
		this.portName = ByteUtil.readPascalStringWithCharset(data, FP, "UTF8");

		// DevName
		this.devName = ByteUtil.readPascalStringWithCharset(data, FP, "UTF8");

		byte[] aRight = ByteUtil.readByteArray(data, FP);

		if (aRight != null)
		{
			// At most 8 bytes are taken, stored in reverse: input [a,b,c] gives accessRight[0]=c,
			// [1]=b, [2]=a. Entries past j keep their old values.
			int j = (aRight.length > 8) ? 8 : aRight.length;
			for (int i = 0; i < j; i++)
				this.accessRight[i] = aRight[j - 1 - i];
		}

		ByteUtil.readBytes(data, FP, this.deviceType);

		// Desc
		this.description = ByteUtil.readPascalString(data, FP);
		// Loc
		this.location = ByteUtil.readPascalString(data, FP);
		// MacroId
		ByteUtil.readBytes(data, FP, this.macroIdBytes);
		// Byte order is whatever ByteUtil.readShort uses.
		this.nSysMacroId = ByteUtil.readShort(this.macroIdBytes, 0);

		// ExtraInfo
		this.extraInfo = ByteUtil.readPascalString(data, FP);

		// Hot key blade server
		this.hotKeyBladeServer = ByteUtil.readPascalString(data, FP);
		// Blade number list
		this.strBladeNumberList = ByteUtil.readPascalString(data, FP);
		// Extra Info2
		this.extraInfo2 = ByteUtil.readPascalString(data, FP);

		// moduleName is an optional trailing field. It is read only when the cursor has not
		// reached dataSize; otherwise it keeps its current value, "" on a fresh object.
		if (FP[0] < dataSize)
			this.moduleName = ByteUtil.readPascalString(data, FP);

		return 0;
	}

	/**
	 * Builds a 1024-byte test packet holding the given IP, port name and device name.
	 * 
	 * @return byte[] - packet bytes.
	 */
	public static byte[] buildPacket(int index, byte[] ip, String portName, String devName)
	{
		byte[] temp = new byte[1024];
		for (int i = 0; i < temp.length; i++)
			temp[i] = (byte)((i + index) & 0xFF);

		// Device ID:
		for (int i = 0; i < 7; i++)
			temp[17 + i] = (byte) (0xFF);

		// IP:
		System.arraycopy(ip, 0, temp, 26, ip.length);

		// Port Name:
		temp[46] = (byte) portName.length();
		byte[] bytes = portName.getBytes();
		System.arraycopy(bytes, 0, temp, 47, bytes.length);
		int offset = 47 + bytes.length;

		// Device Name:
		temp[offset] = (byte) devName.length();
		bytes = devName.getBytes();
		System.arraycopy(bytes, 0, temp, offset + 1, bytes.length);
		offset += 1 + bytes.length;

		temp[offset] = (byte) 0x14;

		return temp;
	}
	
	public static AgentDevicePort createSample(int index)
	{
		AgentDevicePort output = new AgentDevicePort();
		byte[] temp = new byte[1024];
		for (int i = 0; i < temp.length; i++)
			temp[i] = (byte)((i + index) & 0xFF);
		
		temp[46] = 25;
		temp[72] = 28;
		temp[101] = 0x14;
		
		return output;
	}

	/**
	 * Every byte except those at 32 and 58 is raised by 10, wrapping past 0xFF.
	 */
	public static void main(String[] argv)
	{
		AgentDevicePort temp = createSample(0);
		byte[] bytes = temp.getBytes();
		
		for (int i = 0; i < bytes.length; i++)
		{
			if (i != 32 && i != 58)
				bytes[i] += 10;
		}
		
		int[] FP = new int[1];
		FP[0] = 0;
		temp.setBytes(bytes, FP);
	}
}
