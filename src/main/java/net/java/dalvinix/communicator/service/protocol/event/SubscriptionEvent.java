package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A subscription to a contact was created, removed, resolved or failed.
 */
public class SubscriptionEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** The subscription was created. */
    public static final int SUBSCRIPTION_CREATED = 1;

    /** The subscription failed. */
    public static final int SUBSCRIPTION_FAILED = 2;

    /** The subscription was removed. */
    public static final int SUBSCRIPTION_REMOVED = 3;

    /** The subscription was confirmed by the server. */
    public static final int SUBSCRIPTION_RESOLVED = 4;

    /** No error code. */
    public static final int ERROR_UNSPECIFIED = -1;

    private final ProtocolProviderService sourceProvider;

    private final ContactGroup parentGroup;

    private final int eventID;

    private final int errorCode;

    private final String errorReason;

    /**
     * Creates an event.
     *
     * @param source the contact
     * @param provider the provider of the contact
     * @param parentGroup the group of the contact
     * @param eventID one of the SUBSCRIPTION_ constants
     */
    public SubscriptionEvent(Contact source,
                             ProtocolProviderService provider,
                             ContactGroup parentGroup,
                             int eventID)
    {
        this(source, provider, parentGroup, eventID, ERROR_UNSPECIFIED, null);
    }

    /**
     * Creates an event with an error.
     *
     * @param source the contact
     * @param provider the provider of the contact
     * @param parentGroup the group of the contact
     * @param eventID one of the SUBSCRIPTION_ constants
     * @param errorCode the error code
     * @param errorReason the error text, may be null
     */
    public SubscriptionEvent(Contact source,
                             ProtocolProviderService provider,
                             ContactGroup parentGroup,
                             int eventID,
                             int errorCode,
                             String errorReason)
    {
        super(source);
        this.sourceProvider = provider;
        this.parentGroup = parentGroup;
        this.eventID = eventID;
        this.errorCode = errorCode;
        this.errorReason = errorReason;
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
    public ProtocolProviderService getSourceProvider()
    {
        return sourceProvider;
    }

    /**
     * Returns the group of the contact.
     *
     * @return the group
     */
    public ContactGroup getParentGroup()
    {
        return parentGroup;
    }

    /**
     * Returns the kind of the event.
     *
     * @return one of the SUBSCRIPTION_ constants
     */
    public int getEventID()
    {
        return eventID;
    }

    /**
     * Returns the error code.
     *
     * @return the code
     */
    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Returns the error text.
     *
     * @return the text, may be null
     */
    public String getErrorReason()
    {
        return errorReason;
    }

    @Override
    public String toString()
    {
        return "SubscriptionEvent[" + eventID + "]";
    }
}
