/*
 * Pressing Escape stops the ClientManager and routes its session key with a null target; key
 * releases and typed keys are ignored.
 */
package aten.CC2000Agent;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class EscapeKeyListener implements KeyListener
{

	@Override
	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();

		if (keyCode == KeyEvent.VK_ESCAPE) {
			ClientManager.getInstance().setRunning(false);
			ClientManager.getInstance().routeToDevice(ClientManager.getInstance().getSessionKey(), null);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}
}
