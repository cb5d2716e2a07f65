package net.java.dalvinix.communicator.impl.gui.main.chat.conference;

/**
 * Follows the user's group chats (chat rooms). Its members come with the chat
 * windows.
 */
public class ConferenceChatManager
{
}
