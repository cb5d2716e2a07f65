/*
 * Defines a password field styled with the SIPComm text-field border, the SIPComm password UI and
 * the application font. The no-argument and colour-only constructors chain down to the (Color,
 * String) constructor, which does all of the setup.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.lookandfeel.SIPCommBorders;
import net.java.dalvinix.communicator.impl.gui.lookandfeel.SIPCommPasswordFieldUI;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;

@SuppressWarnings("serial") 
public class DefaultPasswordEdit extends JPasswordField {
    private String defaultTxt = null;

    private Color bkcolor = new Color(
            GuiActivator.getResources().getColor("jalletec.gui.CONTORNO_AVATAR"));


    public DefaultPasswordEdit() {
        this(new Color(
                GuiActivator.getResources().getColor("jalletec.gui.CONTORNO_AVATAR"))
             );
    }

    public DefaultPasswordEdit(Color c) {
        this(c, "");
    }

    /**
     * txt becomes the initial content of the field. The inner empty border adds no padding, and
     * installing the SIPComm UI comes last, after the border and font are set.
     */
    public DefaultPasswordEdit(Color c, String txt) {
        super(txt);
        setBorder(
            BorderFactory.createCompoundBorder(
                SIPCommBorders.getTextFieldBorder(),
                BorderFactory.createEmptyBorder()));
        setFont(Constants.FONT);
        setUI(new SIPCommPasswordFieldUI());
    }

}
