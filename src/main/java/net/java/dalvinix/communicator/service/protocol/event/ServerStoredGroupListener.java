package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told of the changes of the server-stored groups.
 */
public interface ServerStoredGroupListener
    extends EventListener
{
    /**
     * A group was created.
     *
     * @param evt the event
     */
    void groupCreated(ServerStoredGroupEvent evt);

    /**
     * A group was removed.
     *
     * @param evt the event
     */
    void groupRemoved(ServerStoredGroupEvent evt);

    /**
     * A group was renamed.
     *
     * @param evt the event
     */
    void groupNameChanged(ServerStoredGroupEvent evt);

    /**
     * A group was confirmed by the server.
     *
     * @param evt the event
     */
    void groupResolved(ServerStoredGroupEvent evt);
}
