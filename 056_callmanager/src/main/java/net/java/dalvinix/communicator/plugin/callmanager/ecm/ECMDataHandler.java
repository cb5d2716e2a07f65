package net.java.dalvinix.communicator.plugin.callmanager.ecm;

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
 * Class to control the retrieving, storing and parsing of CommPortal data
 *
 */
class ECMDataHandler extends AbstractCallManagerDataHandler {

  private static final Logger sLog = Logger.getLogger(ECMDataHandler.class);

  /** The names of the SIs to get from the server */
  private static final String CONTACT_GROUPS_SI_NAME =
      "Meta_Subscriber_MetaSphere_ContactGroups";
  /**
   * Also the only SI that ECMConfigSender posts changes to.
   */
  private static final String ICM_SI_NAME =
      "Meta_SubscriberDevice_MetaSphere_ICM";

  private final CommPortalService mCommPortalService;
  private final ECMStatusBar mStatusBar;

  /**
   * Both fields start null and are kept across notifications, so a message that carries only one
   * SI leaves the other one as last stored.
   */
  private JSONObject mSimpleIcmData;
  private SIContactGroups mContactGrps;

  /**
   * Constructor
   *
   * @param statusBar The status bar to update with data from the server
   */
  public ECMDataHandler(ECMStatusBar statusBar) {
    mCommPortalService = CallManagerActivator.getCommPortalService();
    mStatusBar = statusBar;
  }

  /**
   *  Receive data from the server - this is both the result of the GetData call made only once
   *  after registration AND the data notifications received as a result of subsequent register calls.
   *
   * @param data The data received from the server, in JSON format
   * @return true to continue receiving notifications, false otherwise
   */
  @Override
  public boolean onDataReceived(String data) {
    // Any JSONException below makes this false, which per the contract stops further
    // notifications.
    boolean dataValid = true;

    try {
      sLog.debug("Got data back from EAS");

      // A JSON array holds one entry per SI. Anything else is treated as a bare ICM data object.
      if (data.startsWith("[")) {
        // The data we get comes in this format
        //
        // [
        //   {
        //     "objectIdentity": {"line":"a fine line"},
        //     "dataType": "Some SI name",
        //     "data": { .... }
        //   },
        //   {
        //     "objectIdentity": {"device":"dummyDevice","line":"a fine line"},
        //     "dataType": "another SI name",
        //     "data": {...}
        //   }
        // ]
        JSONArray jsonArray = new JSONArray(data);
        int length = jsonArray.length();

        // Entries whose dataType matches neither SI name are ignored. If an SI appears twice, the
        // later entry wins. If parsing fails partway, entries already read stay stored, but the
        // status bar is not notified.
        for (int i = 0; i < length; i++) {
          JSONObject dataObject = jsonArray.getJSONObject(i);
          String dataType = dataObject.getString("dataType");

          if (CONTACT_GROUPS_SI_NAME.equals(dataType)) {
            sLog.debug("Found contact groups object");
            JSONObject contactGrpData = dataObject.getJSONObject("data");
            mContactGrps = new SIContactGroups(contactGrpData);
          } else if (ICM_SI_NAME.equals(dataType)) {
            sLog.debug("Found ICM object");
            mSimpleIcmData = dataObject.getJSONObject("data");
          }
        }
      } else {
        sLog.error("CommPortal returned only one SI!");
        // Contact groups are not touched here, so the previously stored groups are reused.
        mSimpleIcmData = new JSONObject(data);
      }

      // Create a new object and notify the status bar about it
      SimpleICM newData = new SimpleICM(mSimpleIcmData, mContactGrps);
      sLog.info("Data received from server has top level status " + newData.getProfile());
      mStatusBar.onDataReceived(newData);

      // If this is the first notification from the server, have now register for further notifications
      if (!mRegistered) {
        sLog.debug("Registering");
        mRegistered = true;
        mCommPortalService.registerForNotifications(mDataListener, mNetworkGetErrorCallback);
      }
    } catch (JSONException e) {
      sLog.info("Got bad JSON", e);
      sLog.debug("Bad data was " + data);
      dataValid = false;
    }

    return dataValid;
  }

