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
}
