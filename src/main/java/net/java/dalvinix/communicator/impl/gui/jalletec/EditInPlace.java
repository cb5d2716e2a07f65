/*
 * Defines a text field that looks like plain text until it is hovered over or focused, and then
 * shows a text-field border. The field listens to its own mouse and focus events. Entering with
 * the mouse or gaining focus calls showBorder, and leaving or losing focus calls hideBorder, which
 * keeps 1 + 2 pixels of empty space on each side and makes the field transparent again.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.impl.gui.lookandfeel.SIPCommBorders;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;

@SuppressWarnings("serial") 
public class EditInPlace extends JTextField implements MouseListener,
        FocusListener {

    public EditInPlace(String text) {
        super(text);
        setOpaque(false);
        // The field starts out in its borderless, transparent state.
        hideBorder();
        this.addMouseListener(this);
        this.addFocusListener(this);
        setFont(Constants.FONT);
    }

    public void showBorder() {
        setBorder(BorderFactory.createCompoundBorder(
                new SIPCommBorders.TextFieldBorder(),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        setOpaque(true);
    }

    public void hideBorder() {
    	
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(1, 1, 1, 1),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        setOpaque(false);
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
        showBorder();
    }

    public void mouseExited(MouseEvent e) {
        // A focused field keeps its border when the mouse leaves; the border is removed later, by
        // focusLost.
        if (!this.isFocusOwner())
            hideBorder();
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void focusGained(FocusEvent e) {
        showBorder();
    }

    public void focusLost(FocusEvent e) {
        // Losing focus hides the border even when the mouse is still over the field.
        hideBorder();
    }
}