  /**
   * Callback for CommPortal errors after registration
   *
   * @param error The error placed on the callback
   */
  @Override
  public void onDataError(CPDataError error) {
    sLog.info("Problem getting the data");
    // The last stored data is passed back so the status bar can show the state it held before the
    // failure.
    SimpleICM data = new SimpleICM(mSimpleIcmData, mContactGrps);
    mStatusBar.failedToGetData(data);
    handleNetworkError();
  }

  @Override
  public String getSIName() {
    // A comma-separated list of both SI names, with no spaces. The test checks this exact string.
    return CONTACT_GROUPS_SI_NAME
            + ","
            + ICM_SI_NAME;
  }

  @Override
  public String getCometSIName() {
    return "ICMDeviceConfig";
  }

  @Override
  public DataFormat getDataFormat() {
    return DataFormat.DATA;
  }

  @Override
  public void failedToGetData() {
    sLog.info("Failed to get data due to network issue");
    SimpleICM data = new SimpleICM(mSimpleIcmData, mContactGrps);
    mStatusBar.failedToGetData(data);
    handleNetworkError();
  }

  @Override
  public void failedToSendData() {
    sLog.info("Failed to send data due to network issue");
    // Unlike failedToGetData, this does not call handleNetworkError.
    SimpleICM data = new SimpleICM(mSimpleIcmData, mContactGrps);
    mStatusBar.failedToSendData(data);
  }

  /**
   * Send the data in changedData to the server
   *
   * @param changedData The new data to be sent
   */
  public void sendChangedData(SimpleICM changedData) {
    try {
      sLog.info("Sending changed data to server");

      // Record an event with analytics so we know how often these status changes are happening
      AnalyticsService analytics = CallManagerActivator.getAnalyticsService();
      // Recorded before the config is built, so the event is logged even when fetchConfig then
      // throws.
      analytics.onEvent(AnalyticsEventType.ECM_DATA_CHANGE,
                        "New status",
                        changedData.getProfile().toString());

      ECMConfigSender configSender = new ECMConfigSender(changedData.fetchConfig());
      mCommPortalService.postServiceIndication(configSender, mNetworkSendErrorCallback, true);
    } catch (JSONException e) {
      sLog.debug("JSON Error parsing new data", e);
      SimpleICM data = new SimpleICM(mSimpleIcmData, mContactGrps);
      mStatusBar.failedToSendData(data);
    } catch (SimpleICM.SimpleICMError e) {
      sLog.info("ICM error parsing new data", e);
      SimpleICM data = new SimpleICM(mSimpleIcmData, mContactGrps);
      mStatusBar.failedToSendData(data);
    }
  }

  /**
   * Callback which just returns the JSON data to be sent
   *
   */
  private class ECMConfigSender implements CPDataSenderCallback {

    private final String mNewData;

    private ECMConfigSender(String newData) {
      mNewData = newData;
    }

    @Override
    public void onDataError(CPDataError error) {
      // Send has failed, so display the Update failed dialog
      SimpleICM data = new SimpleICM(mSimpleIcmData, mContactGrps);
      mStatusBar.failedToSendData(data);
    }

    @Override
    public String getData(String siName) {
      // The same payload is returned whatever siName is asked for.
      return mNewData;
    }

    @Override
    public DataFormat getDataFormat() {
      return DataFormat.DATA;
    }

    @Override
    public String getSIName() {
      return ICM_SI_NAME;
    }

    @Override
    public boolean onDataSent(String result) {
      // Success - run normal callback
      ECMDataHandler.this.onDataReceived(mNewData);
      return true;
    }
  }
}
