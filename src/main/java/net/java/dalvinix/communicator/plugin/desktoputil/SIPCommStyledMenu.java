package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.JMenu;

/**
 * A menu with the program's scaled font.
 */
public class SIPCommStyledMenu
    extends JMenu
{
    private static final long serialVersionUID = 0L;

    /**
     * @param text the text of the menu
     */
    public SIPCommStyledMenu(String text)
    {
        super(text);
        ScaleUtils.scaleFontAsDefault(this);
    }
}
