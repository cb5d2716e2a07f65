package net.java.dalvinix.communicator.impl.protocol.sip;

import java.text.ParseException;
import java.util.TimerTask;

import javax.sip.*;
import javax.sip.address.Address;
import javax.sip.header.*;
import javax.sip.message.Request;
import javax.sip.message.Response;

import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The subscriber side of an event package (RFC 6665): SUBSCRIBEs sent,
 * refreshed before they run out and ended with Expires 0; the NOTIFYs of
 * each subscription answered and handed to it.
 */
public class EventPackageSubscriber
    extends EventPackageSupport
{
    private static final Logger logger = Logger.getLogger(EventPackageSubscriber.class);

    private final SipMessageFactory messageFactory;

    /**
     * How long before a subscription runs out it is refreshed, in seconds.
     */
    private final int refreshMargin;

    /**
     * @param protocolProvider the provider
     * @param eventPackage the name of the event package
     * @param subscriptionDuration the subscription duration asked for, in seconds
     * @param contentSubType the subtype of the package's bodies
     * @param timer the timer of the refreshes, or null for a new one
     * @param refreshMargin how long before it runs out a subscription is refreshed
     */
    public EventPackageSubscriber(ProtocolProviderServiceSipImpl protocolProvider,
                                  String eventPackage, int subscriptionDuration,
                                  String contentSubType, TimerScheduler timer,
                                  int refreshMargin)
    {
        super(protocolProvider, eventPackage, subscriptionDuration, contentSubType, timer);
        this.refreshMargin = refreshMargin;
        this.messageFactory = protocolProvider.getMessageFactory();
        protocolProvider.registerMethodProcessor(Request.SUBSCRIBE, this);
        protocolProvider.registerMethodProcessor(Request.NOTIFY, this);
    }

    /**
     * Subscribes: sends a SUBSCRIBE to the subscription's address.
     *
     * @param subscription the subscription
     * @throws OperationFailedException if the SUBSCRIBE cannot be sent
     */
    public void subscribe(Subscription subscription)
        throws OperationFailedException
    {
        Request subscribe = messageFactory.createRequest(Request.SUBSCRIBE,
            subscription.getAddress(), null, null, null);
        String callId = ((CallIdHeader) subscribe.getHeader(CallIdHeader.NAME)).getCallId();
        try
        {
            addPackageHeaders(subscribe, subscription, subscriptionDuration);
            ClientTransaction transaction
                = protocolProvider.getDefaultJainSipProvider().getNewClientTransaction(subscribe);
            subscription.setDialog(transaction.getDialog());
            EventPackageSupport.Subscription old
                = getSubscription(subscription.getAddress(), subscription.getEventId());
            if (old != null)
                removeSubscription(old.getAddress(), old.getEventId());
            addSubscription(callId, subscription);
            transaction.sendRequest();
        }
        catch (ParseException | InvalidArgumentException | SipException e)
        {
            removeSubscription(callId, subscription);
            throw new OperationFailedException("Could not subscribe to " + eventPackage,
                                               OperationFailedException.NETWORK_FAILURE, e);
        }
    }

    private void addPackageHeaders(Request request, Subscription subscription, int expires)
        throws ParseException, InvalidArgumentException
    {
        HeaderFactory headerFactory = protocolProvider.getHeaderFactory();
        EventHeader event = headerFactory.createEventHeader(eventPackage);
        if (subscription.getEventId() != null)
            event.setEventId(subscription.getEventId());
        request.setHeader(event);
        request.setHeader(headerFactory.createExpiresHeader(expires));
        request.setHeader(headerFactory.createAcceptHeader("application", contentSubType));
    }

    /**
     * Ends a subscription: it is forgotten, and a SUBSCRIBE with Expires 0 is
     * sent in its dialog.
     *
     * @param toAddress the address it is with
     * @param eventId its event ID, or null
     * @param assertSubscribed whether there must be such a subscription
     * @throws IllegalArgumentException if there is none and there must be
     * @throws OperationFailedException if the SUBSCRIBE cannot be sent
     */
    public void unsubscribe(Address toAddress, String eventId, boolean assertSubscribed)
        throws IllegalArgumentException, OperationFailedException
    {
        Subscription subscription = (Subscription) getSubscription(toAddress, eventId);
        if (subscription == null)
        {
            if (assertSubscribed)
                throw new IllegalArgumentException("No " + eventPackage + " subscription");
            return;
        }
        Dialog dialog = subscription.getDialog();
        removeSubscription(dialog.getCallId().getCallId(), subscription);
        if (DialogState.TERMINATED.equals(dialog.getState()))
            return;
        Request unsubscribe = messageFactory.createRequest(dialog, Request.SUBSCRIBE);
        try
        {
            addPackageHeaders(unsubscribe, subscription, 0);
            dialog.sendRequest(protocolProvider.getDefaultJainSipProvider()
                .getNewClientTransaction(unsubscribe));
        }
        catch (ParseException | InvalidArgumentException | SipException e)
        {
            throw new OperationFailedException("Could not unsubscribe from " + eventPackage,
                                               OperationFailedException.NETWORK_FAILURE, e);
        }
    }

    private static String callIdOf(javax.sip.message.Message message)
    {
        CallIdHeader callId = (CallIdHeader) message.getHeader(CallIdHeader.NAME);
        return callId == null ? null : callId.getCallId();
    }

    @Override
    public boolean processResponse(ResponseEvent responseEvent)
    {
        Response response = responseEvent.getResponse();
        String callId = callIdOf(response);
        EventPackageSupport.Subscription found = getSubscription(callId);
        if (!(found instanceof Subscription))
            return false;
        Subscription subscription = (Subscription) found;
        int status = response.getStatusCode();
        ClientTransaction transaction = responseEvent.getClientTransaction();
        ExpiresHeader expires = (ExpiresHeader) (transaction == null ? null
            : transaction.getRequest().getHeader(ExpiresHeader.NAME));
        if (expires != null && expires.getExpires() == 0)
            return true;
        try
        {
            if (status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED)
            {
                ClientTransaction retry = protocolProvider.getSipSecurityManager().handleChallenge(
                    response, transaction, protocolProvider.getDefaultJainSipProvider());
                subscription.setDialog(retry.getDialog());
                retry.sendRequest();
            }
            else if (status / 100 == 2)
            {
                if (responseEvent.getDialog() != null)
                    subscription.setDialog(responseEvent.getDialog());
                ExpiresHeader granted = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
                scheduleRefresh(subscription, granted == null ? subscriptionDuration
                                                              : granted.getExpires());
                subscription.processSuccessResponse(responseEvent, status);
            }
            else if (status >= 300)
            {
                removeSubscription(callId, subscription);
                subscription.processFailureResponse(responseEvent, status);
            }
        }
        catch (Exception e)
        {
            logger.error("Could not handle the " + eventPackage + " SUBSCRIBE response " + status, e);
            removeSubscription(callId, subscription);
        }
        return true;
    }

    private void scheduleRefresh(Subscription subscription, int expires)
    {
        if (expires <= 0)
            return;
        TimerTask refresh = new TimerTask()
        {
            @Override
            public void run()
            {
                refresh(subscription);
            }
        };
        subscription.setTimerTask(refresh);
        timer.schedule(refresh, Math.max(expires - refreshMargin, 1) * 1000L);
    }

    private void refresh(Subscription subscription)
    {
        Dialog dialog = subscription.getDialog();
        if (dialog == null || getSubscription(dialog.getCallId().getCallId()) != subscription)
            return;
        try
        {
            Request refresh = messageFactory.createRequest(dialog, Request.SUBSCRIBE);
            addPackageHeaders(refresh, subscription, subscriptionDuration);
            dialog.sendRequest(protocolProvider.getDefaultJainSipProvider()
                .getNewClientTransaction(refresh));
        }
        catch (Exception e)
        {
            logger.warn("Could not refresh the " + eventPackage + " subscription: " + e.getMessage());
        }
    }

    @Override
    public boolean processRequest(RequestEvent requestEvent)
    {
        Request notify = requestEvent.getRequest();
        EventHeader event = (EventHeader) notify.getHeader(EventHeader.NAME);
        if (!Request.NOTIFY.equals(notify.getMethod()) || event == null
            || !eventPackage.equalsIgnoreCase(event.getEventType()))
            return false;
        String callId = callIdOf(notify);
        EventPackageSupport.Subscription found = getSubscription(callId);
        SubscriptionStateHeader state
            = (SubscriptionStateHeader) notify.getHeader(SubscriptionStateHeader.NAME);
        boolean terminated = state != null
            && SubscriptionStateHeader.TERMINATED.equalsIgnoreCase(state.getState());
        // A NOTIFY of no subscription of ours is left to others (unsolicited
        // notifications), but for the last one of a subscription just ended.
        if (!(found instanceof Subscription) && !terminated)
            return false;
        try
        {
            ServerTransaction transaction = requestEvent.getServerTransaction();
            if (transaction == null)
                transaction = ((SipProvider) requestEvent.getSource()).getNewServerTransaction(notify);
            transaction.sendResponse(protocolProvider.getMessageFactory()
                .createResponse(Response.OK, notify));
        }
        catch (Exception e)
        {
            logger.warn("Could not answer the " + eventPackage + " NOTIFY: " + e.getMessage());
        }
        if (!(found instanceof Subscription))
            return true;
        Subscription subscription = (Subscription) found;
        if (terminated)
        {
            removeSubscription(callId, subscription);
            subscription.processTerminatedRequest(requestEvent, state.getReasonCode());
        }
        else
        {
            subscription.processActiveRequest(requestEvent, notify.getRawContent());
        }
        return true;
    }

    @Override
    public boolean processTimeout(TimeoutEvent timeoutEvent)
    {
        Transaction transaction = timeoutEvent.isServerTransaction()
            ? timeoutEvent.getServerTransaction() : timeoutEvent.getClientTransaction();
        if (transaction == null || !Request.SUBSCRIBE.equals(transaction.getRequest().getMethod()))
            return false;
        String callId = callIdOf(transaction.getRequest());
        EventPackageSupport.Subscription found = getSubscription(callId);
        if (!(found instanceof Subscription))
            return false;
        removeSubscription(callId, found);
        ((Subscription) found).processFailureResponse(null, Response.REQUEST_TIMEOUT);
        return true;
    }

    /**
     * A subscription of this side: told of what the notifier answers and
     * notifies.
     */
    public abstract static class Subscription
        extends EventPackageSupport.Subscription
    {
        public Subscription(Address toAddress, String eventId)
        {
            super(toAddress, eventId);
        }

        /**
         * A NOTIFY of the active (or pending) subscription came.
         *
         * @param requestEvent the NOTIFY
         * @param rawContent its body, or null
         */
        protected abstract void processActiveRequest(RequestEvent requestEvent, byte[] rawContent);

        /**
         * The SUBSCRIBE failed (the subscription is forgotten).
         *
         * @param responseEvent the response, or null if none came
         * @param statusCode its status
         */
        protected abstract void processFailureResponse(ResponseEvent responseEvent, int statusCode);

        /**
         * The SUBSCRIBE was accepted.
         */
        protected abstract void processSuccessResponse(ResponseEvent responseEvent, int statusCode);

        /**
         * The notifier ended the subscription (it is forgotten).
         *
         * @param requestEvent the NOTIFY
         * @param reasonCode the reason it gave, or null
         */
        protected abstract void processTerminatedRequest(RequestEvent requestEvent,
                                                         String reasonCode);
    }
}
