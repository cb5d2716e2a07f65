package net.java.dalvinix.communicator.plugin.contactdetails;

import java.awt.Frame;
import java.awt.Window;

import net.java.dalvinix.communicator.plugin.contactdetails.displayer.ContactDisplayerType;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.managecontact.ViewContactService;
import net.java.dalvinix.communicator.service.protocol.Contact;

/**
 * Service that launches the view contact dialog.
 */
public class ViewContactServiceImpl implements ViewContactService
{
    /**
     * Creates the view contact window for a particular <code>metaContact</code>.
     * @param parentWindow {@inheritDoc}
     * @param metaContact {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public Window createViewContactWindow(Frame parentWindow, MetaContact metaContact)
    {
        // A group contact takes precedence: the UI service's group dialog is used and parentWindow
        // is ignored. Otherwise a VIEW-mode details window is created with parentWindow as its
        // parent.
        Contact contact = metaContact.getGroupContact();
        Window window;

        if (contact != null)
        {
            window = ContactDetailsActivator.getUIService().createViewGroupContactDialog(contact);
        }
        else
        {
            window = ContactDetailsWindow.createMetaContactDetailsWindow(
                parentWindow, metaContact, ContactDisplayerType.VIEW);
        }
        return window;
    }
}
