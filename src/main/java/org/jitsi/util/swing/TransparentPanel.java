package org.jitsi.util.swing;

import java.awt.LayoutManager;

/**
 * The program's transparent panel, under the name the in-house core's
 * callers use.
 */
public class TransparentPanel
    extends net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel
{
    private static final long serialVersionUID = 0L;

    public TransparentPanel()
    {
    }

    public TransparentPanel(LayoutManager layout)
    {
        super(layout);
    }
}
