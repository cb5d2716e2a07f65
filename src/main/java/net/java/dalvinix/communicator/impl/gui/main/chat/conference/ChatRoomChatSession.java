/*
 * Describes a group chat held in a chat room. Its transport sends through the room rather than to
 * one contact, using the provider's basic messaging only to build the message. The chat's name is
 * the room's subject, falling back to the room's identifier. The participant list is rebuilt from
 * the room's members on each call. Typing notifications are not sent to the room.
 */
package net.java.dalvinix.communicator.impl.gui.main.chat.conference;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.impl.gui.main.chat.ChatContact;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatSession;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatTransport;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications.TypingState;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

/**
 * A group chat: the members of a chat room, reached through the room.
 */
public class ChatRoomChatSession
    extends ChatSession
{
    /**
     * The chat room the chat is in.
     */
    private final ChatRoom chatRoom;

    /**
     * @param chatRoom the chat room the chat is in
     */
    public ChatRoomChatSession(final ChatRoom chatRoom)
    {
        this.chatRoom = chatRoom;
        // Set once here; the anonymous transport reads the room on every call, so its name,
        // provider and joined state stay current.
        currentChatTransport = new ChatTransport()
        {
            @Override
            public String getName()
            {
                return chatRoom.getIdentifier();
            }

            @Override
            public ProtocolProviderService getProtocolProvider()
            {
                return chatRoom.getParentProvider();
            }

            @Override
            public boolean allowsInstantMessage()
            {
                // Messages may be sent only while the user is in the room.
                return chatRoom.isJoined();
            }

            /**
             * Sends the message to the room; the room reports it delivered.
             */
            @Override
            public void sendInstantMessage(String message)
            {
                // The provider's messaging serves only to build the message; the room itself sends
                // it.
                OperationSetBasicInstantMessaging im = getProtocolProvider()
                    .getOperationSet(OperationSetBasicInstantMessaging.class);
                if (im == null)
                {
                    throw new IllegalStateException("No messaging for " + getName());
                }
                try
                {
                    chatRoom.sendMessage(im.createMessage(message), true);
                }
                catch (OperationFailedException e)
                {
                    // A failed send is rethrown unchecked, with the room identifier and the cause,
                    // so callers get the same exception type as when messaging is missing.
                    throw new IllegalStateException("Failed to send to " + getName(), e);
                }
            }

            /**
             * Chat rooms carry no typing notifications.
             */
            @Override
            public void sendTypingNotification(TypingState typingState)
            {
            }
        };
    }

    @Override
    public ChatRoom getDescriptor()
    {
        return chatRoom;
    }

    /**
     * @return the room's subject, else its ID
     */
    @Override
    public String getChatName()
    {
        String subject = chatRoom.getSubject();
        // A null or empty subject gives the identifier; a subject of "Team" gives "Team".
        return subject == null || subject.isEmpty() ? chatRoom.getIdentifier() : subject;
    }

    /**
     * @return the members of the room, by name
     */
    @Override
    public List<ChatContact<?>> getParticipants()
    {
        List<ChatContact<?>> participants = new ArrayList<>();
        // The members are read at call time into a new list, so someone who joins later appears
        // only on the next call.
        for (ChatRoomMember member : chatRoom.getMembers())
        {
            participants.add(new ChatContact<>(member, member.getName()));
        }
        return participants;
    }
}
