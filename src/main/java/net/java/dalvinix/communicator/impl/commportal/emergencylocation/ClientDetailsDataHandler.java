/*
 * Fetches the client details service indication from CommPortal as soon as it is constructed,
 * registering itself as both the data callback and the network-error callback. The reply is a JSON
 * array, and the handler reads "ReportedIPAddress" from the "data" object of the first element. It
 * stores that value and hands it to the optional callback. Data errors and network errors are
 * passed to the same callback's errorReceived. getPublicIpAddress returns null until a reply has
 * been parsed.
 */
package net.java.dalvinix.communicator.impl.commportal.emergencylocation;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.util.JsonUtils;

/**
 * Class for retrieving/processing the Client Details data from the server.
 */
public class ClientDetailsDataHandler implements CPDataGetterCallback, CPOnNetworkErrorCallback {

    /** The logger instance. */
    private static final Logger sLog = Logger.getLogger(ClientDetailsDataHandler.class);

    private static final String SI_NAME_CLIENT_DETAILS = "Msph_Client_Details";

    private String publicIpAddress;

    private final DataReadyCallback<ClientDetailsDataHandler> callback;

    /**
     * Construct the Client Details data handler and request data from the server.
     *
     * @param service the CommPortalService implementation object
     * @param callback optional callback to be invoked when new data is ready
     */
    public ClientDetailsDataHandler(CommPortalService service, DataReadyCallback<ClientDetailsDataHandler> callback) {
        sLog.info("Creating the Client Details data handler");
        this.callback = callback;
        // The handler is passed twice, once as the data getter callback and once as the
        // network-error callback.
        service.getServiceIndication(this, this, true);
    }

    @Override
    public boolean onDataReceived(String data) {
        sLog.info("New data received");
        boolean success = false;
        try {
            Gson parser = new Gson();
            // The reply is expected to look like [{"data":{"ReportedIPAddress":...}}].
            JsonArray json = parser.fromJson(data,
                                             JsonArray.class);
            JsonObject jsonData = json.get(0).getAsJsonObject().getAsJsonObject("data");
            // success is set once the data object is found, before the field is read, so the
            // return value reports that the reply parsed rather than that an address was present.
            success = true;

            publicIpAddress = JsonUtils.getStringFromJson(jsonData, "ReportedIPAddress");
            if (callback != null) {
                callback.dataReceived(this, publicIpAddress);
            }
        } catch (JsonSyntaxException e) {
            // On a syntax error the method returns false and only the log records it; the callback
            // is not told.
            sLog.error("Exception parsing JSON info - server error", e);
        }
        return success;
    }

    @Override
    public String getSIName() {
        return SI_NAME_CLIENT_DETAILS;
    }

    @Override
    public CPDataCallback.DataFormat getDataFormat() {
        // Requests the JS format, which onDataReceived parses as JSON.
        return CPDataCallback.DataFormat.DATA_JS;
    }

    @Override
    public String getCommPortalVersion() {
        return "9.6.40";
    }

    @Override
    public void onDataError(CPDataError error) {
        sLog.warn("Problem getting the data " + error);
        if (callback != null) {
            callback.errorReceived(this, error);
        }
    }

    @Override
    public void onNetworkError(CPNetworkError error) {
        sLog.warn("Network problem getting the data " + error);
        if (callback != null) {
            callback.errorReceived(this, error);
        }
    }

    /**
     * Null until onDataReceived has stored a value.
     */
    public String getPublicIpAddress() {
        return publicIpAddress;
    }

}
