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
}
