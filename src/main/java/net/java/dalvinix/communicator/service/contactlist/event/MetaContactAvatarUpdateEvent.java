package net.java.dalvinix.communicator.service.contactlist.event;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * The avatar of a meta contact changed.
 */
public class MetaContactAvatarUpdateEvent
    extends MetaContactPropertyChangeEvent
{
    private static final long serialVersionUID = 0L;

    /**
     * Creates an event.
     *
     * @param source the meta contact
     * @param oldAvatar the avatar before
     * @param newAvatar the avatar now
     */
    public MetaContactAvatarUpdateEvent(MetaContact source, BufferedImageFuture oldAvatar,
                                        BufferedImageFuture newAvatar)
    {
        super(source, META_CONTACT_AVATAR_UPDATE, oldAvatar, newAvatar);
    }

    /**
     * Returns the avatar now.
     *
     * @return the new avatar
     */
    public BufferedImageFuture getNewAvatar()
    {
        return (BufferedImageFuture) getNewValue();
    }
}
