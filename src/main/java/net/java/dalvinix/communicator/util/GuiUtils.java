package net.java.dalvinix.communicator.util;

import java.awt.Component;
import java.text.DateFormat;
import java.util.Date;

/**
 * Helpers for what the user interface shows.
 */
public class GuiUtils
{
    /**
     * Formats a date (without its time) in the user's locale.
     *
     * @param date the date
     * @return the formatted date
     */
    public static String formatDate(Date date)
    {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * Returns the width of a text in the font of a component.
     *
     * @param component the component whose font draws the text
     * @param text the text
     * @return the width in pixels
     */
    public static int getStringWidth(Component component, String text)
    {
        return component.getFontMetrics(component.getFont()).stringWidth(text);
    }
}
