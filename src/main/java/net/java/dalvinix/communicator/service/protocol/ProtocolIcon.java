package net.java.dalvinix.communicator.service.protocol;

import java.util.Iterator;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * The icon of a protocol, in several sizes.
 */
public interface ProtocolIcon
{
    /** 16x16 pixels. */
    String ICON_SIZE_16x16 = "IconSize16x16";

    /** 32x32 pixels. */
    String ICON_SIZE_32x32 = "IconSize32x32";

    /** 48x48 pixels. */
    String ICON_SIZE_48x48 = "IconSize48x48";

    /** 64x64 pixels. */
    String ICON_SIZE_64x64 = "IconSize64x64";

    /**
     * Returns the sizes this icon exists in.
     *
     * @return an iterator over the ICON_SIZE_ constants
     */
    Iterator<String> getSupportedSizes();

    /**
     * Whether this icon exists in a size.
     *
     * @param iconSize one of the ICON_SIZE_ constants
     * @return whether it does
     */
    boolean isSizeSupported(String iconSize);

    /**
     * Returns the icon in a size.
     *
     * @param iconSize one of the ICON_SIZE_ constants
     * @return the icon, or null
     */
    BufferedImageFuture getIcon(String iconSize);

    /**
     * Returns the resource path of the icon in a size.
     *
     * @param iconSize one of the ICON_SIZE_ constants
     * @return the path, or null
     */
    String getIconPath(String iconSize);

    /**
     * Returns the icon shown while connecting.
     *
     * @return the icon, or null
     */
    BufferedImageFuture getConnectingIcon();
}
