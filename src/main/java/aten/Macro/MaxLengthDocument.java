/*
 * Text document that rejects any insert that would push its length past the maximum, instead of
 * truncating it, and can upper-case the inserted text; a null insert is ignored.
 */
package aten.Macro;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class MaxLengthDocument extends PlainDocument {

	private int     maxLength;
	private boolean upperCase = false;

	MaxLengthDocument(int max) {
		maxLength = max;
	}

	MaxLengthDocument(int max, boolean isUpperCase) {
		maxLength = max;
		upperCase = isUpperCase;
	}

	@Override
	public void insertString(int offset, String str, AttributeSet a)
	throws BadLocationException {
		if (str == null)
			return;

		if (getLength() + str.length() <= maxLength) {
			if (upperCase) {
				str = str.toUpperCase();
			}
			super.insertString(offset, str, a);
		}
	}
}
