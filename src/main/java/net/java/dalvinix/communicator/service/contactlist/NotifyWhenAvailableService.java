package net.java.dalvinix.communicator.service.contactlist;

import javax.swing.event.ChangeListener;

import net.java.dalvinix.communicator.service.protocol.Contact;

/**
 * Tells the user when watched contacts become available.
 */
public interface NotifyWhenAvailableService
{
    /**
     * Starts watching a contact.
     *
     * @param contact the contact
     */
    void startWatchingContact(Contact contact);

    /**
     * Stops watching a contact.
     *
     * @param contact the contact
     */
    void stopWatchingContact(Contact contact);

    /**
     * Whether a contact is being watched.
     *
     * @param contact the contact
     * @return whether it is
     */
    boolean isContactBeingWatched(Contact contact);

    /**
     * Adds a listener told when the set of watched contacts changes.
     *
     * @param listener the listener
     */
    void addWatchingStateListener(ChangeListener listener);
}
