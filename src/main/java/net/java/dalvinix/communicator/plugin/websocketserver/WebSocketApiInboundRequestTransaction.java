/*
 * Handles one inbound WebSocket API request from receipt to reply. The constructor captures the
 * request map, adopts its ID and type as this transaction's own, and records the provisioned user
 * number. handleRequest checks the type and picks a handler: this object for configInit, the
 * telephony handler for startCall. It then sends whatever data the handler returns back as a
 * "requestResponse" message carrying the same type and ID. The configInit path checks the
 * application ID (outside Dev builds), the user ID, the offered API versions and the offered
 * operations, raising an error and returning null on the first failure so that no response is
 * sent.
 */
package net.java.dalvinix.communicator.plugin.websocketserver;

import static net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants.ACCESSION_SUPPORTED_API_OPERATIONS;
import static net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants.MINIMUM_REQUIRED_API_OPERATIONS;
import static net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants.SUPPORTED_API_VERSIONS;
import static net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants.WEBSOCKET_TRUSTED_APPLICATIONS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.service.provisioning.ProvisioningService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants.WebSocketApiMessageField;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiError;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiError.WebSocketApiMessageException;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiErrorService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiMessageMap;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiRequestHandlerService;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * A class that handles inbound WebSocket API requests.
 */
class WebSocketApiInboundRequestTransaction extends WebSocketApiMessageTransaction implements WebSocketApiRequestHandlerService
{
    private static final Logger sLog = Logger.getLogger(WebSocketApiInboundRequestTransaction.class);

    /**
     * Provisioning number read once at construction. It is null when the provisioning service is
     * unavailable, and then every configInit fails the user check, because no user ID string
     * equals null.
     */
    private final String mUserDn;

    /**
     * Resolved when the class is loaded. The activator creates its error service instance in a
     * static initializer, so this is set even before the bundle starts.
     */
    private static final WebSocketApiErrorService mWebSocketApiErrorService = WebSocketServerActivator.getWebSocketApiErrorService();

    private final WebSocketApiMessageMap mRequestMap;

    /**
     * Set by selectApiVersion or minimumOperationsSupported when they have already raised a
     * messageFormatError, so handleApiRequest does not raise a second, less specific error for the
     * same request.
     */
    private boolean mFormatErrorRaised = false;

    WebSocketApiInboundRequestTransaction(WebSocketApiMessageMap messageMap)
    {
        // Reusing the inbound request ID as the transaction ID makes createMessageMap stamp the
        // response with the ID the client sent.
        super(messageMap.getIdField());
        // Get UC user DN
        ProvisioningService provisioningService = WebSocketServerActivator.getProvisioningService();
        mUserDn = (provisioningService != null ? provisioningService.getProvisioningNumber() : null);
        // Set correct transaction type
        mTransactionType = messageMap.getTypeField();
        mRequestMap = messageMap;
    }

    /**
     * Dispatches the stored request and sends the reply. A type outside WS_API_INBOUND_REQUESTS
     * gets unsupportedOperationError. A type in that set but without a case below is only logged
     * and gets no reply at all.
     */
    void handleRequest()
    {
        // Check if request supported
        if (!WebSocketApiConstants.WS_API_INBOUND_REQUESTS.contains(mTransactionType))
        {
            mWebSocketApiErrorService.raiseError(new WebSocketApiError(mRequestMap.getIdField(), "unsupportedOperationError"));
            return;
        }

        // Based on request type, identify relevant module to pass to
        WebSocketApiRequestHandlerService handlerService;
        String requestType = mTransactionType;
        switch (requestType)
        {
            case "configInit":
                // configInit is answered by this transaction itself, through handleApiRequest
                // below.
                handlerService = this;
                break;
            case "startCall":
                // Null when the activator has not yet created the telephony handler, which leads
                // to the unsuccessful response below.
                handlerService = WebSocketServerActivator.getWebSocketTelephonyHandlerService();
                break;
            default:
                sLog.error("Unexpected request type");
                return;
        }

        // Send request to relevant module for processing or send unsuccessful response (in case the module isn't enabled)
        Map<String, Object> responseData;
        // With no handler the client still gets a reply, with the success field false and no other
        // data.
        if (handlerService == null)
        {
            responseData = new HashMap<>();
            responseData.put(WebSocketApiMessageField.RESPONSE_SUCCESS.toString(), false);
        }
        else responseData = handlerService.handleApiRequest(requestType, mRequestMap);
        // Null means the handler has already raised an error for this request, so no response is
        // sent on top of it.
        if (responseData != null)
        {
            WebSocketApiMessageMap responseMessage = createMessageMap("requestResponse", responseData);
            // createMessageMap returns null if the message cannot be built; it has already logged
            // that, and the reply is dropped.
            if (responseMessage != null) mWebSocketApiConnector.sendMessageNoResponse(responseMessage);
        }
    }

