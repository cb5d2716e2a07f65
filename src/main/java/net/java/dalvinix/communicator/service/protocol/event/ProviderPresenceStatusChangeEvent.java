package net.java.dalvinix.communicator.service.protocol.event;

import java.beans.PropertyChangeEvent;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * The presence status of the account changed.
 */
public class ProviderPresenceStatusChangeEvent
    extends PropertyChangeEvent
{
    private static final long serialVersionUID = 0L;

    /**
     * Creates an event.
     *
     * @param source the provider
     * @param oldValue the status before
     * @param newValue the status now
     */
    public ProviderPresenceStatusChangeEvent(ProtocolProviderService source,
                                             PresenceStatus oldValue,
                                             PresenceStatus newValue)
    {
        super(source, ProviderPresenceStatusChangeEvent.class.getName(), oldValue, newValue);
    }

    /**
     * Returns the provider whose status changed.
     *
     * @return the provider
     */
    public ProtocolProviderService getProvider()
    {
        return (ProtocolProviderService) getSource();
    }

    /**
     * Returns the status before the change.
     *
     * @return the old status
     */
    public PresenceStatus getOldStatus()
    {
        return (PresenceStatus) getOldValue();
    }

    /**
     * Returns the status after the change.
     *
     * @return the new status
     */
    public PresenceStatus getNewStatus()
    {
        return (PresenceStatus) getNewValue();
    }
}
