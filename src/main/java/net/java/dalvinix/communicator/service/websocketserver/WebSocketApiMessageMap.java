package net.java.dalvinix.communicator.service.websocketserver;

import java.util.Map;

import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants.WebSocketApiMessageField;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiError.WebSocketApiMessageException;

/**
 * A message of the WebSocket API as a map: its type, id and kind, and its
 * data. A field that is missing or of the wrong type is reported as an
 * exception, and {@link #getApiError()} then gives the error to answer with.
 */
public class WebSocketApiMessageMap
{
    private Map<?, Object> mMessageMap;

    private Map<String, Object> mDataMap;

    private WebSocketApiError mApiError;

    /**
     * Sets the message.
     *
     * @param messageMap the message: type, id, message and data fields
     * @throws WebSocketApiMessageException if a field is missing or of the
     * wrong type
     */
    @SuppressWarnings("unchecked")
    public void setMessageMap(Map<?, Object> messageMap)
        throws WebSocketApiMessageException
    {
        mMessageMap = messageMap;
        requireString(WebSocketApiMessageField.TYPE_KEY, messageMap);
        requireString(WebSocketApiMessageField.ID_KEY, messageMap);
        requireString(WebSocketApiMessageField.MESSAGE_KEY, messageMap);

        Object data = messageMap.get(WebSocketApiMessageField.DATA_KEY.toString());
        if (!(data instanceof Map))
        {
            throw formatError(WebSocketApiMessageField.DATA_KEY);
        }
        mDataMap = (Map<String, Object>) data;
    }

    private void requireString(WebSocketApiMessageField field, Map<?, Object> map)
        throws WebSocketApiMessageException
    {
        if (!(map.get(field.toString()) instanceof String))
        {
            throw formatError(field);
        }
    }

    private WebSocketApiMessageException formatError(WebSocketApiMessageField field)
    {
        Object id = (mMessageMap == null) ? null :
            mMessageMap.get(WebSocketApiMessageField.ID_KEY.toString());
        mApiError = new WebSocketApiError(id instanceof String ? (String) id : null,
                                          "messageFormatError",
                                          field.toString());
        return new WebSocketApiMessageException("Missing or bad field: " + field);
    }

    /**
     * @return the whole message
     */
    public Map<?, Object> getFullMessageMap()
    {
        return mMessageMap;
    }

    public String getIdField()
    {
        return (String) mMessageMap.get(WebSocketApiMessageField.ID_KEY.toString());
    }

    public String getTypeField()
    {
        return (String) mMessageMap.get(WebSocketApiMessageField.TYPE_KEY.toString());
    }

    public String getMessageField()
    {
        return (String) mMessageMap.get(WebSocketApiMessageField.MESSAGE_KEY.toString());
    }

    /**
     * @param field a field of the message's data
     * @return its value
     * @throws WebSocketApiMessageException if the data lacks it
     */
    public Object getFieldOfType(WebSocketApiMessageField field)
        throws WebSocketApiMessageException
    {
        Object value = (mDataMap == null) ? null : mDataMap.get(field.toString());
        if (value == null)
        {
            throw formatError(field);
        }
        return value;
    }

    /**
     * @return the error to answer the last bad field with
     */
    public WebSocketApiError getApiError()
    {
        return mApiError;
    }
}
