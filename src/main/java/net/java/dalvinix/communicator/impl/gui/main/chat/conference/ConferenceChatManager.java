package net.java.dalvinix.communicator.impl.gui.main.chat.conference;

/**
 * Manages the group chats (chat rooms) of the GUI. Its members come with the
 * group chat windows.
 */
public class ConferenceChatManager
{
}
