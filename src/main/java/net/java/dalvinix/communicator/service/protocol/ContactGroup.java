package net.java.dalvinix.communicator.service.protocol;

import java.util.Iterator;

/**
 * A group of a protocol provider's contact list.
 */
public interface ContactGroup
{
    /**
     * Returns the subgroups.
     *
     * @return the subgroups
     */
    Iterator<ContactGroup> subgroups();

    /**
     * Returns the number of subgroups.
     *
     * @return the number
     */
    int countSubgroups();

    /**
     * Returns a subgroup by index.
     *
     * @param index the index
     * @return the subgroup
     */
    ContactGroup getGroup(int index);

    /**
     * Returns a subgroup by name.
     *
     * @param groupName the name
     * @return the subgroup, or null
     */
    ContactGroup getGroup(String groupName);

    /**
     * Returns the contacts of the group.
     *
     * @return the contacts
     */
    Iterator<Contact> contacts();

    /**
     * Returns the number of contacts.
     *
     * @return the number
     */
    int countContacts();

    /**
     * Returns a contact by its address.
     *
     * @param id the address
     * @return the contact, or null
     */
    Contact getContact(String id);

    /**
     * Whether the group can hold subgroups.
     *
     * @return whether it can
     */
    boolean canContainSubgroups();

    /**
     * Returns the group's name.
     *
     * @return the name
     */
    String getGroupName();

    /**
     * Returns the group's provider.
     *
     * @return the provider
     */
    ProtocolProviderService getProtocolProvider();

    /**
     * Returns the parent group.
     *
     * @return the parent, or null for the root
     */
    ContactGroup getParentContactGroup();

    /**
     * Whether the group is stored.
     *
     * @return whether it is
     */
    boolean isPersistent();

    /**
     * Returns the group's unique ID.
     *
     * @return the ID
     */
    String getUID();

    /**
     * Whether the group has been confirmed by the server.
     *
     * @return whether it has
     */
    boolean isResolved();

    /**
     * Returns data the provider needs to recreate the group.
     *
     * @return the data, may be null
     */
    String getPersistentData();
}
