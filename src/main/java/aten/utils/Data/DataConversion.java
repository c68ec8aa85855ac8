package aten.utils.Data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Hex text and Java serialization helpers for the data sent over the pipe.
 */
public class DataConversion
{
	// Prevent creation
	private DataConversion()
	{
	}

	/** Two hex digits per byte, no separator; null gives null. */
	public static String convertBytes2HexString(byte[] b)
	{
		if (b == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
		{
			sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b[i] & 0xF, 16));
		}
		return sb.toString();
	}

	public static byte[] convertHexString2Bytes(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static byte[] getBytes(Object o) throws Exception
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bo);
		out.writeObject(o);
		out.close();
		return bo.toByteArray();
	}

	/** Reads one serialized object from b[off, off+len); null when that fails. */
	public static Object getObject(byte[] b, int off, int len)
	{
		try
		{
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b, off, len));
			return in.readObject();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
