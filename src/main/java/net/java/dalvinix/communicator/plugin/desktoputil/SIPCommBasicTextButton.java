package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.JButton;

/**
 * A plain button that shows a text, with the program's scaled font.
 */
public class SIPCommBasicTextButton
    extends JButton
{
    private static final long serialVersionUID = 0L;

    /**
     * @param text the text of the button
     */
    public SIPCommBasicTextButton(String text)
    {
        super(text);
        ScaleUtils.scaleFontAsDefault(this);
    }
}
