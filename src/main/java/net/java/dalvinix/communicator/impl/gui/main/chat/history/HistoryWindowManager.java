package net.java.dalvinix.communicator.impl.gui.main.chat.history;

/**
 * Manages the chat history windows of the GUI. Its members come with the
 * history windows.
 */
public class HistoryWindowManager
{
}
