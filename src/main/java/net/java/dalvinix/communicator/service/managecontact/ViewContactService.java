package net.java.dalvinix.communicator.service.managecontact;

import java.awt.Frame;
import java.awt.Window;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;

/**
 * Creates the windows that show a contact.
 */
public interface ViewContactService
{
    /**
     * Creates a window showing a contact.
     *
     * @param parentWindow the parent window, may be null
     * @param metaContact the contact
     * @return the window
     */
    Window createViewContactWindow(Frame parentWindow, MetaContact metaContact);
}
