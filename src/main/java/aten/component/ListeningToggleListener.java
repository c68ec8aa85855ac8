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
        // A selected chat toggle passes STATE_ON (0) and a cleared one STATE_OFF (1).
        if (owner.chatToggle.isSelected()) {
            owner.onChatToggle(MessageOSD.STATE_ON);
        } else {
            owner.onChatToggle(MessageOSD.STATE_OFF);
        }
    }
}
