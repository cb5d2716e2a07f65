package net.java.dalvinix.communicator.service.websocketserver;

import java.util.Map;

/**
 * Handles requests from the application connected to the WebSocket API.
 */
public interface WebSocketApiRequestHandlerService
{
    /**
     * @param requestType the request's type, e.g. "startCall"
     * @param requestMessage the request
     * @return the data of the answer, or null if an error was sent instead
     */
    Map<String, Object> handleApiRequest(String requestType, WebSocketApiMessageMap requestMessage);
}
