package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging.SpecialMessageHandler;
import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.message_correct.element.MessageCorrectExtension;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xhtmlim.XHTMLText;
import org.jivesoftware.smackx.xhtmlim.packet.XHTMLExtension;
import org.jxmpp.jid.impl.JidCreate;

/**
 * One-to-one chat over XMPP: sends and receives messages, and corrections of
 * a message sent before (XEP-0308). Special messages are handed to their
 * handler instead of being shown.
 */
public class OperationSetBasicInstantMessagingJabberImpl
    extends AbstractOperationSetBasicInstantMessaging
{
    private static final Logger logger
        = Logger.getLogger(OperationSetBasicInstantMessagingJabberImpl.class);

    /** The namespace of XHTML-IM, which a contact must support to get HTML. */
    private static final String XHTML_IM_NAMESPACE = "http://jabber.org/protocol/xhtml-im";

    /** The resource of a client that is not an IM client. */
    private static final String EXT_CLIENT_RESOURCE = "ext_client";

    private final ProtocolProviderServiceJabberImpl provider;

    /** Hands incoming messages on. */
    private final StanzaListener messageListener
        = stanza -> handleMessage((org.jivesoftware.smack.packet.Message) stanza);

    /**
     * @param provider the provider
     */
    public OperationSetBasicInstantMessagingJabberImpl(ProtocolProviderServiceJabberImpl provider)
    {
        this.provider = provider;
        provider.addRegistrationStateChangeListener(evt ->
        {
            XMPPConnection con = provider.getConnection();
            if (evt.getNewState() == RegistrationState.REGISTERED && con != null)
                con.addAsyncStanzaListener(messageListener, MessageTypeFilter.NORMAL_OR_CHAT);
        });
    }

    /**
     * @param content the text
     * @return a plain-text message
     */
    public ImMessage createMessage(String content)
    {
        return new MessageJabberImpl(content, ImMessage.DEFAULT_MIME_TYPE, "UTF-8", null, null);
    }

    /**
     * @param content the text
     * @param contentType its type
     * @param encoding its encoding
     * @param subject the subject, or null
     * @return the message
     */
    public ImMessage createMessage(String content, String contentType, String encoding,
                                   String subject)
    {
        return new MessageJabberImpl(content, contentType, encoding, subject, null);
    }

    /**
     * Sends a message to a contact (and tells the listeners it was sent).
     *
     * @param to the contact
     * @param message the message
     */
    public void sendInstantMessage(Contact to, ImMessage message)
    {
        sendInstantMessage(to, null, message, true);
    }

    /**
     * Sends a message to an address (a contact is found or made for it).
     *
     * @param toAddress the bare JID
     * @param message the message
     */
    public void sendInstantMessage(String toAddress, ImMessage message)
    {
        if (toAddress == null)
            throw new IllegalArgumentException("No address to send to");
        sendInstantMessage(presence().findOrCreateContact(toAddress), message);
    }

    @Override
    public void sendInstantMessage(Contact to, ContactResource toResource,
                                   ImMessage message, boolean fireEvent)
    {
        send(to, toResource, message, null, fireEvent);
    }

    @Override
    public void correctMessage(Contact to, ContactResource toResource,
                               ImMessage message, String correctedMessageUID)
    {
        send(to, toResource, message, correctedMessageUID, true);
    }

    /**
     * Sends a message, or a correction, to a contact.
     */
    private void send(Contact to, ContactResource toResource, ImMessage message,
                      String correctedMessageUID, boolean fireEvent)
    {
        if (to == null)
            throw new IllegalArgumentException("No contact to send to");
        XMPPConnection con = provider.getConnection();
        if (con == null)
        {
            fireMessageEvent(new MessageDeliveryFailedEvent(message, to,
                MessageDeliveryFailedEvent.PROVIDER_NOT_REGISTERED, new Date(), null));
            return;
        }
        String address = to.getAddress();
        if (toResource != null && toResource.getResourceName() != null
            && toResource != ContactResource.BASE_RESOURCE)
            address = address + "/" + toResource.getResourceName();
        try
        {
            org.jivesoftware.smack.packet.MessageBuilder builder
                = org.jivesoftware.smack.packet.StanzaBuilder.buildMessage(message.getMessageUID())
                    .to(JidCreate.from(address))
                    .ofType(org.jivesoftware.smack.packet.Message.Type.chat)
                    .setBody(message.getContent())
                    .addExtension(new ChatStateExtension(ChatState.active));
            if (correctedMessageUID != null)
                builder.addExtension(new MessageCorrectExtension(correctedMessageUID));
            if (ImMessage.HTML_MIME_TYPE.equals(message.getContentType()))
            {
                XHTMLExtension xhtml = new XHTMLExtension();
                xhtml.addBody("<body xmlns=\"" + XHTMLText.NAMESPACE + "\">"
                    + message.getContent() + "</body>");
                builder.addExtension(xhtml);
            }
            con.sendStanza(builder.build());
        }
        catch (Exception e)
        {
            logger.error("Failed to send a message to " + to.getAddress(), e);
            fireMessageEvent(new MessageDeliveryFailedEvent(message, to,
                MessageDeliveryFailedEvent.NETWORK_FAILURE, new Date(), e.getMessage()));
            return;
        }

        if (fireEvent)
        {
            MessageDeliveredEvent evt = new MessageDeliveredEvent(message, to, new Date());
            evt.setCorrectedMessageUID(correctedMessageUID);
            fireMessageEvent(evt);
        }
    }

    /**
     * Handles a message from the server: a special message goes to its
     * handler; a message with a body to the listeners (as a correction if it
     * corrects one sent before). Messages with no body (e.g. only a chat
     * state) are dropped here, and so are a chat room's (an invitation),
     * which the group chat handles.
     *
     * @param message the message
     */
    public void handleMessage(org.jivesoftware.smack.packet.Message message)
    {
        String body = message.getBody();
        if (body == null || body.isEmpty() || message.getFrom() == null
            || MUCUser.from(message) != null)
            return;
        if (message.getType() == org.jivesoftware.smack.packet.Message.Type.error)
        {
            logger.warn("Error message from " + message.getFrom());
            return;
        }

        DelayInformation delayInfo = DelayInformation.from(message);
        Date delay = delayInfo == null ? null : delayInfo.getStamp();

        String type = OperationSetSpecialMessagingJabberImpl.getType(body);
        OperationSetSpecialMessagingJabberImpl special
            = (OperationSetSpecialMessagingJabberImpl)
                provider.getOperationSet(OperationSetSpecialMessaging.class);
        if (type != null && special != null)
        {
            SpecialMessageHandler handler = special.getSpecialMessageHandler(type);
            if (handler != null)
            {
                handler.handleSpecialMessage(
                    OperationSetSpecialMessagingJabberImpl.getContent(body), delay);
                return;
            }
        }

        Contact from = presence().findOrCreateContact(message.getFrom().asBareJid().toString());
        ImMessage received = new MessageJabberImpl(body, ImMessage.DEFAULT_MIME_TYPE, "UTF-8",
            message.getSubject(), message.getStanzaId());
        MessageReceivedEvent evt = new MessageReceivedEvent(received, from,
            delay == null ? new Date() : delay);
        MessageCorrectExtension correction = MessageCorrectExtension.from(message);
        if (correction != null)
            evt.setCorrectedMessageUID(correction.getIdInitialMessage());
        fireMessageEvent(evt);
    }

    @Override
    public boolean isContentTypeSupported(String contentType)
    {
        return ImMessage.DEFAULT_MIME_TYPE.equals(contentType)
            || ImMessage.HTML_MIME_TYPE.equals(contentType);
    }

    @Override
    public boolean isContentTypeSupported(String contentType, Contact contact)
    {
        if (ImMessage.DEFAULT_MIME_TYPE.equals(contentType))
            return true;
        if (ImMessage.HTML_MIME_TYPE.equals(contentType))
            return provider.isFeatureListSupported(contact.getAddress(), XHTML_IM_NAMESPACE);
        return false;
    }

    @Override
    public boolean isOfflineMessagingSupported()
    {
        return true;
    }

    /**
     * A contact can chat if it has an IM client online, or we see its
     * presence; with IM provisioned by CommPortal, a contact with no client
     * online can too (its messages wait on the server).
     */
    @Override
    public boolean isContactImCapable(Contact contact)
    {
        Collection<ContactResource> resources = contact.getResources();
        if (resources != null)
        {
            for (ContactResource resource : resources)
            {
                if (!EXT_CLIENT_RESOURCE.equals(resource.getResourceName()))
                    return true;
            }
        }
        OperationSetExtendedAuthorizations auth
            = provider.getOperationSet(OperationSetExtendedAuthorizations.class);
        if (auth != null && auth.getSubscriptionStatus(contact)
            == OperationSetExtendedAuthorizations.SubscriptionStatus.Subscribed)
            return true;
        return (resources == null || resources.isEmpty()) && isImProvisionedByCommPortal();
    }

    private static boolean isImProvisionedByCommPortal()
    {
        try
        {
            return "CommPortal".equals(ConfigurationUtils.getImProvSource());
        }
        catch (RuntimeException e)
        {
            // No configuration service (yet).
            return false;
        }
    }

    private OperationSetPersistentPresenceJabberImpl presence()
    {
        return (OperationSetPersistentPresenceJabberImpl)
            provider.getOperationSet(OperationSetPersistentPresence.class);
    }
}
