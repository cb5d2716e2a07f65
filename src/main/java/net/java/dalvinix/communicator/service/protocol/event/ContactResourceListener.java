package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told when the resources of a contact change.
 */
public interface ContactResourceListener
    extends EventListener
{
    /**
     * A resource was added.
     *
     * @param event the event
     */
    void contactResourceAdded(ContactResourceEvent event);

    /**
     * A resource was removed.
     *
     * @param event the event
     */
    void contactResourceRemoved(ContactResourceEvent event);

    /**
     * A resource was changed.
     *
     * @param event the event
     */
    void contactResourceModified(ContactResourceEvent event);
}