    /**
     * Checks a configInit request in a fixed order: application ID, optional application name,
     * user ID, API versions, supported operations. Each failed check raises its own error and
     * returns null. Only when all pass is the connector marked as config-initiated and the success
     * data returned. Fields are read from mRequestMap, the map given at construction.
     */
    @Override
    public Map<String, Object> handleApiRequest(String requestType, WebSocketApiMessageMap requestMessage)
    {
        try
        {
            sLog.debug("Processing configInit request.");
            // Get the ID of the connected application
            if (!WebSocketServerActivator.isDevBuild())
            {
                // Outside Dev builds, a missing application ID throws and lands in the outer
                // catch, which raises the request map's own error.
                String applicationId = (String) mRequestMap.getFieldOfType(WebSocketApiMessageField.CONFIG_INIT_APPLICATION_ID);
                // Verify application ID
                if (!WEBSOCKET_TRUSTED_APPLICATIONS.contains(applicationId))
                {
                    mWebSocketApiErrorService.raiseError(new WebSocketApiError(mTransactionId, "authError"));
                    return null;
                }
                sLog.debug("ConfigInit request applicationID: " + Hasher.logHasher(applicationId));
            }
            else
            {
                sLog.debug("Application ID check skipped for Dev build");
            }

            ResourceManagementService res = WebSocketServerActivator.getResourceManagementService();
            // Fallback name, kept when the request carries no application name; the inner catch
            // stops a missing name from failing the whole request.
            String applicationName = res.getI18NString("service.websocketserver.WEBSOCKET_SERVER_CONNECTED_APPLICATION_UNKNOWN");
            try
            {
                // Get the name of the connected application
                applicationName = (String) mRequestMap.getFieldOfType(WebSocketApiMessageField.CONFIG_INIT_APPLICATION_NAME);
            }
            catch (WebSocketApiMessageException e)
            {
                sLog.debug("Application name not provided, using default name");
            }

            // Get the provisioned user's ID
            String userId = (String) mRequestMap.getFieldOfType(WebSocketApiMessageField.CONFIG_INIT_USER_ID);

            if (!userId.equals(mUserDn))
            {
                mWebSocketApiErrorService.raiseError(new WebSocketApiError(mTransactionId, "authError"));
                return null;
            }
            sLog.debug("ConfigInit request userID: " + userId);

            // Get the API versions the application supports
            List clientApiVersions = (List) mRequestMap.getFieldOfType(WebSocketApiMessageField.CONFIG_INIT_API_VERSIONS);

            // Check supported API versions
            String apiVersion = selectApiVersion(clientApiVersions);

            // Error if no mutually supported API version is found
            if (apiVersion == null)
            {
                // Skipped after a format error, because selectApiVersion has already reported it.
                if (!mFormatErrorRaised) mWebSocketApiErrorService.raiseError(new WebSocketApiError(mTransactionId, "versionError"));
                return null;
            }

            sLog.debug("ConfigInit request API versions: " + clientApiVersions);

            // Get operations that the application supports
            List supportedOperations = (List) mRequestMap.getFieldOfType(WebSocketApiMessageField.CONFIG_INIT_SUPPORTED_OPERATIONS);

            // Error if the application does not support essential supported operations
            if (!minimumOperationsSupported(supportedOperations))
            {
                if (!mFormatErrorRaised) mWebSocketApiErrorService.raiseError(new WebSocketApiError(mTransactionId, "operationCompatError"));
                return null;
            }

            sLog.debug("ConfigInit request supported operations: " + supportedOperations);

            // Update the connector for the initiated config init - application name and successful response sent
            mWebSocketApiConnector.setConfigInitiated(applicationName);

            // Return data for successful response, including supported operations and selected API version
            return buildConfigInitResponseData(apiVersion);
        }
        catch (WebSocketApiMessageException e)
        {
            // Reached when getFieldOfType cannot read a required field; the error raised is the
            // one the request map reports for itself.
            sLog.debug("Error processing configInit request:\n" + e);
            mWebSocketApiErrorService.raiseError(requestMessage.getApiError());
            return null;
        }
    }

