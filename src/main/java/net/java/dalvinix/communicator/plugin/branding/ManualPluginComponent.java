/*
 * Supplies a plugin menu item that opens a fixed web support page through URLUtils when chosen.
 * The item is built on the first getComponent call and reused after that. Its label and mnemonic
 * both come from the branding resources under the same key.
 */
package net.java.dalvinix.communicator.plugin.branding;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.util.URLUtils;

public class ManualPluginComponent extends AbstractPluginComponent
{
    private JMenuItem manualMenuItem;

    /**
     * Static and event-free, so the anonymous listener below can delegate to it by class name.
     */
    public static void actionPerformed()
    {
    	URLUtils.open("http://vendor.example/en/support");
    }

    public ManualPluginComponent(Container container)
    {
        super(container);
    }

    public Object getComponent()
    {
        // Built only once, so repeat calls return the same item and the listener is never added
        // twice.
        if (manualMenuItem == null)
        {
            manualMenuItem
                = new JMenuItem(getName());

            manualMenuItem
                .setMnemonic(BrandingActivator.getResources()
                    .getI18nMnemonic("plugin.branding.MANUAL_MENU_ENTRY"));

            manualMenuItem.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    ManualPluginComponent.actionPerformed();
                }
            });
        }

        return manualMenuItem;
    }

    public String getName()
    {
        return BrandingActivator.getResources()
            .getI18NString("plugin.branding.MANUAL_MENU_ENTRY");
    }

    public int getPositionIndex()
    {
        // One below Integer.MAX_VALUE.
        return 2147483646;
    }
}
