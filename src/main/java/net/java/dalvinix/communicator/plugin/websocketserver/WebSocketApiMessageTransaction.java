/*
 * Base for WebSocket API transactions: it holds the transaction ID, the type and the shared
 * connector, and builds outgoing message maps from them. Subclasses must assign mTransactionType
 * before calling createMessageMap, which copies it into the message.
 */
package net.java.dalvinix.communicator.plugin.websocketserver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiError;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiMessageMap;
import net.java.dalvinix.communicator.util.Logger;

abstract class WebSocketApiMessageTransaction
{
    private static final Logger sLog = Logger.getLogger(WebSocketApiMessageTransaction.class);
    final WebSocketApiConnector mWebSocketApiConnector = WebSocketApiConnector.getInstance();
    String mTransactionType;
    final String mTransactionId;

    WebSocketApiMessageTransaction()
    {
        // A fresh random ID, for transactions that start on this side.
        mTransactionId = UUID.randomUUID().toString();
    }

    WebSocketApiMessageTransaction(String id)
    {
        // Used when replying, so the reply carries the ID of the message being answered.
        mTransactionId = id;
    }

    /**
     * Wraps the given data into four top-level fields: type, ID, message variant and data. It
     * returns null if setMessageMap rejects the result, so callers must check for null.
     */
    WebSocketApiMessageMap createMessageMap(String messageVariant, Map<String, Object> messageDataMap)
    {
        Map<String, Object> message = new HashMap<>();
        message.put(WebSocketApiConstants.WebSocketApiMessageField.TYPE_KEY.toString(), mTransactionType);
        message.put(WebSocketApiConstants.WebSocketApiMessageField.ID_KEY.toString(), mTransactionId);
        message.put(WebSocketApiConstants.WebSocketApiMessageField.MESSAGE_KEY.toString(), messageVariant);
        message.put(WebSocketApiConstants.WebSocketApiMessageField.DATA_KEY.toString(), messageDataMap);

        // Create the WebSocketApiMessageMap instance
        WebSocketApiMessageMap messageMap = new WebSocketApiMessageMap();
        try
        {
            messageMap.setMessageMap(message);
            return messageMap;
        }
        catch (WebSocketApiError.WebSocketApiMessageException e)
        {
            sLog.error("Unexpected error when creating message:\n" + e);
            return null;
        }
    }
}
