package aten.Setting;

import java.io.Serializable;

/**
 * One key of a system macro as the viewer plays it.
 */
public class CC2KMacroData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int keycode, keylocation, state;
}
