package net.java.dalvinix.communicator.service.protocol.globalstatus;

/**
 * The user's overall statuses, as shown in the status menu.
 */
public enum GlobalStatusEnum
{
    /** Online and available. */
    ONLINE("Online"),

    /** Away from the computer. */
    AWAY("Away"),

    /** Busy. */
    BUSY("Busy"),

    /** In a call. */
    ON_THE_PHONE("On the phone"),

    /** In a meeting. */
    IN_A_MEETING("In a meeting"),

    /** Do not disturb. */
    DO_NOT_DISTURB("Do not disturb"),

    /** Offline. */
    OFFLINE("Offline");

    /** The name of the status. */
    private final String statusName;

    GlobalStatusEnum(String statusName)
    {
        this.statusName = statusName;
    }

    /**
     * Returns the name of the status.
     *
     * @return the name
     */
    public String getStatusName()
    {
        return statusName;
    }

    /**
     * Returns the status of a name.
     *
     * @param name the name, in any case
     * @return the status, or null if no status has that name
     */
    public static GlobalStatusEnum getStatusByName(String name)
    {
        for (GlobalStatusEnum status : values())
        {
            if (status.statusName.equalsIgnoreCase(name))
                return status;
        }
        return null;
    }
}
