package net.java.dalvinix.communicator.impl.gui.main.chat;

import java.awt.Window;

/**
 * What holds chat panels: the chat window.
 */
public interface ChatContainer
{
    /**
     * @return the window that shows the chats
     */
    Window getFrame();

    /**
     * Shows a chat panel in this container and makes it the current one.
     *
     * @param chatPanel the chat panel
     */
    void setCurrentChat(ChatPanel chatPanel);

    /**
     * @return the chat panel shown, or null
     */
    ChatPanel getCurrentChat();

    /**
     * Sets the title shown for a chat panel.
     *
     * @param chatPanel the chat panel
     * @param title the title
     */
    void setChatTitle(ChatPanel chatPanel, String title);
}
