package net.java.dalvinix.communicator.util.swing;

import javax.swing.JMenu;

/**
 * The program's menu (a menu bar's or a submenu), under the name the util
 * package's callers use.
 */
public class SIPCommMenu
    extends JMenu
{
    private static final long serialVersionUID = 0L;

    public SIPCommMenu()
    {
    }

    public SIPCommMenu(String text)
    {
        super(text);
    }
}
