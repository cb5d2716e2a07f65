package net.java.dalvinix.communicator.plugin.desktoputil.lookandfeel;

import javax.swing.UIManager;

import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Gives the program's windows their look: the operating system's where the
 * configuration asks for the native theme, else Swing's own.
 */
public class LookAndFeelManager
{
    private static final Logger logger = Logger.getLogger(LookAndFeelManager.class);

    /**
     * Sets the look and feel of the windows made from now on.
     */
    public static void setLookAndFeel()
    {
        String lookAndFeel = ConfigurationUtils.useNativeTheme()
            ? UIManager.getSystemLookAndFeelClassName()
            : UIManager.getCrossPlatformLookAndFeelClassName();
        try
        {
            UIManager.setLookAndFeel(lookAndFeel);
            logger.info("Look and feel: " + lookAndFeel);
        }
        catch (Exception e)
        {
            logger.error("Failed to set the look and feel " + lookAndFeel, e);
        }
    }
}
