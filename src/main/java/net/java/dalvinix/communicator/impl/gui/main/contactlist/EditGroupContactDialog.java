package net.java.dalvinix.communicator.impl.gui.main.contactlist;

import java.awt.BorderLayout;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.chat.AbstractSelectMultiIMContactsDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetGroupContacts;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The window that makes a group contact, or renames one and changes its
 * members: a name and the IM contacts to tick. OK refuses an empty name;
 * else it makes or changes the group contact through the group contacts
 * operation set.
 */
public class EditGroupContactDialog
    extends AbstractSelectMultiIMContactsDialog
{
    private static final long serialVersionUID = 0L;

    private static final Logger sLog = Logger.getLogger(EditGroupContactDialog.class);

    /**
     * The group contact edited; null to make one.
     */
    private final Contact mGroupContact;

    private final JTextField mNameField = new JTextField();

    /**
     * @param groupContact the group contact, null to make one
     * @param defaultDisplayName the name to start with, may be null
     * @param preSelectedContacts the members to start with, may be null
     * @param showViewOnCancel whether Cancel shows the group contact
     */
    public EditGroupContactDialog(Contact groupContact,
                                  String defaultDisplayName,
                                  Set<MetaContact> preSelectedContacts,
                                  boolean showViewOnCancel)
    {
        super(null, sResources.getI18NString(groupContact == null ?
            "service.gui.groupcontact.NEW" : "service.gui.groupcontact.MENU_ITEM_EDIT"),
            preSelectedContacts, false);
        mGroupContact = groupContact;
        mNameField.setText(groupContact != null && defaultDisplayName == null
            ? groupContact.getDisplayName() : defaultDisplayName);
        setInfoText(sResources.getI18NString("service.gui.groupcontact.SELECT_MEMBERS"));

        JPanel namePanel = new TransparentPanel(new BorderLayout(5, 5));
        namePanel.add(new JLabel(sResources.getI18NString("service.gui.groupcontact.NAME")),
                      BorderLayout.WEST);
        namePanel.add(mNameField, BorderLayout.CENTER);
        mNorthPanel.add(namePanel, BorderLayout.SOUTH);
        if (showViewOnCancel && groupContact != null)
        {
            addCancelButtonListener(e -> new ViewGroupContactDialog(groupContact).setVisible(true));
        }
        pack();
        setLocationRelativeTo(null);
    }

    @Override
    protected void okPressed(UIContact uiContact, String enteredText, String phoneNumber)
    {
        String name = mNameField.getText().trim();
        if (name.isEmpty())
        {
            new ErrorDialog(this,
                sResources.getI18NString("service.gui.ERROR"),
                sResources.getI18NString("service.gui.groupcontact.NO_NAME")).showDialog();
            return;
        }

        OperationSetGroupContacts opSet = getOperationSet(mGroupContact);
        if (opSet == null)
        {
            sLog.error("No group contacts operation set");
            return;
        }

        Set<MetaContact> members = new HashSet<>(mSelectedContacts);
        if (mGroupContact == null)
        {
            sLog.user("Group contact made");
            opSet.createGroupContact(name, members);
        }
        else
        {
            sLog.user("Group contact changed");
            opSet.setDisplayName(mGroupContact, name);
            opSet.setMetaContactMembers(mGroupContact, members);
        }
        dispose();
    }

    /**
     * @param groupContact a group contact, or null
     * @return the operation set of the group contact's account, or (for none)
     * of the group contacts account, or null if there is none
     */
    static OperationSetGroupContacts getOperationSet(Contact groupContact)
    {
        if (groupContact != null)
        {
            return groupContact.getProtocolProvider()
                .getOperationSet(OperationSetGroupContacts.class);
        }
        List<ProtocolProviderService> providers =
            GuiActivator.getRegisteredProviders(OperationSetGroupContacts.class);
        return providers.isEmpty() ? null
            : providers.get(0).getOperationSet(OperationSetGroupContacts.class);
    }
}
