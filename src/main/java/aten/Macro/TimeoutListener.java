package aten.Macro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Timer listener that flushes the deferred key events.
 */
class TimeoutListener implements ActionListener {
    
    final KeyMacroRecorder owner;
    
    TimeoutListener(KeyMacroRecorder owner) {
        this.owner = owner;
    }
    
    public void actionPerformed(ActionEvent e) {
        owner.flushEvents();
    }
}
