package net.java.dalvinix.communicator.service.contactlist.event;

import java.beans.PropertyChangeEvent;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;

/**
 * A property of a meta contact changed.
 */
public class MetaContactPropertyChangeEvent
    extends PropertyChangeEvent
{
    private static final long serialVersionUID = 0L;

    /** The meta contact was renamed. */
    public static final String META_CONTACT_RENAMED = "MetaContactRenamed";

    /** The meta contact moved to another group. */
    public static final String META_CONTACT_MOVED = "MetaContactMoved";

    /** A detail of the meta contact changed. */
    public static final String META_CONTACT_MODIFIED = "MetaContactModified";

    /** The avatar of the meta contact changed. */
    public static final String META_CONTACT_AVATAR_UPDATE = "MetaContactAvatarUpdate";

    /**
     * Creates an event.
     *
     * @param source the meta contact
     * @param propertyName one of the META_CONTACT_ constants
     * @param oldValue the value before
     * @param newValue the value now
     */
    public MetaContactPropertyChangeEvent(MetaContact source, String propertyName,
                                          Object oldValue, Object newValue)
    {
        super(source, propertyName, oldValue, newValue);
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
}
