package net.java.dalvinix.communicator.service.contactsource;

/**
 * Told of the results of a contact query.
 */
public interface ContactQueryListener
{
    /**
     * A contact was found.
     *
     * @param event the event
     */
    void contactReceived(ContactReceivedEvent event);

    /**
     * A contact found before was removed.
     *
     * @param event the event
     */
    void contactRemoved(ContactRemovedEvent event);

    /**
     * A contact found before changed.
     *
     * @param event the event
     */
    void contactChanged(ContactChangedEvent event);

    /**
     * The status of the query changed.
     *
     * @param event the event
     */
    void queryStatusChanged(ContactQueryStatusEvent event);
}
