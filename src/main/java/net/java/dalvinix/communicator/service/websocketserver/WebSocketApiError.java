package net.java.dalvinix.communicator.service.websocketserver;

/**
 * Errors of the WebSocket API.
 */
public class WebSocketApiError
{
    /**
     * A message lacks what was asked of it.
     */
    public static class WebSocketApiMessageException extends Exception
    {
        private static final long serialVersionUID = 0L;

        /**
         * @param message what is wrong
         */
        public WebSocketApiMessageException(String message)
        {
            super(message);
        }
    }
}
