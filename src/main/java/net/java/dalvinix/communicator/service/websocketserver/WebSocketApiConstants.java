package net.java.dalvinix.communicator.service.websocketserver;

/**
 * Names used in WebSocket API messages.
 */
public final class WebSocketApiConstants
{
    private WebSocketApiConstants()
    {
    }

    /**
     * The fields of the messages.
     */
    public enum WebSocketApiMessageField
    {
        /** The display name the CRM found for a number. */
        DN_LOOKUP_DISPLAY_NAME
    }
}
