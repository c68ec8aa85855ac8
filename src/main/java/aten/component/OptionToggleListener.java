/*
 * Each time the toggle fires, hides the MessageOSD user list while the hide toggle is selected and
 * shows it again when cleared.
 */
package aten.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OptionToggleListener implements ActionListener {
    final MessageOSD owner;

    OptionToggleListener(MessageOSD owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (owner.hideUserListToggle.isSelected()) {
            owner.setUserListVisible(false);
        } else {
            owner.setUserListVisible(true);
        }
    }
}
