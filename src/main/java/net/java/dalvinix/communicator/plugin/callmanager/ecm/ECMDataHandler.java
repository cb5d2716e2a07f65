package net.java.dalvinix.communicator.plugin.callmanager.ecm;

import com.google.common.annotations.VisibleForTesting;
import com.metaswitch.maxanalytics.event.AnalyticsResult;

import java.util.Map;

import net.java.dalvinix.communicator.plugin.callmanager.AbstractCallManagerDataHandler;
import net.java.dalvinix.communicator.plugin.callmanager.CallManagerActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ECM version of the AbstractCallManagerDataHandler.
 *
 */
public class ECMDataHandler extends AbstractCallManagerDataHandler
{
  /**
   * The logger for this class.
   */
  private static final Logger sLog =
      Logger.getLogger(ECMDataHandler.class);

  /**
   * The SI name for the SI containing the contact group info.
   */
  private static final String CONTACT_GROUPS_SI_NAME =
      "Meta_Subscriber_MetaSphere_ContactGroups";

  /**
   * The SI name for the SI containing the simple ICM data.
   */
  private static final String ICM_SI_NAME =
      "Meta_SubscriberDevice_MetaSphere_ICM";

  /**
   * The names of all the SIs we use; we always fetch all of them at once.
   */
  private final String SI_NAME =
      CONTACT_GROUPS_SI_NAME + "," + ICM_SI_NAME;

  /**
   * CommPortal service instance.
   */
  private final CommPortalService mCommPortalService =
      CallManagerActivator.getCommPortalService();

  /**
   * Class for listening for notifications of changes to the ICM config
   * JSON data.
   */
  private final ECMStatusBar mStatusBar;

  /**
   * Static part of the singleton pattern.
   */
  @VisibleForTesting
  public static ECMDataHandler classSingleton = null;

  /**
   * The simple ICM data we have most recently received from CommPortal.
   */
  private JSONObject mSimpleIcmData;

  /**
   * The contact groups data we have most recently received from CommPortal.
   */
  private SIContactGroups mContactGrps;

  /**
   * Constructor.
   *
   * @param statusBar The ECMStatusBar that this DataHandler is
   * interacting with.
   */
  private ECMDataHandler(final ECMStatusBar statusBar)
  {
    mStatusBar = statusBar;
  }

  /**
  * Return an instance of the ECMDataHandler.
   * @param statusBar The view to notify of status changes
  * @return The ECMDataHandler instance.
  */
  public static ECMDataHandler getInstance(final ECMStatusBar statusBar)
  {
    // The status bar is only used the first time; later calls return the existing instance and
    // ignore their argument.
    if (classSingleton == null)
    {
      sLog.info("Created a new ECMDataHandler");
      classSingleton = new ECMDataHandler(statusBar);
    }
    return classSingleton;
  }

  // Superclass overrides
  @Override
  public boolean onDataReceived(final String data)
  {
    // Let this be our default: if we get good data and register, return true.
    // If we get bad data, return false.
    boolean dataValid = true;

    // Only JSONException is caught, so the data must not be null.
    try
    {
      sLog.debug("Got data back from EAS");
      // A JSON array means several SIs came back; anything else is taken as a single ICM object.
      if (data.startsWith("["))
      {
        // Several SIs were requested, pick them out from the data.
        JSONArray jsonArray = new JSONArray(data);
        int length = jsonArray.length();
        // Unknown data types are skipped. An SI missing from the reply keeps its previously
        // received value.
        for (int i = 0; i < length; i++)
        {
          JSONObject dataObject = jsonArray.getJSONObject(i);
          String dataType = dataObject.getString("dataType");
          if (CONTACT_GROUPS_SI_NAME.equals(dataType))
          {
            sLog.debug("Found contact groups object");
            JSONObject contactGrpData = dataObject.getJSONObject("data");
            mContactGrps = new SIContactGroups(contactGrpData);
          }
          else if (ICM_SI_NAME.equals(dataType))
          {
            sLog.debug("Found ICM object");
            mSimpleIcmData = dataObject.getJSONObject("data");
          }
        }
      }
      else
      {
        // Only one SI was returned. Assume it's an ICM config.
        sLog.error("CommPortal returned only one SI!");
        // Only the ICM data is replaced here; the contact groups from an earlier reply are kept.
        mSimpleIcmData = new JSONObject(data);
      }

      // Either field can still be null if that SI has not been received yet, since both start
      // null.
      SimpleICM newData = new SimpleICM(mSimpleIcmData, mContactGrps);
      sLog.info("Data received from server has top level status " +
          newData.getProfile());
      mStatusBar.onDataReceived(newData);

      // Register for notifications if we haven't already.
      if (!mRegistered)
      {
        sLog.debug("Registering");
        // The flag is set before registering, so registration happens at most once, after the
        // first parse that succeeds.
        mRegistered = true;
        mCommPortalService.registerForNotifications(mDataListener,
                                                    mNetworkGetErrorCallback);
      }
    }
    catch (JSONException e)
    {
      sLog.info("Got bad JSON", e);
      sLog.debug("Bad data was " + data);
      dataValid = false;
    }

    return dataValid;
  }

