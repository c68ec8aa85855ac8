/*
 * Closing the watched window shuts the client down through the ClientManager singleton. The stored
 * FrameManager is not used here.
 */
package aten.component;

import aten.CC2000Agent.ClientManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FrameCloseAdapter extends java.awt.event.WindowAdapter {

    final FrameManager manager;

    FrameCloseAdapter(FrameManager manager) {
        this.manager = manager;
    }

    public void windowClosing(WindowEvent e) {
        ClientManager.getInstance().shutdown();
    }
}
