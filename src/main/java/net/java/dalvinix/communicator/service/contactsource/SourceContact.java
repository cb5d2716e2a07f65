package net.java.dalvinix.communicator.service.contactsource;

import java.util.List;

/**
 * A contact found in a contact source.
 */
public interface SourceContact
{
    /**
     * Returns the name to show for the contact.
     *
     * @return the name
     */
    String getDisplayName();

    /**
     * Returns the source the contact was found in.
     *
     * @return the source
     */
    ContactSourceService getContactSource();

    /**
     * Returns the details of the contact.
     *
     * @return the details
     */
    List<ContactDetail> getContactDetails();

    /**
     * Returns the details of the contact of a category.
     *
     * @param category the category
     * @return the details
     */
    List<ContactDetail> getContactDetails(ContactDetail.Category category);

    /**
     * Returns the details of this contact that support an operation set.
     *
     * @param operationSet the operation set
     * @return the details
     */
    List<ContactDetail> getContactDetails(
        Class<? extends net.java.dalvinix.communicator.service.protocol.OperationSet> operationSet);

    /**
     * Returns a text to show under the contact's name.
     *
     * @return the text, may be null
     */
    String getDisplayDetails();

    /**
     * Returns the contact's avatar.
     *
     * @return the avatar, may be null
     */
    org.jitsi.service.resources.BufferedImageFuture getImage();

    /**
     * Returns data attached to the contact.
     *
     * @param key the key of the data
     * @return the data, or null
     */
    Object getData(String key);
}
