package net.java.dalvinix.communicator.service.insights;

/**
 * Turns hints from the program's parts into insights events. Its members are
 * added as their callers come into the build.
 */
public interface InsightsService
{
    /**
     * Sends an event.
     *
     * @param event the event
     */
    void logEvent(InsightsEvent event);
}
