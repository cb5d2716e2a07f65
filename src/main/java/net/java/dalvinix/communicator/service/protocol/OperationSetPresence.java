package net.java.dalvinix.communicator.service.protocol;

import java.util.Iterator;

import net.java.dalvinix.communicator.service.protocol.event.*;

/**
 * Publishes the account's presence and follows the presence of contacts.
 */
public interface OperationSetPresence
    extends OperationSet
{
    /**
     * Returns the account's presence status.
     *
     * @return the status
     */
    PresenceStatus getPresenceStatus();

    /**
     * Publishes a presence status.
     *
     * @param status the status
     * @param statusMessage the status message, may be null
     * @throws IllegalArgumentException if the status is not supported
     * @throws IllegalStateException if the provider is not registered
     * @throws OperationFailedException if publishing fails
     */
    void publishPresenceStatus(PresenceStatus status, String statusMessage)
        throws IllegalArgumentException, IllegalStateException, OperationFailedException;

    /**
     * Returns the statuses the account can publish.
     *
     * @return the statuses
     */
    Iterator<PresenceStatus> getSupportedStatusSet();

    /**
     * Asks the server for a contact's status.
     *
     * @param contactIdentifier the contact's address
     * @return the status
     * @throws IllegalArgumentException if the address is not valid
     * @throws IllegalStateException if the provider is not registered
     * @throws OperationFailedException if the query fails
     */
    PresenceStatus queryContactStatus(String contactIdentifier)
        throws IllegalArgumentException, IllegalStateException, OperationFailedException;

    /**
     * Finds a contact by its address.
     *
     * @param contactID the address
     * @return the contact, or null
     */
    Contact findContactByID(String contactID);

    /**
     * Sets the handler of subscription requests.
     *
     * @param handler the handler
     */
    void setAuthorizationHandler(AuthorizationHandler handler);

    /**
     * Returns the account's current status message.
     *
     * @return the message, may be null
     */
    String getCurrentStatusMessage();

    /**
     * Subscribes to a contact's presence, adding it to the contact list.
     *
     * @param contactIdentifier the contact's address
     * @throws IllegalArgumentException if the address is not valid
     * @throws IllegalStateException if the provider is not registered
     * @throws OperationFailedException if subscribing fails
     */
    void subscribe(String contactIdentifier)
        throws IllegalArgumentException, IllegalStateException, OperationFailedException;

    /**
     * Unsubscribes from a contact's presence, removing it from the list.
     *
     * @param contact the contact
     * @throws IllegalArgumentException if the contact is not valid
     * @throws IllegalStateException if the provider is not registered
     * @throws OperationFailedException if unsubscribing fails
     */
    void unsubscribe(Contact contact)
        throws IllegalArgumentException, IllegalStateException, OperationFailedException;

    /**
     * Creates a contact that the server has not confirmed yet.
     *
     * @param address the address
     * @param persistentData the contact's stored data
     * @return the contact
     */
    Contact createUnresolvedContact(String address, String persistentData);

    /**
     * Adds a listener for contacts' status changes.
     *
     * @param listener the listener
     */
    void addContactPresenceStatusListener(ContactPresenceStatusListener listener);

    /**
     * Removes a listener for contacts' status changes.
     *
     * @param listener the listener
     */
    void removeContactPresenceStatusListener(ContactPresenceStatusListener listener);

    /**
     * Adds a listener for the account's status changes.
     *
     * @param listener the listener
     */
    void addProviderPresenceStatusListener(ProviderPresenceStatusListener listener);

    /**
     * Removes a listener for the account's status changes.
     *
     * @param listener the listener
     */
    void removeProviderPresenceStatusListener(ProviderPresenceStatusListener listener);

    /**
     * Adds a listener for subscriptions.
     *
     * @param listener the listener
     */
    void addSubscriptionListener(SubscriptionListener listener);

    /**
     * Removes a listener for subscriptions.
     *
     * @param listener the listener
     */
    void removeSubscriptionListener(SubscriptionListener listener);
}
