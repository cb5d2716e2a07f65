package net.java.dalvinix.communicator.impl.protocol.jabber;

import net.java.dalvinix.communicator.service.protocol.*;

import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;

/**
 * A member (occupant) of a chat room.
 */
public class ChatRoomMemberJabberImpl
    implements ChatRoomMember
{
    private final ChatRoomJabberImpl chatRoom;

    /** The member's nickname in the room. */
    private final String nickname;

    /** The member's bare JID, or null where the room hides it. */
    private final String address;

    private final ChatRoomMemberRole role;

    /**
     * @param chatRoom the room
     * @param nickname the member's nickname
     * @param address the member's bare JID, or null
     * @param role the member's role
     */
    public ChatRoomMemberJabberImpl(ChatRoomJabberImpl chatRoom, String nickname,
                                    String address, ChatRoomMemberRole role)
    {
        this.chatRoom = chatRoom;
        this.nickname = nickname;
        this.address = address;
        this.role = role;
    }

    /**
     * @param affiliation an occupant's affiliation
     * @param role its role
     * @return the member role they make
     */
    static ChatRoomMemberRole roleOf(MUCAffiliation affiliation, MUCRole role)
    {
        if (affiliation == MUCAffiliation.owner)
            return ChatRoomMemberRole.OWNER;
        if (affiliation == MUCAffiliation.admin)
            return ChatRoomMemberRole.ADMINISTRATOR;
        if (affiliation == MUCAffiliation.outcast)
            return ChatRoomMemberRole.OUTCAST;
        if (role == MUCRole.moderator)
            return ChatRoomMemberRole.MODERATOR;
        if (role == MUCRole.visitor)
            return ChatRoomMemberRole.SILENT_MEMBER;
        return affiliation == MUCAffiliation.member
            ? ChatRoomMemberRole.MEMBER : ChatRoomMemberRole.GUEST;
    }

    @Override
    public ChatRoom getChatRoom()
    {
        return chatRoom;
    }

    @Override
    public String getContactAddressAsString()
    {
        return address != null ? address : nickname;
    }

    @Override
    public String getContactAddress()
    {
        return getContactAddressAsString();
    }

    @Override
    public String getName()
    {
        return nickname;
    }

    @Override
    public Contact getContact()
    {
        if (address == null)
            return null;
        return chatRoom.getOpSetMuc().findContact(address);
    }

    @Override
    public ChatRoomMemberRole getRole()
    {
        return role;
    }

    @Override
    public String toString()
    {
        return "ChatRoomMemberJabberImpl[" + nickname + "]";
    }
}
