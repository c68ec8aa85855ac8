/*
 * Action listener that keeps a MessageOSD reference but does nothing when an action fires.
 */
package aten.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NoOpActionListener implements ActionListener {
    final MessageOSD owner;

    NoOpActionListener(MessageOSD owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
}
