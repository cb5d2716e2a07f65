package net.java.dalvinix.communicator.service.protocol;

/**
 * The configuration form of a chat room.
 */
public interface ChatRoomConfigurationForm
{
}
