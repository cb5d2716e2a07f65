package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.JButton;

/**
 * A button that shows only its text, with no background or border of its own.
 */
public class SIPCommTextButton
    extends JButton
{
    private static final long serialVersionUID = 0L;

    public SIPCommTextButton()
    {
        this(null);
    }

    /**
     * @param text the text of the button
     */
    public SIPCommTextButton(String text)
    {
        super(text);
        setContentAreaFilled(false);
        setOpaque(false);
        ScaleUtils.scaleFontAsDefault(this);
    }
}
