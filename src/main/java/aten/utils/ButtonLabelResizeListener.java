/*
 * When the parent is resized, this sends the label's current location back through moveTo, so
 * clamping pulls it inside the new bounds.
 */
package aten.utils;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ButtonLabelResizeListener extends ComponentAdapter {
	final ButtonLabel owner;

	ButtonLabelResizeListener(ButtonLabel owner) {
		this.owner = owner;
	}

	public void componentResized(ComponentEvent ce) {
		Point loc = owner.getLocation();
		owner.moveTo(loc.x, loc.y);
	}
}
