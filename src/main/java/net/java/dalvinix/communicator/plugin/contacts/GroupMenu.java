/*
 * Provides the right-click popup for a contact group as one shared menu whose entries are rebuilt
 * for each group passed to getMenu. Which entries appear depends on whether the group is the own,
 * shared or cloud top-level group and whether it can hold subgroups. The add, edit and create
 * entries open dialogs. The remove and initialise entries ask for confirmation, change the group,
 * save the contact list, rebuild the displayed list and send an update notification.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;

public class GroupMenu
    extends JPopupMenu
    implements ActionListener {

    private static GroupMenu instance;

    /**
     * The five items are created and wired to this listener once. removeAll in setGroup only
     * detaches them, so adding them again never registers a listener twice.
     */
    private final JMenuItem addContactItem =
            new JMenuItem(Resources.getString("plugin.contacts.ADD_CONTACT"),
                new ImageIcon(ContactListActivator.getResources()
                                                  .getGuiStyleImageURL(
                                                    "plugin.contacts.MENU_ADD_CONTACT")));

    private final JMenuItem editGroupItem =
            new JMenuItem(Resources.getString("plugin.contacts.EDIT_GROUP"),
                new ImageIcon(ContactListActivator.getResources()
                        .getImageURL("service.gui.icons.RENAME_16x16_ICON")));

    private final JMenuItem removeGroupItem =
            new JMenuItem(Resources.getString("plugin.contacts.REMOVE_GROUP"),
                new ImageIcon(ContactListActivator.getResources()
                        .getImageURL("service.gui.icons.DELETE_16x16_ICON")));

    private final JMenuItem createSubGroupItem =
        new JMenuItem(Resources.getString("plugin.contacts.CREATE_GROUP"),
            new ImageIcon(ContactListActivator.getResources()
                                              .getGuiStyleImageURL(
                                                  "plugin.contacts.MENU_ADD_GROUP")));

    private final JMenuItem initGroupItem =
        new JMenuItem(Resources.getString("plugin.contacts.INIT_GROUP"));

    /**
     * The group the menu was last opened for; actionPerformed acts on it, so it must be set
     * through getMenu before the menu is shown.
     */
    private ContactGroupImpl group;

    /**
     * The three top-level groups are fetched once, when the singleton is built, and compared by
     * equals against each target group.
     */
    private MetaContactGroup ownGroup = ContactListActivator
                .getContactListService()
                    .getOwnGroup();
    private MetaContactGroup sharedGroup = ContactListActivator
                .getContactListService()
                    .getSharedGroup();
    private MetaContactGroup cloudGroup = ContactListActivator
            .getContactListService()
                .getCloudGroup();

    /**
     * Each call retargets the one shared instance, so only one group menu can be in use at a time.
     */
    public static GroupMenu getMenu(ContactGroupImpl group) {
        if (instance == null) {
            instance = new GroupMenu();
        }

        instance.setGroup(group);
        return  instance;
    }

    private GroupMenu() {
        this.addContactItem.addActionListener(this);
        this.editGroupItem.addActionListener(this);
        this.removeGroupItem.addActionListener(this);
        this.createSubGroupItem.addActionListener(this);
        this.initGroupItem.addActionListener(this);
    }

    private void setGroup(ContactGroupImpl group) {
        this.group = group;
        this.removeAll();
        this.initComponents();
    }

    /**
     * Add contact appears for every group but cloud. Edit appears only for groups that are none of
     * the three top-level ones. Remove appears for groups that cannot hold subgroups, except
     * cloud. Create subgroup appears only under own or shared, and initialise always appears.
     */
    private void initComponents() {

        if (!group.equals(cloudGroup)) {
            this.add(this.addContactItem);
        }

        if (!group.equals(ownGroup) && !group.equals(sharedGroup)&& !group.equals(cloudGroup)){
            this.add(this.editGroupItem);
        }

        if (!group.canContainSubgroups() && !group.equals(cloudGroup)) {
            this.add(this.removeGroupItem);
        }

        if (group.equals(ownGroup) || group.equals(sharedGroup)) {
            this.add(this.createSubGroupItem);
        }

        this.add(this.initGroupItem);
    }

    /**
     * Dispatches on which of the five items fired the event; the target is always the group set by
     * the last getMenu call.
     */
    public void actionPerformed(ActionEvent e) {

        if (e.getSource().equals(addContactItem)) {
            EditContactDialog.openDialog(group);
        } else if (e.getSource().equals(editGroupItem)) {
            EditContactGroupDialog.openDialog(group);
        } else if (e.getSource().equals(removeGroupItem)) {

            // option type 0 = yes/no; answer 0 = yes
            int answer = ContactListActivator.getUIService().getPopupDialog()
                    .showConfirmPopupDialog(
                     ContactListActivator.getResources().getI18NString(
                                "plugin.contacts.REMOVE_GROUP_TEXT",
                                    new String[]{group.getGroupName()}),
                     Resources.getString("plugin.contacts.REMOVE_GROUP"),
                     0);

            // The removal is applied to storage and saved before the visible list is rebuilt and
            // listeners are notified.
            if (answer == 0) {
                ContactListServiceImpl contactListService
                    = ContactListActivator.getContactListService();
                contactListService.getStorageManager().removeContactGroup(group);
                contactListService.getStorageManager().writeContactList();
                contactListService.getContactList().renewList();

                ContactListActivator.sendUpdateNotification();
            }
        } else if (e.getSource().equals(createSubGroupItem)) {
            EditContactGroupDialog.openDialog(null, group);
        } else if (e.getSource().equals(initGroupItem)) {
            int answer = ContactListActivator.getUIService().getPopupDialog()
                    .showConfirmPopupDialog(
                     ContactListActivator.getResources().getI18NString(
                                "plugin.contacts.INIT_GROUP_TEXT",
                                    new String[]{group.getGroupName()}),
                     Resources.getString("plugin.contacts.INIT_GROUP"),
                     0);

            if (answer == 0) {
                // Initialising empties the group in place through the group itself rather than the
                // storage manager, then saves, refreshes and notifies in the same order as
                // removal.
                group.removeAll();
                ContactListServiceImpl contactListService
                    = ContactListActivator.getContactListService();
                contactListService.getStorageManager().writeContactList();
                ContactListActivator
                    .getContactListService()
                        .getContactList()
                            .renewList();

                ContactListActivator.sendUpdateNotification();
            }
        }
    }
}
