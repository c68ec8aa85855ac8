/*
 * Passes each hierarchy change that reports a changed parent to TimedMessageLabel.attachToParent,
 * so the label can register for resize events of its container.
 */
package aten.utils;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

class TimedMessageHierarchyListener implements HierarchyListener {
	final TimedMessageLabel owner;

	TimedMessageHierarchyListener(TimedMessageLabel owner) {
		this.owner = owner;
	}

	public void hierarchyChanged(HierarchyEvent e) {
		if (e.getChangedParent() != null) {
			owner.attachToParent(e.getChangedParent());
		}
	}
}
