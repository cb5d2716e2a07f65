package net.java.dalvinix.communicator.service.globaldisplaydetails.event;

import java.util.EventObject;

/**
 * The user's display name changed.
 */
public class GlobalDisplayNameChangeEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** The new name. */
    private final String newDisplayName;

    /**
     * Creates an event.
     *
     * @param source the service whose name changed
     * @param newDisplayName the new name
     */
    public GlobalDisplayNameChangeEvent(Object source, String newDisplayName)
    {
        super(source);
        this.newDisplayName = newDisplayName;
    }

    /**
     * Returns the new name.
     *
     * @return the name
     */
    public String getNewDisplayName()
    {
        return newDisplayName;
    }
}
