package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A resource of a contact was added, removed or changed.
 */
public class ContactResourceEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** A resource was added. */
    public static final int RESOURCE_ADDED = 0;

    /** A resource was removed. */
    public static final int RESOURCE_REMOVED = 1;

    /** A resource was changed. */
    public static final int RESOURCE_MODIFIED = 2;

    private final ContactResource contactResource;

    private final int eventType;

    /**
     * Creates an event.
     *
     * @param source the contact
     * @param contactResource the resource
     * @param eventType one of the RESOURCE_ constants
     */
    public ContactResourceEvent(Contact source, ContactResource contactResource, int eventType)
    {
        super(source);
        this.contactResource = contactResource;
        this.eventType = eventType;
    }

    /**
     * Returns the contact.
     *
     * @return the contact
     */
    public Contact getContact()
    {
        return (Contact) getSource();
    }

    /**
     * Returns the resource.
     *
     * @return the resource
     */
    public ContactResource getContactResource()
    {
        return contactResource;
    }

    /**
     * Returns the kind of change.
     *
     * @return one of the RESOURCE_ constants
     */
    public int getEventType()
    {
        return eventType;
    }
}
