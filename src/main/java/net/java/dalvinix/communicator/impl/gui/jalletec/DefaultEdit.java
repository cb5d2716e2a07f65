/*
 * A text field that shows a placeholder while it is empty and unfocused. setDefaultTxt stores the
 * placeholder, the focus handlers swap it in and out and change the foreground color, getText
 * hides it so callers see an empty string, and setText with an empty string brings it back. Until
 * a placeholder is set, it acts as a plain styled text field.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.lookandfeel.SIPCommBorders;
import net.java.dalvinix.communicator.impl.gui.lookandfeel.SIPCommTextEditUI;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;

@SuppressWarnings("serial") 
public class DefaultEdit extends JTextField implements FocusListener {
    /**
     * Null means no placeholder, so the focus handlers and getText leave the text untouched.
     */
    private String defaultTxt = null;

    /**
     * The foreground used while the placeholder is shown; it is read once from the resources when
     * the class loads.
     */
    private static Color defaultTxtColor = new Color(GuiActivator.getResources().getColor("jalletec.gui.CONTORNO_AVATAR"));
    public static Color borderColor = new Color(GuiActivator.getResources().getColor("jalletec.gui.CONTORNO_AVATAR"));

    public DefaultEdit() {
        this(borderColor, "");
    }

    public DefaultEdit(String txt) {
        this(borderColor, txt);
    }

    public DefaultEdit(Color borderColor) {
        this(borderColor, "");
    }

    /**
     * The other constructors delegate here. It installs the border, font and UI, and registers the
     * field as its own focus listener, which the placeholder swapping relies on.
     */
    public DefaultEdit(Color borderColor, String txt) {
        super(txt);

        setBorder(BorderFactory.createCompoundBorder(
                SIPCommBorders.getTextFieldBorder(),
                BorderFactory.createEmptyBorder()));
        setFont(Constants.FONT);
        setUI(new SIPCommTextEditUI());
        addFocusListener(this);
    }


    public void setDefaultTxt(String txt) {
        defaultTxt = txt;
        setForeground(defaultTxtColor);
        if (!hasFocus()) {
            // The event argument is unused, so null is passed to put the placeholder in place
            // right away.
            focusLost(null);
        }
    }

    public void focusGained(FocusEvent e) {
        if (defaultTxt == null)
            return;
        // Text the user typed that equals the placeholder is cleared too.
        if (super.getText().equals(defaultTxt))
            super.setText("");
        setForeground(Color.black);
    }

    public void focusLost(FocusEvent e) {
        if (defaultTxt == null)
            return;
        // The placeholder goes back in only when the field was left empty, so typed text survives
        // focus loss.
        if (super.getText().equals("") && defaultTxt != null) {
            super.setText(defaultTxt);
            setForeground(defaultTxtColor);
        }
    }

    /**
     * With a placeholder set, empty text shows the placeholder instead. A null text throws.
     */
    public void setText(String text) {
        if (text.length() == 0 && defaultTxt != null) {
            // Clearing first lets the following focusLost see empty text and insert the
            // placeholder when unfocused.
            super.setText("");
            setDefaultTxt(defaultTxt);
            return;
        }
        super.setText(text);
    }

    public String getText() {
        String txt = super.getText();
        // Example: with placeholder "Search" showing, this returns "". User text that equals
        // "Search" also returns "".
        if (defaultTxt != null && defaultTxt.equals(txt))
            return "";
        return txt;
    }


}
