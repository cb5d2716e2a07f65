package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told when a property of a chat room changes.
 */
public interface ChatRoomPropertyChangeListener
    extends EventListener
{
    /**
     * A property of a chat room changed.
     *
     * @param evt the event
     */
    void chatRoomPropertyChanged(ChatRoomPropertyChangeEvent evt);
}
