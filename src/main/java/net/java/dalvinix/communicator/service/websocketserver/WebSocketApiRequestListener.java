package net.java.dalvinix.communicator.service.websocketserver;

/**
 * Told how a request to the connected application ended.
 */
public interface WebSocketApiRequestListener
{
    /**
     * @param success whether the application reports success
     * @param responseMessage its answer
     */
    void responseReceived(boolean success, WebSocketApiMessageMap responseMessage);

    /**
     * The request got no answer in time, or an error.
     */
    void requestTerminated();
}
