/*
 * Builds the Tools menu, taking its text and mnemonic from the resource service. One fixed item
 * opens the settings window. A plugin container, created after that item, hosts the items plugins
 * register for this menu, and dispose releases it.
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
 * The Tools menu: the settings window, and the items plugins register for it.
 */
public class ToolsMenu
    extends JMenu
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(ToolsMenu.class);

    /**
     * Opens the settings window.
     */
    private final JMenuItem settingsMenuItem;

    private final PluginContainer pluginContainer;

    public ToolsMenu()
    {
        ResourceManagementService resources = GuiActivator.getResources();
        setText(resources.getI18NString("service.gui.TOOLS"));
        setMnemonic(resources.getI18nMnemonic("service.gui.TOOLS"));

        settingsMenuItem = new JMenuItem(resources.getI18NString("service.gui.SETTINGS"));
        settingsMenuItem.setMnemonic(resources.getI18nMnemonic("service.gui.SETTINGS"));
        // Each choice logs the action, gets the configuration container from the UI service and
        // makes it visible. Choosing it while the window already shows just calls setVisible(true)
        // again.
        settingsMenuItem.addActionListener(e ->
        {
            logger.user("Settings chosen from the Tools menu");
            GuiActivator.getUIService().getConfigurationContainer().setVisible(true);
        });

        add(settingsMenuItem);
        pluginContainer = new PluginContainer(this, Container.CONTAINER_TOOLS_MENU);
    }

    /**
     * Stops hosting the plugins' items.
     */
    public void dispose()
    {
        pluginContainer.dispose();
    }
}
