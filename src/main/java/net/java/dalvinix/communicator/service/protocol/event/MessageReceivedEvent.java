package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A message was received from a contact.
 */
public class MessageReceivedEvent
    extends MessageEvent
{
    private static final long serialVersionUID = 0L;

    /** The contact who sent the message. */
    private final Contact from;

    /** Whether the message has been read. */
    private final boolean isRead;

    /**
     * Creates an event for an unread chat message.
     *
     * @param source the message
     * @param from the sender
     * @param timestamp when it was received
     */
    public MessageReceivedEvent(ImMessage source, Contact from, Date timestamp)
    {
        this(source, from, timestamp, CHAT_MESSAGE, false);
    }

    /**
     * Creates an event.
     *
     * @param source the message
     * @param from the sender
     * @param timestamp when it was received
     * @param eventType one of the _MESSAGE constants
     * @param isRead whether the message has been read
     */
    public MessageReceivedEvent(ImMessage source, Contact from, Date timestamp,
                                int eventType, boolean isRead)
    {
        super(source, timestamp, eventType);
        this.from = from;
        this.isRead = isRead;
    }

    /**
     * Returns the sender.
     *
     * @return the contact
     */
    public Contact getPeerContact()
    {
        return from;
    }

    @Override
    public boolean isMessageRead()
    {
        return isRead;
    }

    @Override
    public String getPeerIdentifier()
    {
        return from == null ? null : from.getAddress();
    }

    @Override
    public String getContactAddress()
    {
        return getPeerIdentifier();
    }

    /** The UID of the message this one corrects, or null. */
    private String correctedMessageUID;

    /**
     * @return the UID of the message this one corrects, or null
     */
    public String getCorrectedMessageUID()
    {
        return correctedMessageUID;
    }

    /**
     * @param correctedMessageUID the UID of the message this one corrects
     */
    public void setCorrectedMessageUID(String correctedMessageUID)
    {
        this.correctedMessageUID = correctedMessageUID;
    }
}
