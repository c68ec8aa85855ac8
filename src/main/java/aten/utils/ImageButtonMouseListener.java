/*
 * Tracks hover and clicks for an ImageButton. Entering and exiting set the hovered flag that paint
 * reads, and a click calls fireClick. Each event repaints the button's grandparent so the
 * translucent background behind it is redrawn, which requires the button to have a grandparent.
 */
package aten.utils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ImageButtonMouseListener extends MouseAdapter {
	final ImageButton owner;

	ImageButtonMouseListener(ImageButton owner) {
		this.owner = owner;
	}

	public void mouseEntered(MouseEvent e) {
		owner.hovered = true;
		owner.getParent().getParent().repaint();
	}

	public void mouseExited(MouseEvent e) {
		owner.hovered = false;
		owner.getParent().getParent().repaint();
	}

	public void mouseClicked(MouseEvent me) {
		owner.fireClick(me);
		owner.getParent().getParent().repaint();
	}
}
