package aten.component;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

/**
 * OsdToolBar parent container hierarchy listener 
 * will reset parent when container changes
 */
class ParentHierarchyListener implements HierarchyListener {

    // reference
    final OsdToolBar component;
    
    ParentHierarchyListener(OsdToolBar component) {
        this.component = component;
    }
    
    public void hierarchyChanged(HierarchyEvent evt) {

        // A null changed parent is ignored, so the last known parent stays set.
        if (evt.getChangedParent() != null) {
            component.attachToParent(evt.getChangedParent());
        }
    }
}
