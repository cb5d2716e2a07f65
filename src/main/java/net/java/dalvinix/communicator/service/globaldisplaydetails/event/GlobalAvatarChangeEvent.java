package net.java.dalvinix.communicator.service.globaldisplaydetails.event;

import java.util.EventObject;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * The user's avatar changed.
 */
public class GlobalAvatarChangeEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** The new avatar. */
    private final BufferedImageFuture newAvatar;

    /**
     * Creates an event.
     *
     * @param source the service whose avatar changed
     * @param newAvatar the new avatar
     */
    public GlobalAvatarChangeEvent(Object source, BufferedImageFuture newAvatar)
    {
        super(source);
        this.newAvatar = newAvatar;
    }

    /**
     * Returns the new avatar.
     *
     * @return the avatar
     */
    public BufferedImageFuture getNewAvatar()
    {
        return newAvatar;
    }
}
