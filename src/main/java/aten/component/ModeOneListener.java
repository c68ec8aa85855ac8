/*
 * Action listener for the KVM toggle. It shows a waiting tooltip and disables both mode toggles,
 * then asks the owner for state 1 when selected or 0 when cleared.
 */
package aten.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModeOneListener implements ActionListener {
    final MessageOSD owner;

    ModeOneListener(MessageOSD owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.kvmToggle.setToolTipText("Waiting...");
        owner.kvmToggle.setEnabled(false);
        owner.kmToggle.setEnabled(false);
        if (owner.kvmToggle.isSelected()) {
            owner.onStateChanged(1);
        } else {
            owner.onStateChanged(0);
        }
    }
}
