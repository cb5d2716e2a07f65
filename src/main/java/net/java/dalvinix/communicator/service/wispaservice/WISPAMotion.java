package net.java.dalvinix.communicator.service.wispaservice;

/**
 * A request that the program sends to the front end: its type and the data
 * that goes with it.
 */
public class WISPAMotion
{
    private final WISPAMotionType mType;

    private final Object mData;

    public WISPAMotion(WISPAMotionType type)
    {
        this(type, null);
    }

    public WISPAMotion(WISPAMotionType type, Object data)
    {
        mType = type;
        mData = data;
    }

    public WISPAMotionType getType()
    {
        return mType;
    }

    public Object getData()
    {
        return mData;
    }
}
