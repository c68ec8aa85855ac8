package aten.device;

import aten.Setting.VSDataHandler;

import java.awt.Rectangle;
import java.util.HashMap;

/**
 * Routes debug text, exceptions and data to the agent through the port menu manager's reader,
 * and holds the viewer program's frame handlers. Does nothing without a reader (the agent).
 */
public class SessionCallbacks
{
	private static SessionCallbacks instance = null;

	/** The viewer program's terminal viewer; null when there is none. */
	public static HostViewer viewer = null;

	/** Frame handlers by index. */
	private HashMap frames = new HashMap();
	/** Last bounds of the hidden toolbar. */
	private Rectangle toolBarBounds = null;

	public static synchronized SessionCallbacks getInstance()
	{
		if (instance == null)
			instance = new SessionCallbacks();
		return instance;
	}

	public VSDataHandler getFrame(int index)
	{
		return (VSDataHandler) frames.get(new Integer(index));
	}

	public void setFrame(int index, VSDataHandler handler)
	{
		frames.put(new Integer(index), handler);
	}

	private PacketReader getReader()
	{
		if (PortMenuManager.instance == null)
			return null;
		return PortMenuManager.instance.host;
	}

	public void sendDebug(int ch, String msg)
	{
		PacketReader reader = getReader();
		if (reader != null)
			reader.logDebug(msg);
	}

	public void sendData(int ch, int type, byte[] data)
	{
		PacketReader reader = getReader();
		if (reader == null || reader.listener == null)
			return;
		try
		{
			reader.listener.send(ch, type, data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void reportException(int ch, Exception e)
	{
		PacketReader reader = getReader();
		if (reader != null)
			reader.logException(e);
	}

	public void updateBounds(Rectangle r)
	{
		if (getReader() == null)
			return;
		toolBarBounds = r;
	}
}
