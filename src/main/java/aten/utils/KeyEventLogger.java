/*
 * On each key press, logs the key code, the class names of the focused component and the focused
 * window, and a short label for Scroll Lock and the arrow keys.
 */
package aten.utils;

import aten.CC2000Agent.CC2000Agent;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

/**
 * A key event dispatcher that logs key presses.
 */

public class KeyEventLogger implements KeyEventDispatcher {

  public boolean dispatchKeyEvent(KeyEvent keyEvent) {
    if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {
      CC2000Agent.logObject("KeyDisp:" + keyEvent.getKeyCode());
      CC2000Agent
          .logObject(KeyboardFocusManager.getCurrentKeyboardFocusManager()
              .getFocusOwner().getClass().getName());
      CC2000Agent.logObject(KeyboardFocusManager
          .getCurrentKeyboardFocusManager().getFocusedWindow().getClass()
          .getName());
      int code = keyEvent.getKeyCode();
      if (code == KeyEvent.VK_SCROLL_LOCK) {
        CC2000Agent.logObject("Scroll Lock.");
      } else if (code == KeyEvent.VK_RIGHT) {
        CC2000Agent.logObject("->");
      } else if (code == KeyEvent.VK_LEFT) {
        CC2000Agent.logObject("<-");
      } else if (code == KeyEvent.VK_UP) {
        CC2000Agent.logObject("UP");
      } else if (code == KeyEvent.VK_DOWN) {
        CC2000Agent.logObject("DOWN");
      }
    }
    // Returning false lets the event continue through normal dispatch, so logging never consumes
    // keys.
    return false;
  }
}
