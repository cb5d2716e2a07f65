package net.java.dalvinix.communicator.impl.gui.main.chat;

import java.util.List;

/**
 * What a chat panel talks to: the other side (a meta contact, an SMS number)
 * and the transport that reaches it.
 */
public abstract class ChatSession
{
    /**
     * The transport messages currently go through, or null.
     */
    protected ChatTransport currentChatTransport;

    /**
     * @return what the chat is with (a meta contact, an SMS number)
     */
    public abstract Object getDescriptor();

    /**
     * @return the name shown for the chat
     */
    public abstract String getChatName();

    /**
     * @return the participants of the chat (other than the user)
     */
    public abstract List<ChatContact<?>> getParticipants();

    /**
     * @return the transport messages currently go through, or null where
     * the other side can't be reached
     */
    public ChatTransport getCurrentChatTransport()
    {
        return currentChatTransport;
    }

    /**
     * Releases what the session holds when its chat closes.
     */
    public void dispose()
    {
        currentChatTransport = null;
    }
}
