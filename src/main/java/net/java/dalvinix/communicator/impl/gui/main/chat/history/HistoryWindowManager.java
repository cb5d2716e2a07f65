package net.java.dalvinix.communicator.impl.gui.main.chat.history;

/**
 * Opens the chat history windows. Its members come with the chat windows.
 */
public class HistoryWindowManager
{
}
