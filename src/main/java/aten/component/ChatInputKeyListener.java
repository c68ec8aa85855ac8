/*
 * Key listener for a MessageOSD chat input. Enter sends the text and clears the field, and
 * Ctrl+Enter inserts a line break instead. Each key release enables the send button only while the
 * field holds text.
 */
package aten.component;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ChatInputKeyListener extends KeyAdapter {
    final MessageOSD owner;

    ChatInputKeyListener(MessageOSD owner) {
        this.owner = owner;
    }

    public void keyTyped(KeyEvent ke) {
        if (ke.getKeyChar() == KeyEvent.VK_ENTER) {
            if (ke.isControlDown()) {
                owner.inputArea.append("\n");
            } else {
                owner.sendMessage(owner.inputArea.getText());
                // Clearing after sending leaves the field empty, so the following keyReleased
                // disables the send button.
                owner.inputArea.setText("");
            }
        }
    }

    public void keyReleased(KeyEvent ke) {
        if (owner.inputArea.getText().length() > 0) {
            owner.sendButton.setEnabled(true);
        } else {
            owner.sendButton.setEnabled(false);
        }
    }
}
