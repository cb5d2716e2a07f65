package net.java.dalvinix.communicator.service.websocketserver;

import java.util.Map;

/**
 * Sends events to the application connected to the WebSocket API.
 */
public interface WebSocketApiEventService
{
    /**
     * @param event the event's type, e.g. "integrationDisabled"
     * @param messageDataMap the event's data
     */
    void broadcastApiEvent(String event, Map<String, Object> messageDataMap);
}
