package net.java.dalvinix.communicator.impl.gui.main;

import java.util.Iterator;

import net.java.dalvinix.communicator.impl.gui.main.menus.MainMenu;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.service.gui.ExportedWindow;
import net.java.dalvinix.communicator.service.gui.WindowID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.account.LoginManager;

/**
 * The main window: other bundles find it as the exported main window, and
 * the login manager shows the user's accounts in it.
 */
public abstract class AbstractMainFrame
    extends SIPCommFrame
    implements ExportedWindow, LoginManager.LoginRenderer
{
    private static final long serialVersionUID = 0L;

    protected AbstractMainFrame()
    {
        super(true);
    }

    /**
     * @return the menu bar of the window
     */
    public abstract MainMenu getMainMenu();

    /**
     * @return the providers of the accounts shown
     */
    public abstract Iterator<ProtocolProviderService> getProtocolProviders();

    /**
     * Stops following the plugins and the accounts, and closes the window.
     */
    public abstract void disposeFrame();

    @Override
    public WindowID getIdentifier()
    {
        return ExportedWindow.MAIN_WINDOW;
    }

    @Override
    public void bringToFront()
    {
        setVisible(true);
        toFront();
    }

    @Override
    public Object getSource()
    {
        return this;
    }
}
