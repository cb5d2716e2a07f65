package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.*;

import javax.sip.*;
import javax.sip.address.Address;

import net.java.dalvinix.communicator.util.Logger;

/**
 * The subscriptions of one SIP event package (RFC 6665): each is kept under
 * the Call-ID of its dialog, and can be found by the address it is with and
 * its event ID.
 */
public class EventPackageSupport
    implements MethodProcessor
{
    private static final Logger logger = Logger.getLogger(EventPackageSupport.class);

    protected final ProtocolProviderServiceSipImpl protocolProvider;

    protected final String eventPackage;

    /**
     * How long a subscription is asked for, in seconds.
     */
    protected final int subscriptionDuration;

    /**
     * The subtype of the application/ bodies of the package.
     */
    protected final String contentSubType;

    protected final TimerScheduler timer;

    private final Map<String, Subscription> subscriptions = new HashMap<>();

    /**
     * @param protocolProvider the provider
     * @param eventPackage the name of the event package (Event header)
     * @param subscriptionDuration the subscription duration in seconds
     * @param contentSubType the subtype of the package's bodies
     * @param timer the timer of the refreshes, or null for a new one
     */
    public EventPackageSupport(ProtocolProviderServiceSipImpl protocolProvider,
                               String eventPackage, int subscriptionDuration,
                               String contentSubType, TimerScheduler timer)
    {
        this.protocolProvider = protocolProvider;
        this.eventPackage = eventPackage;
        this.subscriptionDuration = subscriptionDuration;
        this.contentSubType = contentSubType;
        this.timer = timer == null ? new TimerScheduler() : timer;
    }

    public String getEventPackage()
    {
        return eventPackage;
    }

    /**
     * Keeps a subscription under the Call-ID of its dialog, in place of
     * any other under that Call-ID.
     */
    protected void addSubscription(String callId, Subscription subscription)
    {
        Subscription old;
        synchronized (subscriptions)
        {
            old = subscriptions.put(callId, subscription);
        }
        if (old != null && old != subscription)
            forget(old);
    }

    /**
     * @return the subscription under a Call-ID, or null
     */
    protected Subscription getSubscription(String callId)
    {
        synchronized (subscriptions)
        {
            return subscriptions.get(callId);
        }
    }

    /**
     * @return the subscription with an address and event ID, or null
     */
    protected Subscription getSubscription(Address address, String eventId)
    {
        synchronized (subscriptions)
        {
            for (Subscription subscription : subscriptions.values())
            {
                if (subscription.matches(address, eventId))
                    return subscription;
            }
        }
        return null;
    }

    /**
     * @return the subscriptions kept
     */
    protected List<Subscription> getSubscriptions()
    {
        synchronized (subscriptions)
        {
            return new ArrayList<>(subscriptions.values());
        }
    }

    /**
     * Forgets the subscription kept under a Call-ID (if it is that one).
     *
     * @return whether it was kept
     */
    protected boolean removeSubscription(String callId, Subscription subscription)
    {
        synchronized (subscriptions)
        {
            if (subscriptions.get(callId) != subscription)
                return false;
            subscriptions.remove(callId);
        }
        forget(subscription);
        return true;
    }

    /**
     * Forgets the subscription with an address and event ID, and its dialog.
     *
     * @return whether there was one
     */
    protected boolean removeSubscription(Address address, String eventId)
    {
        String callId = null;
        Subscription subscription = null;
        synchronized (subscriptions)
        {
            for (Map.Entry<String, Subscription> entry : subscriptions.entrySet())
            {
                if (entry.getValue().matches(address, eventId))
                {
                    callId = entry.getKey();
                    subscription = entry.getValue();
                }
            }
        }
        if (subscription == null || !removeSubscription(callId, subscription))
            return false;
        Dialog dialog = subscription.getDialog();
        if (dialog != null)
            dialog.delete();
        return true;
    }

    private void forget(Subscription subscription)
    {
        subscription.cancelTimerTask();
        try
        {
            subscription.removed();
        }
        catch (RuntimeException e)
        {
            logger.error("Error ending a " + eventPackage + " subscription", e);
        }
    }

    @Override
    public boolean processRequest(RequestEvent requestEvent)
    {
        return false;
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
     * A subscription: who it is with, its event ID, its dialog, and the
     * task that refreshes or ends it.
     */
    public static class Subscription
    {
        private final Address address;

        private final String eventId;

        private Dialog dialog;

        private TimerTask timerTask;

        /**
         * @param toAddress the address the subscription is with
         * @param eventId the event ID (the id parameter of the Event header), or null
         */
        public Subscription(Address toAddress, String eventId)
        {
            this.address = toAddress;
            this.eventId = eventId;
        }

        public Address getAddress()
        {
            return address;
        }

        public String getEventId()
        {
            return eventId;
        }

        public Dialog getDialog()
        {
            return dialog;
        }

        protected void setDialog(Dialog dialog)
        {
            this.dialog = dialog;
        }

        /**
         * @return whether this is the subscription with an address and event ID
         */
        protected boolean matches(Address toAddress, String id)
        {
            return Objects.equals(address, toAddress) && Objects.equals(eventId, id);
        }

        /**
         * Sets the task due for this subscription, cancelling the one before.
         */
        synchronized void setTimerTask(TimerTask task)
        {
            if (timerTask != null)
                timerTask.cancel();
            timerTask = task;
        }

        synchronized void cancelTimerTask()
        {
            setTimerTask(null);
        }

        /**
         * Called once the subscription is forgotten.
         */
        protected void removed()
        {
        }
    }
}
