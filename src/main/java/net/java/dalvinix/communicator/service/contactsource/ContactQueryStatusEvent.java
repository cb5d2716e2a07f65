package net.java.dalvinix.communicator.service.contactsource;

import java.util.EventObject;

/**
 * The status of a contact query changed.
 */
public class ContactQueryStatusEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** The new status. */
    private final int eventType;

    /**
     * Creates an event.
     *
     * @param source the query
     * @param eventType the new status, one of the QUERY_ constants of ContactQuery
     */
    public ContactQueryStatusEvent(ContactQuery source, int eventType)
    {
        super(source);
        this.eventType = eventType;
    }

    /**
     * Returns the query.
     *
     * @return the query
     */
    public ContactQuery getQuerySource()
    {
        return (ContactQuery) getSource();
    }

    /**
     * Returns the new status.
     *
     * @return one of the QUERY_ constants of ContactQuery
     */
    public int getEventType()
    {
        return eventType;
    }
}
