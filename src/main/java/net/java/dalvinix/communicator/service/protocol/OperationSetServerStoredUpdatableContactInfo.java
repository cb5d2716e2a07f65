package net.java.dalvinix.communicator.service.protocol;

import java.util.ArrayList;

import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;

/**
 * Contact details that can be changed on the server.
 */
public interface OperationSetServerStoredUpdatableContactInfo
    extends OperationSetServerStoredContactInfo
{
    /**
     * Told how an update of a contact's details ended.
     */
    interface ContactUpdateResultListener
    {
        /**
         * The update succeeded.
         */
        void updateSucceeded();

        /**
         * The update failed.
         *
         * @param badNetwork whether it failed because of the network
         */
        void updateFailed(boolean badNetwork);
    }

    /**
     * Replaces the details of a contact on the server.
     *
     * @param contact the contact
     * @param details the new details
     * @param listener told how the update ends
     */
    void setDetailsForContact(Contact contact,
                              ArrayList<GenericDetail> details,
                              ContactUpdateResultListener listener);
}
