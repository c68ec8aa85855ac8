package aten.component;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Board link listener: clicking the board text switches the window back to chat.
 */
class HyperlinkHandler implements HyperlinkListener {
    final MessageOSD owner;

    HyperlinkHandler(MessageOSD owner) {
        this.owner = owner;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            owner.setChatEnabled(true);
        }
    }
}
