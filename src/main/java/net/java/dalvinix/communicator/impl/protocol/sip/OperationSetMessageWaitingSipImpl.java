/*
 * Counts waiting voicemail for the account. Voice-message counts arrive in two ways: from the
 * subscriber's NOTIFYs through MessageSummarySubscription, and from unsolicited NOTIFYs claimed in
 * processRequest. Both go through setVoicemails to fire. Fire builds an event from the three
 * counters and lastEvent, all guarded by this object's lock, and hands it to a copy of the
 * listener list. Registration changes drive the subscription, and shutdown detaches the
 * registration listener and drops the subscription.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.*;
import javax.sip.address.Address;
import javax.sip.header.EventHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import net.java.dalvinix.communicator.impl.protocol.sip.sdp.SdpUtils;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetMessageWaiting;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.event.MessageWaitingEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageWaitingListener;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Voicemail waiting (RFC 3842): once registered, the account subscribes to
 * the message-summary of its own address; the NOTIFYs of that subscription,
 * and unsolicited ones, are read for the voice-message counts
 * ("Voice-Message: new/old"). The listeners are told the unread messages:
 * the new voicemails plus the unread faxes given by
 * {@link #totalMessagesAndFireNotification(int)}.
 */
public class OperationSetMessageWaitingSipImpl
    implements OperationSetMessageWaiting, MethodProcessor
{
    private static final Logger logger = Logger.getLogger(OperationSetMessageWaitingSipImpl.class);

    /**
     * The Event header value claimed here and passed to the subscriber.
     */
    static final String EVENT_PACKAGE = "message-summary";

    static final String CONTENT_SUB_TYPE = "simple-message-summary";

    /**
     * How long the subscription is asked for, and how long before it runs out
     * it is refreshed, in seconds.
     */
    private static final int SUBSCRIPTION_DURATION = 3600;

    /**
     * If the server grants the full hour, the refresh falls about 3540 seconds in.
     */
    private static final int REFRESH_MARGIN = 60;

    /**
     * Case-insensitive and multiline, so ^ matches at the start of any line; spaces are allowed
     * around the slash. "Voice-Message: 2/8 (0/1)" gives 2 new and 8 old, and the counts in
     * parentheses are ignored.
     */
    private static final Pattern VOICE_MESSAGE = Pattern.compile(
        "(?im)^Voice-Message:\\s*(\\d+)\\s*/\\s*(\\d+)");

    /**
     * Read only when no Voice-Message line is found.
     */
    private static final Pattern MESSAGES_WAITING = Pattern.compile(
        "(?im)^Messages-Waiting:\\s*(yes|no)");

    private final ProtocolProviderServiceSipImpl provider;

    private final EventPackageSubscriber subscriber;

    private final List<MessageWaitingListener> listeners = new ArrayList<>();

    /**
     * Held in a field so that shutdown can remove the same instance it added.
     */
    private final RegistrationStateChangeListener registrationListener =
        this::registrationStateChanged;

    /**
     * lastEvent and the three counters are read and written only under this object's lock.
     */
    private MessageWaitingEvent lastEvent;

    private int newVoicemails;

    private int oldVoicemails;

    private int unreadFaxes;

    public OperationSetMessageWaitingSipImpl(ProtocolProviderServiceSipImpl provider)
    {
        this.provider = provider;
        // The subscription's NOTIFYs go to the subscriber, which is asked first;
        // the others come here.
        subscriber = new EventPackageSubscriber(provider, EVENT_PACKAGE, SUBSCRIPTION_DURATION,
                                                CONTENT_SUB_TYPE, new TimerScheduler(),
                                                REFRESH_MARGIN);
        provider.registerMethodProcessor(Request.NOTIFY, this);
        provider.addRegistrationStateChangeListener(registrationListener);
    }

    private void registrationStateChanged(RegistrationStateChangeEvent event)
    {
        RegistrationState state = event.getNewState();
        // The subscription targets the account's own address with a null event ID, so every later
        // lookup uses the pair (mailbox, null).
        Address mailbox = provider.getOurSipAddress();
        try
        {
            // REGISTERED subscribes and UNREGISTERING unsubscribes. REGISTERING does nothing, and
            // any other state drops the subscription locally.
            if (RegistrationState.REGISTERED.equals(state))
                subscriber.subscribe(new MessageSummarySubscription(mailbox));
            else if (RegistrationState.UNREGISTERING.equals(state))
                subscriber.unsubscribe(mailbox, null, false);
            else if (!RegistrationState.REGISTERING.equals(state))
                subscriber.removeSubscription(mailbox, null);
        }
        catch (OperationFailedException e)
        {
            logger.warn("Message-summary subscription: " + e.getMessage());
        }
    }

    @Override
    public void addMessageWaitingNotificationListener(MessageWaitingListener listener)
    {
        synchronized (listeners)
        {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    @Override
    public void removeMessageWaitingNotificationListener(MessageWaitingListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    /**
     * Synchronized so that it reads lastEvent under the same lock fire uses to write it.
     */
    @Override
    public synchronized MessageWaitingEvent getLastMessageWaitingNotification()
    {
        return lastEvent;
    }

    /**
     * Sets the unread faxes (counted in the unread messages with the new
     * voicemails) and tells the listeners.
     */
    @Override
    public void totalMessagesAndFireNotification(int totalMessages)
    {
        synchronized (this)
        {
            // Replaces the previous fax count rather than adding to it.
            unreadFaxes = totalMessages;
        }
        fire();
    }

    private void setVoicemails(int newMessages, int oldMessages)
    {
        synchronized (this)
        {
            newVoicemails = newMessages;
            oldVoicemails = oldMessages;
        }
        fire();
    }

    private void fire()
    {
        MessageWaitingEvent event;
        synchronized (this)
        {
            // Unread messages are new voicemails plus faxes. For example, 2 new, 8 old and 3 faxes
            // give 5 unread and 8 read.
            event = new MessageWaitingEvent(provider, provider.getAccountID().getUserID(),
                                            newVoicemails + unreadFaxes, oldVoicemails);
            lastEvent = event;
        }
        logger.info("Messages waiting: " + event.getUnreadMessages() + " unread, "
            + event.getReadMessages() + " read");
        List<MessageWaitingListener> copy;
        synchronized (listeners)
        {
            copy = new ArrayList<>(listeners);
        }
        // Listeners are called outside both locks, on a copy taken while locked.
        for (MessageWaitingListener listener : copy)
            listener.messageWaitingNotify(event);
    }

    /**
     * Reads a message-summary body.
     *
     * @return the new and old voice messages, or null if it gives none
     */
    static int[] parseSummary(String body)
    {
        if (body == null)
            return null;
        Matcher voice = VOICE_MESSAGE.matcher(body);
        // Voice-Message takes precedence. "Voice-Message: 4/1" gives {4, 1}.
        if (voice.find())
            return new int[] {Integer.parseInt(voice.group(1)), Integer.parseInt(voice.group(2))};
        Matcher waiting = MESSAGES_WAITING.matcher(body);
        if (waiting.find())
            return new int[] {"yes".equalsIgnoreCase(waiting.group(1)) ? 1 : 0, 0};
        return null;
    }

    @Override
    public boolean processRequest(RequestEvent requestEvent)
    {
        Request notify = requestEvent.getRequest();
        EventHeader event = (EventHeader) notify.getHeader(EventHeader.NAME);
        // NOTIFYs for other event packages, or with no Event header, are left unclaimed.
        if (event == null || !EVENT_PACKAGE.equalsIgnoreCase(event.getEventType()))
            return false;
        try
        {
            ServerTransaction transaction = requestEvent.getServerTransaction();
            if (transaction == null)
                transaction = ((SipProvider) requestEvent.getSource()).getNewServerTransaction(notify);
            // The NOTIFY is answered 200 OK before its body is read. A failed answer is only
            // logged, and the counts are still applied.
            transaction.sendResponse(provider.getMessageFactory().createResponse(Response.OK, notify));
        }
        catch (Exception e)
        {
            logger.warn("Could not answer the message-summary NOTIFY: " + e.getMessage());
        }
        // A body without counts leaves the previous counts in place and fires nothing.
        int[] counts = parseSummary(SdpUtils.getContentAsString(notify));
        if (counts != null)
            setVoicemails(counts[0], counts[1]);
        // Every message-summary NOTIFY that reaches this point is claimed, whether or not it held
        // counts.
        return true;
    }

    @Override
    public boolean processResponse(ResponseEvent responseEvent)
    {
        return false;
    }

    @Override
    public boolean processTimeout(TimeoutEvent timeoutEvent)
    {
        return false;
    }

    /**
     * Forgets the listeners and the subscription.
     */
    public void shutdown()
    {
        // The registration listener goes first, so no later state change can re-subscribe during
        // shutdown.
        provider.removeRegistrationStateChangeListener(registrationListener);
        synchronized (listeners)
        {
            listeners.clear();
        }
        subscriber.removeSubscription(provider.getOurSipAddress(), null);
    }

    /**
     * The subscription to the message-summary of the account's mailbox.
     */
    private class MessageSummarySubscription
        extends EventPackageSubscriber.Subscription
    {
        MessageSummarySubscription(Address mailbox)
        {
            // A null event ID, matching the (mailbox, null) lookups used elsewhere.
            super(mailbox, null);
        }

        @Override
        protected void processActiveRequest(RequestEvent requestEvent, byte[] rawContent)
        {
            // The raw body is decoded as UTF-8, then parsed the same way as unsolicited NOTIFYs.
            int[] counts = parseSummary(rawContent == null ? null
                : new String(rawContent, java.nio.charset.StandardCharsets.UTF_8));
            if (counts != null)
                setVoicemails(counts[0], counts[1]);
        }

        @Override
        protected void processFailureResponse(ResponseEvent responseEvent, int statusCode)
        {
            // A refusal is only logged; unsolicited NOTIFYs still update the counts.
            logger.info("Message-summary subscription refused: " + statusCode
                + " (unsolicited notifications are still taken)");
        }

        @Override
        protected void processSuccessResponse(ResponseEvent responseEvent, int statusCode)
        {
            logger.info("Subscribed to message-summary");
        }

        @Override
        protected void processTerminatedRequest(RequestEvent requestEvent, String reasonCode)
        {
            logger.info("Message-summary subscription ended: " + reasonCode);
        }
    }
}
