package net.java.dalvinix.communicator.service.protocol;

import java.util.Set;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;

/**
 * Creates and edits group contacts: contacts that stand for a set of meta
 * contacts, e.g. to chat with all of them.
 */
public interface OperationSetGroupContacts
    extends OperationSet
{
    /**
     * Creates a group contact.
     *
     * @param displayName the name
     * @param metaContacts the members
     * @return the group contact
     */
    Contact createGroupContact(String displayName, Set<MetaContact> metaContacts);

    /**
     * Renames a group contact.
     *
     * @param contact the group contact
     * @param displayName the new name
     */
    void setDisplayName(Contact contact, String displayName);

    /**
     * Sets the members of a group contact.
     *
     * @param contact the group contact
     * @param newMetaContacts the members
     */
    void setMetaContactMembers(Contact contact, Set<MetaContact> newMetaContacts);

    /**
     * Returns the IM contacts of the members of a group contact.
     *
     * @param contact the group contact
     * @return the IM contacts
     */
    Set<Contact> getIMContactMembers(Contact contact);

    /**
     * Returns the members of a group contact.
     *
     * @param contact the group contact
     * @return the members
     */
    Set<MetaContact> getMetaContactMembers(Contact contact);

    /**
     * Whether a group contact has members that can chat.
     *
     * @param contact the group contact
     * @return whether it has
     */
    boolean hasImCapableMembers(Contact contact);

    /**
     * Starts a group chat with the members of a group contact.
     *
     * @param contact the group contact
     */
    void startGroupChat(Contact contact);
}