    /**
     * Success payload: success true, the chosen API version, and this side's own constant list of
     * supported operations. handleRequest wraps it into the response.
     */
    private Map<String, Object> buildConfigInitResponseData(String apiVersion)
    {
        Map<String, Object> messageDataMap = new HashMap<>();
        messageDataMap.put(WebSocketApiMessageField.RESPONSE_SUCCESS.toString(), true);
        messageDataMap.put(WebSocketApiMessageField.CONFIG_INIT_API_VERSION.toString(), apiVersion);
        messageDataMap.put(WebSocketApiMessageField.CONFIG_INIT_SUPPORTED_OPERATIONS.toString(), ACCESSION_SUPPORTED_API_OPERATIONS);
        return messageDataMap;
    }

    /**
     * Every element is type-checked before any match is tried, so one non-string entry rejects the
     * whole list with messageFormatError and sets mFormatErrorRaised. The server's list is then
     * scanned from its last entry down, and the first entry the client also lists wins. With a
     * server list of ["1.0", "1.1"] and a client list of ["1.1", "1.0"], index 1 is tried first
     * and "1.1" is returned. An empty client list gives null.
     */
    private String selectApiVersion(List clientSupportedVersions)
    {
        // Select and return the Api version with highest preference, where the higher the index, the higher the preference

        String apiVersion = null;
        // check element formatting
        for (Object element : clientSupportedVersions)
        {
            if (!(element instanceof String))
            {
                mWebSocketApiErrorService.raiseError(new WebSocketApiError(mTransactionId, "messageFormatError", WebSocketApiMessageField.CONFIG_INIT_API_VERSIONS.toString()));
                mFormatErrorRaised = true;
                return null;
            }
        }
        for (int i = SUPPORTED_API_VERSIONS.size() - 1; i >= 0; i--)
        {
            if (clientSupportedVersions.contains(SUPPORTED_API_VERSIONS.get(i)))
            {
                apiVersion = SUPPORTED_API_VERSIONS.get(i);
                break;
            }
        }
        return apiVersion;
    }

    /**
     * Applies the same element type check as selectApiVersion, then requires every entry of
     * MINIMUM_REQUIRED_API_OPERATIONS to appear in the client's list. Extra client operations are
     * ignored. A false result without a format error leads the caller to raise
     * operationCompatError.
     */
    private boolean minimumOperationsSupported(List clientSupportedOperations)
    {
        // Check if all the minimum supported operations can be run by the connected client

        // check element formatting
        for (Object element : clientSupportedOperations)
        {
            if (!(element instanceof String))
            {
                mWebSocketApiErrorService.raiseError(new WebSocketApiError(mTransactionId, "messageFormatError", WebSocketApiMessageField.CONFIG_INIT_SUPPORTED_OPERATIONS.toString()));
                mFormatErrorRaised = true;
                return false;
            }
        }

        for (String requiredOperation : MINIMUM_REQUIRED_API_OPERATIONS)
        {
            if (!clientSupportedOperations.contains(requiredOperation))
            {
                return false;
            }
        }
        return true;
    }
}
