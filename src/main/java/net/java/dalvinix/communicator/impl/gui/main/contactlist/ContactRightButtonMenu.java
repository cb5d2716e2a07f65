package net.java.dalvinix.communicator.impl.gui.main.contactlist;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.java.dalvinix.communicator.impl.gui.utils.PluginContainer;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.Container;

/**
 * The menu shown when the user right-clicks a contact: holds the items
 * plugins register for the contact menu, each told the contact it acts on.
 * It stops following the plugins once hidden.
 */
public class ContactRightButtonMenu
    extends JPopupMenu
{
    private static final long serialVersionUID = 0L;

    private final PluginContainer pluginContainer;

    /**
     * Makes the menu of a contact. Call on the event thread.
     *
     * @param metaContact the contact
     */
    public ContactRightButtonMenu(MetaContact metaContact)
    {
        pluginContainer = new PluginContainer(
            this, Container.CONTAINER_CONTACT_RIGHT_BUTTON_MENU, metaContact);

        addPopupMenuListener(new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                pluginContainer.dispose();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
    }
}
