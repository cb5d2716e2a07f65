package net.java.dalvinix.communicator.service.globaldisplaydetails.event;

import java.util.EventListener;

/**
 * Told when the user's name or avatar changes.
 */
public interface GlobalDisplayDetailsListener
    extends EventListener
{
    /**
     * The user's name changed.
     *
     * @param event the event
     */
    void globalDisplayNameChanged(GlobalDisplayNameChangeEvent event);

    /**
     * The user's avatar changed.
     *
     * @param event the event
     */
    void globalDisplayAvatarChanged(GlobalAvatarChangeEvent event);
}
