/*
 * Sends and receives typing notifications as XMPP chat states. Once the provider is REGISTERED
 * with a connection, it enables chat-state support and listens for normal and chat messages on
 * that connection. Outgoing states become a chat-type message with a ChatStateExtension. An
 * incoming chat state is turned into a TypingNotificationEvent for the sender's bare-JID contact,
 * found or created through the persistent presence operation set. The event then goes to a
 * snapshot of the registered listeners.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.Logger;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Typing notifications as XMPP chat states (XEP-0085), both ways.
 */
public class OperationSetTypingNotificationsJabberImpl
    implements OperationSetTypingNotifications
{
    private static final Logger logger
        = Logger.getLogger(OperationSetTypingNotificationsJabberImpl.class);

    private final ProtocolProviderServiceJabberImpl provider;

    private final List<TypingNotificationsListener> listeners = new ArrayList<>();

    /** Takes the chat states out of incoming messages. */
    private final StanzaListener chatStateListener = this::processMessage;

    /**
     * @param provider the provider
     */
    public OperationSetTypingNotificationsJabberImpl(ProtocolProviderServiceJabberImpl provider)
    {
        this.provider = provider;
        provider.addRegistrationStateChangeListener(evt ->
        {
            XMPPConnection con = provider.getConnection();
            // Checks the connection as well as the state, because the provider can report
            // REGISTERED while it holds no connection.
            if (evt.getNewState() == RegistrationState.REGISTERED && con != null)
            {
                // Announces chat-state support (service discovery).
                ChatStateManager.getInstance(con);
                // Async delivery means processMessage runs on a Smack thread, not the thread that
                // reads the stanza.
                con.addAsyncStanzaListener(chatStateListener, MessageTypeFilter.NORMAL_OR_CHAT);
            }
        });
    }

    /**
     * @param chatState a chat state
     * @return the typing state it stands for (active, inactive and gone are
     * all "not typing")
     */
    public static TypingState chatStateToTypingState(ChatState chatState)
    {
        // For example, composing gives TYPING, paused gives PAUSED, and active, inactive and gone
        // all give NOT_TYPING.
        switch (chatState)
        {
            case composing:
                return TypingState.TYPING;
            case paused:
                return TypingState.PAUSED;
            default:
                return TypingState.NOT_TYPING;
        }
    }

    /**
     * @param typingState a typing state
     * @return the chat state sent for it (unknown is "gone")
     */
    public static ChatState typingStateToChatState(TypingState typingState)
    {
        // NOT_TYPING maps to active, so a round trip keeps TYPING and PAUSED, while UNKNOWN comes
        // back as NOT_TYPING, by way of gone.
        switch (typingState)
        {
            case TYPING:
                return ChatState.composing;
            case PAUSED:
                return ChatState.paused;
            case UNKNOWN:
                return ChatState.gone;
            default:
                return ChatState.active;
        }
    }

    @Override
    public void sendTypingNotification(Contact to, TypingState typingState)
    {
        XMPPConnection con = provider.getConnection();
        // Nothing is queued while signed out; the state is dropped.
        if (con == null)
        {
            logger.debug("Not signed in, typing state not sent");
            return;
        }
        try
        {
            // The message carries no body, only the chat-state extension.
            Message message = con.getStanzaFactory().buildMessageStanza()
                .to(JidCreate.from(to.getAddress()))
                .ofType(Message.Type.chat)
                .addExtension(new ChatStateExtension(typingStateToChatState(typingState)))
                .build();
            con.sendStanza(message);
        }
        catch (Exception e)
        {
            // JID parsing and send errors are only logged; the caller is never told the state was
            // not sent.
            logger.warn("Failed to send the typing state to " + to.getAddress() + ": " + e);
        }
    }

    /**
     * Tells the listeners of the chat state in a message, if any.
     */
    private void processMessage(Stanza stanza)
    {
        ChatStateExtension extension = null;
        // If a stanza carried several chat-state extensions, the last one wins.
        for (org.jivesoftware.smack.packet.ExtensionElement element : stanza.getExtensions())
        {
            if (element instanceof ChatStateExtension)
                extension = (ChatStateExtension) element;
        }
        // A message without a chat state, or without a sender, fires no event.
        if (extension == null || stanza.getFrom() == null)
            return;
        OperationSetPersistentPresenceJabberImpl presence
            = (OperationSetPersistentPresenceJabberImpl)
                provider.getOperationSet(OperationSetPersistentPresence.class);
        // Using the bare JID maps every resource of a sender to the same contact.
        Contact from = presence.findOrCreateContact(stanza.getFrom().asBareJid().toString());
        TypingNotificationEvent evt = new TypingNotificationEvent(
            from, chatStateToTypingState(extension.getChatState()));
        List<TypingNotificationsListener> copy;
        // Listeners are called on a copy made under the lock, so they can add or remove listeners
        // during a callback, and the lock is not held while they run.
        synchronized (listeners)
        {
            copy = new ArrayList<>(listeners);
        }
        for (TypingNotificationsListener listener : copy)
            listener.typingNotificationReceived(evt);
    }

    @Override
    public void addTypingNotificationsListener(TypingNotificationsListener listener)
    {
        synchronized (listeners)
        {
            // A listener added twice is kept once, so it gets each event only once.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    @Override
    public void removeTypingNotificationsListener(TypingNotificationsListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }
}
