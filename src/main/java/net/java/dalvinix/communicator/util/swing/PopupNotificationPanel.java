package net.java.dalvinix.communicator.util.swing;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The frame of a popup notification: its content in a thin border.
 */
public class PopupNotificationPanel
    extends TransparentPanel
{
    private static final long serialVersionUID = 0L;

    private final Object tag;

    /**
     * @param content what the popup shows
     * @param tag what the popup is about, or null
     */
    public PopupNotificationPanel(JPanel content, Object tag)
    {
        super(new BorderLayout());
        this.tag = tag;
        setBorder(BorderFactory.createLineBorder(Color.GRAY));
        add(content, BorderLayout.CENTER);
    }

    /**
     * @return what the popup is about, or null
     */
    public Object getTag()
    {
        return tag;
    }
}
