package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * A scroll pane with no border that lets the window's background show
 * through.
 */
public class SIPCommScrollPane
    extends JScrollPane
{
    private static final long serialVersionUID = 0L;

    public SIPCommScrollPane()
    {
        setBorder(BorderFactory.createEmptyBorder());
        setOpaque(false);
        getViewport().setOpaque(false);
    }
}
