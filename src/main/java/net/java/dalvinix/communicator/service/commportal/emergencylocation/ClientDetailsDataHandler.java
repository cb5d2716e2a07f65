/*
 * Fetches the client details service indication from CommPortal, one request started by the
 * constructor, and extracts the public IP address the server reports. The constructor registers
 * this object as both the data callback and the network-error callback. onDataReceived parses a
 * JSON array, reads "ReportedIPAddress" from the "data" object of its first element, stores it and
 * passes it to the optional DataReadyCallback. Data errors and network errors are both forwarded
 * through errorReceived, so the callback sees one error path for either kind of failure.
 */
package net.java.dalvinix.communicator.service.commportal.emergencylocation;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.util.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Gets the client details information from CommPortal.
 */
public class ClientDetailsDataHandler implements CPDataGetterCallback, CPOnNetworkErrorCallback
{
    /**
     * Logger for the ClientDetailsDataHandler class.
     */
    private static final Logger sLog =
                                    Logger.getLogger(ClientDetailsDataHandler.class);

    /**
     *  SI Returned by Client Details
     */
    private static final String SI_NAME_CLIENT_DETAILS =
                                                    "Msph_Client_Details";

    /**
     * Null until a response has been parsed, and stays null if the response has no
     * ReportedIPAddress.
     */
    private String publicIpAddress;

    private final DataReadyCallback<ClientDetailsDataHandler> callback;

    public ClientDetailsDataHandler(CommPortalService service,
                                    DataReadyCallback<ClientDetailsDataHandler> callback)
    {
        sLog.info("Creating the Client Details data handler");
        this.callback = callback;
        // Passing this twice routes both data and network failures back here; nothing in this
        // class issues the request again.
        service.getServiceIndication(this, this, true);
    }

    @Override
    public boolean onDataReceived(String data)
    {
        sLog.info("New data received");
        boolean success = false;
        try {
            JSONParser parser = new JSONParser();
            JSONArray json = (JSONArray) parser.parse(data);
            JSONObject jsonData = (JSONObject)(((JSONObject)json.get(0)).get("data"));
            // Set before the field is read, so a parsed response that lacks ReportedIPAddress
            // still returns true and hands the callback a null address.
            success = true;
            publicIpAddress = (String)jsonData.get("ReportedIPAddress");
            if (callback != null)
            {
                callback.dataReceived(this, publicIpAddress);
            }
        } catch (ParseException e) {
            // A parse failure is only logged and returns false; the callback is not notified on
            // this path.
            sLog.error("Exception parsing JSON info - server error", e);
        }
        return success;
    }

    @Override
    public String getSIName()
    {
        return SI_NAME_CLIENT_DETAILS;
    }

    @Override
    public CPDataCallback.DataFormat getDataFormat()
    {
        return CPDataCallback.DataFormat.DATA_JS;
    }

    @Override
    public String getCommPortalVersion()
    {
        return "9.6.40";
    }

    @Override
    public void onDataError(CPDataError error)
    {
        sLog.warn("Problem getting the data " + error);
        if (callback != null)
        {
            callback.errorReceived(this, error);
        }
    }

    @Override
    public void onNetworkError(CPNetworkError error)
    {
        sLog.warn("Network problem getting the data " + error);
        if (callback != null)
        {
            callback.errorReceived(this, error);
        }
    }

    /**
     * Returns the last stored value, or null if no response has been parsed.
     */
    public String getPublicIpAddress()
    {
        return publicIpAddress;
    }
}
