package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that paints no background of its own, so that the window behind it
 * shows through.
 */
public class TransparentPanel
    extends JPanel
{
    private static final long serialVersionUID = 0L;

    /**
     * A transparent panel with a flow layout.
     */
    public TransparentPanel()
    {
        setOpaque(false);
    }

    /**
     * A transparent panel with the given layout.
     *
     * @param layout the layout of the panel
     */
    public TransparentPanel(LayoutManager layout)
    {
        super(layout);
        setOpaque(false);
    }
}
