package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told when the user joins or leaves a chat room.
 */
public interface LocalUserChatRoomPresenceListener
    extends EventListener
{
    /**
     * The user joined or left a chat room.
     *
     * @param evt the event
     */
    void localUserPresenceChanged(LocalUserChatRoomPresenceChangeEvent evt);
}
