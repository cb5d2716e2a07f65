package net.java.dalvinix.communicator.msw.impl.analytics;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.Bundle;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Counts days on which the user made calls or sent messages, and asks the UI to show a rating
 * prompt once usage and wait times allow.
 */
public class AppRating implements ServiceListener, MessageListener, CallListener,
    ConferenceService.ConferencesListener {
    private static final Logger sLog = Logger.getLogger(AppRating.class);

    private static AppRating sAppRating;
    private ConfigurationService mConfigService;
    private WISPAService mWispaService;
    private boolean mWispaRequestQueued = false;
    private OperationSetBasicTelephony<?> mOpSetTelephony;
    private OperationSetBasicInstantMessaging mOpSetIM;
    private ConferenceService mConferenceService;
    /**
     * Set true by the first usage event and cleared by the periodic check while the count is under
     * the limit, so at most one use is counted per check period.
     */
    private boolean uniqueUsageListenerPopped = false; // Keeps track of whether the system has been used since the last check
    private final List<String> mProtocolNames = List.of("Jabber", "SIP");

    // Some config settings:
    // Keeps track of whether we are asking the user for a review
    private static final String ASKING_FOR_RATING = "net.java.dalvinix.communicator.plugin.analytics.ASKING_FOR_RATING";
    // The user can choose to never be asked to provide a rating again
    private static final String NEVER_ASK_FOR_RATING = "net.java.dalvinix.communicator.plugin.analytics.NEVER_ASK_FOR_RATING";
    // How much the user has used the app so far
    private static final String UNIQUE_USES = "net.java.dalvinix.communicator.plugin.analytics.UNIQUE_USES";
    private static final int UNIQUE_USE_LIMIT = 5;
    // When they provided the last rating
    private static final String RATING_PROVIDED_TIME = "net.java.dalvinix.communicator.plugin.analytics.RATING_PROVIDED_TIME";
    /**
     * Long arithmetic is needed here: 120 * 86,400,000 = 10,368,000,000 ms, which would overflow
     * an int.
     */
    private static final long RATING_PROVIDED_TIME_TO_WAIT = 120L * 24L * 60L * 60L * 1000L; // 120 days
    // Or, failing that, when they were last asked
    private static final String ASKED_FOR_RATING_TIME = "net.java.dalvinix.communicator.plugin.analytics.ASKED_FOR_RATING_TIME";
    /**
     * 10 * 86,400,000 = 864,000,000 ms.
     */
    private static final long ASKED_FOR_RATING_TIME_TO_WAIT = 10L * 24L * 60L * 60L * 1000L; // 10 days
    // If set (greater than 0), the check period in milliseconds instead of the default 24 hours, for testing
    private static final String ASK_FOR_RATING_TESTING_WAIT_TIME = "net.java.dalvinix.communicator.plugin.analytics.ASK_FOR_RATING_TESTING_WAIT_TIME";

    private ScheduledExecutorService mAppRatingExecutor = null;

    /**
     * The listener is added before existing providers are queried, so a provider registering in
     * between is still seen.
     */
    private AppRating() {
        // Meetings count as usage too
        ServiceUtils.getService(AnalyticsActivator.getBundleContext(), ConferenceService.class,
                new ServiceUtils.ServiceCallback<>() {
                    @Override
                    public void onServiceRegistered(final ConferenceService service) {
                        mConferenceService = service;
                        mConferenceService.addConferencesListener(AppRating.this);
                    }
                });

        // Listen to the bundle context for added services (Jabber + SIP)
        AnalyticsActivator.getBundleContext().addServiceListener(this);
        ServiceReference<?>[] protocolProviderRefs = null;

        // Cycle through any provider services already installed
        // (if this plugin starts late, we may have already received service registered events for them.)
        try {
            protocolProviderRefs = AnalyticsActivator.getBundleContext().getServiceReferences(
                    ProtocolProviderService.class.getName(), null);
        } catch (final InvalidSyntaxException ex) {
            sLog.error("Error while retrieving service refs", ex);
        }

        if (protocolProviderRefs != null) {
            for (final ServiceReference<?> protocolProviderRef : protocolProviderRefs) {
                final ProtocolProviderService provider = (ProtocolProviderService) AnalyticsActivator
                        .getBundleContext().getService(protocolProviderRef);

                // A protocol is only picked up if its operation set is not already held, so a
                // provider also reported through serviceChanged is not subscribed twice.
                if ((provider.getProtocolName().equals("Jabber") && mOpSetIM == null)
                        || (provider.getProtocolName().equals("SIP") && mOpSetTelephony == null))
                    handleProviderAdded(provider);
            }
        }
    }

    static AppRating getAppRating() {
        // Created on first call; this method takes no lock.
        if (sAppRating == null) {
            sLog.info("Creating App Rating singleton");
            sAppRating = new AppRating();
        }
        return sAppRating;
    }

    /**
     * Sets up a scheduler which checks whether to ask the user to rate the app daily
     */
    synchronized void scheduleAppRatingRequestCheck() {
        sLog.debug("Setting up app rating check scheduler");

        // Returns false when config is not yet available (a retry is queued), when the user opted
        // out, or when a scheduler already exists.
        if (!checkWhetherToScheduleNow()) return;

        sLog.debug("Scheduling an app rating check");

        final Runnable checkAppRatingRunnable = () -> {
            // With no user config, this run is skipped but the scheduler keeps running.
            if (mConfigService.user() == null) {
                return;
            }
            if (mConfigService.user().getBoolean(NEVER_ASK_FOR_RATING, false)) {
                sLog.debug("User has requested that we never ask them for a rating, so exit");
                // Shuts down the executor from inside its own task; future runs stop and this one
                // returns.
                cancelAppRatingRequestCheckAndRemoveListeners();
                return;
            }
            sLog.debug("Performing scheduled app rating check");
            final long currentTime = new Date().getTime();
            maybeSendAppRatingRequest(currentTime);
            maybeResetUniqueUsageListener();
        };

        mAppRatingExecutor = Executors.newSingleThreadScheduledExecutor();

        final long initialWait = 1; // One time unit
        // By default the first check comes one hour after scheduling, then every 24 hours. With
        // the testing key set to 60000, the first check comes after 1 ms, then every 60 seconds.
        final long waitPeriod = mConfigService.global().getLong(ASK_FOR_RATING_TESTING_WAIT_TIME, 24);
        // Hours, unless a testing wait time is set, in which case milliseconds
        final TimeUnit timeUnit = mConfigService.global().getLong(ASK_FOR_RATING_TESTING_WAIT_TIME, 0) == 0 ? TimeUnit.HOURS : TimeUnit.MILLISECONDS;

        sLog.trace("Scheduling for " + initialWait + ", then " + waitPeriod + " " + timeUnit);

        // Fixed rate, so the period is measured between start times, not from the end of the
        // previous run.
        mAppRatingExecutor.scheduleAtFixedRate(checkAppRatingRunnable, initialWait, waitPeriod, timeUnit);
    }

    private boolean checkWhetherToScheduleNow() {
        boolean scheduleNow = false;

        if (mConfigService == null) {
            sLog.debug("Config service not ready, retrying again later");
            retryScheduleAfterFetchingConfigService();
        } else if ((mConfigService.user() != null) && (mConfigService.user().getBoolean(NEVER_ASK_FOR_RATING, false))) {
            sLog.debug("User has requested that we never ask them for a rating, so exit");
            if (mAppRatingExecutor != null) {
                cancelAppRatingRequestCheckAndRemoveListeners();
            }
        } else if (mAppRatingExecutor != null) {
            sLog.warn("Trying to schedule an app rating check, but one already exists. Do nothing.");
        } else {
            scheduleNow = true;
        }
        return scheduleNow;
    }

    private void retryScheduleAfterFetchingConfigService() {
        ServiceUtils.getService(AnalyticsActivator.getBundleContext(), ConfigurationService.class,
                new ServiceUtils.ServiceCallback<>() {
                    @Override
                    public void onServiceRegistered(final ConfigurationService service) {
                        mConfigService = service;
                        // Re-enters the synchronized scheduler setup from the service callback
                        // once config exists.
                        scheduleAppRatingRequestCheck();
                    }
                });
    }

    /**
     * The listeners are removed as well, so no more usage is counted once checks stop.
     */
    private synchronized void cancelAppRatingRequestCheckAndRemoveListeners() {
        sLog.debug("Shutting down AppRatingExecutor: " + mAppRatingExecutor);
        if (mAppRatingExecutor != null) {
            mAppRatingExecutor.shutdown();
            mAppRatingExecutor = null;
        }

        if (mConferenceService != null)
            mConferenceService.removeConferencesListener(this);
        if (mOpSetIM != null)
            mOpSetIM.removeMessageListener(this);
        if (mOpSetTelephony != null)
            mOpSetTelephony.removeCallListener(this);
    }

    /**
     * Sends a request for the user to review the app if doing so would remain within the guidelines
     */
    private void maybeSendAppRatingRequest(final long currentTime) {
        sLog.debug("Checking if we want to ask the user to rate the app");
        // Needs at least 5 counted usage periods.
        final boolean appHasBeenUsedEnough = mConfigService.user().getInt(UNIQUE_USES, 0) >= UNIQUE_USE_LIMIT;

        final long ratingProvidedDate = mConfigService.user().getLong(RATING_PROVIDED_TIME, 0);
        // If they have never provided a rating, set askAgain to true
        final boolean askAgainAfterSubmission = (ratingProvidedDate == 0) || ((currentTime - ratingProvidedDate) > RATING_PROVIDED_TIME_TO_WAIT);

        final long askedForRatingDate = mConfigService.user().getLong(ASKED_FOR_RATING_TIME, 0);
        // If we have never asked for a rating, set askAgain to true
        final boolean askAgainWithoutSubmission = (askedForRatingDate == 0) || ((currentTime - askedForRatingDate) > ASKED_FOR_RATING_TIME_TO_WAIT);

        sLog.debug("Has app been used enough? " + appHasBeenUsedEnough);
        sLog.debug("Have we waited long enough after last submission? " + askAgainAfterSubmission);
        sLog.debug("Have we waiting long enough since last asking? " + askAgainWithoutSubmission);

        // All three conditions must hold together.
        if (appHasBeenUsedEnough && askAgainAfterSubmission && askAgainWithoutSubmission) {
            sendAppRatingRequestAndReset(currentTime);
        }
    }

    private void sendAppRatingRequestAndReset(final long currentTime) {
        // Waits for the WISPA service to register and then retries with the original check time,
        // not the time the service appeared.
        if (mWispaService == null) {
            if (mWispaRequestQueued) return;
            mWispaRequestQueued = true;
            ServiceUtils.getService(AnalyticsActivator.getBundleContext(), WISPAService.class,
                    new ServiceUtils.ServiceCallback<>() {
                        @Override
                        public void onServiceRegistered(final WISPAService service) {
                            mWispaService = service;
                            sendAppRatingRequestAndReset(currentTime);
                        }
                    });
        }
        else {
            sLog.info("Asking the user to rate the app");
            // Timers are reset before the notify, so the 10-day wait starts from this check even
            // if the prompt is never answered.
            resetTimersOnAppRatingRequested(currentTime);

            // Send a payload for native UI to ask the user to review the app
            mWispaService.notify(WISPANamespace.CORE, WISPAAction.MOTION, new WISPAMotion(WISPAMotionType.RATING));
        }
    }

    private void resetTimersOnAppRatingRequested(final long currentTime) {
        // Reset config settings for waiting before asking user, both since the last submission and since last asking
        mConfigService.user().removeProperty(RATING_PROVIDED_TIME);
        // Store the date on which we requested feedback, so it's not repeatedly requested
        mConfigService.user().setProperty(ASKED_FOR_RATING_TIME, currentTime);
        // Stays true until appRatingSubmitted sets it false or appRatingRefused removes it.
        mConfigService.user().setProperty(ASKING_FOR_RATING, true);
    }

    private synchronized void maybeResetUniqueUsageListener() {
        // Now we need to know if the system has been used since we last checked whether to send the app rating
        final int currentUsage = mConfigService.user().getInt(UNIQUE_USES, 0);
        sLog.debug("Current usage: " + currentUsage);
        // Once the count reaches the limit the flag stays set, so no further uses are counted
        // until a submission resets the count to 0.
        if (currentUsage < UNIQUE_USE_LIMIT) {
            // Still under the limit, so reset the flag so that the next
            // use is counted
            uniqueUsageListenerPopped = false;
        }
    }

    /**
     * When the listener is popped, then we have detected usage.
     * When we detect usage, we count a unique use (though they may have been used many
     * times in a row from the time the flag is first set until it's reset).
     *
     * When they have used the system for the first time in a while, we increment the
     * count stored for them of how many times they have used it.
     *
     * Once they have used it enough, we request a review
     */
    private synchronized void handleListenerPopped() {
        // Counts one use per period, whatever the number of calls or messages. Activity on five
        // separate check periods gives a count of 5.
        if (uniqueUsageListenerPopped) {
            sLog.debug("Listener already popped, do nothing");
            return;
        }
        sLog.debug("App usage detected");
        if (mConfigService == null) {
            mConfigService = AnalyticsActivator.getConfigService();
        }
        if (mConfigService == null) return;
        uniqueUsageListenerPopped = true;

        // Add one to their use count
        final int currentUniqueCount = mConfigService.user().getInt(UNIQUE_USES, 0);
        // Read-modify-write of the count, kept atomic for callers of this method by the object
        // lock.
        mConfigService.user().setProperty(UNIQUE_USES, currentUniqueCount + 1);
    }

    /**
     * Used to determine whether the user has already been asked to rate the app. This is used
     * so that it does not continually ask them while waiting for their decision.
     *
     * @return The value of the {@link #ASKING_FOR_RATING} setting, or false
     */
    public boolean isAlreadyAskingForRating() {
        // Fetched lazily because these public methods can run before scheduling has set the field.
        if (mConfigService == null) {
            mConfigService = AnalyticsActivator.getConfigService();
        }
        // Returns false when config or user config is unavailable.
        return ((mConfigService != null) && (mConfigService.user() != null) && mConfigService.user().getBoolean(ASKING_FOR_RATING, false));
    }

    /**
     * To be called when the user has submitted a rating for the app. We use the data to determine
     * when to request the user to submit a rating for the app.
     */
    public void appRatingSubmitted() {
        // To be called when the user has submitted a rating for the app. Resets the timers.
        sLog.debug("User submitted a rating, resetting the timers");
        // Requires config and user config to be available; the calls below use them without null
        // checks.
        if (mConfigService == null) {
            mConfigService = AnalyticsActivator.getConfigService();
        }
        // Store the time at which they provided a rating
        mConfigService.user().setProperty(RATING_PROVIDED_TIME, new Date().getTime());
        // Reset their increment to 0, so that it won't ask again until they use it a
        // certain number of times
        mConfigService.user().setProperty(UNIQUE_USES, 0);
        // The "last time we asked for a rating" is cleared
        mConfigService.user().removeProperty(ASKED_FOR_RATING_TIME);
        // Return the flag to false because we are no longer waiting for the user's input
        mConfigService.user().setProperty(ASKING_FOR_RATING, false);
    }

    /**
     * To be called when the user has requested to never be asked again
     */
    public void appRatingRefused() {
        sLog.debug("User requested to never be asked to rate the app again, storing preference, and removing all timers");
        if (mConfigService == null) {
            mConfigService = AnalyticsActivator.getConfigService();
        }
        // Note that the user doesn't want to be asked to rate the app
        mConfigService.user().setProperty(NEVER_ASK_FOR_RATING, true);
        mConfigService.user().removeProperty(ASKING_FOR_RATING);
        mConfigService.user().removeProperty(UNIQUE_USES);
        mConfigService.user().removeProperty(RATING_PROVIDED_TIME);
        mConfigService.user().removeProperty(ASKED_FOR_RATING_TIME);

        // Cancel the app rating request scheduler
        cancelAppRatingRequestCheckAndRemoveListeners();
    }

    /**
     * Listenable service called for when Jabber or SIP services are added/registered so
     * that app reviews can be counted.
     * 
     * In addition to listening for new services, Jabber or SIP services already in service need
     * to be checked for.
     */
    public void serviceChanged(final ServiceEvent serviceEvent) {
        sLog.entry();

        final ServiceReference<?> serviceRef = serviceEvent.getServiceReference();

        // If the bundle containing the service is shutting down, don't do anything
        if (serviceRef.getBundle().getState() == Bundle.STOPPING) {
            sLog.exit("shutting down");
            return;
        }

        final Object service = AnalyticsActivator.getBundleContext().getService(serviceRef);

        // Any service that is not a protocol provider is ignored.
        if (!(service instanceof final ProtocolProviderService provider)) {
            sLog.exit("not a protocol provider");
            return;
        }

        for (final String protocolName : mProtocolNames) {
            if (provider.getProtocolName().equals(protocolName)) {
                if (serviceEvent.getType() == ServiceEvent.REGISTERED) {
                    sLog.debug("Jabber or SIP service has registered");
                    handleProviderAdded(provider);
                } else if (serviceEvent.getType() == ServiceEvent.UNREGISTERING) {
                    sLog.debug("Jabber or SIP service has UNregistered");
                    handleProviderRemoved(provider);
                }
            }
        }
        sLog.exit();
    }

    /**
     * Adds listeners for new providers (Jabber AND SIP)
     */
    private void handleProviderAdded(final ProtocolProviderService provider) {
        sLog.entry(provider);

        if (provider.getProtocolName().equals("Jabber")) {
            sLog.debug("Add IM provider");
            final OperationSetBasicInstantMessaging opSetIM = provider
                    .getOperationSet(OperationSetBasicInstantMessaging.class);

            if (opSetIM != null) {
                sLog.debug("IM provider added: " + provider);
                // Only one IM operation set is held; a later Jabber provider replaces it in this
                // field.
                if (mOpSetIM != null)
                    mOpSetIM.removeMessageListener(this);
                mOpSetIM = opSetIM;
                mOpSetIM.addMessageListener(this);
                sLog.debug("Message listener added");
            }
        } else if (provider.getProtocolName().equals("SIP")) {
            sLog.debug("Add SIP provider");
            final OperationSetBasicTelephony<?> opSetTelephony = provider
                    .getOperationSet(OperationSetBasicTelephony.class);

            if (opSetTelephony != null) {
                sLog.debug("Telephony provider added: " + provider);
                if (mOpSetTelephony != null)
                    mOpSetTelephony.removeCallListener(this);
                mOpSetTelephony = opSetTelephony;
                mOpSetTelephony.addCallListener(this);
                sLog.debug("Call listener added");
            }
        }

        sLog.exit();
    }

    /**
     * Removes the listener for the removed provider (Jabber OR SIP) to
     * prevent the leakage of the listener
     */
    private void handleProviderRemoved(final ProtocolProviderService provider) {
        sLog.entry("Remove listeners for provider ", provider);

        if (provider.getProtocolName().equals("Jabber")) {
            sLog.debug("Remove IM provider: " + provider);
            if (mOpSetIM != null)
                mOpSetIM.removeMessageListener(this);
            // Cleared even when it was already null, so a later registration for this protocol is
            // accepted again.
            mOpSetIM = null;
        } else if (provider.getProtocolName().equals("SIP")) {
            sLog.debug("Remove SIP provider: " + provider);
            if (mOpSetTelephony != null)
                mOpSetTelephony.removeCallListener(this);
            mOpSetTelephony = null;
        } else {
            sLog.debug("Unrecognised provider, do nothing: " + provider);
        }

        sLog.exit();
    }

    /**
     * Checked whenever an IM is received
     */
    public void messageReceived(final MessageReceivedEvent evt) {
        // Every message and call callback counts as usage in the same way.
        handleListenerPopped();
    }

    /**
     * Checked whenever an IM is delivered
     */
    public void messageDelivered(final MessageDeliveredEvent evt) {
        handleListenerPopped();
    }

    /**
     * Checked whenever a message delivery failed.
     */
    public void messageDeliveryFailed(final MessageDeliveryFailedEvent evt) {
        handleListenerPopped();
    }

    /**
     * Checked whenever an incoming call is received
     */
    public void incomingCallReceived(final CallEvent event) {
        handleListenerPopped();
    }

    /**
     * Outgoing calls count as usage just like incoming ones.
     */
    public void outgoingCallCreated(final CallEvent event) {
        handleListenerPopped();
    }

    public void callEnded(final CallEvent event) {
        handleListenerPopped();
    }

    /**
     * Checked whenever a meeting starts or ends
     */
    @Override
    public void onConferencesChanged(final String conferenceId, final String conferenceName) {
        handleListenerPopped();
    }
}
