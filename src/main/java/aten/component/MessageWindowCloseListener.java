/*
 * When the window is closing, only hides the owner's frame, so it can be made visible again later.
 */
package aten.component;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MessageWindowCloseListener extends WindowAdapter {
    final MessageOSD owner;

    MessageWindowCloseListener(MessageOSD owner) {
        this.owner = owner;
    }

    public void windowClosing(WindowEvent we) {
        owner.frame.setVisible(false);
    }
}
