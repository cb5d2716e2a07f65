package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.*;
import javax.sip.header.EventHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import net.java.dalvinix.communicator.impl.protocol.sip.sdp.SdpUtils;
import net.java.dalvinix.communicator.service.protocol.OperationSetMessageWaiting;
import net.java.dalvinix.communicator.service.protocol.event.MessageWaitingEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageWaitingListener;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Voicemail waiting (RFC 3842): NOTIFYs of the message-summary event are
 * read for the voice-message counts ("Voice-Message: new/old"), kept, and
 * passed on to the listeners.
 */
public class OperationSetMessageWaitingSipImpl
    implements OperationSetMessageWaiting, MethodProcessor
{
    private static final Logger logger = Logger.getLogger(OperationSetMessageWaitingSipImpl.class);

    static final String EVENT_PACKAGE = "message-summary";

    private static final Pattern VOICE_MESSAGE = Pattern.compile(
        "(?im)^Voice-Message:\\s*(\\d+)\\s*/\\s*(\\d+)");

    private static final Pattern MESSAGES_WAITING = Pattern.compile(
        "(?im)^Messages-Waiting:\\s*(yes|no)");

    private final ProtocolProviderServiceSipImpl provider;

    private final List<MessageWaitingListener> listeners = new ArrayList<>();

    private MessageWaitingEvent lastEvent;

    public OperationSetMessageWaitingSipImpl(ProtocolProviderServiceSipImpl provider)
    {
        this.provider = provider;
        provider.registerMethodProcessor(Request.NOTIFY, this);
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

    @Override
    public synchronized MessageWaitingEvent getLastMessageWaitingNotification()
    {
        return lastEvent;
    }

    @Override
    public void totalMessagesAndFireNotification(int totalMessages)
    {
        fire(totalMessages, 0);
    }

    private void fire(int unread, int read)
    {
        MessageWaitingEvent event = new MessageWaitingEvent(
            provider, provider.getAccountID().getUserID(), unread, read);
        synchronized (this)
        {
            lastEvent = event;
        }
        logger.info("Voicemail: " + unread + " new, " + read + " old");
        List<MessageWaitingListener> copy;
        synchronized (listeners)
        {
            copy = new ArrayList<>(listeners);
        }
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
        if (event == null || !EVENT_PACKAGE.equalsIgnoreCase(event.getEventType()))
            return false;
        try
        {
            ServerTransaction transaction = requestEvent.getServerTransaction();
            if (transaction == null)
                transaction = ((SipProvider) requestEvent.getSource()).getNewServerTransaction(notify);
            transaction.sendResponse(provider.getMessageFactory().createResponse(Response.OK, notify));
        }
        catch (Exception e)
        {
            logger.warn("Could not answer the message-summary NOTIFY: " + e.getMessage());
        }
        int[] counts = parseSummary(SdpUtils.getContentAsString(notify));
        if (counts != null)
            fire(counts[0], counts[1]);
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
     * Forgets the listeners.
     */
    public void shutdown()
    {
        synchronized (listeners)
        {
            listeners.clear();
        }
    }
}
