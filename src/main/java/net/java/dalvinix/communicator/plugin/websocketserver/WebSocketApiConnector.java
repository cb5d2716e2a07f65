package net.java.dalvinix.communicator.plugin.websocketserver;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.notification.PopupMessageNotificationAction;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiError;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiErrorService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiEventService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiMessageMap;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton class for managing a general WebSocket API connection.
 */
public class WebSocketApiConnector implements PropertyChangeListener {
    /**
     * Logger instance associated with the WebSocket server.
     */
    private static final Logger sLog = Logger.getLogger(WebSocketApiConnector.class);

    // Singleton instance of the WebSocketConnector.
    private static WebSocketApiConnector sWebSocketApiConnectorInstance;

    // Local WebSocket server object.
    private LocalWebSocketServer sLocalWebSocketServer;
    /**
     * Guards sLocalWebSocketServer and sServerStarted. Java monitors are reentrant, so
     * propertyChange and startServer can call startServer and stopServer while already holding
     * this lock.
     */
    private final Object sServerLock = new Object();

    // Status of WebSocket server to guard against data race with server.
    private boolean sServerStarted;

    // Local instance to WebSocketApiErrorService in order to publish WebSocket API errors.
    private final WebSocketApiErrorService sWebSocketErrorService = WebSocketServerActivator.getWebSocketApiErrorService();

    // Outbound requests awaiting a response, keyed by request ID.
    private final Map<String, WebSocketApiOutboundRequestTransaction> sOngoingOutboundRequests = new HashMap<>();
    /**
     * Guards sOngoingOutboundRequests and is separate from sServerLock, so timeout tasks and
     * inbound responses can work on the map without the server lock. When both are taken,
     * sServerLock is always taken first.
     */
    private final Object sOutboundRequestsLock = new Object();

    /**
     * Event name used both to register the default popup action and to fire the connection
     * notification, so both calls must use the same value.
     */
    private static final String EVENT_TYPE = "WEBSOCKET_CONNECTION_NOTIFICATION";

    /**
     * Private constructor used to ensure this is treated as a singleton.
     */
    private WebSocketApiConnector() {}

    /**
     * @return Instance of WebSocketApiConnector.
     */
    public static synchronized WebSocketApiConnector getInstance() {
        // Create singleton instance if it doesn't exist yet.
        if (sWebSocketApiConnectorInstance == null) {
            // Lazily created under the class monitor, so concurrent callers always get the same
            // instance.
            sWebSocketApiConnectorInstance = new WebSocketApiConnector();
        }
        return sWebSocketApiConnectorInstance;
    }

    /**
     * Method called when the WebSocket server enabled setting changes, so that the connector can start or stop the WebSocket server
     * as necessary.
     *
     * @param evt Property change event corresponding to a change in the WebSocket Server status.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        synchronized (sServerLock) {
            if (evt.getPropertyName().equals("plugin.websocketserver.WEBSOCKET_SERVER_ENABLED")) {
                // The new value must be a non-null Boolean; a null value throws a
                // NullPointerException on unboxing.
                boolean isEnabled = (Boolean) evt.getNewValue();
                if (isEnabled) {
                    // Start the WebSocket server.
                    startServer();
                } else {
                    // Notify the connected client that integration is being disabled before tearing the connection down.
                    if (serverAvailable()) {
                        // Sent before stopServer, because stopping discards the server and the
                        // event would then have no connection to go over.
                        sendIntegrationDisabledEvent();
                    }
                    // Stop the WebSocket server.
                    stopServer(false);
                }
            }
        }
    }

    /**
     * @return True if the server is started and the single active connection has been allocated to a remote connection; false if the server
     *     hasn't been started yet or if no remote connection has been made yet or if the current remote connection has been lost.
     */
    boolean serverAvailable() {
        // Short-circuit order matters: while not started, sLocalWebSocketServer is null after a
        // stop, so it is only dereferenced once sServerStarted is true.
        return sServerStarted && sLocalWebSocketServer.connectionsAvailable();
    }

