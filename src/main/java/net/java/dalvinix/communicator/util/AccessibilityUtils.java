package net.java.dalvinix.communicator.util;

import javax.swing.JComponent;

/**
 * Helpers that make components readable by screen readers.
 */
public class AccessibilityUtils
{
    /**
     * Sets the name a screen reader reads for the component.
     *
     * @param component the component
     * @param name its accessible name
     */
    public static void setName(JComponent component, String name)
    {
        component.getAccessibleContext().setAccessibleName(name);
    }

    /**
     * Sets the description a screen reader reads for the component.
     *
     * @param component the component
     * @param description its accessible description
     */
    public static void setDescription(JComponent component, String description)
    {
        component.getAccessibleContext().setAccessibleDescription(description);
    }
}
