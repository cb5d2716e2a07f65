package net.java.dalvinix.communicator.service.contactlist.event;

import net.java.dalvinix.communicator.service.contactlist.*;

/**
 * A meta contact moved to another group.
 */
public class MetaContactMovedEvent
    extends MetaContactPropertyChangeEvent
{
    private static final long serialVersionUID = 0L;

    /**
     * Creates an event.
     *
     * @param source the meta contact
     * @param oldParent the group before
     * @param newParent the group now
     */
    public MetaContactMovedEvent(MetaContact source, MetaContactGroup oldParent,
                                 MetaContactGroup newParent)
    {
        super(source, META_CONTACT_MOVED, oldParent, newParent);
    }

    /**
     * Returns the group before the move.
     *
     * @return the old group
     */
    public MetaContactGroup getOldParent()
    {
        return (MetaContactGroup) getOldValue();
    }

    /**
     * Returns the group after the move.
     *
     * @return the new group
     */
    public MetaContactGroup getNewParent()
    {
        return (MetaContactGroup) getNewValue();
    }
}
