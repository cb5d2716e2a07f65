package net.java.dalvinix.communicator.service.imageloader;

import net.java.dalvinix.communicator.service.resources.ImageID;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * Loads the images of the GUI, caching them.
 */
public interface ImageLoaderService
{
    /** The small chat button. */
    ImageID CHAT_BUTTON_SMALL = new ImageID("service.gui.buttons.CHAT_BUTTON_SMALL");

    /** The small chat button, rolled over. */
    ImageID CHAT_BUTTON_SMALL_ROLLOVER
        = new ImageID("service.gui.buttons.CHAT_BUTTON_SMALL_ROLLOVER");

    /** The small chat button, pressed. */
    ImageID CHAT_BUTTON_SMALL_PRESSED
        = new ImageID("service.gui.buttons.CHAT_BUTTON_SMALL_PRESSED");

    /** The small chat button, disabled. */
    ImageID CHAT_BUTTON_SMALL_DISABLED
        = new ImageID("service.gui.buttons.CHAT_BUTTON_SMALL_DISABLED");

    /** The avatar of a conference. */
    ImageID CONFERENCE_AVATAR = new ImageID("service.gui.CONFERENCE_AVATAR");

    /**
     * Returns an image.
     *
     * @param imageID the identifier of the image
     * @return the image
     */
    BufferedImageFuture getImage(ImageID imageID);

    /**
     * Forgets the images loaded, so that they are loaded again (e.g. after
     * the branding changed).
     */
    void clearCache();
}
