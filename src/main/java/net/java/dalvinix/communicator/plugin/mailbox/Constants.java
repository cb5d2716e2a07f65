package net.java.dalvinix.communicator.plugin.mailbox;

import java.awt.Color;

/**
 * The colours of the fax history list.
 */
public class Constants
{
    /** The border of a day's header row. */
    public static final Color BORDER_COLOR = new Color(0xA0B4CC);

    /** The light end of the rows' gradients. */
    public static final Color GRADIENT_LIGHT_COLOR = new Color(0xFFFFFF);

    /** Received faxes. */
    public static final Color DIR_RECV_COLOR = new Color(0xDDEEDD);

    /** Sent faxes. */
    public static final Color DIR_SEND_COLOR = new Color(0xDDE6F5);

    /** A selected row. */
    public static final Color SELECTED_COLOR = new Color(0xC8D8F0);

    /** The border of a selected row. */
    public static final Color LIST_SELECTION_BORDER_COLOR = new Color(0x7A9CC8);
}
