package net.java.dalvinix.communicator.service.protocol;

/**
 * Sends and receives typing notifications.
 */
public interface OperationSetTypingNotifications
    extends OperationSet
{
    /**
     * The typing states.
     */
    enum TypingState
    {
        /** Not known. */
        UNKNOWN,

        /** Typing. */
        TYPING,

        /** Stopped typing for a while. */
        PAUSED,

        /** Not typing. */
        NOT_TYPING
    }

    /**
     * Sends our typing state to a contact.
     *
     * @param to the contact
     * @param typingState the state
     */
    void sendTypingNotification(Contact to, TypingState typingState);

    /**
     * Adds a listener for the typing states contacts send.
     *
     * @param listener the listener
     */
    void addTypingNotificationsListener(
        net.java.dalvinix.communicator.service.protocol.event.TypingNotificationsListener listener);

    /**
     * Removes a listener.
     *
     * @param listener the listener
     */
    void removeTypingNotificationsListener(
        net.java.dalvinix.communicator.service.protocol.event.TypingNotificationsListener listener);
}
