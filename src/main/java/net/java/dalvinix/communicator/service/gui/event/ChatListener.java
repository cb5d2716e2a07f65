package net.java.dalvinix.communicator.service.gui.event;

import net.java.dalvinix.communicator.service.gui.Chat;

/**
 * Told when chats are created and closed.
 */
public interface ChatListener
{
    /**
     * A chat was created.
     *
     * @param chat the chat
     */
    void chatCreated(Chat chat);

    /**
     * A chat was closed.
     *
     * @param chat the chat
     */
    void chatClosed(Chat chat);
}
