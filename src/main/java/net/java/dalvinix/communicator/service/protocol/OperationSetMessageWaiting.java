package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.service.protocol.event.*;

/**
 * Tells of waiting voicemail messages.
 */
public interface OperationSetMessageWaiting
    extends OperationSet
{
    /**
     * Adds a listener for waiting messages.
     *
     * @param listener the listener
     */
    void addMessageWaitingNotificationListener(MessageWaitingListener listener);

    /**
     * Removes a listener for waiting messages.
     *
     * @param listener the listener
     */
    void removeMessageWaitingNotificationListener(MessageWaitingListener listener);

    /**
     * Returns the last notification received.
     *
     * @return the last event, or null
     */
    MessageWaitingEvent getLastMessageWaitingNotification();

    /**
     * Sets the number of waiting messages and tells the listeners.
     *
     * @param totalMessages the number of waiting messages
     */
    void totalMessagesAndFireNotification(int totalMessages);
}
