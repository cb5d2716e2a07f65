package net.java.dalvinix.communicator.service.notification;

import java.util.Map;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * Shows notifications (popups, sounds...) for the events of the program:
 * each event type has actions, each action kind is carried out by its
 * handler.
 */
public interface NotificationService
{
    /** The key in a notification's extras of the sound's background tag. */
    String NOTIFICATION_SOUND_BG_TAG_EXTRA = "NotificationService.soundBgTag";

    /**
     * Fires the notification of an event type.
     *
     * @param eventType the event type
     * @param messageTitle the title
     * @param message the message
     * @param icon the icon, may be null
     * @return the notification, or null if the event has no actions
     */
    NotificationData fireNotification(String eventType, String messageTitle,
                                      String message, BufferedImageFuture icon);

    /**
     * Fires the notification of an event type, with extra data.
     *
     * @param eventType the event type
     * @param messageTitle the title
     * @param message the message
     * @param icon the icon, may be null
     * @param extras the extra data (e.g. {@link #NOTIFICATION_SOUND_BG_TAG_EXTRA})
     * @return the notification, or null if the event has no actions
     */
    NotificationData fireNotification(String eventType, String messageTitle,
                                      String message, BufferedImageFuture icon,
                                      Map<String, Object> extras);

    /**
     * Stops a notification (e.g. a looping sound).
     *
     * @param data the notification
     */
    void stopNotification(NotificationData data);

    /**
     * Registers the default action of an event type.
     *
     * @param eventType the event type
     * @param action the action
     */
    void registerDefaultNotificationForEvent(String eventType, NotificationAction action);

    /**
     * Returns the handlers of an action kind.
     *
     * @param actionType the action kind, e.g. "SoundAction"
     * @return the handlers
     */
    Iterable<NotificationHandler> getActionHandlers(String actionType);
}
