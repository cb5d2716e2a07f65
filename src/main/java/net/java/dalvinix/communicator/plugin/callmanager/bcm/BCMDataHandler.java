package net.java.dalvinix.communicator.plugin.callmanager.bcm;

import net.java.dalvinix.communicator.plugin.callmanager.AbstractCallManagerDataHandler;
import net.java.dalvinix.communicator.plugin.callmanager.CallManagerActivator;
import net.java.dalvinix.communicator.plugin.callmanager.CallManagerStatesEnum;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for setting up the callbacks with CommPortal, the
 * subscription of notifications with CommPortal, the requesting of data with
 * CommPortal, and updating the Status Bar with retrieved data.
 */
public class BCMDataHandler extends AbstractCallManagerDataHandler
{

    /**
     * The logger.
     */
    private static final Logger sLog = Logger.getLogger(BCMDataHandler.class);

    /**
     * The SI name for Do Not Disturb.
     */
    private static final String SI_NAME_DND = "SubscriberDoNotDisturb";

    /**
     * The SI name for FMFM.
     */
    private static final String SI_NAME_FMFM = "SubscriberFMFM";

    /**
     * The SI name for Unconditional Call Forwarding.
     */
    private static final String SI_NAME_CALL_FORW = "SubscriberUncondCallForw";

    /**
     * The CommPortal service.
     */
    private final CommPortalService mCommPortalService;

    /**
     * The Status Bar.
     */
    private final BCMStatusBar mStatusBar;

    /**
     * The singleton instance.
     */
    private static BCMDataHandler classSingleton = null;

    /**
     * The currently retrieved BCM data.
     */
    private BCMData mBCMData;

    /**
     * Create a new instance of this class.
     *
     * @param statusBar
     *            the Status Bar to update on data changes and errors
     */
    private BCMDataHandler(BCMStatusBar statusBar)
    {
        super();
        sLog.info("Creating the BCM data handler");
        mStatusBar = statusBar;
        mCommPortalService = CallManagerActivator.getCommPortalService();
    }

    /**
     * Get the singleton instance.
     *
     * @param statusBar
     *            the Status Bar to update on data changes and errors
     * @return the singleton instance
     */
    public static BCMDataHandler getInstance(BCMStatusBar statusBar)
    {
        // Only the first call's status bar is kept. Later calls return the existing instance and
        // ignore their argument.
        if(classSingleton == null)
        {
            sLog.info("Created a new BCMDataHandler");
            classSingleton = new BCMDataHandler(statusBar);
        }

        return classSingleton;
    }

    @Override
    public boolean onDataReceived(String data)
    {
        sLog.info("New data received");
        sLog.debug("Data received is " + data);

        try
        {
            // The stored data is replaced only after the JSON parses. On a JSONException the
            // previous mBCMData stays in place.
            mBCMData = new BCMData(new JSONArray(data));

            if (mStatusBar != null)
            {
                // The status bar is given copy() rather than the held object, so its view and the
                // stored data stay separate.
                mStatusBar.onDataReceived(mBCMData.copy());
            }

            // Update WISPA to contain the data
            WISPAService wispaService =
                CallManagerActivator.getWISPAService();

            // WISPA settings only learn whether Do Not Disturb is subscribed, not the rest of the
            // data.
            if (wispaService != null)
            {
                wispaService.notify(WISPANamespace.SETTINGS,
                                    WISPAAction.UPDATE,
                                    mBCMData.isDNDSubscribed());
            }

            // Register for notifications if not already registered
            if (!mRegistered)
            {
                // The flag is set before registering, so later data deliveries skip this block
                // until the inherited flag is cleared again.
                mRegistered = true;
                mCommPortalService.registerForNotifications(mDataListener, mNetworkGetErrorCallback);
            }

            return true;
        }
        catch (JSONException e)
        {
            sLog.error("Exception parsing JSON info - server error", e);
            return false;
        }
    }

    public void setCallManagerTopLevel(CallManagerStatesEnum topLevel)
    {
        sLog.info("Setting the call manager state to " + topLevel.toString());

        // The change is made on a copy. mBCMData is replaced only in onDataSent, so a failed send
        // leaves the stored state untouched. This needs data to have been received first, or
        // mBCMData is null.
        BCMData data = mBCMData.copy();
        data.setState(topLevel);
        sendChangedData(data);
    }

