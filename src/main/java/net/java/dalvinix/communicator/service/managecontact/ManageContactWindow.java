package net.java.dalvinix.communicator.service.managecontact;

import java.util.Map;

import net.java.dalvinix.communicator.service.contactsource.ContactDetail;

/**
 * A window that adds or edits a contact.
 */
public interface ManageContactWindow
{
    /**
     * Shows or hides the window.
     *
     * @param visible whether to show it
     */
    void setVisible(boolean visible);

    /**
     * Fills the window with details.
     *
     * @param details the details
     */
    void setContactDetails(ContactDetail[] details);

    /**
     * Fills the window with extra details (organisation, title...).
     *
     * @param extraDetails the details, by name
     */
    void setContactExtraDetails(Map<String, String> extraDetails);

    /**
     * Saves the contact and closes the window.
     */
    void saveAndDismiss();
}
