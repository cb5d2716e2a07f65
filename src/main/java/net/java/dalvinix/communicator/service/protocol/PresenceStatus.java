package net.java.dalvinix.communicator.service.protocol;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * A presence status: a connectivity level from 0 (offline) to 100 (eager to
 * talk), a name and an optional icon. Statuses are ordered by their level.
 */
public class PresenceStatus
    implements Comparable<PresenceStatus>
{
    /** Levels below this one mean offline. */
    public static final int ONLINE_THRESHOLD = 20;

    /** Levels from this one to below AVAILABLE_THRESHOLD mean away or busy. */
    public static final int AWAY_THRESHOLD = 31;

    /** Levels from this one up mean available. */
    public static final int AVAILABLE_THRESHOLD = 50;

    /** The highest level. */
    public static final int MAX_STATUS_VALUE = 100;

    /** The connectivity level of this status. */
    protected final int status;

    /** The name of this status. */
    protected final String statusName;

    /** The icon of this status, may be null. */
    private final BufferedImageFuture statusIcon;

    /** Whether the avatar changed together with this status. */
    private boolean avatarChanged;

    /**
     * Creates a status with no icon.
     *
     * @param status the connectivity level (0-100)
     * @param statusName the name of the status
     */
    public PresenceStatus(int status, String statusName)
    {
        this(status, statusName, null);
    }

    /**
     * Creates a status.
     *
     * @param status the connectivity level (0-100)
     * @param statusName the name of the status
     * @param statusIcon the icon, may be null
     */
    public PresenceStatus(int status, String statusName,
                          BufferedImageFuture statusIcon)
    {
        this.status = status;
        this.statusName = statusName;
        this.statusIcon = statusIcon;
    }

    /**
     * Returns the connectivity level of this status.
     *
     * @return the level, 0 to 100
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * Returns the name of this status.
     *
     * @return the name
     */
    public String getStatusName()
    {
        return statusName;
    }

    /**
     * Returns the icon of this status.
     *
     * @return the icon, may be null
     */
    public BufferedImageFuture getStatusIcon()
    {
        return statusIcon;
    }

    /**
     * Whether a contact with this status is online.
     *
     * @return true from ONLINE_THRESHOLD up
     */
    public boolean isOnline()
    {
        return status >= ONLINE_THRESHOLD;
    }

    /**
     * Whether a contact with this status is available.
     *
     * @return true from AVAILABLE_THRESHOLD up
     */
    public boolean isAvailable()
    {
        return status >= AVAILABLE_THRESHOLD;
    }

    /**
     * Whether a contact with this status can take a call.
     *
     * @return true from AVAILABLE_THRESHOLD up
     */
    public boolean isAvailableForCalls()
    {
        return isAvailable();
    }

    /**
     * Marks whether the avatar changed together with this status.
     *
     * @param avatarChanged whether it changed
     */
    public void setAvatarChanged(boolean avatarChanged)
    {
        this.avatarChanged = avatarChanged;
    }

    /**
     * Whether the avatar changed together with this status.
     *
     * @return whether it changed
     */
    public boolean isAvatarChanged()
    {
        return avatarChanged;
    }

    /**
     * Orders statuses by their connectivity level.
     */
    @Override
    public int compareTo(PresenceStatus target)
    {
        return Integer.compare(getStatus(), target.getStatus());
    }

    /**
     * Two statuses are equal when their level and name are.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof PresenceStatus))
            return false;
        PresenceStatus other = (PresenceStatus) obj;
        return other.getStatus() == getStatus()
            && java.util.Objects.equals(other.getStatusName(), getStatusName());
    }

    @Override
    public int hashCode()
    {
        return getStatus();
    }

    @Override
    public String toString()
    {
        return "PresenceStatus[" + getStatusName() + "=" + getStatus() + "]";
    }
}
