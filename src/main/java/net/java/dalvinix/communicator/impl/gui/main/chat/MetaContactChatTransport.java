/*
 * Sends instant messages and typing notifications to one protocol contact, looking up the
 * contact's provider and its operation sets anew on each call instead of holding them. Sending a
 * message throws IllegalStateException when the provider has no basic instant messaging. Typing
 * notifications are dropped without error when the provider lacks them or is not registered. The
 * transport's name is the contact's address.
 */
package net.java.dalvinix.communicator.impl.gui.main.chat;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications.TypingState;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * A chat transport to one protocol contact of a meta contact.
 */
public class MetaContactChatTransport
    implements ChatTransport
{
    private static final Logger logger = Logger.getLogger(MetaContactChatTransport.class);

    /**
     * The protocol contact messages go to.
     */
    private final Contact contact;

    /**
     * @param contact the protocol contact messages go to
     */
    public MetaContactChatTransport(Contact contact)
    {
        this.contact = contact;
    }

    /**
     * @return the protocol contact messages go to
     */
    public Contact getContact()
    {
        return contact;
    }

    @Override
    public String getName()
    {
        return contact.getAddress();
    }

    @Override
    public ProtocolProviderService getProtocolProvider()
    {
        return contact.getProtocolProvider();
    }

    @Override
    public boolean allowsInstantMessage()
    {
        // Looked up on each call, so the answer follows the operation sets the provider has at
        // that moment.
        return getProtocolProvider().getOperationSet(OperationSetBasicInstantMessaging.class)
            != null;
    }

    @Override
    public void sendInstantMessage(String message)
    {
        OperationSetBasicInstantMessaging im =
            getProtocolProvider().getOperationSet(OperationSetBasicInstantMessaging.class);
        // Without basic messaging there is no way to build or send the message, so the caller gets
        // an unchecked exception naming the contact's address.
        if (im == null)
        {
            throw new IllegalStateException("No messaging for " + contact.getAddress());
        }

        // The message is built by the same operation set that then sends it, and its UID is logged
        // before the send.
        ImMessage imMessage = im.createMessage(message);
        logger.debug("Sending message " + imMessage.getMessageUID());
        im.sendInstantMessage(contact, null, imMessage, true);
    }

    @Override
    public void sendTypingNotification(TypingState typingState)
    {
        OperationSetTypingNotifications typing =
            getProtocolProvider().getOperationSet(OperationSetTypingNotifications.class);
        // Typing states go out only while the provider is registered; otherwise the call does
        // nothing and throws nothing, unlike sendInstantMessage.
        if (typing != null && getProtocolProvider().isRegistered())
        {
            typing.sendTypingNotification(contact, typingState);
        }
    }
}
