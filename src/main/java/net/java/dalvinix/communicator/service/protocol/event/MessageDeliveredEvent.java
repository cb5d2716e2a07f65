package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A message was delivered to a contact.
 */
public class MessageDeliveredEvent
    extends MessageEvent
{
    private static final long serialVersionUID = 0L;

    /** The contact the message was sent to. */
    private final Contact to;

    /** The ID of the message this one corrects, may be null. */
    private String correctedMessageUID;

    /**
     * Creates an event for a chat message.
     *
     * @param source the message
     * @param to the recipient
     * @param timestamp when it was delivered
     */
    public MessageDeliveredEvent(ImMessage source, Contact to, Date timestamp)
    {
        this(source, to, timestamp, CHAT_MESSAGE);
    }

    /**
     * Creates an event.
     *
     * @param source the message
     * @param to the recipient
     * @param timestamp when it was delivered
     * @param eventType one of the _MESSAGE constants
     */
    public MessageDeliveredEvent(ImMessage source, Contact to, Date timestamp, int eventType)
    {
        super(source, timestamp, eventType);
        this.to = to;
    }

    /**
     * Returns the recipient.
     *
     * @return the contact
     */
    public Contact getPeerContact()
    {
        return to;
    }

    /**
     * Returns the ID of the message this one corrects.
     *
     * @return the ID, may be null
     */
    public String getCorrectedMessageUID()
    {
        return correctedMessageUID;
    }

    /**
     * Sets the ID of the message this one corrects.
     *
     * @param correctedMessageUID the ID
     */
    public void setCorrectedMessageUID(String correctedMessageUID)
    {
        this.correctedMessageUID = correctedMessageUID;
    }

    @Override
    public String getPeerIdentifier()
    {
        return to == null ? null : to.getAddress();
    }

    /**
     * @return the address of the account that sent the message (the user)
     */
    @Override
    public String getContactAddress()
    {
        ProtocolProviderService provider = to == null ? null : to.getProtocolProvider();
        return provider == null ? null : provider.getAccountID().getAccountAddress();
    }
}
