/*
 * Move listener that keeps a FrameManager reference. Its componentMoved is empty, so moves trigger
 * nothing.
 */
package aten.component;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComponentMoveListener extends java.awt.event.ComponentAdapter {

    final FrameManager manager;

    ComponentMoveListener(FrameManager manager) {
        this.manager = manager;
    }

    public void componentMoved(java.awt.event.ComponentEvent evt) {
    }
}
