package aten.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ListeningToggleListener implements ActionListener {
    final MessageOSD owner;

    ListeningToggleListener(MessageOSD owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Inverted mapping: a selected chat toggle passes 0 and a cleared one passes 1.
        if (owner.chatToggle.isSelected()) {
            owner.onChatToggle(0);
        } else {
            owner.onChatToggle(1);
        }
    }
}
