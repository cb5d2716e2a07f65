package net.java.dalvinix.communicator.service.protocol;

/**
 * One resource (client) through which a contact is connected, with its own
 * presence status and priority.
 */
public class ContactResource
{
    /** Stands for the contact as a whole rather than one of its resources. */
    public static final ContactResource BASE_RESOURCE = new ContactResource();

    /** The contact. */
    protected Contact contact;

    /** The name of the resource. */
    protected String resourceName;

    /** The presence status of the resource. */
    protected PresenceStatus presenceStatus;

    /** The priority of the resource. */
    protected int priority;

    /** Whether the resource is a mobile client. */
    protected boolean mobile;

    /**
     * Creates the base resource.
     */
    public ContactResource()
    {
    }

    /**
     * Creates a resource.
     *
     * @param contact the contact
     * @param resourceName the name of the resource
     * @param presenceStatus its presence status
     * @param priority its priority
     * @param mobile whether it is a mobile client
     */
    public ContactResource(Contact contact,
                           String resourceName,
                           PresenceStatus presenceStatus,
                           int priority,
                           boolean mobile)
    {
        this.contact = contact;
        this.resourceName = resourceName;
        this.presenceStatus = presenceStatus;
        this.priority = priority;
        this.mobile = mobile;
    }

    /**
     * Returns the contact.
     *
     * @return the contact
     */
    public Contact getContact()
    {
        return contact;
    }

    /**
     * Returns the name of the resource.
     *
     * @return the name
     */
    public String getResourceName()
    {
        return resourceName;
    }

    /**
     * Returns the presence status of the resource.
     *
     * @return the status
     */
    public PresenceStatus getPresenceStatus()
    {
        return presenceStatus;
    }

    /**
     * Returns the priority of the resource.
     *
     * @return the priority
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Whether the resource is a mobile client.
     *
     * @return whether it is
     */
    public boolean isMobile()
    {
        return mobile;
    }
}
