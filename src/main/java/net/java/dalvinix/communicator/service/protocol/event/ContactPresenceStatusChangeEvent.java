package net.java.dalvinix.communicator.service.protocol.event;

import java.beans.PropertyChangeEvent;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * The presence status of a contact changed.
 */
public class ContactPresenceStatusChangeEvent
    extends PropertyChangeEvent
{
    private static final long serialVersionUID = 0L;

    /** The provider of the contact. */
    private final ProtocolProviderService sourceProvider;

    /** The group of the contact. */
    private final ContactGroup parentGroup;

    /**
     * Creates an event.
     *
     * @param source the contact
     * @param sourceProvider the provider of the contact
     * @param parentGroup the group of the contact
     * @param oldValue the status before
     * @param newValue the status now
     */
    public ContactPresenceStatusChangeEvent(Contact source,
                                            ProtocolProviderService sourceProvider,
                                            ContactGroup parentGroup,
                                            PresenceStatus oldValue,
                                            PresenceStatus newValue)
    {
        super(source, ContactPresenceStatusChangeEvent.class.getName(), oldValue, newValue);
        this.sourceProvider = sourceProvider;
        this.parentGroup = parentGroup;
    }

    /**
     * Returns the contact whose status changed.
     *
     * @return the contact
     */
    public Contact getSourceContact()
    {
        return (Contact) getSource();
    }

    /**
     * Returns the provider of the contact.
     *
     * @return the provider
     */
    public ProtocolProviderService getSourceProvider()
    {
        return sourceProvider;
    }

    /**
     * Returns the group of the contact.
     *
     * @return the group
     */
    public ContactGroup getParentGroup()
    {
        return parentGroup;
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

    @Override
    public String toString()
    {
        return "ContactPresenceStatusChangeEvent[" + getOldStatus() + " -> " + getNewStatus() + "]";
    }
}
