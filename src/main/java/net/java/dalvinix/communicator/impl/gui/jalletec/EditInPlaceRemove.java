/*
 * Holds an in-place edit field in the centre of a transparent BorderLayout panel, with an optional
 * remove button on the east side. The inner EditOver field overrides showBorder and hideBorder to
 * send MOUSE_ENTERED and MOUSE_EXITED events to the remove button, so the button's hover look
 * follows the field's border. Text and colour calls are passed straight on to the field.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;

import net.java.dalvinix.communicator.util.swing.TransparentPanel;

@SuppressWarnings("serial") 
public class EditInPlaceRemove extends TransparentPanel {

    private class EditOver extends EditInPlace {

        public EditOver(String text) {
            super(text);
        }

        public void showBorder() {
            super.showBorder();
            if (EditInPlaceRemove.this.remove != null) {
                // The event is built by hand with zero coordinates, so the button shows its hover
                // look even though the pointer is not over it.
                EditInPlaceRemove.this.remove.dispatchEvent(new MouseEvent(
                        EditInPlaceRemove.this.remove, MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, 0,
                        false));
            }
        }

        public void hideBorder() {
            super.hideBorder();
            // This also runs from the EditInPlace constructor, before any button is set; the null
            // check covers that. While the button is pressed, no exit event is sent, so a press in
            // progress keeps its hover state.
            if (EditInPlaceRemove.this.remove != null
                    && !EditInPlaceRemove.this.remove.getModel().isPressed()) {
                EditInPlaceRemove.this.remove.dispatchEvent(new MouseEvent(
                        EditInPlaceRemove.this.remove, MouseEvent.MOUSE_EXITED, 0, 0, 0, 0, 0, false));
            }
        }
    }

    private JalletecButton remove;

    public EditOver edit;

    public void setFocus() {
        edit.requestFocus();
    }

    public EditInPlaceRemove() {
        this("");
    }

    public EditInPlaceRemove(String txt) {
        // The 5-pixel horizontal gap separates the field from the remove button.
        super(new BorderLayout(5, 0));
        edit = new EditOver(txt);
        add(edit, BorderLayout.CENTER);

    }

    public EditInPlaceRemove(String txt, Color c) {
        this(txt);
        setColor(c);

    }

    public String getText() {
        return edit.getText();
    }

    public void setText(String t) {
        edit.setText(t);
    }

    public final void setColor(Color c) {
        edit.setForeground(c);
    }

    /**
     * Any previous remove button is taken off the panel first, so the panel holds at most one, on
     * the east side; the new button also becomes the target of the field's hover events.
     */
    public final void setRemoveButton(JalletecButton b) {
        if (remove != null)
            remove(remove);
        remove = b;
        add(remove, BorderLayout.EAST);

    }

}
