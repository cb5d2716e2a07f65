/*
 * Outbound message that is built once at construction and later sent without waiting for a reply.
 */
package net.java.dalvinix.communicator.plugin.websocketserver;

import java.util.Map;

import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiMessageMap;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Transaction for an outbound message
 */
class WebSocketApiOutboundMessageTransaction extends WebSocketApiMessageTransaction
{
    private static final Logger sLog = Logger.getLogger(WebSocketApiOutboundMessageTransaction.class);

    /**
     * Built in the constructor; null if createMessageMap failed.
     */
    final WebSocketApiMessageMap mRequest;

    WebSocketApiOutboundMessageTransaction(String messageVariant, String transactionType, Map<String, Object> messageDataMap)
    {
        super();
        // Set before createMessageMap, which reads it into the message's type field.
        mTransactionType = transactionType;
        mRequest = createMessageMap(messageVariant, messageDataMap);
    }

    /**
     * For messages that must carry an existing ID rather than a new random one.
     */
    WebSocketApiOutboundMessageTransaction(String id, String messageVariant, String transactionType, Map<String, Object> messageDataMap)
    {
        super(id);
        mTransactionType = transactionType;
        mRequest = createMessageMap(messageVariant, messageDataMap);
    }

    public void sendMessage()
    {
        sLog.debug("Sending new outbound API message");
        mWebSocketApiConnector.sendMessageNoResponse(mRequest);
    }
}
