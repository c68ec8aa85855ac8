package aten.OSDToolBar;

import java.io.Serializable;

/**
 * Keyboard state of the viewer: the soft keyboard, the modifier states and the key output.
 */
public class OSDToolBarHolder
{
	/** Layout of the on-screen keyboard. */
	public static class SoftKeyboard implements Serializable
	{
		private static final long serialVersionUID = 1L;

		int keyboardIndex = 0;
		int osIndex = 0;

		public int getKeyboardIndex()
		{
			return keyboardIndex;
		}

		public int getOSIndex()
		{
			return osIndex;
		}
	}

	private static OSDToolBarHolder instance = null;

	/** The viewer's key output, set by the viewer program. */
	public KeySender keySender = null;
	/** Null while no soft keyboard is open. */
	public SoftKeyboard softKeyboard = null;
	private boolean[] modifiers = new boolean[5];

	public static synchronized OSDToolBarHolder getInstance()
	{
		if (instance == null)
			instance = new OSDToolBarHolder();
		return instance;
	}

	public void reset()
	{
		softKeyboard = null;
		modifiers = new boolean[5];
	}

	/** Closes the soft keyboard when the viewer is hidden. */
	public void refresh()
	{
		softKeyboard = null;
	}

	public Object getUIData()
	{
		return softKeyboard;
	}

	public boolean isSoftKeyboardActive()
	{
		return softKeyboard != null;
	}

	public void setModifiers(boolean m0, boolean m1, boolean m2, boolean m3, boolean m4)
	{
		modifiers = new boolean[] { m0, m1, m2, m3, m4 };
	}
}
