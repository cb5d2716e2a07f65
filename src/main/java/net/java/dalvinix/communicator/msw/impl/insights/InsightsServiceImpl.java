package net.java.dalvinix.communicator.msw.impl.insights;

import com.metaswitch.maxanalytics.event.AnalyticsLogger;
import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.connectionstring.ConnectionString;
import com.microsoft.applicationinsights.telemetry.Telemetry;

import java.beans.PropertyChangeEvent;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.java.dalvinix.communicator.msw.impl.insights.handlers.InsightsEventHandler;
import net.java.dalvinix.communicator.service.insights.InsightEvent;
import net.java.dalvinix.communicator.service.insights.InsightService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application Insights client. Events are sent only once a user is signed in, their insights user
 * id is set, they have accepted the latest EULA and they have not switched analytics off; until
 * then events are queued (and dropped if the user has switched analytics off). Hints from the
 * program's parts are turned into events by the handlers of {@link InsightsHandlerMap}, which hand
 * them to the analytics library, which hands them back here as the library's logger.
 */
public class InsightsServiceImpl implements InsightsService, InsightService, AnalyticsLogger {

    /**
     * User property for determining whether the user has accepted the latest EULA
     */
    public static final String LATEST_EULA_ACCEPTED = "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";

    /**
     * User property for whether the user allows analytics
     */
    public static final String ANALYTICS_ENABLED = "net.java.dalvinix.communicator.impl.analytics.ENABLED";

    /**
     * User property holding the user's insights id, set once their display name is known
     */
    public static final String APP_INSIGHTS_USER_ID = "net.java.dalvinix.communicator.impl.insights.APP_INSIGHTS_USER_ID";

    /**
     * Global properties holding the encrypted Application Insights connection strings of live and
     * of QA builds
     */
    public static final String CONNECTION_STRING_PROD = "net.java.dalvinix.communicator.impl.insights.CONNECTION_STRING_PROD";
    public static final String CONNECTION_STRING_DEV = "net.java.dalvinix.communicator.impl.insights.CONNECTION_STRING_DEV";

    /**
     * Global property that marks a QA build
     */
    private static final String QA_MODE = "net.java.dalvinix.communicator.QA_MODE";

    /**
     * The key and salt the connection strings are decrypted with
     */
    private static final byte[] INSIGHTS_KEY = new byte[32];
    private static final byte[] INSIGHTS_SALT = new byte[8];

    /**
     * The most events held while they may not be sent yet; the oldest go first.
     */
    private static final int MAX_QUEUED_EVENTS = 1000;

    /**
     * Logger for Insights Service Impl
     */
    private static final Logger sLog = Logger.getLogger(InsightsServiceImpl.class);
    /**
     * Application Insights client
     */
    private final TelemetryClient telemetryClient;

    /**
     * Configuration service
     */
    private final ConfigurationService mConfig;

    /**
     * Application insights connection string, decrypted; null if none could be read
     */
    private final String connectionString;

    /**
     * Flag to mark whether telemetry has been enabled
     */
    private boolean isTelemetryEnabled = false;

    /**
     * Whether the user's insights id has been set
     */
    private volatile boolean mUserIdSet = false;

    /**
     * Sends of events that could not be made yet, in order
     */
    final Queue<Runnable> eventQueue = new ConcurrentLinkedQueue<>();

    /**
     * Create an instance of the Insights service with config service
     * @param telemetryClient telemetry client
     */
    public InsightsServiceImpl(TelemetryClient telemetryClient) {
        mConfig = InsightsActivator.getConfigService();
        this.telemetryClient = telemetryClient;

        boolean qaMode = mConfig.global().getBoolean(QA_MODE, false);
        String encrypted = mConfig.global().getString(qaMode ? CONNECTION_STRING_DEV : CONNECTION_STRING_PROD);

        String decrypted = null;
        try {
            decrypted = InsightsSecurityUtils.decrypt(encrypted, INSIGHTS_KEY, INSIGHTS_SALT);
        } catch (Exception e) {
            sLog.warn("Failed to read the insights connection string: " + e.getMessage());
        }
        connectionString = decrypted;

        if (connectionString != null && !connectionString.isBlank()) {
            enableTelemetry();
        } else {
            sLog.info("No insights connection string, telemetry not enabled");
        }
    }

    /**
     * Start the service and register the user config listeners
     */
    public void start() {
        ScopedConfigurationService userConfig = mConfig.user();
        if (userConfig != null) {
            userConfig.addPropertyChangeListener(LATEST_EULA_ACCEPTED, this::onEulaAcceptanceStateChange);
            userConfig.addPropertyChangeListener(APP_INSIGHTS_USER_ID, this::onUserIdChange);
            if (userConfig.getString(APP_INSIGHTS_USER_ID) != null) {
                setUserIdSet(true);
            }
        } else {
            sLog.info("No user found.");
        }
    }

    /**
     * Property change handler listening for LATEST_EULA_ACCEPTED
     * @param evt fired event
     */
    private void onEulaAcceptanceStateChange(PropertyChangeEvent evt) {
        if (LATEST_EULA_ACCEPTED.equals(evt.getPropertyName()) && Boolean.TRUE.equals(evt.getNewValue())) {
            isTelemetryEnabled = tryToEnableTelemetry(evt);
            logQueuedEvents();
        } else {
            sLog.info("Ignoring event, no EULA property change");
        }
    }

