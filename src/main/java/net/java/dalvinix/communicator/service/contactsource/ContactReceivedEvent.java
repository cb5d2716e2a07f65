package net.java.dalvinix.communicator.service.contactsource;

import java.util.EventObject;

/**
 * A contact query found a contact.
 */
public class ContactReceivedEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** The contact found. */
    private final SourceContact contact;

    /**
     * Creates an event.
     *
     * @param source the query
     * @param contact the contact found
     */
    public ContactReceivedEvent(ContactQuery source, SourceContact contact)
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
     * Returns the contact found.
     *
     * @return the contact
     */
    public SourceContact getContact()
    {
        return contact;
    }
}
