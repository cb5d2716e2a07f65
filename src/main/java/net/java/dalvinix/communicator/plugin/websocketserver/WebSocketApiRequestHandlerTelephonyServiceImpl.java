/*
 * Handles inbound startCall requests. It reads the number to call, asks the UI service to start a
 * call, and returns a one-field response map whose success value says whether that call attempt
 * threw. Any other request type gets unsupportedOperationError and a null result. A null result
 * means the caller sends no reply.
 */
package net.java.dalvinix.communicator.plugin.websocketserver;

import java.util.HashMap;
import java.util.Map;

import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiConstants;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiError;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiMessageMap;
import net.java.dalvinix.communicator.service.websocketserver.WebSocketApiRequestHandlerTelephonyService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

public class WebSocketApiRequestHandlerTelephonyServiceImpl extends WebSocketApiRequestHandlerTelephonyService
{
    private static final Logger sLog = Logger.getLogger(WebSocketApiRequestHandlerTelephonyServiceImpl.class);

    private PhoneNumberUtilsService phoneNumberUtilsService;


    public WebSocketApiRequestHandlerTelephonyServiceImpl()
    {
        // Fetched once. The constructor runs from the activator's start, after the bundle context
        // is stored, so the lazy lookup has a context to use.
        phoneNumberUtilsService = WebSocketServerActivator.getPhoneNumberUtilsService();
    }

    @Override
    public Map<String, Object> handleApiRequest(String requestType, WebSocketApiMessageMap requestMessage)
    {
        if(!requestType.equals("startCall")) {
            WebSocketServerActivator.getWebSocketApiErrorService().raiseError(new WebSocketApiError(requestMessage.getIdField(), "unsupportedOperationError"));
            return null;
        }
        return startCall(requestMessage);
    }

    protected Map<String, Object> startCall(WebSocketApiMessageMap requestMessage)
    {
        // Get the number that is to be called
        String phoneNumber;
        try
        {
            // A missing or unreadable number throws; the request map's own error is then raised
            // and no response is sent.
            phoneNumber = (String) requestMessage.getFieldOfType(WebSocketApiConstants.WebSocketApiMessageField.START_CALL_TO_NUMBER);
        }
        catch (WebSocketApiError.WebSocketApiMessageException e)
        {
            WebSocketServerActivator.getWebSocketApiErrorService().raiseError(requestMessage.getApiError());
            sLog.debug("Exception hit when trying to retrieve " +
                    "number to start call to:\n" + e);
            return null;
        }

        // Null when the number does not match the callable pattern; this decides the reformatting
        // flag below.
        String formattedPhoneNumber = phoneNumberUtilsService.getValidNumber(phoneNumber, ConfigurationUtils.getPhoneNumberCallableRegex());

        sLog.debug(String.format("Request to start call to %s, formatted as %s", phoneNumber, formattedPhoneNumber));
        // Try to start call, asking for reformatting if the number could not be formatted
        boolean success;
        try
        {
            // A null formatted number means NEEDED, so the UI is asked to reformat; otherwise
            // NOT_NEEDED. The array passed to createCall holds the number as it was received.
            UIService.Reformatting reformattingNeeded = (formattedPhoneNumber != null ? UIService.Reformatting.NOT_NEEDED : UIService.Reformatting.NEEDED);
            WebSocketServerActivator.getUIService().createCall(reformattingNeeded, new String[]{phoneNumber});
            success = true;
            sLog.debug("Starting call successfully");
        }
        catch (Exception e)
        {
            success = false;
            sLog.debug("Not starting call due to:\n" + e);
        }

        // Build and return success state
        Map<String, Object> responseData = new HashMap<>();
        responseData.put(WebSocketApiConstants.WebSocketApiMessageField.RESPONSE_SUCCESS.toString(), success);
        return responseData;
    }
}
