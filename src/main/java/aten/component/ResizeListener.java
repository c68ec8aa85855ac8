package aten.component;

import aten.device.SessionCallbacks;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * OsdToolBar resize listener, re-docks the tool bar when a resize happens
 */
class ResizeListener extends ComponentAdapter {

    // reference
    final OsdToolBar component;
        
    ResizeListener(OsdToolBar component) {
        this.component = component;
    }        

    /**
     * Every resize re-docks the tool bar, parent position first, then edges.
     */
    public void componentResized(ComponentEvent evt) {
            
        // set window to proper dock position
        component.snapToParent();              
        component.snapToEdges();
        
        // update session bounds
        if (!component.isVisible()) {
            // Bounds reach the session only while the tool bar is hidden.
            SessionCallbacks.getInstance().updateBounds(component.getBounds());
        }
    }
}
