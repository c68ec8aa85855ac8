/*
 * Send button handler that passes the input area's text to the owner's sendMessage and then
 * empties the field, the same steps as the Enter key path.
 */
package aten.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SendButtonListener implements ActionListener {
    final MessageOSD owner;

    SendButtonListener(MessageOSD owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.sendMessage(owner.inputArea.getText());
        owner.inputArea.setText("");
    }
}
