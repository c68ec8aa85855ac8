package aten.Setting;

import aten.OSDToolBar.OSDToolBarHolder;

/**
 * The viewer's current settings; data and settings are the same object.
 */
public class SettingsHolder
{
	public static VSData data = null;
	public static VSData settings = null;
	public static OSDToolBarHolder osdHolder = null;

	// Prevent creation
	private SettingsHolder()
	{
	}
}
