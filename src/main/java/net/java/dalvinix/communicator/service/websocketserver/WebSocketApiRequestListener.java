package net.java.dalvinix.communicator.service.websocketserver;

/**
 * Told of the answer to a request sent over the WebSocket API.
 */
public interface WebSocketApiRequestListener
{
    /**
     * The answer came.
     *
     * @param success whether the request succeeded
     * @param responseMessage the answer
     */
    void responseReceived(boolean success, WebSocketApiMessageMap responseMessage);

    /**
     * The request ended with no answer.
     */
    void requestTerminated();
}
