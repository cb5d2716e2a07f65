package net.java.dalvinix.communicator.service.contactlist.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.contactlist.*;

/**
 * A meta contact was added to or removed from the list.
 */
public class MetaContactEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** A meta contact was added. */
    public static final int META_CONTACT_ADDED = 1;

    /** A meta contact was removed. */
    public static final int META_CONTACT_REMOVED = 2;

    /** The group of the meta contact. */
    private final MetaContactGroup parentGroup;

    /** The kind of the event. */
    private final int eventID;

    /**
     * Creates an event.
     *
     * @param source the meta contact
     * @param parentGroup its group
     * @param eventID META_CONTACT_ADDED or META_CONTACT_REMOVED
     */
    public MetaContactEvent(MetaContact source, MetaContactGroup parentGroup, int eventID)
    {
        super(source);
        this.parentGroup = parentGroup;
        this.eventID = eventID;
    }

    /**
     * Returns the meta contact.
     *
     * @return the meta contact
     */
    public MetaContact getSourceMetaContact()
    {
        return (MetaContact) getSource();
    }

    /**
     * Returns the group of the meta contact.
     *
     * @return the group
     */
    public MetaContactGroup getParentGroup()
    {
        return parentGroup;
    }

    /**
     * Returns the kind of the event.
     *
     * @return META_CONTACT_ADDED or META_CONTACT_REMOVED
     */
    public int getEventID()
    {
        return eventID;
    }

    @Override
    public String toString()
    {
        return "MetaContactEvent[" + eventID + ", " + getSourceMetaContact() + "]";
    }
}
