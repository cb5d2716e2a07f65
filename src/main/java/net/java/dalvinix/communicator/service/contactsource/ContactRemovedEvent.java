package net.java.dalvinix.communicator.service.contactsource;

import java.util.EventObject;

/**
 * A contact found by a query was removed.
 */
public class ContactRemovedEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** The contact removed. */
    private final SourceContact contact;

    /**
     * Creates an event.
     *
     * @param source the query
     * @param contact the contact removed
     */
    public ContactRemovedEvent(ContactQuery source, SourceContact contact)
    {
        super(source);
        this.contact = contact;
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
     * Returns the contact removed.
     *
     * @return the contact
     */
    public SourceContact getContact()
    {
        return contact;
    }
}
