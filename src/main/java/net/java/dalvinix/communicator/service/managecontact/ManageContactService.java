package net.java.dalvinix.communicator.service.managecontact;

import java.awt.Frame;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;

/**
 * Creates the windows that add and edit contacts.
 */
public interface ManageContactService
{
    /**
     * Creates a window adding a contact.
     *
     * @param parentWindow the parent window, may be null
     * @param sourceContact the contact to fill the window with, may be null
     * @return the window
     */
    ManageContactWindow createAddContactWindow(Frame parentWindow, SourceContact sourceContact);

    /**
     * Creates a window editing a contact.
     *
     * @param parentWindow the parent window, may be null
     * @param metaContact the contact
     * @return the window
     */
    ManageContactWindow createEditContactWindow(Frame parentWindow, MetaContact metaContact);

    /**
     * Whether contacts can have several numbers and addresses.
     *
     * @return whether they can
     */
    boolean supportsMultiFieldContacts();
}
