package net.java.dalvinix.communicator.service.contactlist;

import java.util.*;

import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListListener;
import net.java.dalvinix.communicator.service.protocol.*;

/**
 * The contact list: the contacts of all registered providers, merged into
 * meta contacts in groups.
 */
public interface MetaContactListService
{
    /**
     * Returns the root group.
     *
     * @return the root group
     */
    MetaContactGroup getRoot();

    /**
     * Returns the meta contacts to show in the contact list.
     *
     * @return the meta contacts
     */
    List<MetaContact> getDisplayableContactList();

    /**
     * Returns the meta contact holding a protocol contact.
     *
     * @param contact the contact
     * @return the meta contact, or null
     */
    MetaContact findMetaContactByContact(Contact contact);

    /**
     * Returns the meta contact holding the contact of an address and account.
     *
     * @param contactAddress the address
     * @param accountID the unique ID of the account
     * @return the meta contact, or null
     */
    MetaContact findMetaContactByContact(String contactAddress, String accountID);

    /**
     * Returns the meta contact of an ID.
     *
     * @param metaContactID the ID
     * @return the meta contact, or null
     */
    MetaContact findMetaContactByMetaUID(String metaContactID);

    /**
     * Returns the meta contacts having a phone number.
     *
     * @param number the number
     * @return the meta contacts
     */
    List<MetaContact> findMetaContactByNumber(String number);

    /**
     * Returns the meta contacts having an e-mail address.
     *
     * @param email the address
     * @return the meta contacts
     */
    List<MetaContact> findMetaContactByEmail(String email);

    /**
     * Returns the meta contact SMS to a number go to.
     *
     * @param smsNumber the number
     * @return the meta contact, or null
     */
    MetaContact findMetaContactForSmsNumber(String smsNumber);

    /**
     * Returns the meta contacts holding contacts of a provider.
     *
     * @param protocolProvider the provider, or null for all
     * @return the meta contacts
     */
    Iterator<MetaContact> findAllMetaContactsForProvider(ProtocolProviderService protocolProvider);

    /**
     * Returns the meta group standing for a protocol group.
     *
     * @param contactGroup the protocol group
     * @return the meta group, or null
     */
    MetaContactGroup findMetaContactGroupByContactGroup(ContactGroup contactGroup);

    /**
     * Whether all changes of a meta contact have been handled.
     *
     * @param metaContact the meta contact
     * @return whether they have
     */
    boolean hasProcessedAllAsyncEvents(MetaContact metaContact);

    /**
     * Creates a contact on a provider and a meta contact holding it.
     *
     * @param provider the provider
     * @param contactGroup the group to add it to
     * @param contactID the address of the contact
     * @return the meta contact
     * @throws MetaContactListException if it fails
     */
    MetaContact createMetaContact(ProtocolProviderService provider,
                                  MetaContactGroup contactGroup,
                                  String contactID)
        throws MetaContactListException;

    /**
     * Creates a contact on a provider and adds it to a meta contact.
     *
     * @param provider the provider
     * @param metaContact the meta contact
     * @param contactID the address of the contact
     * @throws MetaContactListException if it fails
     */
    void addNewContactToMetaContact(ProtocolProviderService provider,
                                    MetaContact metaContact,
                                    String contactID)
        throws MetaContactListException;

    /**
     * Moves a protocol contact into another meta contact (merging it).
     *
     * @param contact the contact
     * @param newParent the meta contact
     * @throws MetaContactListException if it fails
     */
    void moveContact(Contact contact, MetaContact newParent)
        throws MetaContactListException;

    /**
     * Moves a protocol contact into a new meta contact of a group.
     *
     * @param contact the contact
     * @param newParent the group
     * @throws MetaContactListException if it fails
     */
    void moveContact(Contact contact, MetaContactGroup newParent)
        throws MetaContactListException;

    /**
     * Removes a protocol contact from its provider and its meta contact.
     *
     * @param contact the contact
     * @throws MetaContactListException if it fails
     */
    void removeContact(Contact contact)
        throws MetaContactListException;

    /**
     * Removes a meta contact and its protocol contacts.
     *
     * @param metaContact the meta contact
     * @throws MetaContactListException if it fails
     */
    void removeMetaContact(MetaContact metaContact)
        throws MetaContactListException;

    /**
     * Renames a meta contact.
     *
     * @param metaContact the meta contact
     * @param newName the name
     */
    void renameMetaContact(MetaContact metaContact, String newName);

    /**
     * Adds a listener for the changes of the list.
     *
     * @param listener the listener
     */
    void addMetaContactListListener(MetaContactListListener listener);

    /**
     * Removes a listener for the changes of the list.
     *
     * @param listener the listener
     */
    void removeMetaContactListListener(MetaContactListListener listener);
}
