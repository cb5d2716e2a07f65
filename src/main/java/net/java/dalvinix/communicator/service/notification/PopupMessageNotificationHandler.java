package net.java.dalvinix.communicator.service.notification;

/**
 * Shows the popup messages of notifications.
 */
public interface PopupMessageNotificationHandler
    extends NotificationHandler
{
    /**
     * Shows the popup of an action for a notification.
     *
     * @param action the action
     * @param data the notification
     */
    void popupMessage(PopupMessageNotificationAction action, NotificationData data);
}
