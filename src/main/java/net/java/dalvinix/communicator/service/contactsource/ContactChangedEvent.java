package net.java.dalvinix.communicator.service.contactsource;

import java.util.EventObject;

/**
 * A contact found by a query changed.
 */
public class ContactChangedEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** The contact that changed. */
    private final SourceContact contact;

    /**
     * Creates an event.
     *
     * @param source the query
     * @param contact the contact that changed
     */
    public ContactChangedEvent(ContactQuery source, SourceContact contact)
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
     * Returns the contact that changed.
     *
     * @return the contact
     */
    public SourceContact getContact()
    {
        return contact;
    }
}
