package net.java.dalvinix.communicator.service.protocol.jabberconstants;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * The presence statuses of the XMPP protocol. Their names are the program's
 * i18n strings <tt>service.protocol.status.*</tt>; their icons are the images
 * under the icon path of the provider. One set per icon path.
 */
public class JabberStatusEnum
{
    /** The name of the available status. */
    public static final String AVAILABLE = "Available";

    /** The name of the free-for-chat status. */
    public static final String FREE_FOR_CHAT = "FreeForChat";

    /** The name of the away status. */
    public static final String AWAY = "Away";

    /** The name of the extended-away status. */
    public static final String EXTENDED_AWAY = "ExtendedAway";

    /** The name of the on-the-phone status. */
    public static final String ON_THE_PHONE = "OnThePhone";

    /** The name of the in-a-meeting status. */
    public static final String IN_MEETING = "InMeeting";

    /** The name of the busy status. */
    public static final String BUSY = "Busy";

    /** The name of the do-not-disturb status. */
    public static final String DO_NOT_DISTURB = "DoNotDisturb";

    /** The name of the offline status. */
    public static final String OFFLINE = "Offline";

    /** The name of the unknown status. */
    public static final String UNKNOWN = "Unknown";

    /** The sets of statuses, by icon path. */
    private static final Map<String, JabberStatusEnum> existingEnums = new HashMap<>();

    /** The statuses of this set, by name, highest level first. */
    private final Map<String, JabberPresenceStatus> statuses = new LinkedHashMap<>();

    /**
     * A presence status of the XMPP protocol.
     */
    public static class JabberPresenceStatus
        extends PresenceStatus
    {
        /** The name of the status as the protocol knows it. */
        private final String protocolName;

        private JabberPresenceStatus(int status, String statusName, String protocolName,
                                     BufferedImageFuture statusIcon)
        {
            super(status, statusName, statusIcon);
            this.protocolName = protocolName;
        }

        /**
         * Returns the name of the status as the protocol knows it (one of the
         * name constants of JabberStatusEnum).
         *
         * @return the name
         */
        public String getProtocolName()
        {
            return protocolName;
        }
    }

    private JabberStatusEnum(String iconPath)
    {
        add(85, FREE_FOR_CHAT, "FREE_FOR_CHAT", iconPath);
        add(65, AVAILABLE, "AVAILABLE", iconPath);
        add(40, AWAY, "AWAY", iconPath);
        add(37, ON_THE_PHONE, "ON_THE_PHONE", iconPath);
        add(35, IN_MEETING, "MEETING", iconPath);
        add(33, BUSY, "BUSY", iconPath);
        add(32, EXTENDED_AWAY, "EXTENDED_AWAY", iconPath);
        add(30, DO_NOT_DISTURB, "DO_NOT_DISTURB", iconPath);
        add(1, OFFLINE, "OFFLINE", iconPath);
        add(0, UNKNOWN, "UNKNOWN", iconPath);
    }

    /**
     * Returns the set of statuses whose icons are under an icon path.
     *
     * @param iconPath the icon path of the provider
     * @return the set
     */
    public static synchronized JabberStatusEnum getJabberStatusEnum(String iconPath)
    {
        return existingEnums.computeIfAbsent(iconPath, JabberStatusEnum::new);
    }

    /**
     * Returns a status by its protocol name.
     *
     * @param statusName one of the name constants
     * @return the status, or the unknown status
     */
    public JabberPresenceStatus getStatus(String statusName)
    {
        JabberPresenceStatus status = statuses.get(statusName);
        return status == null ? statuses.get(UNKNOWN) : status;
    }

    /**
     * Returns a status by its level.
     *
     * @param status the level
     * @return the status, or null if none has that level
     */
    public JabberPresenceStatus getStatus(int status)
    {
        for (JabberPresenceStatus presenceStatus : statuses.values())
        {
            if (presenceStatus.getStatus() == status)
                return presenceStatus;
        }
        return null;
    }

    /**
     * Returns the statuses an account can be set to (all but unknown).
     *
     * @return the statuses
     */
    public Iterator<PresenceStatus> getSupportedStatusSet()
    {
        List<PresenceStatus> supported = new ArrayList<>(statuses.values());
        supported.remove(statuses.get(UNKNOWN));
        return supported.iterator();
    }

    private void add(int level, String protocolName, String i18nKey, String iconPath)
    {
        ResourceManagementService resources = ProtocolProviderActivator.getResourceService();
        String name = resources == null
            ? null : resources.getI18NString("service.protocol.status." + i18nKey);
        BufferedImageFuture icon = (resources == null || iconPath == null)
            ? null : resources.getBufferedImage(iconPath + "." + i18nKey);
        statuses.put(protocolName, new JabberPresenceStatus(
            level, name == null ? protocolName : name, protocolName, icon));
    }
}
