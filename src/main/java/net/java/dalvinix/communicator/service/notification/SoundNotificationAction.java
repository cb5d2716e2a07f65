package net.java.dalvinix.communicator.service.notification;

/**
 * A notification action that plays a sound.
 */
public class SoundNotificationAction
    extends NotificationAction
{
    /** The kind of this action. */
    public static final String ACTION_SOUND = "SoundAction";

    /**
     * Which ringtone a sound uses, by where the caller is from.
     */
    public enum BgTag
    {
        /** The caller is in the user's business group. */
        BG_TAG_INTERNAL,

        /** Any other caller. */
        BG_TAG_GENERIC
    }

    /** The sound file. */
    private final String soundFileDescriptor;

    /**
     * Creates an action.
     *
     * @param soundFileDescriptor the sound file
     */
    public SoundNotificationAction(String soundFileDescriptor)
    {
        super(ACTION_SOUND);
        this.soundFileDescriptor = soundFileDescriptor;
    }

    /**
     * Returns the sound file.
     *
     * @return the sound file
     */
    public String getDescriptor()
    {
        return soundFileDescriptor;
    }
}
