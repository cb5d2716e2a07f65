package net.java.dalvinix.communicator.service.wispaservice;

/**
 * A notion exchanged with the front end: its type and the data that goes
 * with it.
 */
public class WISPANotion
{
    private final WISPANotionType mType;

    private final Object mData;

    public WISPANotion(WISPANotionType type, Object data)
    {
        mType = type;
        mData = data;
    }

    public WISPANotionType getType()
    {
        return mType;
    }

    public Object getData()
    {
        return mData;
    }
}
