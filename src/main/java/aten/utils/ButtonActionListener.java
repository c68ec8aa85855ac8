package aten.utils;

import java.awt.event.MouseEvent;

/**
 * An interface that signals to the recipient that a button has been clicked.
 * The integer holds the button ID in its lower 16 bits and the button state
 * in its upper 16 bits. The Mouse Event generated is also provided.
 */

public interface ButtonActionListener {
	/**
	 * Called once per click, after the button has toggled its state.
	 */
	void onButtonAction(MouseEvent e, int flags);
}
