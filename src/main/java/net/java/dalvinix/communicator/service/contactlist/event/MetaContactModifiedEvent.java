package net.java.dalvinix.communicator.service.contactlist.event;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;

/**
 * A detail of a meta contact changed.
 */
public class MetaContactModifiedEvent
    extends MetaContactPropertyChangeEvent
{
    private static final long serialVersionUID = 0L;

    /** The name of the detail that changed. */
    private final String modificationName;

    /**
     * Creates an event.
     *
     * @param source the meta contact
     * @param modificationName the name of the detail
     * @param oldValue the value before, null if it was added
     * @param newValue the value now, null if it was removed
     */
    public MetaContactModifiedEvent(MetaContact source, String modificationName,
                                    Object oldValue, Object newValue)
    {
        super(source, META_CONTACT_MODIFIED, oldValue, newValue);
        this.modificationName = modificationName;
    }

    /**
     * Returns the name of the detail that changed.
     *
     * @return the name
     */
    public String getModificationName()
    {
        return modificationName;
    }
}
