package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A group of the server-stored contact list was created, removed, renamed or
 * resolved.
 */
public class ServerStoredGroupEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** The group was created. */
    public static final int GROUP_CREATED_EVENT = 1;

    /** The group was removed. */
    public static final int GROUP_REMOVED_EVENT = 2;

    /** The group was renamed. */
    public static final int GROUP_RENAMED_EVENT = 3;

    /** The group was confirmed by the server. */
    public static final int GROUP_RESOLVED_EVENT = 4;

    private final int eventID;

    private final ContactGroup parentGroup;

    private final ProtocolProviderService sourceProvider;

    private final OperationSetPersistentPresence parentOperationSet;

    /**
     * Creates an event.
     *
     * @param sourceGroup the group
     * @param eventID one of the GROUP_ constants
     * @param parentGroup the parent of the group
     * @param sourceProvider the provider of the group
     * @param opSet the operation set the group belongs to
     */
    public ServerStoredGroupEvent(ContactGroup sourceGroup,
                                  int eventID,
                                  ContactGroup parentGroup,
                                  ProtocolProviderService sourceProvider,
                                  OperationSetPersistentPresence opSet)
    {
        super(sourceGroup);
        this.eventID = eventID;
        this.parentGroup = parentGroup;
        this.sourceProvider = sourceProvider;
        this.parentOperationSet = opSet;
    }

    /**
     * Returns the group.
     *
     * @return the group
     */
    public ContactGroup getSourceGroup()
    {
        return (ContactGroup) getSource();
    }

    /**
     * Returns the kind of the event.
     *
     * @return one of the GROUP_ constants
     */
    public int getEventID()
    {
        return eventID;
    }

    /**
     * Returns the parent of the group.
     *
     * @return the parent
     */
    public ContactGroup getParentGroup()
    {
        return parentGroup;
    }

    /**
     * Returns the provider of the group.
     *
     * @return the provider
     */
    public ProtocolProviderService getSourceProvider()
    {
        return sourceProvider;
    }

    /**
     * Returns the operation set the group belongs to.
     *
     * @return the operation set
     */
    public OperationSetPersistentPresence getParentOperationSet()
    {
        return parentOperationSet;
    }
}
