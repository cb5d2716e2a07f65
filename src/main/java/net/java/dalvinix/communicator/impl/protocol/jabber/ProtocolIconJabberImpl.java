package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.ProtocolIcon;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * The icons of the Jabber protocol, read from the image resources under
 * {@code <iconPath>.<size>} (e.g. "service.protocol.jabber.IconSize16x16").
 */
public class ProtocolIconJabberImpl
    implements ProtocolIcon
{
    private static final List<String> SIZES = Arrays.asList(
        ICON_SIZE_16x16, ICON_SIZE_32x32, ICON_SIZE_48x48, ICON_SIZE_64x64);

    /** The resource key prefix of the icons. */
    private final String iconPath;

    /**
     * @param iconPath the resource key prefix of the icons
     */
    public ProtocolIconJabberImpl(String iconPath)
    {
        this.iconPath = iconPath;
    }

    @Override
    public Iterator<String> getSupportedSizes()
    {
        return SIZES.iterator();
    }

    @Override
    public boolean isSizeSupported(String iconSize)
    {
        return SIZES.contains(iconSize);
    }

    @Override
    public BufferedImageFuture getIcon(String iconSize)
    {
        ResourceManagementService resources = JabberActivator.getResources();
        return resources == null ? null : resources.getBufferedImage(iconPath + "." + iconSize);
    }

    @Override
    public String getIconPath(String iconSize)
    {
        ResourceManagementService resources = JabberActivator.getResources();
        return resources == null ? null : resources.getImagePath(iconPath + "." + iconSize);
    }

    @Override
    public BufferedImageFuture getConnectingIcon()
    {
        return getIcon(ICON_SIZE_16x16);
    }
}
