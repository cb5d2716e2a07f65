package net.java.dalvinix.communicator.plugin.contactdetails;

import java.awt.Frame;

import net.java.dalvinix.communicator.plugin.contactdetails.displayer.ContactDisplayerType;
import net.java.dalvinix.communicator.service.addcontact.AddContactService;
import net.java.dalvinix.communicator.service.addcontact.AddContactWindow;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;

/**
 * @see {@link AddContactService}
 * Creates add contact windows backed by the contact details window.
 * <br/>
 * <b>Implementation specific for the DESKTOP implementation</b>
 */
public class AddContactServiceImpl
implements AddContactService {

    /**
     * Returns whatever the details window factory builds in ADD mode, so every caller gets a
     * window with no contact loaded.
     */
    @Override
    public AddContactWindow createAddContactWindow(final Frame parentWindow,
                                                   final MetaContact mc) {
        // The given contact is not used; the window is always opened empty.
        AddContactWindow result = ContactDetailsWindow.createContactDetailsWindow(
                parentWindow, null, ContactDisplayerType.ADD);
        return result;
    }

    /**
     * Always true for this implementation, whatever the caller or contact.
     */
    @Override
    public boolean supportsMultiFieldContacts() {
        return true;
    }

}
