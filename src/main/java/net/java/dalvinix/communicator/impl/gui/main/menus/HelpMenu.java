/*
 * Builds the Help menu, taking its text and mnemonic from the resource service. It has no fixed
 * items, so everything in it comes from the plugin container, which dispose releases.
 */
package net.java.dalvinix.communicator.impl.gui.main.menus;

import javax.swing.JMenu;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.utils.PluginContainer;
import net.java.dalvinix.communicator.service.gui.Container;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * The Help menu: holds the items plugins register for it.
 */
public class HelpMenu
    extends JMenu
{
    private static final long serialVersionUID = 0L;

    private final PluginContainer pluginContainer;

    public HelpMenu()
    {
        ResourceManagementService resources = GuiActivator.getResources();
        setText(resources.getI18NString("service.gui.HELP"));
        setMnemonic(resources.getI18nMnemonic("service.gui.HELP"));
        pluginContainer = new PluginContainer(this, Container.CONTAINER_HELP_MENU);
    }

    /**
     * Stops hosting the plugins' items.
     */
    public void dispose()
    {
        pluginContainer.dispose();
    }
}
