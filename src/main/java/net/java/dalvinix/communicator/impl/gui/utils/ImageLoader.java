package net.java.dalvinix.communicator.impl.gui.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.resources.ImageID;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Loads the images of the GUI from the resource service by their IDs and
 * keeps them once loaded.
 */
public class ImageLoader
{
    private static final Logger logger = Logger.getLogger(ImageLoader.class);

    /**
     * The blue "add" button of the dashboard.
     */
    public static final ImageID ADD_BUTTON_BLUE =
        new ImageID("service.gui.buttons.ADD_BUTTON_BLUE");

    /**
     * The drop-down arrow of a combo box.
     */
    public static final ImageID COMBOBOX_DROP_DOWN_ARROW =
        new ImageID("service.gui.icons.COMBOBOX_DROP_DOWN_ARROW");

    /**
     * A downward arrow.
     */
    public static final ImageID DOWN_ARROW_ICON =
        new ImageID("service.gui.icons.DOWN_ARROW_ICON");

    /**
     * The favourite button, on.
     */
    public static final ImageID FAVOURITE_ON_BUTTON =
        new ImageID("service.gui.buttons.FAVOURITE_ON_BUTTON");

    /**
     * The favourite button, off.
     */
    public static final ImageID FAVOURITE_OFF_BUTTON =
        new ImageID("service.gui.buttons.FAVOURITE_OFF_BUTTON");

    /**
     * The background of a text button.
     */
    public static final ImageID BTN_BACKGROUND =
        new ImageID("service.gui.buttons.BTN_BACKGROUND");

    /**
     * The images loaded so far, by ID.
     */
    private static final Map<ImageID, BufferedImageFuture> loadedImages =
        new ConcurrentHashMap<>();

    /**
     * Returns the image of an ID, loading it the first time.
     *
     * @param imageID the ID of the image
     * @return the image, or null if the resources have none
     */
    public static BufferedImageFuture getImage(ImageID imageID)
    {
        BufferedImageFuture image = loadedImages.get(imageID);
        if (image != null)
        {
            return image;
        }

        ResourceManagementService resources = GuiActivator.getResources();
        image = resources == null ? null : resources.getBufferedImage(imageID.getId());
        if (image == null)
        {
            logger.warn("No image for " + imageID);
            return null;
        }

        loadedImages.put(imageID, image);
        return image;
    }

    /**
     * Forgets the images loaded so far (e.g. when the resources changed).
     */
    public static void clearCache()
    {
        loadedImages.clear();
    }
}