    /**
     * Starts a local WebSocket server. If a failure occurs during server start-up, the server will be immediately stopped, the user notified
     * via a popup dialog and the WebSocket server setting disabled.
     */
    void startServer() {
        synchronized (sServerLock) {
            // Integration and WebSocket integration need to be enabled and server must not
            // already be started.
            if (ConfigurationUtils.isWebSocketServerEnabled() && ConfigurationUtils.isVoIPEnabled() && !sServerStarted) {
                try {

                    sLocalWebSocketServer = new LocalWebSocketServer();
                    // Start the server.
                    sLocalWebSocketServer.start();
                    // Set only after start() returns, so a start that throws leaves the flag
                    // false.
                    sServerStarted = true;
                    sLog.debug("Starting WebSocket server");

                    // Reset the list of connected applications on startup
                    ConfigurationUtils.setWebSocketConnectedApplications(null);

                } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException
                        | KeyManagementException e) {
                    sLog.error("Exception hit while starting WebSocket server:\n" + e);
                    // Runs while sServerLock is still held, which the reentrant monitor allows.
                    // Passing true shows the error dialog and turns the setting off, so the server
                    // is not retried until the user enables it again.
                    stopServer(true);
                }
            }
        }
    }

    /**
     * Stops the locally running WebSocket server.
     *
     * @param notifyUser If set to true, this method will pop up a dialog upon shutdown to inform the user that the WebSocket server has shut
     *     down prematurely.
     */
    void stopServer(boolean notifyUser) {
        synchronized (sServerLock) {

            try {
                sLog.debug("Stopping WebSocket server");
                // Null when the server was never created or a previous stop already ran, so
                // stopping twice is harmless.
                if (sLocalWebSocketServer != null) {
                    sLocalWebSocketServer.stop();
                }

            } catch (Exception e) {
                sLog.error("Hit exception while trying to close WebSocket server:\n" + e);
            } finally {
                // Done in finally so that a stop() that throws still leaves the connector in the
                // stopped state, and a later startServer can create a fresh server.
                sLocalWebSocketServer = null;
                sServerStarted = false;

                if (notifyUser) {
                    ResourceManagementService res = WebSocketServerActivator.getResourceManagementService();
                    String errorTitle = res.getI18NString("service.websocketserver.WEBSOCKET_SERVER_UNEXPECTED_STOP_ERROR_TITLE");
                    String errorMessage = res.getI18NString("service.websocketserver.WEBSOCKET_SERVER_UNEXPECTED_STOP_ERROR_TEXT");

                    // No parent window is given.
                    ErrorDialog dialog = new ErrorDialog(null, errorTitle, errorMessage);
                    dialog.showDialog();

                    // Disable the connection setting to ensure that subsequent attempts to start
                    // the WebSocket server have to explicitly enable the server.
                    ConfigurationUtils.setWebsocketServerEnabled(false);
                }

                // Reset the list of connected applications on stop
                ConfigurationUtils.setWebSocketConnectedApplications(null);

                // Reset notifications on stop
                ConfigurationUtils.setWebSocketNotificationEnabled(true);
            }
        }
    }

    /**
     * Handles the scenario where the connection is not initiated properly.
     */
    void handleConnectionNotInitiated() {
        // No message ID exists for a connection that was never initiated, so the error carries a
        // null ID.
        sWebSocketErrorService.raiseError(new WebSocketApiError(null, "configInitError"));
    }

    /**
     * A WebSocket outbound message handler for situations where a response is not expected or where delivery does not need to be guaranteed.
     *
     * @param message Message Map object to be sent over the WebSocket.
     */
    void sendMessageNoResponse(final WebSocketApiMessageMap message) {
        synchronized (sServerLock) {
            // Only requires the server to be started, not a connected client, unlike sendMessage
            // which checks serverAvailable.
            if (sServerStarted) {

                if (message == null) {
                    // We should never have reached this point unless there is a bug in our code.
                    sLog.debug("Aborting attempt to send null message");
                    return;
                }

                // Convert the message Map to a corresponding JSONObject.
                JSONObject messageJson = new JSONObject(message.getFullMessageMap());

                // Send the JSONObject as a String over the WebSocket to the remote client.
                sLocalWebSocketServer.sendMessage(messageJson.toString());
            }
        }
    }

    /**
     * The outbound message handler function.
     *
     * @param outboundRequest Outbound request transaction object in context.
     * @param request Outbound request message to be sent.
     * @param requestTimeout Outbound request timeout.
     */
    void sendMessage(final WebSocketApiOutboundRequestTransaction outboundRequest, final WebSocketApiMessageMap request,
            final int requestTimeout) {
        // We should never have reached this point unless there is a bug in our code.
        if (request == null) {
            // A null request returns before any lock is taken, and nothing is registered or timed.
            sLog.debug("Aborting attempt to send null request");
            return;
        }

        synchronized (sServerLock) {

            if (serverAvailable()) {
                // Register the request and the transaction object in the outbound requests map.
                final String requestId = request.getIdField();

                synchronized (sOutboundRequestsLock) {
                    sLog.debug("Registering outbound request with ID " + requestId);
                    // Registered before the message is sent, so a response that arrives
                    // immediately still finds its transaction. A request reusing an existing ID
                    // replaces the earlier entry.
                    sOngoingOutboundRequests.put(requestId, outboundRequest);
                }

                // Convert the message Map to a corresponding JSONObject.
                JSONObject requestJson = new JSONObject(request.getFullMessageMap());

                // Send the JSONObject as a String over the WebSocket to the remote client.
                sLocalWebSocketServer.sendMessage(requestJson.toString());

                // Once the request has been sent over, start a timer for the request timeout.
                final Timer requestTimeoutTimer = new Timer("OutboundRequestTimerThread");
                TimerTask requestTimeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        // This operation needs to be mutually exclusive with other outbound request related operations.
                        synchronized (sOutboundRequestsLock) {
                            // The response handler and this task both remove the entry under
                            // sOutboundRequestsLock, so only one of them completes a request. A
                            // response that already arrived makes this task do nothing.
                            if (sOngoingOutboundRequests.get(requestId) != null) {
                                // If we reach this point the request hasn't been fulfilled and needs to be timed out.
                                sOngoingOutboundRequests.remove(requestId);
                                outboundRequest.timeoutRequest();
                            }
                        }
                        // This timer only ever runs this one task, so let its thread end.
                        requestTimeoutTimer.cancel();
                    }
                };

                // The delay is in milliseconds, e.g. 5000 times the request out after 5 s unless a
                // response removed it first.
                requestTimeoutTimer.schedule(requestTimeoutTask, requestTimeout);
            }
        }
    }

    /**
     * A WebSocket inbound message handler function. Responsible for parsing inbound messages and determining appropriate action (whether that
     * is handling an inbound request or forwarding an outbound request response).
     *
     * @param rawMessage Message string, as received over the WebSocket.
     * @param connInitiated Whether the connection has already been initiated with a configInit request.
     */
    void receiveMessage(String rawMessage, boolean connInitiated) {

        final WebSocketApiMessageMap messageMap = new WebSocketApiMessageMap();

        // Attempt to extract a JSON output object from the received message data.
        try {
            JSONObject message = new JSONObject(rawMessage);
            // Message fields are read from this map from here on, so a failure here ends handling
            // before any validation.
            messageMap.setMessageMap(message.toMap());

        } catch (JSONException e) {
            sLog.debug("JSON exception hit while parsing message:\n" + e);
            sWebSocketErrorService.raiseError(new WebSocketApiError(null, "jsonError"));
            return;

        } catch (WebSocketApiError.WebSocketApiMessageException e) {
            sLog.debug("Exception hit while parsing message:\n" + e);
            // The error is taken from messageMap, which is expected to hold the specific API error
            // after setMessageMap fails.
            sWebSocketErrorService.raiseError(messageMap.getApiError());
            return;
        }

        // Validate the message.
        String messageVariant = messageMap.getMessageField();

        // Check that the message variant is supported.
        if (!WebSocketApiConstants.WebSocketApiMessageVariants.contains(messageVariant)) {
            sWebSocketErrorService.raiseError(new WebSocketApiError(messageMap.getIdField(), "unsupportedOperationError"));
            return;
        }

        boolean isRequest = messageVariant.equals("request");
        // Non-request messages are never treated as configInit, whatever their type field holds.
        boolean isConfigInitRequest = isRequest && messageMap.getTypeField().equals("configInit");

        // Check that the client has initiated the connection properly, if it hasn't silently drop the received message. If it has, silently
        // drop an attempt to re-initiate the connection.
        if (!connInitiated) {
            if (!isConfigInitRequest) {
                sLog.debug("Dropping message received on uninitiated connection");
                return;
            }
        } else if (isConfigInitRequest) {
            sLog.debug("Dropping configInit message received on initiated connection");
            return;
        }

        switch (messageVariant) {

        // Inbound request.
            case "request":
                WebSocketApiInboundRequestTransaction inboundRequest = new WebSocketApiInboundRequestTransaction(messageMap);
                inboundRequest.handleRequest();
                break;

            // Inbound request response.
            case "requestResponse":
                // Forwarding and removing happen under the same lock the timeout task uses, so a
                // request cannot both get a response and time out.
                synchronized (sOutboundRequestsLock) {
                    WebSocketApiOutboundRequestTransaction outboundRequest = sOngoingOutboundRequests.get(messageMap.getIdField());
                    if (outboundRequest != null) {
                        outboundRequest.forwardResponse(messageMap);
                        sOngoingOutboundRequests.remove(messageMap.getIdField());
                    } else {
                        sLog.debug("Received response without an associated request");
                    }
                }
                break;

            // Inbound event.
            case "event":
                sLog.debug("Received an incoming event message");
                // Inbound events are valid variants but are not handled, so the client is told the
                // operation is unsupported.
                sWebSocketErrorService.raiseError(new WebSocketApiError(messageMap.getIdField(), "unsupportedOperationError"));
                break;

            // Incoming request error.
            case "error":
                synchronized (sOutboundRequestsLock) {
                    WebSocketApiOutboundRequestTransaction outboundRequest = sOngoingOutboundRequests.get(messageMap.getIdField());
                    if (outboundRequest != null) {
                        outboundRequest.terminateRequest();
                        sOngoingOutboundRequests.remove(messageMap.getIdField());
                    } else {
                        sLog.debug("Received an incoming error message without an associated request");
                    }
                }
                break;

            default:
                // The above list of cases should be exhaustive.
                sLog.error("Unexpected message type");
                break;
        }
    }

    /**
     * Sets the current initiation status of the connection.
     *
     * @param applicationName application that establish the connection
     */
    void setConfigInitiated(String applicationName) {
        // Called from an inbound configInit path; it relies on sLocalWebSocketServer being
        // non-null, i.e. the server still running.
        sLocalWebSocketServer.initiateConnection();
        ConfigurationUtils.setWebSocketConnectedApplications(applicationName);
        createNotification(applicationName);
    }

    /**
     * Handle a connection closing.
     */
    void handleConnectionClosed() {
        // Only the recorded application is cleared; the server keeps running and the popup flag is
        // not reset.
        ConfigurationUtils.setWebSocketConnectedApplications(null);
    }

    /**
     * Broadcasts an integrationDisabled event to the connected client, if the event service is available.
     */
    private void sendIntegrationDisabledEvent() {
        WebSocketApiEventService eventService = WebSocketServerActivator.getWebSocketApiEventService();
        if (eventService != null) {
            // The integrationDisabled event carries no data, only its name.
            HashMap<String, Object> messageDataMap = new HashMap<String, Object>();
            eventService.broadcastApiEvent("integrationDisabled", messageDataMap);
        }
    }

    /**
     * Shows at most one connection popup per server run: the flag is cleared after firing and set
     * again only in stopServer.
     */
    private void createNotification(String applicationName) {
        if (ConfigurationUtils.getWebSocketNotificationEnabled()) {
            NotificationService notificationService = WebSocketServerActivator.getNotificationService();
            ResourceManagementService res = WebSocketServerActivator.getResourceManagementService();
            String notificationTitle = res.getI18NString("service.websocketserver.WEBSOCKET_SERVER_CONNECTED_APPLICATION_NOTIFICATION_TITLE");
            String notificationBody = res.getI18NString("service.websocketserver.WEBSOCKET_SERVER_CONNECTED_APPLICATION_NOTIFICATION_BODY",
                    new String[] { applicationName });

            sLog.debug("Registering new WebSocket connection notification.");
            notificationService.registerDefaultNotificationForEvent(EVENT_TYPE, new PopupMessageNotificationAction(notificationBody));

            sLog.debug("Firing new WebSocket connection notification.");
            notificationService.fireNotification(EVENT_TYPE, notificationTitle, notificationBody, null);

            ConfigurationUtils.setWebSocketNotificationEnabled(false);
        }
    }
}
