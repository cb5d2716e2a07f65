package net.java.dalvinix.communicator.plugin.websocketserver;

import java.util.Map;

import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiEventService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Broadcasts named events to the connected client through the shared connector.
 */
public class WebSocketApiEventServiceImpl implements WebSocketApiEventService {

    /**
     * Logger instance associated with the WebSocket API.
     */
    private static final Logger sLog = Logger.getLogger(WebSocketApiEventServiceImpl.class);

    private final WebSocketApiConnector mWebSocketApiConnector;

    public WebSocketApiEventServiceImpl() {
        this.mWebSocketApiConnector = WebSocketApiConnector.getInstance();
    }

    /**
     * Creates a new WebSocketApiOutboundMessageTransaction and sends it over the WebSocket in a new thread, if the server is available.
     *
     * @param event          WebSocket API event name.
     * @param messageDataMap Message data map to be sent over the WebSocket connection.
     */
    @Override
    public void broadcastApiEvent(final String event, final Map<String, Object> messageDataMap) {
        // Availability is checked once at call time; the event is dropped, not queued, when there
        // is no connection.
        if (mWebSocketApiConnector.serverAvailable()) {
            new Thread("WebSocketOutboundEvent") {
                @Override
                public void run() {
                    sLog.debug("WebSocket server available, broadcasting event " + event);
                    // The data map is passed as given, not copied, so callers should not change it
                    // after calling.
                    WebSocketApiOutboundMessageTransaction request = new WebSocketApiOutboundMessageTransaction(
                            "event", event, messageDataMap);
                    request.sendMessage();
                }
            }.start();
        } else {
            sLog.debug("WebSocket server unavailable, abandoning event " + event);
        }
    }
}
