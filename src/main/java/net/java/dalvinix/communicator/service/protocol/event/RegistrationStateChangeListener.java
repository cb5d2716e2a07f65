package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told when a provider's registration state changes.
 */
public interface RegistrationStateChangeListener
    extends EventListener
{
    /**
     * Called when a provider's registration state changes.
     *
     * @param evt the change
     */
    void registrationStateChanged(RegistrationStateChangeEvent evt);
}
