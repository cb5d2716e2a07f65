package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told when an account's credit changes.
 */
public interface CreditChangeListener
    extends EventListener
{
    /**
     * @param evt the new credit
     */
    void creditChanged(CreditChangeEvent evt);
}
