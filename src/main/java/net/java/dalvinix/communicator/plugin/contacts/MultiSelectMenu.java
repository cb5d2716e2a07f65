/*
 * Provides one shared popup menu with a single remove entry for a multi-selection in the contact
 * list. getMenu refills the menu's sets of contact and group meta UIDs from the selection each
 * time it is called. Confirming the remove entry deletes those contacts and groups through the
 * storage manager, writes the list and refreshes the view.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class MultiSelectMenu extends JPopupMenu implements ActionListener
{
    private static MultiSelectMenu instance;
    private JMenuItem removeContactItem = 
        new JMenuItem(Resources.getString("plugin.contacts.REMOVE_CONTACT"),
            new ImageIcon(ContactListActivator.getResources()
                .getImageURL("service.gui.icons.DELETE_16x16_ICON")));
    /**
     * Sets, so an element listed twice is removed only once.
     */
    private final Set<String> contactIds = new HashSet<String>();
    private final Set<String> groupIds = new HashSet<String>();

    public static MultiSelectMenu getMenu(List<Object> elements)
    {
        // An empty selection gives no menu, so callers must handle null.
        if (elements.size() <= 0)
            return null;
        if (instance == null)
            instance = new MultiSelectMenu();
        // The same instance is reused, so the sets reflect only the latest selection.
        instance.setElements(elements);
        return instance;
    }
    
    private MultiSelectMenu()
    {
        removeContactItem.addActionListener(this);
        add(removeContactItem);
    }
    
    /**
     * Parse elements to id set
     */
    private void setElements(List<Object> elements)
    {
        contactIds.clear();
        groupIds.clear();
        // parser elements
        for(Object el : elements)
        {
            // Elements that are neither contacts nor groups are ignored.
            if (el instanceof ContactImpl)
                contactIds.add(((ContactImpl)el).getMetaUID());
            else if (el instanceof ContactGroupImpl)
                groupIds.add(((ContactGroupImpl)el).getMetaUID());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource().equals(removeContactItem))
        {
            int answer = ContactListActivator.getUIService().getPopupDialog().showConfirmPopupDialog(
                ContactListActivator.getResources().getI18NString("plugin.contacts.REMOVE_CONTACT_TEXT_SELECTED"),
                Resources.getString("plugin.contacts.REMOVE_CONTACT_GROUP"), JOptionPane.YES_NO_OPTION);

            if (answer == JOptionPane.YES_OPTION)
            {
                final ContactListServiceImpl contactListService = ContactListActivator.getContactListService();
                // Removal comes first, then the list is written, and only then is the view
                // rebuilt, so the view shows the stored state.
                contactListService.getStorageManager().removeContactsAndGroups(contactIds, groupIds);
                contactListService.getStorageManager().writeContactList();
                contactListService.getContactList().renewList();
            }
        }
    }
}
