package net.java.dalvinix.communicator.service.protocol;

/**
 * The state of the subscriptions to contacts.
 */
public interface OperationSetExtendedAuthorizations
    extends OperationSet
{
    /**
     * The states of a subscription.
     */
    enum SubscriptionStatus
    {
        /** Subscribed. */
        Subscribed,

        /** Not subscribed. */
        NotSubscribed,

        /** Waiting for the contact to accept. */
        SubscriptionPending
    }

    /**
     * Returns the state of the subscription to a contact.
     *
     * @param contact the contact
     * @return the state, or null if it is not known
     */
    SubscriptionStatus getSubscriptionStatus(Contact contact);
}
