package aten.OSDToolBar;

import java.awt.Component;

/**
 * The viewer program's key output to the remote computer.
 */
public interface KeySender
{
	void sendKey(Component src, int flags, int keyCode, char keyChar, int keyLocation, boolean pressed);
}
