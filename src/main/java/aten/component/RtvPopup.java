package aten.component;

import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.ClientSession;
import aten.CC2000Agent.ConnectionSession;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Small always-on-top popup. It shows index+1 until setText replaces the text.
 */
public class RtvPopup {
    
    JDialog dialog = null;
    JLabel label = null;
    Font smallFont = new Font("Arial", 0, 12);
    Font largeFont = new Font("Arial", 0, 20);
    ConnectionSession callback = null;
    ClientSession handler = null;
    int index = 0;
       
    public RtvPopup(int index) {
        this.index = index;
        createLabel();
    }
       
    private void createLabel() {
        
        // Creates the dialog on first use. If it is null, label stays null and setText does
        // nothing.
        getDialog();
        if (dialog == null) {
            CC2000Agent.logObject("Can't allocate RTV UI.");
            return;
        }
        
        JLabel item = new JLabel("" + (index + 1));
        item.setForeground(Color.yellow);
        item.setBackground(new Color(64, 64, 128));
        item.setHorizontalTextPosition(JLabel.CENTER);
        item.setHorizontalAlignment(JLabel.CENTER);

        dialog.getContentPane().add(item);
        label = item;
    }

    /**
     * Method:   hide
     * Purpose:  hide RTV popup window
     */
    public void hide() {

        if (dialog != null) {
            dialog.setVisible(false);
            // Hiding restores the number label and drops handler and callback, so a reused popup
            // starts without a session.
            setText("" + (index + 1));
            handler  = null;
            callback = null;
        }
    }
    
    /**
     * Method:   setVisible
     * Purpose:  show/hide RTV dialog
     * @param   show  show the dialog or not
     */
    public void setVisible(boolean show) {
    
        // Skips the call when there is no dialog or it is already in the requested state.
        if (dialog == null || dialog.isVisible() == show) {
            return;
        }
        dialog.setVisible(show);
    }
    
    /**
     * Method:   getDialog
     * Purpose:  get RTV popup dialog
     * @return   RTV popup dialog object
     */
    public JDialog getDialog() {
    
        if (dialog != null) {
            return dialog;
        }
        
        // Ownerless and non-modal. With DO_NOTHING_ON_CLOSE, only hide or setVisible close it.
        JDialog item = new JDialog((Frame)null, "xx", false);
        item.setUndecorated(true);
        item.setResizable(false);
        item.setAlwaysOnTop(true);
        item.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        ((JPanel)item.getContentPane()).setBorder(BorderFactory.createLineBorder(Color.yellow));
        item.getContentPane().setBackground(new Color(64, 64, 128));
        
        dialog = item;
        return dialog;
    }
    
    /**
     * Method:   setCallback
     * Purpose:  set callback object for RTV
     * @param    conn   client connection session
     */
    public void setCallback(ConnectionSession conn) {
    
        callback = conn;
    }
    
    /**
     * Method:   setHandler
     * Purpose:  set handler object for RTV
     * @param    conn   client session
     */
    public void setHandler(ClientSession conn) {
    
        handler = conn;
    }
    
    /**
     * Method:   setText
     * Purpose:  set the display text and change font size 
     *           according to dialog box size
     * @param    text   name to be set
     */
    public void setText(String text) {
    
        if (label == null || dialog == null) {
            return;
        }
        
        // Font follows the width at call time: under 200 px it is 12 pt, else 20 pt. A later
        // resize keeps the font until the next setText.
        if (dialog.getWidth() < 200) {
            label.setFont(smallFont);
        } else {
            label.setFont(largeFont);
        }        
        label.setText(text);        
    }
}
