/*
 * Action listener for the KM toggle. It shows a waiting tooltip and disables both mode toggles,
 * then asks the owner for state 2 when selected or 0 when cleared.
 */
package aten.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModeTwoListener implements ActionListener {
    final MessageOSD owner;

    ModeTwoListener(MessageOSD owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.kmToggle.setToolTipText("Waiting...");
        owner.kmToggle.setEnabled(false);
        owner.kvmToggle.setEnabled(false);
        if (owner.kmToggle.isSelected()) {
            owner.onStateChanged(2);
        } else {
            owner.onStateChanged(0);
        }
    }
}
