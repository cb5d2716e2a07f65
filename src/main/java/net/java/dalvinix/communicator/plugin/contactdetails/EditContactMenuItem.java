/*
 * Provides the edit variant of the contact details menu item: it passes two resource keys to its
 * superclass, selects the EDIT displayer type, and for a group contact builds an edit dialog
 * through the UI service from the group's meta-contact members.
 */
package net.java.dalvinix.communicator.plugin.contactdetails;

import java.awt.Window;
import java.util.Set;

import net.java.dalvinix.communicator.plugin.contactdetails.displayer.ContactDisplayerType;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetGroupContacts;
import net.java.dalvinix.communicator.util.Logger;

public class EditContactMenuItem extends ContactDetailsMenuItem
{
    private static final Logger sLog = Logger.getLogger(EditContactMenuItem.class);

    public EditContactMenuItem()
    {
        super("plugin.contactdetails.EDIT_CONTACT", "service.gui.groupcontact.MENU_ITEM_EDIT");
    }

    @Override
    protected ContactDisplayerType getDisplayType()
    {
        return ContactDisplayerType.EDIT;
    }

    @Override
    protected Window createGroupContactDetailsWindow(Contact groupContact, UIService uiService)
    {
        // Generating set of participating meta-contacts
        OperationSetGroupContacts opSet =
                groupContact.getProtocolProvider().getOperationSet(OperationSetGroupContacts.class);

        Set<MetaContact> members;

        // The members come from the group-contacts operation set of the contact's own provider.
        if (opSet != null)
        {
            members = opSet.getMetaContactMembers(groupContact);
        }
        else
        {
            // Shouldn't happen
            sLog.error("No Op-set for group contact " + groupContact);
            // The dialog below is still created in this case, so it receives a null member set
            // rather than an empty one.
            members = null;
        }

        // Create the dialog to edit the group contact
        return uiService.createEditGroupContactDialog(groupContact, null, members, false);
    }
}
