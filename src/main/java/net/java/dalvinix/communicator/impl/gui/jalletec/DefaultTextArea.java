/*
 * Defines a text area with hint text that is shown in a muted colour until the user edits it.
 * setDefaultTxt stores the hint and displays it; getText hides it by returning "" whenever the
 * content equals the hint. The area listens to its own focus: gaining focus clears a displayed
 * hint, and losing focus with empty content shows the hint again. None of this happens until
 * setDefaultTxt has been called.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.lookandfeel.SIPCommBorders;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;

@SuppressWarnings("serial") 
public class DefaultTextArea extends JTextArea implements FocusListener {
    private String defaultTxt = null;

    /**
     * Both colours are static, use the same resource key, and are loaded when the class is loaded.
     */
    private static Color defaultTxtColor = new Color(GuiActivator.getResources().getColor("jalletec.gui.CONTORNO_AVATAR"));
    public static Color borderColor = new Color(GuiActivator.getResources().getColor("jalletec.gui.CONTORNO_AVATAR"));

    public DefaultTextArea() {
        this(borderColor, "");
    }

    public DefaultTextArea(String txt) {
        this(borderColor, txt);
    }

    public DefaultTextArea(Color borderColor) {
        this(borderColor, "");
    }

    /**
     * Sets a rounded border with 5 pixels of padding on each side and registers the area as its
     * own focus listener.
     */
    public DefaultTextArea(Color borderColor, String txt) {
        super(txt);
        
        setBorder(
                BorderFactory.createCompoundBorder(
                        new SIPCommBorders.RoundBorder(),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        setFont(Constants.FONT);
        addFocusListener(this);
    }


    public void setDefaultTxt(String txt) {
        defaultTxt = txt;
        setForeground(defaultTxtColor);
    	
        setText(txt);
    }

    public void focusGained(FocusEvent e) {
        if (defaultTxt == null)
            return;
        // While the hint is shown, the getText override returns "", so this branch clears the hint
        // before the user types.
        if (this.getText().equals(""))
            setText("");
        setForeground(Color.black);
    }

    public void focusLost(FocusEvent e) {
        if (defaultTxt == null)
            return;
        // An empty field gets the hint back in its muted colour; a field with text keeps the text
        // and the black foreground.
        if (this.getText().equals("") && defaultTxt != null) {
            setText(defaultTxt);
            setForeground(defaultTxtColor);
        }
    }

    public String getText() {
        String txt = super.getText();
        // A user who types exactly the hint text also gets "" from this method.
        if (defaultTxt != null && defaultTxt.equals(txt))
            return "";
        return txt;
    }
}
