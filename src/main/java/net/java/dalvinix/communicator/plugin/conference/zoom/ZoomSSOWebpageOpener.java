package net.java.dalvinix.communicator.plugin.conference.zoom;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Opens (in the default web browser) a page of the user's Zoom account, with
 * the user single signed-on using a ZPK. In case of errors retrieving the ZPK
 * from the server, opens the page without ZPK.
 *
 */
public class ZoomSSOWebpageOpener
{
    private static final Logger sLog = Logger.getLogger(ZoomSSOWebpageOpener.class);
    private static final String BRAND_VANITY_URL = ConfigurationUtils.getVanityUrl();

    /**
     * Holds the suffix of the URL of the page to be opened. Depending on the
     * callbacks' workflow, this variable is needed late in the workflow, so it
     * becomes both a unified way and a convenient place to retain data.
     */
    private String mUrlPath;

    /**
     * Starts the asynchronous process of retrieving the ZPK from the server
     * and opening the requested URL with that ZPK. In case the server cannot
     * be contacted, or returns an error or invalid data, the given URL is
     * opened indeed, but not SSO'd in.
     *
     * @param urlPath the URL to open, without the vanity URL prefix (/news,
     * for example)
     */
    public void getZPKAndOpenPage(String urlPath)
    {
        // Read only when a callback fires, so calling this again before the reply arrives changes
        // the page that the earlier request opens.
        mUrlPath = urlPath;
        CPDataGetterCallback callback = new CPDataGetterCallback()
        {
            @Override
            public void onDataError(CPDataError error)
            {
                sLog.info("Data error getting user's ZPK: " + error);
                openURLWithZPK(""); // try without SSO
            }

            @Override
            public String getSIName()
            {
                return "Msph_Subscriber_CollabWebUISingleSignon";
            }

            public CPDataCallback.DataFormat getDataFormat()
            {
                return CPDataCallback.DataFormat.DATA_JS;
            }

            public String getCommPortalVersion()
            {
                return "9.1.10.06";
            }

            @Override
            public boolean onDataReceived(String data)
            {
                sLog.info("Got single sign on data");
                try
                {
                    JSONParser parser = new JSONParser();
                    // Expects an array whose first element holds a "data" object, which carries
                    // the token under "WebCollabSingleSignOnToken".
                    JSONArray parsedArray = (JSONArray)parser.parse(data);
                    JSONObject parsedServerData = (JSONObject)parsedArray.get(0);
                    JSONObject parsedData = (JSONObject)parsedServerData.get("data");
                    String zpk = (String)parsedData.get("WebCollabSingleSignOnToken");
                    sLog.info("ZPK token sucessfully received.");
                    openURLWithZPK(zpk);
                }
                catch (ParseException | ClassCastException | IndexOutOfBoundsException
                       | NullPointerException e)
                {
                    sLog.error("Invalid data received when attempting to fetch ZPK", e);
                    openURLWithZPK(""); // try without SSO
                }
                return true;
            }
        };

        CPOnNetworkErrorCallback errorCallback = error -> {
            sLog.error("Network error when getting ZPK token: " + error);
            openURLWithZPK(""); // try without SSO
        };

        // Data errors, network errors and unparseable replies each fall back to opening the page
        // without a ZPK.
        ZoomActivator.getCommPortalService().getServiceIndication(
                callback, errorCallback, true);
    }

    /**
     * An empty string means no SSO and leaves the URL bare. Otherwise, with path "/news" and ZPK
     * "abc", the result is the vanity URL followed by "/news?zpk=abc".
     */
    private void openURLWithZPK(String zpkString)
    {
        if (!zpkString.equals(""))
        {
            zpkString = "?zpk=" + zpkString;
        }
        ZoomActivator.getBrowserService().openURL(BRAND_VANITY_URL + mUrlPath + zpkString);
    }
}
