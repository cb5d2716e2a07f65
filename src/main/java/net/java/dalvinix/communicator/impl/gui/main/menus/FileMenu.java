/*
 * Builds the File menu, taking its text, mnemonic and two fixed items from the resource service.
 * Each item asks the UI service to begin shutdown: log out passes true as the first argument and
 * quit passes false. A plugin container then hosts the items plugins register for this menu.
 * dispose must be called to release that container when the menu is dropped.
 */
package net.java.dalvinix.communicator.impl.gui.main.menus;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.utils.PluginContainer;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * The File menu: log out, quit, and the items plugins register for it.
 */
public class FileMenu
    extends JMenu
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(FileMenu.class);

    /**
     * Logs the user out (and restarts the program).
     */
    private final JMenuItem closeMenuItem;

    /**
     * Quits the program.
     */
    private final JMenuItem quitMenuItem;

    private final PluginContainer pluginContainer;

    public FileMenu()
    {
        ResourceManagementService resources = GuiActivator.getResources();
        setText(resources.getI18NString("service.gui.FILE"));
        setMnemonic(resources.getI18nMnemonic("service.gui.FILE"));

        closeMenuItem = new JMenuItem(resources.getI18NString("service.gui.LOG_OUT"));
        closeMenuItem.setMnemonic(resources.getI18nMnemonic("service.gui.LOG_OUT"));
        // Runs on the Swing event thread when the item is chosen, and logs the choice as a user
        // action before shutdown starts.
        closeMenuItem.addActionListener(e ->
        {
            logger.user("Log out chosen from the File menu");
            GuiActivator.getUIService().beginShutdown(true, null);
        });

        quitMenuItem = new JMenuItem(resources.getI18NString("service.gui.QUIT"));
        quitMenuItem.setMnemonic(resources.getI18nMnemonic("service.gui.QUIT"));
        quitMenuItem.addActionListener(e ->
        {
            logger.user("Quit chosen from the File menu");
            GuiActivator.getUIService().beginShutdown(false, null);
        });

        add(closeMenuItem);
        add(quitMenuItem);
        // The container is made only after both fixed items are in the menu.
        pluginContainer = new PluginContainer(this, Container.CONTAINER_FILE_MENU);
    }

    /**
     * Stops hosting the plugins' items.
     */
    public void dispose()
    {
        pluginContainer.dispose();
    }
}
