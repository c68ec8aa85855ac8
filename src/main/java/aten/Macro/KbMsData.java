package aten.Macro;

import java.io.Serializable;

/**
 * One key entry of a hotkey or macro: key code, key location, state (0x8001 down, 0x8002 up) and
 * the delay before it in milliseconds.
 */
public class KbMsData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int keycode;
	public int keylocation;
	public int state;
	public int delay;

	public KbMsData()
	{
	}

	public KbMsData(KbMsData o)
	{
		keycode = o.keycode;
		keylocation = o.keylocation;
		state = o.state;
		delay = o.delay;
	}

	public int getKeyCode()
	{
		return keycode;
	}

	public int getKeyLocation()
	{
		return keylocation;
	}

	public int getState()
	{
		return state;
	}
}
