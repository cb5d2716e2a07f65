package net.java.dalvinix.communicator.plugin.callmanager;

/**
 * The top level states the call manager shows: calls ring as usual, do not disturb, or all calls
 * are forwarded.
 */
public enum CallManagerStatesEnum
{
    /**
     * Calls are handled as usual.
     */
    DEFAULT,

    /**
     * Do not disturb.
     */
    DND,

    /**
     * All calls are forwarded.
     */
    FORWARD;

    /**
     * @return the resource key of the name of this state
     */
    public String getStatusNameRes()
    {
        return "plugin.callmanager.state." + this;
    }

    /**
     * @return the resource key of the icon of this state
     */
    public String getStatusIconRes()
    {
        return "plugin.callmanager.state." + this + ".ICON";
    }
}
