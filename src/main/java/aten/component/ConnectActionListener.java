/*
 * Handles the choice of a DeviceMenuItem. It saves the video settings, copies the OSD frame's
 * position to the main frame and passes the toolbar state and hot-key blade to the shared
 * ClientManager. It then shows a status line and routes to the port by its dongle id.
 */
package aten.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConnectActionListener implements ActionListener {
    final FrameManager frameManager;

    ConnectActionListener(FrameManager fm) {
        this.frameManager = fm;
    }

    /**
     * Connects the requested port.
     */
    public void actionPerformed(ActionEvent e) {
        aten.utils.VSDataStore.save(OsdToolBar.videoSetting);

        // The cast requires the event source to be a DeviceMenuItem; any other source throws
        // ClassCastException.
        DeviceMenuItem dmi = (DeviceMenuItem) e.getSource();
        // The position is copied only from a decorated OSD frame.
        if (!this.frameManager.osdFrame.isUndecorated()) {
            this.frameManager.mainFrame.setLocation(this.frameManager.osdFrame.getLocation());
        }
        aten.CC2000Agent.ClientManager.getInstance().setToolBar(this.frameManager.toolBar.getState());
        aten.CC2000Agent.ClientManager.getInstance().setHotKeyBlade(dmi.hotKeyBladeServer, dmi.bladeNumber);
        this.frameManager.setStatusText("Connecting " + dmi.port.strIp + " ...");
        aten.CC2000Agent.ClientManager.getInstance().routeToDevice(dmi.port.dongleId, null);
    }
}
