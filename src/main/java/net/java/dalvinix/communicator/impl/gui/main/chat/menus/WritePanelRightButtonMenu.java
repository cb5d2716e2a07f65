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
        add(item("service.gui.CUT", "Cut")).addActionListener(e -> textComponent.cut());
        add(item("service.gui.COPY", "Copy")).addActionListener(e -> textComponent.copy());
        add(item("service.gui.PASTE", "Paste")).addActionListener(e -> textComponent.paste());
    }

    private static JMenuItem item(String key, String name)
    {
        ResourceManagementService resources = GuiActivator.getResources();
        String text = resources == null ? null : resources.getI18NString(key);
        JMenuItem item = new JMenuItem(text == null ? name : text);
        item.setName(name);
        return item;
    }
}