  @Override
  public void onDataError(final CPDataError error)
  {
    sLog.info("Problem getting the data");
    mStatusBar.failedToGetData(new SimpleICM(mSimpleIcmData, mContactGrps));
    // A fetch failure is also passed to handleNetworkError, but a send failure is not.
    handleNetworkError();
  }

  public void setCallManagerTopLevel(final SimpleICM.SimpleICMProfile topLevel)
  {
    sLog.info("Setting the call manager state to " + topLevel.toString());
    // Only the profile changes; everything else comes from the last data received from the server.
    SimpleICM data = new SimpleICM(mSimpleIcmData, mContactGrps);
    data.setProfile(topLevel);
    sendChangedData(data);
  }

  @Override
  public String getSIName()
  {
    // This is both SI names joined by a comma, so one fetch returns both. Sending uses only the
    // ICM SI.
    return SI_NAME;
  }

  @Override
  public String getCometSIName()
  {
    return "ICMDeviceConfig";
  }

  @Override
  public CPDataCallback.DataFormat getDataFormat()
  {
    // The SimpleICM config is a plain DATA type.
    return CPDataCallback.DataFormat.DATA;
  }

  @Override
  public void failedToGetData()
  {
    sLog.info("Failed to get data due to network issue");
    mStatusBar.failedToGetData(new SimpleICM(mSimpleIcmData, mContactGrps));
    handleNetworkError();
  }

  @Override
  public void failedToSendData()
  {
    sLog.info("Failed to send data due to network issue");
    mStatusBar.failedToSendData(new SimpleICM(mSimpleIcmData, mContactGrps));
  }

  /**
   * Attempts to asynchronously change the data on the server.
   *
   * We fire off the change to the server and asynchronously pick up any
   * error.  If the new data can't be built, the status bar is told that
   * the operation failed.
   *
   * @param changedData The newly modified data to upload.
   */
  public void sendChangedData(final SimpleICM changedData)
  {
    // The result covers only building and posting the change. A failure reported later through the
    // callback does not change it.
    AnalyticsResult result = AnalyticsResult.Success.INSTANCE;

    try
    {
      sLog.info("Sending changed data to server");

      // Log an event to show that the status has changed
      AnalyticsService analytics =
                                CallManagerActivator.getAnalyticsService();
      // This event is logged before the config is built, so it is logged even when building fails.
      analytics.onEvent(AnalyticsEventType.ECM_DATA_CHANGE,
                        new String[]{"New status",
                                     changedData.getProfile().toString()});

      // Build the config to send.
      ECMConfigSender configSender =
          new ECMConfigSender(changedData.fetchConfig());

      // Send the config.
      mCommPortalService.postServiceIndication(configSender,
                                               mNetworkSendErrorCallback,
                                               true);
    }
    catch (JSONException e)
    {
      sLog.debug("JSON Error parsing new data", e);
      // The status bar is given the last received data, not the unsent change, so it shows the
      // server's state.
      mStatusBar.failedToSendData(new SimpleICM(mSimpleIcmData, mContactGrps));
      // There was an unknown (sufficiently bad) error
      result = AnalyticsResult.FailureUnknown.INSTANCE;
    }
    catch (SimpleICM.SimpleICMError e)
    {
      sLog.info("ICM error parsing new data", e);
      mStatusBar.failedToSendData(new SimpleICM(mSimpleIcmData, mContactGrps));
      // There was an unknown (sufficiently bad) error
      result = AnalyticsResult.FailureUnknown.INSTANCE;
    }

    // Log an insights event for the change profile result:
    CallManagerActivator.getInsightsService().logEvent(
        new InsightsEvent("User - ICM - Change profile", Map.of(
            "Result", result.getValue())));
  }

  /**
   * Our implementation of the CPDataSenderCallback used to send config
   * changes to EAS.
   */
  private class ECMConfigSender implements CPDataSenderCallback
  {
    /**
     * The data to send to EAS.
     */
    private final String mNewData;

    /**
     * A new ConfigSender.
     * @param newData The new data to send to EAS
     */
    private ECMConfigSender(final String newData)
    {
      mNewData = newData;
    }

    @Override
    public void onDataError(final CPDataError error)
    {
      mStatusBar.failedToSendData(new SimpleICM(mSimpleIcmData, mContactGrps));
    }

    @Override
    public String getData(final String siName)
    {
      // The SimpleICM config is only one SI, so anything we're asked for
      // should be just that data.
      return mNewData;
    }

    @Override
    public CPDataCallback.DataFormat getDataFormat()
    {
      // The SimpleICM config is a plain DATA type.
      return CPDataCallback.DataFormat.DATA;
    }

    @Override
    public String getSIName()
    {
      // The SimpleICM config is only one SI.
      return ICM_SI_NAME;
    }

    @Override
    public boolean onDataSent(final String result)
    {
      // onDataReceived will parse the new data as it is so similar to
      // received data.
      onDataReceived(mNewData);
      // True is returned whether or not the data could be parsed.
      return true;
    }
  }
}
