package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told of the events of the {@link net.java.dalvinix.communicator.service.protocol.AccountManager}.
 */
public interface AccountManagerListener
    extends EventListener
{
    /**
     * Called when the account manager has an event.
     *
     * @param event the event
     */
    void handleAccountManagerEvent(AccountManagerEvent event);
}
