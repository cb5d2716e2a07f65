package net.java.dalvinix.communicator.impl.gui.main.chat.menus;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * The menu shown on a right click in the area where the user writes a chat
 * message: cut, copy, paste.
 */
public class WritePanelRightButtonMenu
    extends JPopupMenu
{
    private static final long serialVersionUID = 0L;

    /**
     * @param textComponent the area the menu acts on
     */
    public WritePanelRightButtonMenu(JTextComponent textComponent)
    {
        add(item("service.gui.CUT")).addActionListener(e -> textComponent.cut());
        add(item("service.gui.COPY")).addActionListener(e -> textComponent.copy());
        add(item("service.gui.PASTE")).addActionListener(e -> textComponent.paste());
    }

    private static JMenuItem item(String key)
    {
        ResourceManagementService resources = GuiActivator.getResources();
        return new JMenuItem(resources == null ? null : resources.getI18NString(key));
    }
}
