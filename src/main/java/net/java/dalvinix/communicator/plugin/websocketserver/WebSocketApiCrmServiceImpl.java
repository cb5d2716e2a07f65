/*
 * Exposes CRM actions over the shared WebSocket connector: checking readiness, checking whether an
 * address can be parsed, opening a contact page and looking up a number. Both actions first reduce
 * the address to a plain number and return quietly if that yields null. They then check the
 * connector's server availability and, if it is available, build and send an outbound request on a
 * new thread with the caller's listener attached. When the server is unavailable the request is
 * only logged, and this code never calls the listener.
 */
package net.java.dalvinix.communicator.plugin.websocketserver;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiCrmService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiRequestListener;
import net.java.dalvinix.communicator.util.Logger;

class WebSocketApiCrmServiceImpl implements WebSocketApiCrmService {

    private static final Logger sLog = Logger.getLogger(WebSocketApiCrmServiceImpl.class);

    private final WebSocketApiConnector mWebSocketApiConnector;

    WebSocketApiCrmServiceImpl() {
        // Takes the connector singleton, so every instance of this class sees the same server
        // state.
        this.mWebSocketApiConnector = WebSocketApiConnector.getInstance();
    }

    @Override
    public boolean readyForCrmIntegration() {
        return mWebSocketApiConnector.serverAvailable();
    }

    @Override
    public boolean canParseCrmAddress(String crmLookupAddress) {
        // An address counts as parseable exactly when extraction returns a non-null number.
        return (processNumberForCrmLookup(crmLookupAddress) != null);
    }

    @Override
    public void openCrmContactPage(final String crmLookupAddress, final WebSocketApiRequestListener responseListener) {
        sLog.entry();

        String parsedNumber = processNumberForCrmLookup(crmLookupAddress);
        // An unparseable address is dropped without notifying the listener.
        if (parsedNumber == null) {
            return;
        }

        if (readyForCrmIntegration()) {
            // Sending runs on its own thread so the caller does not wait. Availability is checked
            // before the thread starts, so the server may change state in between.
            new Thread("CrmOpenContactPage") {
                @Override
                public void run() {
                    sLog.info(String.format("WebSocket server available, starting %s request", "launchCrmIntegration"));

                    Map<String, Object> messageDataMap = new HashMap<>();
                    // The number is sent under the LAUNCH_CRM_INTEGRATION_NUMBER field of a
                    // "launchCrmIntegration" request.
                    messageDataMap.put(WebSocketApiConstants.WebSocketApiMessageField.LAUNCH_CRM_INTEGRATION_NUMBER.toString(), parsedNumber);
                    WebSocketApiOutboundRequestTransaction request = new WebSocketApiOutboundRequestTransaction("launchCrmIntegration", messageDataMap);
                    // The listener is attached before sending, so it is in place for whatever
                    // outcome the transaction reports.
                    request.registerListener(responseListener);

                    request.sendMessage();
                }
            }.start();
        } else {
            sLog.info(String.format("WebSocket server unavailable, abandoning %s request", "launchCrmIntegration"));
        }

        sLog.exit();
    }

    @Override
    public void crmDnLookup(final String crmLookupAddress, final WebSocketApiRequestListener responseListener) {
        sLog.entry();
        String parsedNumber = processNumberForCrmLookup(crmLookupAddress);
        if (parsedNumber == null) {
            return;
        }
        if (readyForCrmIntegration()) {

            new Thread("CrmNameLookupThread") {
                @Override
                public void run() {
                    sLog.info(String.format("WebSocket server available, starting %s request", "dnLookup"));

                    Map<String, Object> messageDataMap = new HashMap<>();
                    // The same flow as opening a contact page, but under DN_LOOKUP_NUMBER in a
                    // "dnLookup" request.
                    messageDataMap.put(WebSocketApiConstants.WebSocketApiMessageField.DN_LOOKUP_NUMBER.toString(), parsedNumber);
                    WebSocketApiOutboundRequestTransaction request = new WebSocketApiOutboundRequestTransaction("dnLookup", messageDataMap);
                    request.registerListener(responseListener);

                    request.sendMessage();
                }
            }.start();
        } else {
            sLog.info(String.format("WebSocket server unavailable, abandoning %s request", "dnLookup"));
        }

        sLog.exit();
    }

    @VisibleForTesting
    String processNumberForCrmLookup(final String crmLookupAddress) {
        return WebSocketServerActivator.getPhoneNumberUtilsService().extractPlainDnFromAddress(crmLookupAddress);
    }
}
