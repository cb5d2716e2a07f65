package net.java.dalvinix.communicator.msw.impl.insights;

import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.connectionstring.ConnectionString;
import com.microsoft.applicationinsights.telemetry.Telemetry;

import java.beans.PropertyChangeEvent;

import net.java.dalvinix.communicator.service.insights.InsightEvent;
import net.java.dalvinix.communicator.service.insights.InsightService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * Application Insights client
 */
public class InsightsServiceImpl implements InsightService {

    /**
     * Global property for determining whether the user has accepted the latest EULA
     */
    public static final String LATEST_EULA_ACCEPTED = "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";

    /**
     * Global property holding the Application Insights connection string
     */
    public static final String CONNECTION_STRING = "net.java.dalvinix.communicator.impl.insights.CONNECTION_STRING";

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
     * Application insights connection string
     */
    private final String connectionString;

    /**
     * Flag to mark whether telemetry has been enabled
     */
    private boolean isTelemetryEnabled = false;
    /**
     * Create an instance of the Insights service with config service
     * @param telemetryClient telemetry client
     */
    public InsightsServiceImpl(TelemetryClient telemetryClient) {
        // The activator's context must already be set, because the config service is resolved
        // through it.
        mConfig = InsightsActivator.getConfigService();
        this.telemetryClient = telemetryClient;

        // Read once here, so later edits to the global property are not seen by this instance. It
        // may be null; enableTelemetry checks for that.
        connectionString = mConfig.global().getString(CONNECTION_STRING);
    }

    /**
     * Start the service and register the user config listener
     */
    public void start() {
        // user() is null when no user is present. In that case no listener is added and the EULA
        // change cannot enable telemetry through this path.
        ScopedConfigurationService userConfig = mConfig.user();
        if (userConfig != null) {
            userConfig.addPropertyChangeListener(LATEST_EULA_ACCEPTED, this::onEulaAcceptanceStateChange);
        } else {
            sLog.info("No user found.");
        }
    }

    /**
     * Property change handler listening for LATEST_EULA_ACCEPTED
     * @param evt fired event
     */
    private void onEulaAcceptanceStateChange(PropertyChangeEvent evt) {
        // Only a change to Boolean.TRUE triggers an attempt. A change to false or null leaves the
        // current flag untouched.
        if (LATEST_EULA_ACCEPTED.equals(evt.getPropertyName()) && Boolean.TRUE.equals(evt.getNewValue())) {
            // A failed attempt overwrites the flag with false.
            isTelemetryEnabled = tryToEnableTelemetry(evt);
        } else {
            sLog.info("Ignoring event, no EULA property change");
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
        // The decision rests on the stored user setting, not on the event's new value.
        if (mConfig.user() == null) {
            sLog.debug("No user found, telemetry not enabled");
            return false;
        }

        // A missing property counts as not accepted.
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
        // A null, empty or whitespace-only string stops here, before ConnectionString.configure is
        // ever reached.
        if (connectionString == null || connectionString.isBlank()) {
            sLog.warn("Failed to enable telemetry, no connection string set");
            return false;
        }

        // This is a static call, so it configures the library as a whole rather than the
        // telemetryClient held here.
        ConnectionString.configure(connectionString);
        sLog.info("Telemetry enabled");
        return true;
    }

    /**
     * Log Analytic Event to Application Insights
     * Currently, no internal queuing mechanism
     * @param insightEvent Analytic Event
     */
    @Override
    public void logEvent(InsightEvent insightEvent) {
        // The event is passed to the client whatever isTelemetryEnabled says.
        sLog.info("Analytic: " + insightEvent);
        telemetryClient.trackEvent(
                insightEvent.getEventType(),
                insightEvent.getProperties(),
                insightEvent.getMetrics());
    }

    /**
     * Log Analytic Event to Application Insights
     * Currently, no internal queuing mechanism
     * @param eventName Name of Event
     */
    @Override
    public void logEvent(String eventName) {
        sLog.info("Analytic: custom: " + eventName);
        telemetryClient.trackEvent(eventName);
    }

    /**
     * Log Telemetry to Application Insights
     * @param telemetry Event/Metric Telemetry
     */
    @Override
    public void logEvent(Telemetry telemetry) {
        sLog.info("Analytics: telemetry: " + telemetry);
        telemetryClient.track(telemetry);
    }
}
