package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A message could not be delivered to a contact.
 */
public class MessageDeliveryFailedEvent
    extends MessageEvent
{
    private static final long serialVersionUID = 0L;

    /** The error is not known. */
    public static final int UNKNOWN_ERROR = 1;

    /** The network failed. */
    public static final int NETWORK_FAILURE = 2;

    /** The provider is not registered. */
    public static final int PROVIDER_NOT_REGISTERED = 3;

    /** The recipient is offline and offline messages are not supported. */
    public static final int OFFLINE_MESSAGES_NOT_SUPPORTED = 4;

    private final Contact to;

    private final int errorCode;

    private final String reason;

    /**
     * Creates an event.
     *
     * @param source the message
     * @param to the recipient
     * @param errorCode one of the error constants
     * @param timestamp when it failed
     * @param reason the reason, may be null
     */
    public MessageDeliveryFailedEvent(ImMessage source, Contact to, int errorCode,
                                      Date timestamp, String reason)
    {
        super(source, timestamp, CHAT_MESSAGE);
        this.to = to;
        this.errorCode = errorCode;
        this.reason = reason;
    }

    /**
     * Returns the recipient.
     *
     * @return the contact
     */
    public Contact getDestinationContact()
    {
        return to;
    }

    /**
     * Returns the error code.
     *
     * @return one of the error constants
     */
    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Returns the reason.
     *
     * @return the reason, may be null
     */
    public String getReason()
    {
        return reason;
    }

    @Override
    public String getPeerIdentifier()
    {
        return to == null ? null : to.getAddress();
    }

    @Override
    public String getContactAddress()
    {
        return getPeerIdentifier();
    }
}
