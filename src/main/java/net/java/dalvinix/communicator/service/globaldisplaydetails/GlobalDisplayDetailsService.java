package net.java.dalvinix.communicator.service.globaldisplaydetails;

import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayDetailsListener;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * The user's own name and avatar, as shown in the GUI and sent to others.
 */
public interface GlobalDisplayDetailsService
{
    /**
     * Returns the user's name.
     *
     * @return the name, may be empty
     */
    String getGlobalDisplayName();

    /**
     * Returns the user's name, or the user's number if there is no name.
     *
     * @return the name or number
     */
    String getGlobalDisplayNameOrNumber();

    /**
     * Returns the user's avatar.
     *
     * @return the avatar, may be null
     */
    BufferedImageFuture getGlobalDisplayAvatar();

    /**
     * Adds a listener for the user's name and avatar.
     *
     * @param listener the listener
     */
    void addGlobalDisplayDetailsListener(GlobalDisplayDetailsListener listener);

    /**
     * Removes a listener for the user's name and avatar.
     *
     * @param listener the listener
     */
    void removeGlobalDisplayDetailsListener(GlobalDisplayDetailsListener listener);
}
