package net.java.dalvinix.communicator.service.wispaservice;

/**
 * What a WISPA message does. Each is the name of a socket.io event,
 * given by {@link #toString()}, e.g. "data_list".
 */
public enum WISPAAction
{
    ACTION,
    CREATE,
    DATA,
    DATA_LIST,
    DELETE,
    DELETED,
    DUMMY_ACTION("dummy"),
    GET,
    LIST,
    MOTION,
    NOTION,
    REGISTER,
    UPDATE;

    private final String mEventName;

    WISPAAction()
    {
        mEventName = null;
    }

    WISPAAction(String eventName)
    {
        mEventName = eventName;
    }

    /**
     * @return the socket.io event name: the name in lower case
     */
    @Override
    public String toString()
    {
        return (mEventName != null) ? mEventName : name().toLowerCase();
    }
}
