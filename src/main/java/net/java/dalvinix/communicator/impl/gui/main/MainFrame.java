package net.java.dalvinix.communicator.impl.gui.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.SystemTray;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.ContactListPane;
import net.java.dalvinix.communicator.impl.gui.main.menus.MainMenu;
import net.java.dalvinix.communicator.impl.gui.main.presence.AccountStatusPanel;
import net.java.dalvinix.communicator.impl.gui.main.presence.GlobalStatusServiceImpl;
import net.java.dalvinix.communicator.impl.gui.utils.PluginContainer;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.systray.SystrayService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

/**
 * The main window. From the top: the components plugins register for the
 * main window (e.g. the branding logo), the account panel with the user's
 * status, the main tool bar with the plugins' buttons; the contact list
 * below them. Its menu bar holds the File, Tools and Help menus.
 */
public class MainFrame
    extends AbstractMainFrame
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(MainFrame.class);

    /**
     * The providers of the accounts shown, in the order they came.
     */
    private final List<ProtocolProviderService> protocolProviders = new ArrayList<>();

    private final MainMenu mainMenu;

    private final AccountStatusPanel accountStatusPanel;

    private final PluginContainer mainWindowPlugins;

    private final PluginContainer toolBarPlugins;

    /**
     * Where the contact list goes.
     */
    private final JPanel contactListPanel = new JPanel(new BorderLayout());

    /**
     * Makes the window and starts hosting the plugins. Call on the event thread.
     */
    public MainFrame()
    {
        setTitle(GuiActivator.getResources().getI18NString("service.gui.APPLICATION_NAME"));
        setSize(new Dimension(350, 600));

        mainMenu = new MainMenu();
        setJMenuBar(mainMenu);

        JPanel northPanel = new JPanel();
        northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));

        JPanel pluginPanel = new JPanel();
        pluginPanel.setLayout(new BoxLayout(pluginPanel, BoxLayout.Y_AXIS));
        northPanel.add(pluginPanel);
        mainWindowPlugins = new PluginContainer(pluginPanel, Container.CONTAINER_MAIN_WINDOW);

        accountStatusPanel = new AccountStatusPanel();
        northPanel.add(accountStatusPanel);

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        northPanel.add(toolBar);
        toolBarPlugins = new PluginContainer(toolBar, Container.CONTAINER_MAIN_TOOL_BAR);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(northPanel, BorderLayout.NORTH);
        getContentPane().add(contactListPanel, BorderLayout.CENTER);
        contactListPanel.add(new ContactListPane(), BorderLayout.CENTER);
    }

    @Override
    public MainMenu getMainMenu()
    {
        return mainMenu;
    }

    /**
     * Shows an account and makes it part of the global status.
     *
     * @param protocolProvider the account's provider
     */
    @Override
    public void addProtocolProvider(ProtocolProviderService protocolProvider)
    {
        synchronized (protocolProviders)
        {
            if (protocolProviders.contains(protocolProvider))
                return;
            protocolProviders.add(protocolProvider);
        }

        logger.info("Adding account " + protocolProvider.getAccountID());
        GlobalStatusServiceImpl globalStatusService = GuiActivator.getGlobalStatusService();
        if (globalStatusService != null)
        {
            globalStatusService.addProvider(protocolProvider);
        }
    }

    /**
     * Stops showing an account.
     *
     * @param accountID the account
     */
    @Override
    public void removeProtocolProvider(AccountID accountID)
    {
        ProtocolProviderService removed = null;
        synchronized (protocolProviders)
        {
            for (ProtocolProviderService protocolProvider : protocolProviders)
            {
                if (protocolProvider.getAccountID().equals(accountID))
                {
                    removed = protocolProvider;
                    break;
                }
            }
            if (removed == null)
                return;
            protocolProviders.remove(removed);
        }

        logger.info("Removing account " + accountID);
        GlobalStatusServiceImpl globalStatusService = GuiActivator.getGlobalStatusService();
        if (globalStatusService != null)
        {
            globalStatusService.removeProvider(removed);
        }
    }

    @Override
    public Iterator<ProtocolProviderService> getProtocolProviders()
    {
        synchronized (protocolProviders)
        {
            return new ArrayList<>(protocolProviders).iterator();
        }
    }

    /**
     * Closing the window hides it where the program has a tray icon to bring
     * it back, and quits otherwise. Escape does nothing.
     */
    @Override
    protected void close(boolean isEscaped)
    {
        if (isEscaped)
            return;

        if (SystemTray.isSupported()
            && ServiceUtils.getService(GuiActivator.bundleContext, SystrayService.class) != null)
        {
            setVisible(false);
        }
        else
        {
            logger.user("Main window closed: quitting");
            GuiActivator.getUIService().beginShutdown(false, null);
        }
    }

    @Override
    public void disposeFrame()
    {
        mainMenu.dispose();
        accountStatusPanel.dispose();
        mainWindowPlugins.dispose();
        toolBarPlugins.dispose();
        dispose();
    }
}
