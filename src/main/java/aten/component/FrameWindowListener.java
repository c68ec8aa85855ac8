/*
 * Window listener that shuts the client down on close. On deactivation it clears the OSD overlay
 * panel if the FrameManager's main frame is minimized or the pointer lies outside that frame. The
 * other window events are ignored.
 */
package aten.component;

import aten.CC2000Agent.ClientManager;

import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FrameWindowListener extends java.awt.event.WindowAdapter {

    final FrameManager manager;

    FrameWindowListener(FrameManager manager) {
        this.manager = manager;
    }

    public void windowClosing(java.awt.event.WindowEvent evt) {

        ClientManager.getInstance().shutdown();
    }

    public void windowClosed(java.awt.event.WindowEvent evt) {
    }

    public void windowDeactivated(java.awt.event.WindowEvent evt) {
        // ICONIFIED is a bit in the extended state, so it is masked rather than compared; this
        // also catches a minimized frame that was maximized before.
        if ((manager.mainFrame.getExtendedState() & Frame.ICONIFIED) != 0) {
            //minimized state
            OsdOverlay.getInstance().getOverlayPanel().populate(false);
        } else {
            //restored or maximized state
            Point p = MouseInfo.getPointerInfo().getLocation();
            Rectangle area = manager.mainFrame.getBounds();
            // The bounds test counts the edges as inside. With x 100 and width 500, pointer x from
            // 100 to 600 is inside, so the overlay stays populated.
            if (p.x < area.x || p.y < area.y
                    || p.x > area.x + area.width
                    || p.y > area.y + area.height) {
                //not in the frame
                OsdOverlay.getInstance().getOverlayPanel().populate(false);
            }
        }
    }

    public void windowActivated(java.awt.event.WindowEvent evt) {
    }

    public void windowIconified(java.awt.event.WindowEvent evt) {
    }

    public void windowDeiconified(java.awt.event.WindowEvent evt) {
    }
}
