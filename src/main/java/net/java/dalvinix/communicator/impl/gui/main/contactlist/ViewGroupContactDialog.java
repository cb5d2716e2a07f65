/*
 * Shows one group contact in a dialog. The group-contacts operation set found through
 * EditGroupContactDialog supplies the member meta contacts, and their display names fill a list.
 * The contact's own name sits above the list and its presence status name below it. Everything is
 * read once in the constructor, so later changes to the members or the status are not shown.
 */
package net.java.dalvinix.communicator.impl.gui.main.contactlist;

import java.awt.BorderLayout;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetGroupContacts;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;

/**
 * The window that shows a group contact: its name, how many of its members
 * are online, and its members.
 */
public class ViewGroupContactDialog
    extends SIPCommDialog
{
    private static final long serialVersionUID = 0L;

    /**
     * @param groupContact the group contact
     */
    public ViewGroupContactDialog(Contact groupContact)
    {
        super(false);
        setTitle(groupContact.getDisplayName());

        DefaultListModel<String> members = new DefaultListModel<>();
        OperationSetGroupContacts opSet = EditGroupContactDialog.getOperationSet(groupContact);
        // A missing operation set or a null member set both leave the list empty instead of
        // failing.
        Set<MetaContact> metaContacts =
            opSet == null ? null : opSet.getMetaContactMembers(groupContact);
        if (metaContacts != null)
        {
            // Names are added in the set's iteration order, and two members with the same name
            // give two identical rows.
            metaContacts.forEach(metaContact -> members.addElement(metaContact.getDisplayName()));
        }

        PresenceStatus presence = groupContact.getPresenceStatus();
        JPanel panel = new TransparentPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(new JLabel(groupContact.getDisplayName()), BorderLayout.NORTH);
        panel.add(new JScrollPane(new JList<>(members)), BorderLayout.CENTER);
        // A null presence shows an empty label.
        panel.add(new JLabel(presence == null ? "" : presence.getStatusName()),
                  BorderLayout.SOUTH);
        getContentPane().add(panel);
        // pack must come first so that centring on the screen uses the dialog's final size.
        pack();
        setLocationRelativeTo(null);
    }
}
