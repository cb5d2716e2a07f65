package net.java.dalvinix.communicator.service.protocol;

/**
 * A member of a chat room.
 */
public interface ChatRoomMember
{
    /**
     * Returns the chat room.
     *
     * @return the chat room
     */
    ChatRoom getChatRoom();

    /**
     * Returns the address of the member.
     *
     * @return the address
     */
    String getContactAddressAsString();

    /**
     * Returns the address of the member.
     *
     * @return the address
     */
    String getContactAddress();

    /**
     * Returns the name of the member in the room.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the contact of the member, if known.
     *
     * @return the contact, or null
     */
    Contact getContact();

    /**
     * Returns the role of the member.
     *
     * @return the role
     */
    ChatRoomMemberRole getRole();
}
