/*
 * A DocumentFilter that caps a document's length at maxCharacters. Inserts and replacements that
 * would go over the limit are cut down to the room that is left, and the system beep sounds. After
 * every filtered insert or replace, the optional CounterObserver receives the current document
 * length, even when nothing was changed.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class DocumentFilterSize extends DocumentFilter {
    int maxCharacters;
    CounterObserver cObs = null;

    /**
     * OnUpdateCount receives the total document length after the edit, not the number of
     * characters changed.
     */
    public interface CounterObserver {
        public void OnUpdateCount(int count);
    }

    public DocumentFilterSize(int maxChars, CounterObserver co) {
        this(maxChars);
        cObs = co;
    }

    public DocumentFilterSize(int maxChars) {
        maxCharacters = maxChars;
    }

    public void insertString(DocumentFilter.FilterBypass fb, int offs,
                             String str, AttributeSet a) throws BadLocationException {

        // If the insertion would make the contents too long, the
        // inserted string is truncated so the contents are at most
        // maxCharacters in length, and a beep is emitted.
        if ((fb.getDocument().getLength() + str.length()) <= maxCharacters)
            super.insertString(fb, offs, str, a);
        else {
            // Example: with a limit of 10, a length of 8 and an insert of "abcd", 12 > 10, so
            // trunk = 2 and only "ab" is inserted. When trunk is 0 or less, nothing is inserted,
            // but the beep still sounds.
            int trunk = maxCharacters - fb.getDocument().getLength();
            if (trunk > 0) {
                str = str.substring(0, trunk);
                super.insertString(fb, offs, str, a);
            }
            Toolkit.getDefaultToolkit().beep();
        }
        if (cObs != null) {
            cObs.OnUpdateCount(fb.getDocument().getLength());
        }
    }

    public void replace(DocumentFilter.FilterBypass fb, int offs,
                        int length,
                        String str, AttributeSet a) throws BadLocationException {

    	// A null replacement is treated as "", which makes the call a pure deletion of length
    	// characters.
    	if (str == null)
    		str = "";
    	if ((fb.getDocument().getLength() + str.length()
    			- length) <= maxCharacters)
    		super.replace(fb, offs, length, str, a);
    	else {
            // trunk is how many characters of str fit once the selected length characters are
            // removed. Example: with a limit of 10, a length of 10 and 3 characters replaced by
            // "abcde", trunk = 3, so "abc" is used. When trunk is 0 or less, nothing is replaced
            // and the selection stays.
            int trunk = maxCharacters - fb.getDocument().getLength() + length;
            if (trunk > 0) {
                str = str.substring(0, trunk);
                super.replace(fb, offs, length, str, a);
            }
    	    Toolkit.getDefaultToolkit().beep();
    	}
        if (cObs != null) {
            cObs.OnUpdateCount(fb.getDocument().getLength());
        }
    }

}
