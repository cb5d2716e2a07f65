package net.java.dalvinix.communicator.plugin.websocketserver;

import java.util.HashMap;
import java.util.Map;

import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiError;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiErrorService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Implementation of the WebSocketApiErrorService.
 */
public class WebSocketApiErrorServiceImpl implements WebSocketApiErrorService {
    /**
     * Logger instance associated with the WebSocket API.
     */
    private static final Logger sLog = Logger.getLogger(WebSocketApiErrorServiceImpl.class);

    // Publish error API.
    @Override
    public void raiseError(final WebSocketApiError error) {

        // Each error is sent on a new thread, so raiseError returns at once even when called from
        // message-handling code.
        new Thread("Raise WebSocket API error") {
            @Override
            public void run() {
                // The ID may be null for errors not tied to a message, such as JSON parse
                // failures.
                String id = error.mMessageId;
                String type = error.mErrorType;
                String reason = error.mErrorReason;

                sLog.debug(String.format("Sending %s error for request with ID: %s", type, id));

                // Construct error data packet.
                Map<String, Object> errorData = new HashMap<>();
                errorData.put(WebSocketApiConstants.WebSocketApiMessageField.ERROR_REASON.toString(), reason);

                // Construct a message to send.
                WebSocketApiOutboundMessageTransaction errorMessage = new WebSocketApiOutboundMessageTransaction(id,
                        "error", type, errorData);

                // Error messages are sent blindly, there is no completion to track, as it's valid to send a fire-and-forget error event with
                // respect to an errored request.
                errorMessage.sendMessage();
            }
        }.start();
    }
}
