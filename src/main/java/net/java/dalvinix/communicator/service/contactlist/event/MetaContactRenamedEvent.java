package net.java.dalvinix.communicator.service.contactlist.event;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;

/**
 * A meta contact was renamed.
 */
public class MetaContactRenamedEvent
    extends MetaContactPropertyChangeEvent
{
    private static final long serialVersionUID = 0L;

    /**
     * Creates an event.
     *
     * @param source the meta contact
     * @param oldDisplayName the name before
     * @param newDisplayName the name now
     */
    public MetaContactRenamedEvent(MetaContact source, String oldDisplayName, String newDisplayName)
    {
        super(source, META_CONTACT_RENAMED, oldDisplayName, newDisplayName);
    }

    /**
     * Returns the name before.
     *
     * @return the old name
     */
    public String getOldDisplayName()
    {
        return (String) getOldValue();
    }

    /**
     * Returns the name now.
     *
     * @return the new name
     */
    public String getNewDisplayName()
    {
        return (String) getNewValue();
    }
}
