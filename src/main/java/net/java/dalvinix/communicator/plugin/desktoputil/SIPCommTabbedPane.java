package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.JTabbedPane;

/**
 * A tabbed pane with the program's scaled font.
 */
public class SIPCommTabbedPane
    extends JTabbedPane
{
    private static final long serialVersionUID = 0L;

    public SIPCommTabbedPane()
    {
        ScaleUtils.scaleFontAsDefault(this);
    }
}
