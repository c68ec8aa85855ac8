package aten.component;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class OverlayResizeListener extends ComponentAdapter {
    final OsdOverlay owner;

    OverlayResizeListener(OsdOverlay owner) {
        this.owner = owner;
    }

    /**
     * Fires on resize events on the OSD overlay and lays out the overlay panel again.
     */
    public void componentResized(ComponentEvent e) {
        // Lays out again on each resize, then marks the overlay so isResized() reports true.
        owner.relayout();
        e.getComponent();
        owner.resized = true;
    }
}
