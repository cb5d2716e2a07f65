package net.java.dalvinix.communicator.impl.gui.utils;

import java.awt.Font;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Constants shared by the GUI's screens.
 */
public class Constants
{
    /**
     * The font of the GUI's screens: the settings "service.gui.FONT_NAME" and
     * "service.gui.FONT_SIZE", or the default dialog font where they are unset.
     */
    public static final Font FONT = createFont();

    /**
     * Makes the GUI's font from the settings.
     *
     * @return the font
     */
    private static Font createFont()
    {
        ResourceManagementService resources = GuiActivator.getResources();
        String name = resources == null ?
            null : resources.getSettingsString("service.gui.FONT_NAME");
        int size = resources == null ?
            0 : resources.getSettingsInt("service.gui.FONT_SIZE");

        return new Font(name == null ? Font.DIALOG : name,
                        Font.PLAIN,
                        size > 0 ? size : 12);
    }
}
