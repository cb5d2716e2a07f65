package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Color;

/**
 * A text component that shows a hint (its default text) while it is empty,
 * and whose text and hint colours can be set.
 */
public interface ColoredDefaultText
{
    /**
     * @param c the colour of the text the user enters
     */
    void setForegroundColor(Color c);

    /**
     * @param c the colour of the hint shown while the component is empty
     */
    void setDefaultTextColor(Color c);
}
