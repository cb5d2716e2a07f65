package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told when the presence status of the account changes.
 */
public interface ProviderPresenceStatusListener
    extends EventListener
{
    /**
     * Called when the account's status changes.
     *
     * @param evt the change
     */
    void providerStatusChanged(ProviderPresenceStatusChangeEvent evt);

    /**
     * Called when the account's status message changes.
     *
     * @param evt the change
     */
    void providerStatusMessageChanged(java.beans.PropertyChangeEvent evt);
}
