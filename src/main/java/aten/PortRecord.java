package aten;

/**
 * The 16-byte port record of the server's registration reply: an 8-byte id, then 8 reserved bytes.
 */
public class PortRecord
{
	public byte[] id = new byte[8];
	public byte[] reserved = new byte[8];

	public void parse(byte[] b, int[] p)
	{
		ByteUtil.readBytes(b, p, id);
		ByteUtil.readBytes(b, p, reserved);
	}
}
