package net.java.dalvinix.communicator.service.protocol.event;

import java.beans.PropertyChangeEvent;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A property of a contact (its name, avatar, details...) changed.
 */
public class ContactPropertyChangeEvent
    extends PropertyChangeEvent
{
    private static final long serialVersionUID = 0L;

    /** The display name changed. */
    public static final String PROPERTY_DISPLAY_NAME = "DisplayName";

    /** The avatar changed. */
    public static final String PROPERTY_IMAGE = "Image";

    /** The stored data changed. */
    public static final String PROPERTY_PERSISTENT_DATA = "PersistentData";

    /** The server-stored details changed. */
    public static final String PROPERTY_DETAILS = "Details";

    /**
     * Creates an event.
     *
     * @param source the contact
     * @param propertyName one of the PROPERTY_ constants
     * @param oldValue the value before
     * @param newValue the value now
     */
    public ContactPropertyChangeEvent(Contact source,
                                      String propertyName,
                                      Object oldValue,
                                      Object newValue)
    {
        super(source, propertyName, oldValue, newValue);
    }

    /**
     * Returns the contact.
     *
     * @return the contact
     */
    public Contact getSourceContact()
    {
        return (Contact) getSource();
    }

    /**
     * Returns the provider of the contact.
     *
     * @return the provider
     */
    public ProtocolProviderService getProtocolProvider()
    {
        return getSourceContact().getProtocolProvider();
    }
}
