package net.java.dalvinix.communicator.plugin.wispa.util;

import com.metaswitch.max.wispa.Presence;

import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusEnum;

/**
 * Turns the program's presence into the WISPA presence state.
 */
public class PresenceConverter
{
    /**
     * Status values from AWAY_LEVEL up to AVAILABLE_THRESHOLD are away; from BUSY_LEVEL up to
     * AWAY_LEVEL busy (busy, in a meeting, on the phone); from AWAY_THRESHOLD up to BUSY_LEVEL
     * away again (extended away).
     */
    private static final int AWAY_LEVEL = 40;
    private static final int BUSY_LEVEL = 33;

    /**
     * @param status a presence status value (see {@link PresenceStatus})
     * @return the WISPA presence state for it
     */
    public static Presence.PresenceState convertToProtobuf(int status)
    {
        if (status >= PresenceStatus.AVAILABLE_THRESHOLD)
        {
            return Presence.PresenceState.ONLINE;
        }
        else if (status >= AWAY_LEVEL)
        {
            return Presence.PresenceState.AWAY;
        }
        else if (status >= BUSY_LEVEL)
        {
            return Presence.PresenceState.BUSY;
        }
        else if (status >= PresenceStatus.AWAY_THRESHOLD)
        {
            return Presence.PresenceState.AWAY;
        }
        else if (status >= PresenceStatus.ONLINE_THRESHOLD)
        {
            return Presence.PresenceState.DO_NOT_DISTURB;
        }

        return Presence.PresenceState.OFFLINE;
    }

    /**
     * @param globalStatus the user's global status
     * @return the WISPA presence state for it
     */
    public static Presence.PresenceState convertFromGlobalStatusEnum(GlobalStatusEnum globalStatus)
    {
        switch (globalStatus)
        {
            case ONLINE:
                return Presence.PresenceState.ONLINE;
            case AWAY:
                return Presence.PresenceState.AWAY;
            case BUSY:
            case ON_THE_PHONE:
            case IN_A_MEETING:
                return Presence.PresenceState.BUSY;
            case DO_NOT_DISTURB:
                return Presence.PresenceState.DO_NOT_DISTURB;
            default:
                return Presence.PresenceState.OFFLINE;
        }
    }
}
