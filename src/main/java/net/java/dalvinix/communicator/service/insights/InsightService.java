package net.java.dalvinix.communicator.service.insights;

import com.microsoft.applicationinsights.telemetry.Telemetry;

import java.beans.PropertyChangeEvent;

/**
 * Service for sending insight events to Application Insights, given as an InsightEvent, a plain
 * string or a ready Telemetry object. Starting the service, and enabling telemetry directly or
 * through a property change event, are separate calls from logging.
 */
public interface InsightService {

    /**
     * Check if the telemetry is enabled to be sent to Microsoft servers
     * @return true if telemetry is enabled and false otherwise
     */
    boolean isTelemetryEnabled();

    /**
     * Notifies that the force telemetry option has been changed.
     * Will enable or disable the telemetry based on the option's value.
     * @param evt the event that contains whether to disable or not the telemetry
     * @return true if the telemetry success to be changed
     */
    boolean tryToEnableTelemetry(PropertyChangeEvent evt);

    /**
     * Try to enable the telemetry
     * @return true if telemetry was successfully enabled
     */
    boolean enableTelemetry();

    /**
     * Start the event insight manager
     */
    void start();

    /**
     * Sends the insight event to App Insights
     * @param insightEvent object that represents the event to be sent
     */
    void logEvent(InsightEvent insightEvent);
    /**
     * Sends the insight event to be tracked
     * @param event A string representing the event
     */
    void logEvent(String event);

    /**
     * Send the insight event to App Insights
     * @param telemetry object that represents the event to be sent
     */
    void logEvent(Telemetry telemetry);
}
