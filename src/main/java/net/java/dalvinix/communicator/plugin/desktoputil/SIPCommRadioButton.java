package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.JRadioButton;

/**
 * A radio button that paints no background, with the program's scaled font.
 */
public class SIPCommRadioButton
    extends JRadioButton
{
    private static final long serialVersionUID = 0L;

    /**
     * @param text the text beside the button
     */
    public SIPCommRadioButton(String text)
    {
        super(text);
        setOpaque(false);
        ScaleUtils.scaleFontAsDefault(this);
    }
}
