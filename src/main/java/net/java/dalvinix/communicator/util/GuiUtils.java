package net.java.dalvinix.communicator.util;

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
}
