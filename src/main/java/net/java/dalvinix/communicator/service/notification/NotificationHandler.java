package net.java.dalvinix.communicator.service.notification;

/**
 * Carries out the notification actions of one kind.
 */
public interface NotificationHandler
{
    /**
     * Returns the kind of actions handled.
     *
     * @return the kind
     */
    String getActionType();
}
