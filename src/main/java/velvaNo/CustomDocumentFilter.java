/*
 * Filters text typed or pasted into a Swing document. Each inserted string must match one of three
 * patterns in full, chosen by where it lands; text that matches none is dropped with a beep. With
 * Lisp characters allowed, all three patterns accept anything.
 */
package velvaNo;

import java.awt.Toolkit;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class CustomDocumentFilter extends DocumentFilter {

	final boolean allowLispChars;
	final Pattern regexStart, regexMiddle, regexEnd;

	public CustomDocumentFilter(boolean allowsLispChars) {
		this.allowLispChars = allowsLispChars;

		// Lisp characters allowed: accept any input anywhere
		if (allowLispChars) {
			regexStart = Pattern.compile(".*");
			regexMiddle = Pattern.compile(".*");
			regexEnd = Pattern.compile(".*");
		} else {
			regexStart = Pattern.compile("(\\w)*+");
			regexMiddle = Pattern.compile("([\\w\\d\\-])*+");
			regexEnd = Pattern.compile("([\\w\\d])*+");
		}

	}

	@Override
	public void insertString(DocumentFilter.FilterBypass filterBypass, int offset, String string, AttributeSet attr)
			throws BadLocationException {

		// Checks run in order, so text at offset 0 that fails the start pattern can still pass a
		// later check: "a-b" fails start but passes middle.
		if (offset == 0 && regexStart.matcher(string).matches()) {
			super.insertString(filterBypass, offset, string, attr);
		} else if (filterBypass.getDocument().getLength() == offset && regexEnd.matcher(string).matches()) {
			super.insertString(filterBypass, offset, string, attr);
		} else if (regexMiddle.matcher(string).matches()) {
			super.insertString(filterBypass, offset, string, attr);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}

	}

	/**
	 * Typing and pasting replace the selection: it is removed, and the new text goes through the
	 * checks of insertString.
	 */
	@Override
	public void replace(DocumentFilter.FilterBypass filterBypass, int offset, int length, String string, AttributeSet attr)
			throws BadLocationException {
		// The selection is removed before the check, so it stays deleted even when insertString
		// beeps and drops the new text.
		super.remove(filterBypass, offset, length);
		if (string != null)
			insertString(filterBypass, offset, string, attr);
	}
}
