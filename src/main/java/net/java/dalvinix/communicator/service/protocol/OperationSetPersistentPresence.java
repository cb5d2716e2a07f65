package net.java.dalvinix.communicator.service.protocol;

import java.util.Iterator;

import net.java.dalvinix.communicator.service.protocol.event.*;

/**
 * Presence with a contact list stored on the server (or by the provider).
 */
public interface OperationSetPersistentPresence
    extends OperationSetPresence
{
    /**
     * Subscribes to a contact, adding it to a group.
     *
     * @param parent the group
     * @param contactIdentifier the contact's address
     * @throws IllegalArgumentException if the address is not valid
     * @throws IllegalStateException if the provider is not registered
     * @throws OperationFailedException if subscribing fails
     */
    void subscribe(ContactGroup parent, String contactIdentifier)
        throws IllegalArgumentException, IllegalStateException, OperationFailedException;

    /**
     * Whether a contact can be unsubscribed from (removed).
     *
     * @param contact the contact
     * @return whether it can
     */
    boolean unsubscribeSupported(Contact contact);

    /**
     * Creates a group on the server.
     *
     * @param parent the parent group
     * @param groupName the name
     * @throws OperationFailedException if it fails
     */
    void createServerStoredContactGroup(ContactGroup parent, String groupName)
        throws OperationFailedException;

    /**
     * Removes a group from the server.
     *
     * @param group the group
     * @throws OperationFailedException if it fails
     */
    void removeServerStoredContactGroup(ContactGroup group)
        throws OperationFailedException;

    /**
     * Renames a group on the server.
     *
     * @param group the group
     * @param newName the new name
     */
    void renameServerStoredContactGroup(ContactGroup group, String newName);

    /**
     * Moves a contact to another group.
     *
     * @param contactToMove the contact
     * @param newParent the group
     * @throws OperationFailedException if it fails
     */
    void moveContactToGroup(Contact contactToMove, ContactGroup newParent)
        throws OperationFailedException;

    /**
     * Returns the root group of the contact list.
     *
     * @return the root group
     */
    ContactGroup getServerStoredContactListRoot();

    /**
     * Creates a contact that the server has not confirmed yet, in a group.
     *
     * @param address the address
     * @param persistentData the contact's stored data
     * @param parentGroup the group
     * @return the contact
     */
    Contact createUnresolvedContact(String address, String persistentData,
                                    ContactGroup parentGroup);

    /**
     * Creates a group that the server has not confirmed yet.
     *
     * @param groupUID the group's ID
     * @param persistentData the group's stored data
     * @param parentGroup the parent group
     * @return the group
     */
    ContactGroup createUnresolvedContactGroup(String groupUID, String persistentData,
                                              ContactGroup parentGroup);

    /**
     * Returns all contacts of the list.
     *
     * @return the contacts
     */
    Iterator<Contact> getAllContacts();

    /**
     * Returns the number of contacts of the list.
     *
     * @return the number
     */
    int numberContacts();

    /**
     * Called once all stored (unresolved) contacts have been created.
     */
    void finishedLoadingUnresolvedContacts();

    /**
     * Whether contacts' addresses are meaningful to the user.
     *
     * @return whether they are
     */
    boolean isAddressDisplayable();

    /**
     * Adds a listener for changes of the server-stored groups.
     *
     * @param listener the listener
     */
    void addServerStoredGroupChangeListener(ServerStoredGroupListener listener);

    /**
     * Removes a listener for changes of the server-stored groups.
     *
     * @param listener the listener
     */
    void removeServerStoredGroupChangeListener(ServerStoredGroupListener listener);
}
