package net.java.dalvinix.communicator.plugin.desktoputil;

/**
 * A panel of settings shown in the settings window.
 */
public class ConfigurationPanel
    extends TransparentPanel
{
    private static final long serialVersionUID = 0L;
}
