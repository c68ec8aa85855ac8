package aten.component;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * StdButton MouseListener - when mousein/out, display tooltips of button.
 * when clicked in, do necessary job.
 */
class ButtonMouseListener extends MouseAdapter {
    
    // reference
    final StdButton button;
    ButtonMouseListener(StdButton button) {
        this.button = button;
    } 
    
    /**
     * The first registered listener must be the OsdToolBar, or this cast fails.
     */
    public void mouseEntered(MouseEvent e) {    
    
        // display tooltips
        ((OsdToolBar)button.listeners.elementAt(0)).showMessage(true, button.tooltips[0]);
        
        // set cursor
        if (button.active) {
            // Hand cursor only for active buttons, but armed is set either way.
            button.setCursor(button.handCursor);
        }
        button.armed = true;
        // Repaints two levels up so the tool bar redraws the armed state.
        button.getParent().getParent().repaint();
    }       

    public void mouseExited(MouseEvent e) {      
    
        // hide tooltips and restore cursor
        ((OsdToolBar)button.listeners.elementAt(0)).showMessage(false, button.tooltips[0]);
        // The default cursor is restored whatever the active state.
        button.setCursor(button.defaultCursor);
        button.armed = false;
        button.getParent().getParent().repaint();
    }
    
    public void mouseClicked(MouseEvent e) {      
    
        // process click
        button.fireClick(e);
        button.getParent().getParent().repaint();
    }       
}
