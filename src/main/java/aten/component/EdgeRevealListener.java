/*
 * On mouse motion, shows the FrameManager's hidden tool bar when the pointer is inside the tool
 * bar's bounds, unless the OsdToolBar popup window is showing.
 */
package aten.component;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class EdgeRevealListener extends MouseMotionAdapter {

    final FrameManager manager;

    EdgeRevealListener(FrameManager manager) {
        this.manager = manager;
    }

    public void mouseMoved(MouseEvent me) {
        if (manager.toolBar != null &&
                manager.toolBar.isVisible() == false &&
                manager.toolBar.getBounds().contains(me.getPoint())) {
            if (!OsdToolBar.popupWindow.isVisible()) {
                manager.toolBar.setVisible(true);
            }
        }
    }
}
