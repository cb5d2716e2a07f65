/*
 * Fetches call-manager settings from CommPortal for three services, parses the returned JSON array
 * into BCMData and shows it on the status bar. After the first successful parse it registers once
 * for further notifications. Each failure path passes a copy of the last stored data (or null) to
 * the status bar before handling the network error. Changes go out through a BCMConfigSender,
 * which makes the sent data the stored data only once the server confirms it.
 */
package net.java.dalvinix.communicator.plugin.callmanager.bcm;

import net.java.dalvinix.communicator.plugin.callmanager.AbstractCallManagerDataHandler;
import net.java.dalvinix.communicator.plugin.callmanager.CallManagerActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to act as an interface between the BCM popups and the CommPortal,
 * constructing correct objects to send, and parsing retrieved objects.
 */
public class BCMDataHandler extends AbstractCallManagerDataHandler {
    /**
     * Logger for the class.
     */
    private static final Logger sLog = Logger.getLogger(BCMDataHandler.class);

    /**
     * The service names for comm portal.
     */
    private static final String SI_NAME_DND = "SubscriberDoNotDisturb";
    private static final String SI_NAME_FMFM = "SubscriberFMFM";
    private static final String SI_NAME_CALL_FORW = "SubscriberUncondCallForw";

    /**
     * Comm portal service to allow us to send data.
     */
    private final CommPortalService mCommPortalService;

    /**
     * Status bar to notify of results.
     */
    private final BCMStatusBar mStatusBar;

    /**
     * Most recently retrieved data, to allow for abort.
     */
    private BCMData mBCMData;

    /**
     * Create a new handler with associated UI pieces.
     *
     * @param statusBar Status bar UI.
     */
    public BCMDataHandler(BCMStatusBar statusBar) {
        sLog.info("Creating the BCM data handler");
        mStatusBar = statusBar;
        // The service is fetched once here and reused for every later send and registration.
        mCommPortalService = CallManagerActivator.getCommPortalService();
    }

    @Override
    public boolean onDataReceived(String data) {
        sLog.info("New data received");
        sLog.debug("Data received is " + data);

        try {
            // The stored data is replaced only when parsing succeeds; on a JSONException the
            // previous value stays and false is returned.
            mBCMData = new BCMData(new JSONArray(data));

            if (mStatusBar != null) {
                // A deep copy is passed, so status bar edits cannot change the stored data that
                // later failures fall back to.
                mStatusBar.onDataReceived(mBCMData.copy());
            }

            // The flag makes registration happen at most once, on the first successfully parsed
            // data, and never when parsing fails.
            if (!mRegistered) {
                mRegistered = true;
                mCommPortalService.registerForNotifications(mDataListener, mNetworkGetErrorCallback);
            }

            return true;
        } catch (JSONException e) {
            sLog.error("Exception parsing JSON info - server error", e);
            return false;
        }
    }

    @Override
    public String getSIName() {
        // Requests all three services at once, joined with commas, for example
        // "SubscriberUncondCallForw,SubscriberDoNotDisturb,SubscriberFMFM".
        return SI_NAME_CALL_FORW + ',' + SI_NAME_DND + ',' + SI_NAME_FMFM;
    }

    @Override
    public String getCometSIName() {
        return getSIName();
    }

    @Override
    public DataFormat getDataFormat() {
        return DataFormat.DATA_JS;
    }

    @Override
    public String getCommPortalVersion() { return "8.3.10"; }

    @Override
    public void onDataError(CPDataError error) {
        sLog.warn("Problem getting the data " + error);

        if (mStatusBar != null) {
            // The stored data is null until a first parse succeeds, so the status bar may receive
            // null here.
            mStatusBar.failedToGetData(mBCMData == null ? null : mBCMData.copy());
        }

        handleNetworkError();
    }

    @Override
    public void failedToGetData() {
        sLog.warn("Failed to get data due to network issue");

        if (mStatusBar != null) {
            mStatusBar.failedToGetData(mBCMData == null ? null : mBCMData.copy());
        }

        handleNetworkError();
    }

    @Override
    public void failedToSendData() {
        sLog.warn("Failed to send data due to network issue");

        if (mStatusBar != null) {
            mStatusBar.failedToSendData(mBCMData == null ? null : mBCMData.copy());
        }

        handleNetworkError();
    }

    /**
     * Send new data to the server.
     *
     * @param data The data to send.
     */
    public void sendChangedData(BCMData data) {
        sLog.info("Sending changed data to server, state " + data.getState());

        final AnalyticsService analytics = CallManagerActivator.getAnalyticsService();
        // Records the requested state before the send is attempted, so the event is logged even if
        // sending later fails.
        analytics.onEvent(AnalyticsEventType.BCM_DATA_CHANGE, "New status", data.getState().toString());

        final BCMConfigSender configSender = new BCMConfigSender(data);
        mCommPortalService.postServiceIndication(configSender, mNetworkSendErrorCallback, true);
    }

    /**
     * Class to sub in to send data.
     */
    private class BCMConfigSender implements CPDataSenderCallback {
        /**
         * To send to the server.
         */
        private final JSONObject mJSONData;

        /**
         * The new data, stored as current once sending succeeds.
         */
        private final BCMData mNewData;

        /**
         * Create a new sender for the given data.
         *
         * @param data Data to be sent.
         */
        public BCMConfigSender(BCMData data) {
            mNewData = data;
            // The JSON is built once, when the sender is created, from the data's current fields;
            // it is not rebuilt when data is later requested.
            mJSONData = data.toJSON();
            sLog.debug("Sending data to server: " + mJSONData.toString());
        }

        @Override
        public String getSIName() {
            // Lists only subscribed services, each name followed by a comma except call
            // forwarding; with all three subscribed this gives
            // "SubscriberDoNotDisturb,SubscriberFMFM,SubscriberUncondCallForw".
            return (mNewData.isDNDSubscribed() ? SI_NAME_DND + ',' : "") +
                   (mNewData.isFMFMSubscribed() ? SI_NAME_FMFM + ',' : "") +
                   (mNewData.isCallForwSubscribed() ? SI_NAME_CALL_FORW : "");
        }

        @Override
        public DataFormat getDataFormat() {
            return DataFormat.DATA_JS;
        }

        @Override
        public String getCommPortalVersion() { return "8.3.10"; }

        @Override
        public void onDataError(CPDataError error) {
            sLog.warn("Failed to send data " + error);

            if (mStatusBar != null) {
                // Reports the last confirmed data rather than the rejected new data, so the status
                // bar shows the server-side state.
                mStatusBar.failedToSendData(mBCMData.copy(), error);
            }
        }

        @Override
        public String getData(String siName) {
            // Each requested service name is a key in the object from toJSON, which holds an entry
            // only for subscribed services.
            return mJSONData.optJSONObject(siName).toString();
        }

        @Override
        public boolean onDataSent(String result) {
            sLog.info("Data sent successfully");

            if (mStatusBar != null) {
                // The status bar gets a copy so its edits stay apart from the data about to become
                // current.
                mStatusBar.onDataReceived(mNewData.copy());
            }

            // Only after a confirmed send does the new data become the fallback that later failure
            // callbacks report.
            mBCMData = mNewData;

            return true;
        }
    }
}
