package net.java.dalvinix.communicator.plugin.contactdetails.displayer;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommTextField;

/**
 * A field of the contact details window: a text field that shows a hint
 * while empty, tells the displayer when it gets the focus, and whose text and
 * hint colours can be read back so that a field marked in error can be given
 * its own colours again.
 */
public class ContactDetailTextField
    extends SIPCommTextField
    implements FocusListener
{
    private static final long serialVersionUID = 0L;

    /**
     * The colour of the hint, which the text field does not give back.
     */
    private Color mDefaultTextColor = Color.GRAY;

    /**
     * Creates a field.
     *
     * @param guidance the hint shown while the field is empty
     */
    public ContactDetailTextField(String guidance)
    {
        super(guidance);
        super.setDefaultTextColor(mDefaultTextColor);
        addFocusListener(this);
    }

    /**
     * Creates a field of a given width.
     *
     * @param guidance the hint shown while the field is empty
     * @param columns the width of the field, in columns
     */
    public ContactDetailTextField(String guidance, int columns)
    {
        this(guidance);
        setColumns(columns);
    }

    /**
     * @return the colour of the text the user enters
     */
    public Color getForegroundColor()
    {
        return getForeground();
    }

    /**
     * @return the colour of the hint
     */
    public Color getDefaultTextColor()
    {
        return mDefaultTextColor;
    }

    @Override
    public void setDefaultTextColor(Color c)
    {
        mDefaultTextColor = c;
        super.setDefaultTextColor(c);
    }

    /**
     * Repaints the field, so the hint is hidden or shown as the focus moves.
     */
    @Override
    public void focusGained(FocusEvent e)
    {
        repaint();
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        repaint();
    }
}
