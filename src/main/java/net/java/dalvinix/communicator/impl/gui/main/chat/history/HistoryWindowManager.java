package net.java.dalvinix.communicator.impl.gui.main.chat.history;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Opens the chat history windows: one per meta contact, SMS number or chat
 * room, brought to the front if already open.
 */
public class HistoryWindowManager
{
    /**
     * The open history windows, by what their history is with.
     */
    private final Map<Object, HistoryWindow> historyWindows = new HashMap<>();

    /**
     * Shows the history of a chat, on the event thread.
     *
     * @param descriptor what the chat is with: a meta contact, an SMS number
     * or a chat room
     */
    public void displayHistory(Object descriptor)
    {
        SwingUtilities.invokeLater(() ->
        {
            HistoryWindow window = getHistoryWindow(descriptor);
            window.setVisible(true);
            window.toFront();
        });
    }

    /**
     * @param descriptor what the chat is with
     * @return its open history window, or a new one
     */
    private synchronized HistoryWindow getHistoryWindow(Object descriptor)
    {
        HistoryWindow window = historyWindows.get(descriptor);
        if (window == null)
        {
            window = new HistoryWindow(descriptor, this);
            historyWindows.put(descriptor, window);
        }
        return window;
    }

    /**
     * Forgets a history window that closed.
     *
     * @param descriptor what its history is with
     */
    synchronized void removeHistoryWindow(Object descriptor)
    {
        historyWindows.remove(descriptor);
    }
}
