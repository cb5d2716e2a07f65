package net.java.dalvinix.communicator.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Component;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.util.swing.TransparentPanel;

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
     * Formats the time of day of a date in the user's locale.
     *
     * @param date the date
     * @return the formatted time
     */
    public static String formatTime(Date date)
    {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    /**
     * Compares the days (not the times) of two instants.
     *
     * @param date1 the first instant, in milliseconds
     * @param date2 the second instant, in milliseconds
     * @return negative, zero or positive as the first day is before, the same
     * as or after the second
     */
    public static int compareDatesOnly(long date1, long date2)
    {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(date2);
        int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH};
        for (int field : fields)
        {
            int diff = c1.get(field) - c2.get(field);
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    /**
     * Puts a panel in a titled border.
     *
     * @param title the title
     * @param content the panel
     * @return the titled panel
     */
    public static JPanel createTitledPanel(String title, JPanel content)
    {
        JPanel panel = new TransparentPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(title));
        panel.add(content, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Gives a text field a fixed width, at its natural height.
     *
     * @param field the field
     * @param width the width in pixels
     * @return a panel holding the field at that width
     */
    public static JPanel createSpecifiedSizeItem(JTextField field, int width)
    {
        field.setPreferredSize(new Dimension(width, field.getPreferredSize().height));
        JPanel panel = new TransparentPanel(new BorderLayout());
        panel.add(field, BorderLayout.WEST);
        return panel;
    }

    /**
     * Lays out labelled fields: one row each, the names on the left.
     *
     * @param names the labels
     * @param values the fields, in the same order
     * @return the table
     */
    public static JPanel createNameValueTable(String[] names, JComponent[] values)
    {
        JPanel table = new TransparentPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        for (int row = 0; row < names.length && row < values.length; row++)
        {
            c.gridy = row;
            c.gridx = 0;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            table.add(new JLabel(names[row]), c);
            c.gridx = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            table.add(values[row], c);
        }
        return table;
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
