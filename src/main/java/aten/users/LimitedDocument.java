package aten.users;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * this class limit the input length of Document, for input filter
 */
public class LimitedDocument extends PlainDocument {

    private int maxLength;

    public LimitedDocument(int maxLength) {

        this.maxLength = maxLength;
    }

    public void insertString(int offset, String s, AttributeSet attributeSet) 
        throws BadLocationException {
        
        // Overflowing input is not rejected: a beep plays and only a leading part of s is
        // inserted.
        if (getLength() + s.length() > maxLength) {
            // beep to show warning, insert only a truncated part of the input
            Toolkit.getDefaultToolkit().beep();
            // Math.max keeps the substring end from going negative if the document is already over
            // maxLength.
            super.insertString(offset, 
                s.substring(0, Math.max(0, maxLength - getLength())), attributeSet);
        } else {
            super.insertString(offset, s, attributeSet);
        }
    }
}
