package aten;

/**
 * Byte packing helpers shared by the agent and the viewer side. Integers are big-endian, a cursor
 * is a one-element int array that the readers and string writers move past what they handled.
 */
public class ByteUtil
{
	// Prevent creation
	private ByteUtil()
	{
	}

	public static void readBytes(byte[] src, int[] p, byte[] dst)
	{
		System.arraycopy(src, p[0], dst, 0, dst.length);
		p[0] += dst.length;
	}

	/** Unsigned 16 bit value, 0..65535. */
	public static int readShort(byte[] b, int off)
	{
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	public static int readShortValue(byte[] b, int[] p)
	{
		int v = readShort(b, p[0]);
		p[0] += 2;
		return v;
	}

	public static void writeShort(byte[] b, int off, short v)
	{
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	public static int readInt(byte[] b, int off)
	{
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	public static int readIntValue(byte[] b, int[] p)
	{
		int v = readInt(b, p[0]);
		p[0] += 4;
		return v;
	}

	public static void writeInt(byte[] b, int off, int v)
	{
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	public static byte[] intToBytes(int v)
	{
		byte[] b = new byte[4];
		writeInt(b, 0, v);
		return b;
	}

	public static void writeInts(byte[] b, int off, int[] v)
	{
		for (int i = 0; i < v.length; i++)
			writeInt(b, off + 4 * i, v[i]);
	}

	public static void readInts(byte[] b, int off, int[] dst, int n)
	{
		for (int i = 0; i < n; i++)
			dst[i] = readInt(b, off + 4 * i);
	}

	public static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Reads len bytes at p[0] as text; a length of 0 gives null. A length that runs past the end of
	 * the buffer is cut to the bytes that are there.
	 */
	private static String readText(byte[] b, int[] p, int len, String cs)
	{
		if (len == 0)
			return null;
		if (len > b.length - p[0])
			len = Math.max(0, b.length - p[0]);
		String s;
		try
		{
			s = (cs == null) ? new String(b, p[0], len) : new String(b, p[0], len, cs);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			s = new String(b, p[0], len);
		}
		p[0] += len;
		return s;
	}

	/** 1-byte length, then the bytes in the default charset. */
	public static String readPascalString(byte[] b, int[] p)
	{
		return readPascalStringWithCharset(b, p, null);
	}

	public static String readPascalStringWithCharset(byte[] b, int[] p, String cs)
	{
		if (p[0] >= b.length)
			return null;
		int len = b[p[0]++] & 0xFF;
		return readText(b, p, len, cs);
	}

	/** 2-byte length, then the bytes in the default charset. */
	public static String readLongString(byte[] b, int[] p)
	{
		return readLongStringWithCharset(b, p, null);
	}

	public static String readLongStringWithCharset(byte[] b, int[] p, String cs)
	{
		if (p[0] + 2 > b.length)
			return null;
		int len = readShortValue(b, p);
		return readText(b, p, len, cs);
	}

	private static byte[] encode(String s, String cs)
	{
		if (s == null)
			return new byte[0];
		try
		{
			return (cs == null) ? s.getBytes() : s.getBytes(cs);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return s.getBytes();
		}
	}

	/** 2-byte length, then the bytes; null is written as length 0. */
	public static void writeLongString(byte[] b, int[] p, String s)
	{
		writeLongStringWithCharset(b, p, s, null);
	}

	/** 2-byte length, then the bytes in charset cs. */
	public static void writeLongStringWithCharset(byte[] b, int[] p, String s, String cs)
	{
		byte[] data = encode(s, cs);
		writeShort(b, p[0], (short) data.length);
		System.arraycopy(data, 0, b, p[0] + 2, data.length);
		p[0] += 2 + data.length;
	}

	/** 1-byte length, then the bytes; null is written as length 0. */
	public static void writeString(byte[] b, int[] p, String s)
	{
		byte[] data = encode(s, null);
		int len = Math.min(data.length, 255);
		b[p[0]] = (byte) len;
		System.arraycopy(data, 0, b, p[0] + 1, len);
		p[0] += 1 + len;
	}

	/** 1-byte length, then that many bytes; a length of 0 gives null. */
	public static byte[] readByteArray(byte[] b, int[] p)
	{
		if (p[0] >= b.length)
			return null;
		int len = b[p[0]++] & 0xFF;
		if (len == 0)
			return null;
		len = Math.min(len, b.length - p[0]);
		byte[] r = new byte[len];
		readBytes(b, p, r);
		return r;
	}

	/** Dotted quad to 4 bytes; null or a malformed part leaves zeros. */
	public static byte[] toBytes(String ip)
	{
		byte[] r = new byte[4];
		if (ip == null)
			return r;
		String[] parts = ip.trim().split("\\.");
		for (int i = 0; i < parts.length && i < 4; i++)
		{
			try
			{
				r[i] = (byte) (Integer.parseInt(parts[i].trim()) & 0xFF);
			}
			catch (NumberFormatException e)
			{
				r[i] = 0;
			}
		}
		return r;
	}

	/** dongleId (16) followed by portId (8). */
	public static byte[] buildPortPacket(byte[] dongleId, byte[] portId)
	{
		byte[] r = new byte[24];
		System.arraycopy(dongleId, 0, r, 0, Math.min(16, dongleId.length));
		System.arraycopy(portId, 0, r, 16, Math.min(8, portId.length));
		return r;
	}

	/** Pipe frame start: "ATEN", 0xFF, then the 24-bit id. */
	public static void initHeader(byte[] h, int id)
	{
		writeInt(h, 0, 0x4154454E);
		writeInt(h, 4, 0xFF000000 | (id & 0xFFFFFF));
	}

	public static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	public static String stackTraceOf(Throwable e)
	{
		StringBuffer sb = new StringBuffer(e.toString());
		StackTraceElement[] trace = e.getStackTrace();
		for (int i = 0; i < trace.length; i++)
			sb.append("\n\tat " + trace[i]);
		return sb.toString();
	}

	/** Screen coordinates below 0 are pulled back to 0. */
	public static int clampMinimum(int v)
	{
		return Math.max(v, 0);
	}
}
