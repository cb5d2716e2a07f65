package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * The count of waiting messages (e.g. voicemail) changed.
 */
public class MessageWaitingEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    private final String account;

    private final int unreadMessages;

    private final int readMessages;

    /**
     * Creates an event.
     *
     * @param source the provider
     * @param account the mailbox account
     * @param unreadMessages the number of unread messages
     * @param readMessages the number of read messages
     */
    public MessageWaitingEvent(ProtocolProviderService source, String account,
                               int unreadMessages, int readMessages)
    {
        super(source);
        this.account = account;
        this.unreadMessages = unreadMessages;
        this.readMessages = readMessages;
    }

    /**
     * Returns the provider.
     *
     * @return the provider
     */
    public ProtocolProviderService getSourceProvider()
    {
        return (ProtocolProviderService) getSource();
    }

    /**
     * Returns the mailbox account.
     *
     * @return the account
     */
    public String getAccount()
    {
        return account;
    }

    /**
     * Returns the number of unread messages.
     *
     * @return the number
     */
    public int getUnreadMessages()
    {
        return unreadMessages;
    }

    /**
     * Returns the number of read messages.
     *
     * @return the number
     */
    public int getReadMessages()
    {
        return readMessages;
    }
}
