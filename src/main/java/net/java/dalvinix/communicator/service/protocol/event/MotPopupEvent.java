package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

/**
 * A PBX asks the program to show one of its windows (the address book, the
 * call history) or to fetch the shared address book again.
 */
public class MotPopupEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /**
     * What the PBX asks for.
     */
    public enum EventType
    {
        /** Show (or hide) the address book. */
        SHOW_CONTACTLIST,

        /** Show (or hide) the call history. */
        SHOW_CALLHISTORY,

        /** Fetch the shared address book from {@link #getSharedContactUpdateUrl()}. */
        UPDATE_SHAREDCONTACT
    }

    private final EventType eventType;

    private final String sharedContactUpdateUrl;

    /**
     * @param source the telephony operation set that got the request
     * @param eventType what the PBX asks for
     * @param sharedContactUpdateUrl where the shared address book is, for
     * {@link EventType#UPDATE_SHAREDCONTACT}; else null
     */
    public MotPopupEvent(Object source, EventType eventType, String sharedContactUpdateUrl)
    {
        super(source);
        this.eventType = eventType;
        this.sharedContactUpdateUrl = sharedContactUpdateUrl;
    }

    /**
     * @return what the PBX asks for
     */
    public EventType getEventType()
    {
        return eventType;
    }

    /**
     * @return where the shared address book is, or null
     */
    public String getSharedContactUpdateUrl()
    {
        return sharedContactUpdateUrl;
    }
}
