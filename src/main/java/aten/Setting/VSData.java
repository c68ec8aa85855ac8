/*
 * Holds the viewer's soft keyboard, scale and cursor settings plus per-session terminal properties
 * under keys such as "session2.host"; clone gives each copy its own Properties, and equals
 * compares all five fields.
 */
package aten.Setting;

import java.io.Serializable;
import java.util.Properties;

/**
 * Viewer settings, kept in CCMode.dat by VSDataStore.
 */
public class VSData implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	public int softkeyboardindex = 0;
	public int softkeyboardOSIdx = 0;
	public int scalemode = 0;
	public int cursorMode = 0;
	public Properties teminalProps = new Properties();

	public VSData()
	{
	}

	/** Stores the terminal host of the session. */
	public void setOption(int session, String host, String unused)
	{
		// Properties rejects a null value, so a null host throws.
		teminalProps.setProperty("session" + session + ".host", host);
	}

	/** Stores the terminal geometry of the session, e.g. "80X24". */
	public void setSize(int session, String size, String unused)
	{
		teminalProps.setProperty("session" + session + ".size", size);
	}

	public Object clone()
	{
		try
		{
			VSData d = (VSData) super.clone();
			// super.clone would share one Properties between both objects; the copy keeps edits of
			// the clone from reaching the original.
			d.teminalProps = (Properties) teminalProps.clone();
			return d;
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof VSData))
			return false;
		VSData d = (VSData) o;
		return softkeyboardindex == d.softkeyboardindex && softkeyboardOSIdx == d.softkeyboardOSIdx
				&& scalemode == d.scalemode && cursorMode == d.cursorMode && teminalProps.equals(d.teminalProps);
	}

	public int hashCode()
	{
		// Objects that are equal have equal properties, so hashing only these stays consistent
		// with equals.
		return teminalProps.hashCode();
	}
}