    @Override
    public String getSIName()
    {
        // The order is call forwarding, DND, FMFM. The test asserts this exact string.
        return SI_NAME_CALL_FORW + "," + SI_NAME_DND + "," + SI_NAME_FMFM;
    }

    @Override
    public String getCometSIName()
    {
        return getSIName();
    }

    @Override
    public CPDataCallback.DataFormat getDataFormat()
    {
        return CPDataCallback.DataFormat.DATA_JS;
    }

    @Override
    public String getCommPortalVersion()
    {
        return "8.3.10";
    }

    @Override
    public void onDataError(CPDataError error)
    {
        sLog.warn("Problem getting the data " + error);

        if (mStatusBar != null)
        {
            // Null is passed when no data has been received yet.
            mStatusBar.failedToGetData((mBCMData == null) ? null : mBCMData.copy());
        }

        handleNetworkError();
    }

    @Override
    public void failedToGetData()
    {
        sLog.warn("Failed to get data due to network issue");

        if (mStatusBar != null)
        {
            mStatusBar.failedToGetData((mBCMData == null) ? null : mBCMData.copy());
        }
        handleNetworkError();
    }

    @Override
    public void failedToSendData()
    {
        sLog.warn("Failed to send data due to network issue");

        if (mStatusBar != null)
        {
            mStatusBar.failedToSendData((mBCMData == null) ? null : mBCMData.copy());
        }
        handleNetworkError();
    }

    /**
     * Sends updated configuration to the server.
     *
     * @param data the updated data to send to the server
     */
    public void sendChangedData(BCMData data)
    {
        sLog.info("Sending changed data to server, state " + data.getState());

        AnalyticsService analytics = CallManagerActivator.getAnalyticsService();
        // The analytics value is the state's enum name, for example "FORWARD".
        analytics.onEvent(AnalyticsEventType.BCM_DATA_CHANGE, "New status", data.getState().toString());

        BCMConfigSender configSender = new BCMConfigSender(data);
        mCommPortalService.postServiceIndication(configSender, mNetworkSendErrorCallback, true);
    }

    /**
     * The class used to send data to the server.
     */
    private class BCMConfigSender implements CPDataSenderCallback
    {
        /**
         * The data to be sent to the server.
         */
        private final JSONObject mJSONData;
        /**
         * The new BCM data.
         */
        private final BCMData mNewData;

        /**
         * Constructor this instance.
         *
         * @param data the updated data to send to the server
         */
        public BCMConfigSender(BCMData data)
        {
            mNewData = data;
            mJSONData = data.toJSON();

            sLog.debug("Sending data to server: " + mJSONData.toString());
        }

        @Override
        public String getSIName()
        {
            // Only subscribed services are posted. With all three subscribed this gives
            // "SubscriberDoNotDisturb,SubscriberFMFM,SubscriberUncondCallForw", an order that
            // differs from the outer getSIName().
            return (mNewData.isDNDSubscribed() ? (SI_NAME_DND + ",") : "") +
                   (mNewData.isFMFMSubscribed() ? (SI_NAME_FMFM + ",") : "") +
                   (mNewData.isCallForwSubscribed() ? SI_NAME_CALL_FORW : "");
        }

        @Override
        public CPDataCallback.DataFormat getDataFormat()
        {
            return CPDataCallback.DataFormat.DATA_JS;
        }

        @Override
        public String getCommPortalVersion()
        {
            return "8.3.10";
        }

        @Override
        public void onDataError(CPDataError error)
        {
            sLog.warn("Failed to send data " + error);

            if (mStatusBar != null)
            {
                // This reports the last confirmed data, not the change that failed.
                mStatusBar.failedToSendData(mBCMData.copy(), error);
            }
        }

        @Override
        public String getData(String siName)
        {
            // toJSON() is keyed by SI name, so each posted service gets only its own sub-object.
            return mJSONData.optJSONObject(siName).toString();
        }

        @Override
        public boolean onDataSent(String result)
        {
            sLog.info("Data sent successfully");

            if (mStatusBar != null)
            {
                // The status bar gets a copy, so its edits cannot change the handler's stored
                // data.
                mStatusBar.onDataReceived(mNewData.copy());
            }

            // This is the only place a sent change becomes the stored state.
            mBCMData = mNewData;

            // Ignore the returned data, it should reflect the data just sent
            return true;
        }
    }

    /**
     * Get the currently stored BCM data held.
     *
     * @return the currently stored BCM data
     */
    public BCMData getBCMData()
    {
        return mBCMData;
    }
}
