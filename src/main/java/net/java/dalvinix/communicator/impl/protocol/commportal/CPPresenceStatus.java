package net.java.dalvinix.communicator.impl.protocol.commportal;

import java.util.ArrayList;
import java.util.Iterator;

import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolIcon;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Implements user Presence status for users in the commportal protocol
 *
 */
public class CPPresenceStatus extends PresenceStatus
{
    private static final BufferedImageFuture BG_IMAGE;

    /**
     * This block must stay above the CP and BG fields. Static initialisers run in source order,
     * and createIcon(true) reads BG_IMAGE, which would still be null if this ran later.
     */
    static
    {
        ResourceManagementService resources = CommPortalProtocolActivator.getResourceService();
        BG_IMAGE = resources.getBufferedImage("impl.protocol.commportal.bg.SMALL");
    }

    /**
     * Indicates the online state. The one where the corresponding contact is available.
     */
    public static final CPPresenceStatus CP = new CPPresenceStatus(100, "Available", false);

    /**
     * Same level and name as CP. Only the icon differs.
     */
    public static final CPPresenceStatus BG = new CPPresenceStatus(100, "Available", true);

    /**
     * Holds CP only, so values() never offers BG.
     */
    private static ArrayList<PresenceStatus> VALUES = new ArrayList<>();
    static
    {
        VALUES.add(CP);
    }

    /**
     * Creates a PresenceStatus instance with the specified parameters.
     *
     * @param status the connectivity level of this status instance.
     * @param statusName the name of this presence status.
     * @param forBG whether to use the background contacts icon.
     */
    private CPPresenceStatus(int status, String statusName, boolean forBG)
    {
        super(status, statusName, createIcon(forBG));
    }

    /**
     * Returns an iterator over all status list supported by communicator
     * @return iterator over all static PC status supported in Communicator
     */
    public static Iterator<PresenceStatus> values()
    {
        return VALUES.iterator();
    }

    private static BufferedImageFuture createIcon(boolean forBG)
    {
        // Non-background statuses use the 16x16 protocol logo.
        if(forBG) return BG_IMAGE;
        CommPortalProtocolIcon icon = new CommPortalProtocolIcon();
        return icon.getIcon(ProtocolIcon.ICON_SIZE_16x16);
    }

}
