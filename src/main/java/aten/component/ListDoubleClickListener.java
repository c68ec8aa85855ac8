/*
 * Mouse listener on a MessageOSD user list that reports a double-clicked user to the owner's state
 * listener through onUserChanged.
 */
package aten.component;

import aten.users.User;
import aten.users.UserManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ListDoubleClickListener extends MouseAdapter {
    final MessageOSD owner;

    ListDoubleClickListener(MessageOSD owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent me) {
        if (!UserManager.enabled) {
            return;
        }

        // Index 0 is skipped, so the first list entry is never passed on.
        if (owner.userList.getSelectedIndex() == 0) {
            return;
        }

        // Any click count of two or more fires, so a triple click also reports the user.
        if (me.getClickCount() >= 2) {
            if (owner.stateListener != null) {
                owner.stateListener.onUserChanged((User) owner.userList.getSelectedValue());
            }
        }
    }
}
