package net.java.dalvinix.communicator.service.insights;

import com.microsoft.applicationinsights.telemetry.Telemetry;

import java.beans.PropertyChangeEvent;
import java.util.Map;

/**
 * Turns hints from the program's parts into insights events, and sends
 * events to Application Insights once the user has accepted the EULA and
 * not switched analytics off.
 */
public interface InsightsService
{
    /**
     * Starts the service: it watches the user's settings that decide whether
     * events may be sent.
     */
    void start();

    /**
     * @return whether telemetry has been enabled since the service started
     */
    boolean isTelemetryEnabled();

    /**
     * Enables telemetry if the user's settings allow it.
     *
     * @param evt the change of a user setting that may allow it
     * @return whether telemetry was enabled
     */
    boolean tryToEnableTelemetry(PropertyChangeEvent evt);

    /**
     * Enables telemetry with the configured connection string.
     *
     * @return whether telemetry was enabled
     */
    boolean enableTelemetry();

    /**
     * Sends an event.
     *
     * @param event the event
     */
    void logEvent(InsightsEvent event);

    /**
     * Sends an event that has a name only.
     *
     * @param eventName the event's name
     */
    void logEvent(String eventName);

    /**
     * Sends ready telemetry.
     *
     * @param telemetry the telemetry
     */
    void logEvent(Telemetry telemetry);

    /**
     * Turns a hint into the event it stands for and sends that.
     *
     * @param eventHint the hint: the name of an {@link InsightsEventHint}
     * (or of a hint of the front end)
     * @param parameterInfoObjectsMap the hint's parameters, keyed by the
     * names of the parameters.* enums
     */
    void logEvent(String eventHint, Map<String, Object> parameterInfoObjectsMap);
}
