/*
 * Builds the window for viewing a meta contact. When the meta contact has a group contact, the UI
 * service's group-contact dialog is used; otherwise a ContactDetailsWindow is opened in VIEW mode
 * with the given parent frame.
 */
package net.java.dalvinix.communicator.plugin.contactdetails;

import java.awt.Frame;
import java.awt.Window;

import net.java.dalvinix.communicator.plugin.contactdetails.displayer.ContactDisplayerType;
import net.java.dalvinix.communicator.service.addcontact.ViewContactService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.Contact;

/**
 * Implementation of {@link ViewContactService}.
 */
public class ViewContactServiceImpl
    implements ViewContactService
{
    @Override
    public Window createViewContactWindow(
        Frame parentWindow,
        MetaContact metaContact)
    {
        Contact contact = metaContact.getGroupContact();
        Window window;
        // A null group contact means an ordinary meta contact, which is shown by the generic
        // details window.
        if (contact != null)
        {
            window = ContactDetailsActivator.getUIService()
                .createViewGroupContactDialog(contact);
        }
        else
            window = ContactDetailsWindow.createContactDetailsWindow(
                parentWindow, metaContact, ContactDisplayerType.VIEW);

        return window;
    }
}
