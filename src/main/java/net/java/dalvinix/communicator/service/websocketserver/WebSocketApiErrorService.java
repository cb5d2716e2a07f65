package net.java.dalvinix.communicator.service.websocketserver;

/**
 * Sends errors to the application connected to the WebSocket API.
 */
public interface WebSocketApiErrorService
{
    /**
     * @param error the error to send
     */
    void raiseError(WebSocketApiError error);
}
