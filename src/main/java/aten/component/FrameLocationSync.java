/*
 * On each move event it receives, copies the FrameManager's realTvFrame location onto mainFrame,
 * so the two stay together.
 */
package aten.component;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class FrameLocationSync extends ComponentAdapter {

    final FrameManager manager;

    FrameLocationSync(FrameManager manager) {
        this.manager = manager;
    }

    public void componentMoved(ComponentEvent e) {
        manager.mainFrame.setLocation(manager.realTvFrame.getLocation());
    }
}
