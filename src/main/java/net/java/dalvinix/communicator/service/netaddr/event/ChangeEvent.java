package net.java.dalvinix.communicator.service.netaddr.event;

import java.util.EventObject;

/**
 * A change to the machine's network configuration.
 */
public class ChangeEvent extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** The first interface came up: the machine is on the network again. */
    public static final int IFACE_UP = 1;

    /** The last interface went down: the machine is off the network. */
    public static final int IFACE_DOWN = 2;

    /** A captive wifi portal now restricts the network. */
    public static final int CAPTIVE_WIFI_APPLIED = 5;

    /** The captive wifi portal no longer restricts the network. */
    public static final int CAPTIVE_WIFI_REMOVED = 6;

    private final int mType;

    private final boolean mStandby;

    /**
     * @param source the source of the event
     * @param type the type of change
     */
    public ChangeEvent(Object source, int type)
    {
        this(source, type, false);
    }

    /**
     * @param source the source of the event
     * @param type the type of change
     * @param standby whether the machine is in standby
     */
    public ChangeEvent(Object source, int type, boolean standby)
    {
        super(source);
        mType = type;
        mStandby = standby;
    }

    /**
     * @return whether the machine is in standby
     */
    public boolean isStandby()
    {
        return mStandby;
    }

    /**
     * @return the type of change
     */
    public int getType()
    {
        return mType;
    }
}
