package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

/**
 * Helpers for laying out and driving components.
 */
public class ComponentUtils
{
    /**
     * The size the string takes in the component's font.
     *
     * @param component the component whose font is used
     * @param text the string to measure
     * @return the width and height of the string
     */
    public static Dimension getStringSize(Component component, String text)
    {
        FontMetrics metrics = component.getFontMetrics(component.getFont());
        return new Dimension(metrics.stringWidth(text == null ? "" : text),
                             metrics.getHeight());
    }

    /**
     * Acts as if the user clicked the component: a button is clicked, any
     * other component gets a press, a release and a click of the mouse.
     *
     * @param component the component to click
     */
    public static void simulateMouseClick(Component component)
    {
        if (component instanceof AbstractButton)
        {
            ((AbstractButton) component).doClick();
            return;
        }

        long now = System.currentTimeMillis();
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED,
                                 MouseEvent.MOUSE_RELEASED,
                                 MouseEvent.MOUSE_CLICKED})
        {
            component.dispatchEvent(new MouseEvent(component, id, now, 0, 0, 0, 1,
                                                   false, MouseEvent.BUTTON1));
        }
    }
}