    /**
     * Property change handler listening for APP_INSIGHTS_USER_ID
     * @param evt fired event
     */
    private void onUserIdChange(PropertyChangeEvent evt) {
        setUserIdSet(evt.getNewValue() != null);
    }

    /**
     * Marks whether the user's insights id is set; once it is, the queued events that may be sent
     * are sent.
     * @param userIdSet whether the id is set
     */
    public void setUserIdSet(boolean userIdSet) {
        mUserIdSet = userIdSet;
        if (userIdSet) {
            logQueuedEvents();
        }
    }

    /**
     * Check if telemetry has been enabled since the start of the service
     * @return Whether telemetry is enabled
     */
    public boolean isTelemetryEnabled() {
        return isTelemetryEnabled;
    }

    /**
     * Check if telemetry can be enabled at this stage and enable if so
     * @param event User property change event
     * @return did enable telemetry
     */
    public boolean tryToEnableTelemetry(PropertyChangeEvent event) {
        if (mConfig.user() == null) {
            sLog.debug("No user found, telemetry not enabled");
            return false;
        }

        if (!mConfig.user().getBoolean(LATEST_EULA_ACCEPTED, false)) {
            sLog.debug("Latest EULA has not been accepted, so telemetry is not enabled");
            return false;
        }

        sLog.info("Conditions to enable telemetry met");
        return enableTelemetry();
    }

    /**
     * Enable application insights telemetry
     * @return true if telemetry was able to be enabled, else false
     */
    public boolean enableTelemetry() {
        if (connectionString == null || connectionString.isBlank()) {
            sLog.warn("Failed to enable telemetry, no connection string set");
            return false;
        }

        ConnectionString.configure(connectionString);
        isTelemetryEnabled = true;
        sLog.info("Telemetry enabled");
        return true;
    }

    /**
     * @return whether events may be sent now
     */
    private boolean canSendEvents() {
        ScopedConfigurationService userConfig = mConfig.user();
        return userConfig != null &&
               mUserIdSet &&
               userConfig.getBoolean(LATEST_EULA_ACCEPTED, false) &&
               userConfig.getBoolean(ANALYTICS_ENABLED, true);
    }

    /**
     * @return whether the signed-in user has switched analytics off
     */
    private boolean isDisabledByUser() {
        ScopedConfigurationService userConfig = mConfig.user();
        return userConfig != null && !userConfig.getBoolean(ANALYTICS_ENABLED, true);
    }

    /**
     * Sends now if events may be sent, else queues the send (or drops it if the user has switched
     * analytics off).
     * @param description what is sent, for the log
     * @param send the send
     */
    private void sendOrQueue(Object description, Runnable send) {
        if (canSendEvents()) {
            sLog.info("Analytic: " + description);
            send.run();
        } else if (isDisabledByUser()) {
            sLog.debug("Analytics disabled by the user, dropping: " + description);
        } else {
            sLog.debug("Analytics may not be sent yet, queueing: " + description);
            eventQueue.add(send);
            while (eventQueue.size() > MAX_QUEUED_EVENTS) {
                eventQueue.poll();
            }
            logQueuedEvents();
        }
    }

    /**
     * Sends the queued events, if events may be sent now
     */
    void logQueuedEvents() {
        if (!canSendEvents()) {
            return;
        }

        Runnable send = eventQueue.poll();
        while (send != null) {
            send.run();
            send = eventQueue.poll();
        }
    }

    /**
     * Log Analytic Event to Application Insights: its properties and metrics go as one JSON
     * "Properties" value.
     * @param insightsEvent Analytic Event
     */
    @Override
    public void logEvent(InsightsEvent insightsEvent) {
        final JSONObject json = new JSONObject(insightsEvent.getProperties());
        insightsEvent.getMetrics().forEach((key, value) -> {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                sLog.warn("Failed to add metric " + key);
            }
        });
        final Map<String, String> properties = Map.of("Properties", json.toString());

        sendOrQueue(insightsEvent, () ->
            telemetryClient.trackEvent(insightsEvent.getEventType(), properties, null));
    }

    /**
     * Log an event from a caller of the older InsightService name.
     * @param insightEvent the event
     */
    @Override
    public void logEvent(InsightEvent insightEvent) {
        logEvent(new InsightsEvent(insightEvent.getEventType(), insightEvent.getProperties()));
    }

    /**
     * Log Analytic Event to Application Insights
     * @param eventName Name of Event
     */
    public void logEvent(String eventName) {
        sendOrQueue(eventName, () -> telemetryClient.trackEvent(eventName));
    }

    /**
     * Log Telemetry to Application Insights
     * @param telemetry Event/Metric Telemetry
     */
    @Override
    public void logEvent(Telemetry telemetry) {
        sendOrQueue(telemetry, () -> telemetryClient.track(telemetry));
    }

    @Override
    public void logEvent(String eventHint, Map<String, Object> parameterInfoObjectsMap) {
        InsightsEventHandler handler = InsightsHandlerMap.getInsightsEventHandler(eventHint);
        if (handler == null) {
            sLog.warn("No insights handler for hint " + eventHint);
            return;
        }

        try {
            handler.handleEvent(this, parameterInfoObjectsMap);
        } catch (Exception e) {
            sLog.error("Failed to handle insights hint " + eventHint, e);
        }
    }

    /**
     * The analytics library hands each event it builds back here.
     * @param eventName the event's name
     * @param parameters the event's parameters
     */
    @Override
    public void logEvent$maxanalytics(String eventName, Map<String, String> parameters) {
        logEvent(new InsightsEvent(eventName, parameters));
    }
}
