package net.java.dalvinix.communicator.impl.gui.main.chat;

/**
 * Opens, finds and closes the chat windows. Its members come with the chat
 * windows.
 */
public class ChatWindowManager
{
}
