/*
 * Outbound request that, unlike its parent, goes through the connector's tracked send and passes
 * the outcome to registered listeners. Listeners are notified once: by forwardResponse with the
 * reply, or by terminateRequest or timeoutRequest with requestTerminated. The list is then
 * emptied, so a later call notifies nobody. All access to the list is guarded by one lock.
 */
package net.java.dalvinix.communicator.plugin.websocketserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiError;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiMessageMap;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiRequestListener;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Class to handle outbound requests
 */
public class WebSocketApiOutboundRequestTransaction extends WebSocketApiOutboundMessageTransaction
{
    private static final Logger sLog = Logger.getLogger(WebSocketApiOutboundRequestTransaction.class);
    private List<WebSocketApiRequestListener> mListeners = new ArrayList<>();
    private final Object mListenersLock = new Object();

    WebSocketApiOutboundRequestTransaction(String transactionType, Map<String, Object> messageDataMap)
    {
        // The message variant is always "request", and the ID is a new random one.
        super("request", transactionType, messageDataMap);
    }

    /**
     * Sends current request out on WebSocket connector
     */
    @Override
    public void sendMessage()
    {
        // Passes this transaction along with the message, unlike the parent's
        // sendMessageNoResponse.
        mWebSocketApiConnector.sendMessage(this, mRequest, 10000);
    }

    /**
     * Register listener to monitor response for request
     *
     * @param listener WebSocketApiRequestListener to monitor response
     */
    void registerListener(WebSocketApiRequestListener listener)
    {
        synchronized (mListenersLock)
        {
            mListeners.add(listener);
        }
    }

    /**
     * Send requestTerminated message to listeners
     */
    void terminateRequest()
    {
        synchronized (mListenersLock)
        {
            sLog.debug(String.format("Request %s terminated", mTransactionId));
            for (WebSocketApiRequestListener listener : mListeners)
            {
                listener.requestTerminated();
            }
            // Called while the lock is held; synchronized is reentrant, so the nested lock in
            // unregisterAllListeners does not block.
            unregisterAllListeners();
        }
    }

    /**
     * Send requestTerminated message to listeners, to handle timed out requests
     */
    void timeoutRequest()
    {
        sLog.debug(String.format("Request %s timed out", mTransactionId));
        terminateRequest();
    }

    /**
     * Method called to send response message to monitoring listeners
     *
     * @param messageData response message data
     */
    void forwardResponse(WebSocketApiMessageMap messageData)
    {
        synchronized (mListenersLock)
        {
            // Stays false if the success field cannot be read, so after the error is raised the
            // listeners are still called, with false.
            boolean success = false;

            try
            {
                success = (boolean) messageData.getFieldOfType(WebSocketApiConstants.WebSocketApiMessageField.RESPONSE_SUCCESS);
            }
            catch (WebSocketApiError.WebSocketApiMessageException e)
            {
                sLog.debug("Exception hit when trying to retrieve success field of API response message:\n" + e);
                WebSocketServerActivator.getWebSocketApiErrorService().raiseError(messageData.getApiError());
            }

            for (WebSocketApiRequestListener listener : mListeners)
            {
                listener.responseReceived(success, messageData);
            }

            unregisterAllListeners();
        }
    }

    private void unregisterAllListeners()
    {
        synchronized (mListenersLock)
        {
            // Replaced with a new list rather than cleared; every reader of the list takes the
            // same lock.
            mListeners = new ArrayList<>();
        }
    }
}
