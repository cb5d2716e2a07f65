package net.java.dalvinix.communicator.impl.gui.main.chat;

import java.awt.Window;

/**
 * The chat container corresponding to a <tt>ChatWindow</tt>.
 *
 */
public interface ChatConversationContainer
{
    /**
     * Returns the container <tt>Window</tt>.
     * @return the container <tt>Window</tt>
     */
    public Window getConversationContainerWindow();

    /**
     * Adds a typing notification message to the current conversation content.
     *
     * @param contactName the name of the contact to which the typing
     * notification is about
     * @param typingState the typing state
     */
    public void addTypingNotification(String contactName, boolean typingState);

    /**
     * Returns the current <tt>ChatSession</tt>.
     * @return the current <tt>ChatSession</tt>
     */
    public ChatSession getChatSession();
}
