package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told of the subscriptions to contacts: contacts added to, removed from,
 * moved in and confirmed on the contact list, and changes of their
 * properties.
 */
public interface SubscriptionListener
    extends EventListener
{
    /**
     * A subscription was created.
     *
     * @param evt the event
     */
    void subscriptionCreated(SubscriptionEvent evt);

    /**
     * A subscription failed.
     *
     * @param evt the event
     */
    void subscriptionFailed(SubscriptionEvent evt);

    /**
     * A subscription was removed.
     *
     * @param evt the event
     */
    void subscriptionRemoved(SubscriptionEvent evt);

    /**
     * A contact moved to another group.
     *
     * @param evt the event
     */
    void subscriptionMoved(SubscriptionMovedEvent evt);

    /**
     * A subscription was confirmed by the server.
     *
     * @param evt the event
     */
    void subscriptionResolved(SubscriptionEvent evt);

    /**
     * A property of a contact changed.
     *
     * @param evt the event
     */
    void contactModified(ContactPropertyChangeEvent evt);
}
