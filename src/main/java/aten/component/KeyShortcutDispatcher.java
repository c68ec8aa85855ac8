/*
 * Key dispatcher for the frames held by a FrameManager. On key press, Escape connects the port
 * selected in the overlay's video wall, and F11 switches between the full-screen frame and the
 * main frame. It returns false for every event, so each key continues to normal dispatch and no
 * shortcut consumes it.
 */
package aten.component;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

class KeyShortcutDispatcher implements KeyEventDispatcher {
    final FrameManager frameManager;

    KeyShortcutDispatcher(FrameManager fm) {
        this.frameManager = fm;
    }

    /**
     * Handle keyboard shortcuts here.
     */
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Only KEY_PRESSED is acted on, so the typed and released events of the same key do
        // nothing here.
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            PortPanel portPanel;
            switch (e.getKeyCode()) {
                // Scroll lock and the arrow keys are ignored.
                case KeyEvent.VK_SCROLL_LOCK:
                    break;
                case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_LEFT:
                case KeyEvent.VK_UP:
                case KeyEvent.VK_DOWN:
                    break;
                case KeyEvent.VK_ESCAPE:
                    portPanel = OsdOverlay.getInstance().getOverlayPanel().getSelectedCell();
                    // A null selected cell leaves Escape without effect.
                    if (portPanel != null) {
                        portPanel.connectSelectedPort();
                    }
                    break;
                case KeyEvent.VK_F11:
                    // This flag alone picks the direction, so it must track which frame is in use
                    // for F11 to alternate between the two.
                    if (!this.frameManager.fullScreenActive) {
                        this.frameManager.useFullScreenFrame();
                        this.frameManager.fullScreenFrame.setVisible(true);
                    } else {
                        this.frameManager.useMainFrame();
                        this.frameManager.mainFrame.setVisible(true);
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

}
