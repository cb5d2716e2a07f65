package net.java.dalvinix.communicator.impl.protocol.commportal;

import java.util.Hashtable;
import java.util.Iterator;

import net.java.dalvinix.communicator.service.protocol.ProtocolIcon;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * Really simple implementation for now.
 * TODO - move images into protocol resources and use them.
 *
 */
public class CommPortalProtocolIcon implements ProtocolIcon
{
    private static final Logger sLog = Logger.getLogger(CommPortalProtocolIcon.class);

    /**
     * Maps each size constant to a resource key. Sizes not listed here are unsupported.
     */
    private static Hashtable<String, String> SUPPORTED_ICONS = new Hashtable<>();
    static
    {
        SUPPORTED_ICONS.put(ProtocolIcon.ICON_SIZE_16x16, "service.gui.SIP_COMMUNICATOR_LOGO");
        SUPPORTED_ICONS.put(ProtocolIcon.ICON_SIZE_32x32,"service.gui.SIP_COMMUNICATOR_LOGO_32x32");
        SUPPORTED_ICONS.put(ProtocolIcon.ICON_SIZE_48x48, "service.gui.SIP_COMMUNICATOR_LOGO_48x48");
        SUPPORTED_ICONS.put(ProtocolIcon.ICON_SIZE_64x64, "service.gui.SIP_COMMUNICATOR_LOGO_64x64");
    }

    /**
     * Implements
     * {@link net.java.dalvinix.communicator.service.protocol.ProtocolIcon#getSupportedSizes()}.
     * Simply returns an iterator over the keys of the {@link #SUPPORTED_ICONS}
     * Hashtable defined above.
     *
     * @return an iterator over the icon dimensions contained in this
     * <tt>ProtocolIcon</tt>.
     */
    public Iterator<String> getSupportedSizes()
    {
        return SUPPORTED_ICONS.keySet().iterator();
    }

    /**
     * Implements
     * {@link net.java.dalvinix.communicator.service.protocol.ProtocolIcon#isSizeSupported(String)}.
     * Simply returns true if the attribute <tt>size</tt> is contained in the
     * {@link #SUPPORTED_ICONS} Hashtable.
     *
     * @param iconSize the icon dimensions, whose support we're interested in.
     * @return <tt>true</tt> if the <tt>ProtocolIcon</tt> contains an icon with
     * the specified dimensions and <tt>false</tt> otherwise.
     */
    public boolean isSizeSupported(String iconSize)
    {
        return SUPPORTED_ICONS.containsKey(iconSize);
    }

    /**
     * Implements
     * {@link net.java.dalvinix.communicator.service.protocol.ProtocolIcon#getIcon(String)}.
     * Loads the image whose ID is the value of the <tt>iconSize</tt> key in the
     * {@link #SUPPORTED_ICONS} Hashtable. If the <tt>size</tt> is not supported
     * we log an error and return null;
     *
     * @param iconSize the icon dimensions of the image to get.
     * @return the image, or null if the size is not supported
     */
    public BufferedImageFuture getIcon(String iconSize)
    {
        // An unsupported size is logged and gives null, with no fallback to another size.
        if (!isSizeSupported(iconSize))
        {
            sLog.error("Being asked for unsupported icon image");
            return null;
        }
        String imageID = SUPPORTED_ICONS.get(iconSize);
        // Fetched from the resource service on each call. Nothing is cached here.
        return CommPortalProtocolActivator.getResourceService().getBufferedImage(imageID);
    }

    /**
     * Returns a path to the icon with the given size. The path is relative to
     * the current class loader.
     *
     * @param iconSize One of the ICON_SIZE_XXX constants <tt>size</tt> the
     * icon dimensions.
     * @return the path to the image file corresponding to the iconSize
     * parameter.
     */
    public String getIconPath(String iconSize)
    {
        // There is no support check here. An unsupported size passes a null key to the resource
        // service.
        return CommPortalProtocolActivator.getResourceService()
                .getImagePath(SUPPORTED_ICONS.get(iconSize));
    }

    /**
     * There is no separate connecting image, so the 48x48 logo is reused.
     */
    @Override
    public BufferedImageFuture getConnectingIcon()
    {
        // Should we define one? This will do
        return getIcon(ICON_SIZE_48x48);
    }
}
