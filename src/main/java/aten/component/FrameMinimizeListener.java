/*
 * Window listener for the FrameManager. Closing shuts the client down through ClientManager.
 * Minimizing clears the OSD overlay panel and hides the real TV dialog, and restoring reverses
 * both.
 */
package aten.component;

import aten.CC2000Agent.ClientManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FrameMinimizeListener extends java.awt.event.WindowAdapter {

    final FrameManager manager;

    FrameMinimizeListener(FrameManager manager) {
        this.manager = manager;
    }

    public void windowClosing(java.awt.event.WindowEvent evt) {
        ClientManager.getInstance().shutdown();
    }

    public void windowClosed(java.awt.event.WindowEvent evt) {
    }

    public void windowIconified(java.awt.event.WindowEvent evt) {
        OsdOverlay.getInstance().getOverlayPanel().populate(false);

        manager.realTvDialog.setVisible(false);
    }

    public void windowDeiconified(java.awt.event.WindowEvent evt) {
        // This runs in the reverse order of windowIconified: the dialog is shown before the
        // overlay panel is populated again.
        manager.realTvDialog.setVisible(true);
        OsdOverlay.getInstance().getOverlayPanel().populate(true);
    }
}
