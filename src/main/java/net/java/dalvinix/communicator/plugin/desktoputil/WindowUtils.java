package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * Shows windows, and keeps their size and place in the configuration under
 * the window's class name.
 */
public class WindowUtils
{
    private static final Logger logger = Logger.getLogger(WindowUtils.class);

    /**
     * Shows the window on the Swing thread, restores it if it is minimised and
     * brings it to the front.
     *
     * @param window the window to show
     * @param alwaysOnTop whether the window stays above the other windows
     */
    public static void makeWindowVisible(final Window window,
                                         final boolean alwaysOnTop)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> makeWindowVisible(window, alwaysOnTop));
            return;
        }

        if (window instanceof Frame)
        {
            Frame frame = (Frame) window;
            frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
        }
        window.setAlwaysOnTop(alwaysOnTop);
        window.setVisible(true);
        window.toFront();
    }

    /**
     * Stores the window's size and place under its class name: the keys are
     * the class name followed by ".x", ".y", ".width" and ".height".
     *
     * @param window the window whose bounds are stored
     */
    static void saveSizeAndLocation(Window window)
    {
        ScopedConfigurationService config = getConfig();
        if (config == null)
        {
            return;
        }

        String className = window.getClass().getName();
        Rectangle bounds = window.getBounds();
        Map<String, Object> props = new HashMap<>();
        props.put(className + ".x", bounds.x);
        props.put(className + ".y", bounds.y);
        props.put(className + ".width", bounds.width);
        props.put(className + ".height", bounds.height);
        for (Map.Entry<String, Object> prop : props.entrySet())
        {
            if (!prop.getValue().toString().equals(config.getString(prop.getKey())))
            {
                config.setProperty(prop.getKey(), prop.getValue());
            }
        }
    }

    /**
     * Gives the window the size and place stored under its class name. A
     * place that lies on no screen is not used, and the window is then
     * centred.
     *
     * @param window the window whose bounds are restored
     * @return whether a stored size or place was found
     */
    static boolean loadSizeAndLocation(Window window)
    {
        ScopedConfigurationService config = getConfig();
        if (config == null)
        {
            return false;
        }

        String className = window.getClass().getName();
        int width = config.getInt(className + ".width", -1);
        int height = config.getInt(className + ".height", -1);
        int x = config.getInt(className + ".x", Integer.MIN_VALUE);
        int y = config.getInt(className + ".y", Integer.MIN_VALUE);

        boolean found = false;
        if (width > 0 && height > 0)
        {
            window.setSize(width, height);
            found = true;
        }

        if (isOnScreen(x, y))
        {
            window.setLocation(x, y);
            found = true;
        }
        else
        {
            window.setLocationRelativeTo(window.getOwner());
        }

        logger.debug("Restored bounds of " + className + ": " + window.getBounds());
        return found;
    }

    private static boolean isOnScreen(int x, int y)
    {
        if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE
            || GraphicsEnvironment.isHeadless())
        {
            return false;
        }

        Point point = new Point(x, y);
        for (GraphicsDevice device : GraphicsEnvironment
                 .getLocalGraphicsEnvironment().getScreenDevices())
        {
            if (device.getDefaultConfiguration().getBounds().contains(point))
            {
                return true;
            }
        }
        return false;
    }

    private static ScopedConfigurationService getConfig()
    {
        ConfigurationService configService
            = DesktopUtilActivator.getConfigurationService();
        return configService == null ? null : configService.global();
    }
}
