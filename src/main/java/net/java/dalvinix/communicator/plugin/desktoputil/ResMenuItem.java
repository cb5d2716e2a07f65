package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.JMenuItem;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * A menu item whose text and mnemonic come from a resource key.
 */
public class ResMenuItem
    extends JMenuItem
{
    private static final long serialVersionUID = 0L;

    /**
     * @param textKey the key of the item's text
     */
    public ResMenuItem(String textKey)
    {
        ResourceManagementService res = DesktopUtilActivator.getResources();
        setText(res.getI18NString(textKey));
        setMnemonic(res.getI18nMnemonic(textKey));
    }
}
