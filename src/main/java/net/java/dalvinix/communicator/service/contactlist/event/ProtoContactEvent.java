package net.java.dalvinix.communicator.service.contactlist.event;

import java.beans.PropertyChangeEvent;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.Contact;

/**
 * A protocol contact was added to, removed from or changed in a meta
 * contact, or moved from one meta contact to another.
 */
public class ProtoContactEvent
    extends PropertyChangeEvent
{
    private static final long serialVersionUID = 0L;

    /** The contact was added. */
    public static final String PROTO_CONTACT_ADDED = "ProtoContactAdded";

    /** The contact was removed. */
    public static final String PROTO_CONTACT_REMOVED = "ProtoContactRemoved";

    /** The contact moved to another meta contact. */
    public static final String PROTO_CONTACT_MOVED = "ProtoContactMoved";

    /** The contact changed. */
    public static final String PROTO_CONTACT_MODIFIED = "ProtoContactModified";

    /**
     * Creates an event.
     *
     * @param source the protocol contact
     * @param eventName one of the PROTO_CONTACT_ constants
     * @param oldParent the meta contact before, null if it was added
     * @param newParent the meta contact now, null if it was removed
     */
    public ProtoContactEvent(Contact source, String eventName,
                             MetaContact oldParent, MetaContact newParent)
    {
        super(source, eventName, oldParent, newParent);
    }

    /**
     * Returns the protocol contact.
     *
     * @return the contact
     */
    public Contact getProtoContact()
    {
        return (Contact) getSource();
    }

    /**
     * Returns the meta contact before the event.
     *
     * @return the old meta contact, null if the contact was added
     */
    public MetaContact getOldParent()
    {
        return (MetaContact) getOldValue();
    }

    /**
     * Returns the meta contact after the event.
     *
     * @return the new meta contact, null if the contact was removed
     */
    public MetaContact getNewParent()
    {
        return (MetaContact) getNewValue();
    }

    /**
     * Returns the meta contact the event is about: the new one, or the old
     * one if the contact was removed.
     *
     * @return the meta contact
     */
    public MetaContact getParent()
    {
        return getNewParent() != null ? getNewParent() : getOldParent();
    }
}
