package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A contact moved from one group to another.
 */
public class SubscriptionMovedEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    private final ProtocolProviderService sourceProvider;

    private final ContactGroup oldParent;

    private final ContactGroup newParent;

    /**
     * Creates an event.
     *
     * @param source the contact
     * @param provider the provider of the contact
     * @param oldParent the group before
     * @param newParent the group now
     */
    public SubscriptionMovedEvent(Contact source,
                                  ProtocolProviderService provider,
                                  ContactGroup oldParent,
                                  ContactGroup newParent)
    {
        super(source);
        this.sourceProvider = provider;
        this.oldParent = oldParent;
        this.newParent = newParent;
    }

    /**
     * Returns the contact.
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
     * Returns the group before the move.
     *
     * @return the old group
     */
    public ContactGroup getOldParentGroup()
    {
        return oldParent;
    }

    /**
     * Returns the group after the move.
     *
     * @return the new group
     */
    public ContactGroup getNewParentGroup()
    {
        return newParent;
    }
}
