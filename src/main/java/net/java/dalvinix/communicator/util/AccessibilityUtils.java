package net.java.dalvinix.communicator.util;

import javax.accessibility.AccessibleState;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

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

    /**
     * Sets the name and the description a screen reader reads for the component.
     *
     * @param component the component
     * @param name its accessible name
     * @param description its accessible description
     */
    public static void setNameAndDescription(JComponent component, String name, String description)
    {
        setName(component, name);
        component.getAccessibleContext().setAccessibleDescription(description);
    }

    /**
     * Makes a screen reader tell whether a menu item is ticked.
     *
     * @param menuItem the menu item
     */
    public static void reflectSelectionState(JMenuItem menuItem)
    {
        boolean selected = menuItem.isSelected();
        menuItem.getAccessibleContext().firePropertyChange(
            "AccessibleState",
            selected ? null : AccessibleState.CHECKED,
            selected ? AccessibleState.CHECKED : null);
    }
}
