package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told when the presence status of a contact changes.
 */
public interface ContactPresenceStatusListener
    extends EventListener
{
    /**
     * Called when a contact's status changes.
     *
     * @param evt the change
     */
    void contactPresenceStatusChanged(ContactPresenceStatusChangeEvent evt);
}
