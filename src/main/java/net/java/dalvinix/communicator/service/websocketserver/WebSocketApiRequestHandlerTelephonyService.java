package net.java.dalvinix.communicator.service.websocketserver;

/**
 * Handles the telephony requests ("startCall") of the application connected
 * to the WebSocket API.
 */
public abstract class WebSocketApiRequestHandlerTelephonyService
    implements WebSocketApiRequestHandlerService
{
}
