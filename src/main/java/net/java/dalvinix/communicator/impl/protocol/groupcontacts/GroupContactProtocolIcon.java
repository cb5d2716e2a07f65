/*
 * Maps four fixed icon sizes to image resource keys in a static table. getIcon and getIconPath
 * look up a size's key and resolve it through the activator's resource service. getConnectingIcon
 * reuses the 48x48 entry.
 */
package net.java.dalvinix.communicator.impl.protocol.groupcontacts;

import java.util.Hashtable;
import java.util.Iterator;

import net.java.dalvinix.communicator.service.protocol.ProtocolIcon;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * Our group contacts protocol icon implementation.
 */
public class GroupContactProtocolIcon implements ProtocolIcon
{
    private static final Logger sLog = Logger.getLogger( GroupContactProtocolIcon.class );

    /**
     * The image resource keys for each of the supported icon sizes.
     */
    private static Hashtable<String, String> SUPPORTED_ICONS = new Hashtable<String, String>();

    static {
        // Runs once at class load. Nothing in this class changes the table afterwards, so
        // getSupportedSizes always yields exactly these four sizes.
        SUPPORTED_ICONS.put( ProtocolIcon.ICON_SIZE_16x16,
                             "service.gui.SIP_COMMUNICATOR_LOGO" );
        SUPPORTED_ICONS.put( ProtocolIcon.ICON_SIZE_32x32,
                             "service.gui.SIP_COMMUNICATOR_LOGO_32x32" );
        SUPPORTED_ICONS.put( ProtocolIcon.ICON_SIZE_48x48,
                             "service.gui.SIP_COMMUNICATOR_LOGO_48x48" );
        SUPPORTED_ICONS.put( ProtocolIcon.ICON_SIZE_64x64,
                             "service.gui.SIP_COMMUNICATOR_LOGO_64x64" );
    }


    @Override
    public Iterator<String> getSupportedSizes()
    {
        return SUPPORTED_ICONS.keySet().iterator();
    }

    @Override
    public boolean isSizeSupported(final String iconSize)
    {
        return SUPPORTED_ICONS.containsKey( iconSize );
    }

    @Override
    public BufferedImageFuture getIcon(final String iconSize)
    {
        // An unsupported size is logged and returns null without calling the resource service.
        if ( !isSizeSupported(iconSize))
        {
            sLog.error( "Being asked for unsupported icon image" );
            return null;
        }
        final String imageID = SUPPORTED_ICONS.get(iconSize);
        return GroupContactsProtocolActivator.getResourceService().getBufferedImage( imageID );
    }

    @Override
    public String getIconPath(final String iconSize)
    {
        // Unlike getIcon, this does not check the size first. For a size missing from the table,
        // Hashtable.get yields null and that null goes straight to getImagePath.
        return GroupContactsProtocolActivator.getResourceService().
                getImagePath(SUPPORTED_ICONS.get(iconSize));
    }

    @Override
    public BufferedImageFuture getConnectingIcon()
    {
        // 48x48 is in the table, so the support check in getIcon always passes here.
        return getIcon( ICON_SIZE_48x48 );
    }
}
