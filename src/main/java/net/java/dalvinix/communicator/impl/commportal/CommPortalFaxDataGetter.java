package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.protocol.OperationSetMessageWaiting;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

import org.max.json.JSONArray;
import org.max.json.JSONException;
import org.max.json.JSONObject;

/**
 * The purpose of the class is to retrieve fax data for MWI (fax notifications). The
 * relevant SI names are:
 *     SubscriberFaxMessageCounts
 *     Msph_Subscriber_CommpSubscriberSettings
 * and both are requested in a single SI request.
 *
 * Design:
 *     We call getServiceIndication to retrieve both SIs. We read the value of "_" in
 *     Notifications > Mwi > TriggerOnFax, and if it is "All" we send the unread fax count
 *     to the MWI provider; otherwise we send zero.
 */
public class CommPortalFaxDataGetter implements CPDataGetterCallback, CPOnNetworkErrorCallback {
    private final Logger sLog = Logger.getLogger(CommPortalFaxDataGetter.class);
    private final CommPortalService mCommPortalService;

    CommPortalFaxDataGetter(CommPortalService cpService) {
        mCommPortalService = cpService;
    }

    @Override
    public String getSIName() {
        return "SubscriberFaxMessageCounts,Msph_Subscriber_CommpSubscriberSettings";
    }

    @Override
    public void onDataError(CPDataError error) {
        sLog.error("Data error when getting mailbox data: " + error);
        // Zero is sent first so MWI does not keep showing a stale fax count while the data is
        // unavailable.
        sendFaxCountsToMwiService(0);
        // Only serviceUnavailable triggers a new request. The retry does not register this object
        // as the network-error callback.
        if (error == CPDataError.serviceUnavailable) {
            // We need to redo the SI request
            mCommPortalService.getServiceIndication(this, null /* no callback as already failed */,
                    true);
        }
    }

    @Override
    public boolean onDataReceived(String value) {
        sLog.debug("Received mailbox data from EAS:\n" + value);
        try {
            JSONArray jsonData = new JSONArray(value);
            JSONObject subscriberData = null;
            JSONObject faxCountsData = null;
            // The order of the SIs in the array does not matter. Entries with other dataTypes are
            // ignored, and if a dataType repeats, the last entry wins.
            for (int i = 0; i < jsonData.length(); i++) {
                JSONObject jo = jsonData.getJSONObject(i);
                String dataType = jo.getString("dataType");
                if (dataType.equals("Msph_Subscriber_CommpSubscriberSettings")) {
                    subscriberData = jo.getJSONObject("data");
                } else if (dataType.equals( "SubscriberFaxMessageCounts")) {
                    faxCountsData = jo.getJSONObject("data");
                }
            }
            // If either SI is missing, the count is cleared rather than left at its previous
            // value. True is still returned, so the response counts as consumed.
            if (subscriberData == null || faxCountsData == null) {
                sLog.error("Server did not return both SIs");
                sendFaxCountsToMwiService(0);
                return true;
            }
            String faxMwiEnabled = null;
            JSONObject notificationsData = subscriberData.getJSONObject("Notifications");
            // Without an Mwi entry, faxMwiEnabled stays null, which is not "All", so zero is sent.
            if (notificationsData != null && notificationsData.has("Mwi")) {
                JSONArray mwi = notificationsData.getJSONArray("Mwi");
                // Only the first element of the Mwi array is read.
                JSONObject fax = mwi.getJSONObject(0).getJSONObject("TriggerOnFax");
                faxMwiEnabled = fax.getString("_");
            }
            sLog.debug("Fax MWI enabled: " + faxMwiEnabled);
            int unreadMessages = 0;
            // Any value other than exactly "All" (case-sensitive) reports zero unread faxes.
            if ("All".equals(faxMwiEnabled)) {
                unreadMessages = faxCountsData.getJSONObject("Unread").getInt("_");
                sLog.debug("Found " + unreadMessages + " unread fax messages");
            }
            sendFaxCountsToMwiService(unreadMessages);
        } catch (JSONException e) {
            sLog.error("Invalid JSON returned by server", e);
            sendFaxCountsToMwiService(0);
        }
        return true;
    }

    @Override
    public CPDataCallback.DataFormat getDataFormat() {
        return CPDataCallback.DataFormat.DATA;
    }

    @Override
    public void onNetworkError(CPNetworkError error) {
        // The count is cleared before re-requesting. The retry passes null as the network-error
        // callback.
        sendFaxCountsToMwiService(0);
        sLog.error("Network error when attempting to fetch fax data.");
        // Request the service indications again.
        mCommPortalService.getServiceIndication(this /* mwi */, null /* no secondary callback */,
                true);
    }

    void requestSIForFaxCounts() {
        sLog.debug("Request SI for Fax Counts");
        // Unlike the retries in onDataError and onNetworkError, this request also passes this
        // object as the network-error callback.
        mCommPortalService.getServiceIndication(this, this, true);
    }

    /**
     * Ensure we have a provider implementing MWI, and send it the total number of messages.
     */
    void sendFaxCountsToMwiService(int unreadMessages) {
        // If no provider offers MWI, the count is only logged and is not kept for later.
        ProtocolProviderService pps = CommPortalActivator.getProviderWithMwi();
        OperationSetMessageWaiting opSetMWI = pps == null ? null : (OperationSetMessageWaiting)
                pps.getOperationSet(OperationSetMessageWaiting.class);
        if (opSetMWI != null) {
            opSetMWI.totalMessagesAndFireNotification(unreadMessages);
        } else {
            sLog.error("Cannot find provider which implements MWI.");
        }
    }
}
