package net.java.dalvinix.communicator.service.websocketserver;

import java.util.HashMap;

import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants.WebSocketApiMessageField;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiError.WebSocketApiMessageException;

/**
 * A message of the WebSocket API: its fields by name.
 */
public class WebSocketApiMessageMap extends HashMap<String, Object>
{
    private static final long serialVersionUID = 0L;

    /**
     * Returns a field of the message.
     *
     * @param field the field
     * @return its value
     * @throws WebSocketApiMessageException if the message lacks it
     */
    public Object getFieldOfType(WebSocketApiMessageField field)
        throws WebSocketApiMessageException
    {
        if (!containsKey(field.toString()))
        {
            throw new WebSocketApiMessageException("No field " + field);
        }
        return get(field.toString());
    }
}
