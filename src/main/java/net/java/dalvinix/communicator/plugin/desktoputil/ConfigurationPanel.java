package net.java.dalvinix.communicator.plugin.desktoputil;

/**
 * A panel of settings shown in the settings window.
 */
public class ConfigurationPanel
    extends TransparentPanel
{
    private static final long serialVersionUID = 0L;

    /**
     * Called when the user leaves the panel (another form is chosen or the
     * settings window is closed); a panel that keeps changes pending sends
     * them here.
     */
    public void onDeactivated()
    {
    }
}
