package net.java.dalvinix.communicator.service.notification;

/**
 * Plays the sounds of notifications.
 */
public interface SoundNotificationHandler
    extends NotificationHandler
{
    /**
     * Whether notification sounds are muted.
     *
     * @return whether they are
     */
    boolean isMute();

    /**
     * Mutes or unmutes notification sounds.
     *
     * @param isMute whether to mute
     */
    void setMute(boolean isMute);

    /**
     * Plays the sound of an action for a notification (again while the
     * notification's loop condition holds).
     *
     * @param action the action
     * @param data the notification
     */
    void start(SoundNotificationAction action, NotificationData data);

    /**
     * Stops the sounds of a notification.
     *
     * @param data the notification
     */
    void stop(NotificationData data);
}
