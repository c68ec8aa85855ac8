package aten.utils.Data;

import aten.Macro.MacroModFrame;
import aten.OSDToolBar.OSDToolBarHolder;
import aten.Setting.SettingsHolder;
import aten.component.OsdToolBar;
import aten.utils.VSDataStore;

/**
 * The viewer's UI state handed over by the agent, and the calls that apply it.
 */
public class ViewerIniData
{
	/** Null when the agent sent none. */
	public static ChangePortUIData uiData = null;

	// Prevent creation
	private ViewerIniData()
	{
	}

	/** Loads the settings when none are loaded yet. */
	public static void validateVSData()
	{
		if (SettingsHolder.data == null)
			SettingsHolder.data = SettingsHolder.settings = VSDataStore.load(false);
	}

	/** Applies the toolbar state. */
	public static void validateOSDToolBarData()
	{
		if (uiData == null)
			return;
		OsdToolBar.getInstance().restoreState(uiData.toolBar);
	}

	/** Applies the soft keyboard and macro dialog states. */
	public static void validateDlgUIData()
	{
		if (uiData == null)
			return;
		OSDToolBarHolder.getInstance().softKeyboard = (OSDToolBarHolder.SoftKeyboard) uiData.softKbUIData;
		MacroModFrame.getInstance().setUIData(uiData.macroUIData);
	}
}
