package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import java.util.HashMap;
import java.util.Map;

import net.java.dalvinix.communicator.service.commportal.CPActionCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action callback for making a click to dial call.
 * <p/>
 * This will connect the user's source number and the target number. Once the action completes
 * successfully we register for data notifications about this call, using the "Connection"
 * service indication.
 * <p/>
 * Once we get a terminal status we will stop polling.
 */
public class ClickToDialActionCallback implements CPActionCallback, CPOnNetworkErrorCallback
{
  private static final Logger sLog = Logger.getLogger(ClickToDialActionCallback.class);

  private final String mSourceNumber;
  private final String mTargetNumber;
  private final ClickToDialDataHandler mDataHandler;
  private final ClickToDialStatusDisplayer mDisplayer;
  private final CommPortalService mCommPortalService;
  /**
   * Stays null until an action response carries a call ID; stop() relies on this to skip
   * unregistering.
   */
  private ClickToDialCallListener mListener;
  private boolean mAutoOriginate;

  /**
   * A new click to dial action callback.
   *
   * @param sourceNumber The number that will be called first.
   * @param targetNumber The number that will be called second.
   * @param autoOriginate Whether the source number is called without prompting.
   * @param dataHandler A data handler which allows us to track call ends.
   * @param statusDisplayer A status displayer which lets us actually show something.
   * @param commPortalService The comm portal service for communicating with the server.
   */
  public ClickToDialActionCallback(String sourceNumber,
                                   String targetNumber,
                                   boolean autoOriginate,
                                   ClickToDialDataHandler dataHandler,
                                   ClickToDialStatusDisplayer statusDisplayer,
                                   CommPortalService commPortalService)
  {
    mSourceNumber = sourceNumber;
    mTargetNumber = targetNumber;
    mDataHandler = dataHandler;
    mAutoOriginate = autoOriginate;
    mDisplayer = statusDisplayer;
    mCommPortalService = commPortalService;
  }

  /**
   * Clearing the current call lets the user start another call after a network failure.
   */
  @Override
  public void onNetworkError(CPNetworkError error)
  {
    sLog.info("Network error making call " + error);
    mDisplayer.onNetworkError(error);
    mDataHandler.clearCurrentCall();
  }

  @Override
  public void onDataError(CPDataError error)
  {
    sLog.error("Error making click to dial call " + error);
    mDisplayer.setStatus(new ClickToDialCallStatus(ClickToDialCallStatus.CallStatus.CallFailed,
                                                   null,
                                                   null));
    mDataHandler.clearCurrentCall();
  }

  @Override
  public String getSIName()
  {
    return "MakeCall";
  }

  /**
   * Returns true whenever the response parses as JSON, even if the call failed. It returns false
   * only on a parse error, including an empty array.
   */
  @Override
  public boolean onActionComplete(String responseData)
  {
    boolean dataValid;
    sLog.info("Action complete " + responseData);

    try
    {
      JSONArray dataArray = new JSONArray(responseData);
      JSONObject data = dataArray.getJSONObject(0);

      // Should contain an object for the calling device with details of the call ID
      JSONObject callingDevice = data.optJSONObject("callingDevice");
      String callID = null;
      if (callingDevice != null)
      {
        // The null default makes a missing callID come back as null, not as an empty string, so
        // the else branch handles it.
        callID = callingDevice.optString("callID", null);
      }

      if (callID != null)
      {
        // Next step is to register to track this callID to find out when it hangs up
        sLog.debug("Got call ID " + callID);
        mListener = new ClickToDialCallListener(callID);
        mDisplayer.setCallId(callID);
        // The call stays current in the data handler until a terminal status arrives through
        // mListener.
        mCommPortalService.registerForNotificationsWithData(mListener, null);
      }
      else
      {
        sLog.warn("No call ID found");
        // Without a default, optString gives an empty string when the key is missing, so the
        // equals check below never sees null.
        String operation = data.optString("operation");

        // An invalid calling number is only reported through "operation", so check for that.
        if ("invalidCallingNumber".equals(operation))
        {
          sLog.error("Error making call, invalid number");
          mDisplayer.setStatus(new ClickToDialCallStatus(ClickToDialCallStatus.CallStatus.CallFailed,
                                                         null,
                                                         ClickToDialCallStatus.CallFailReason.INVALID_SOURCE));
        }
        else
        {
          // No valid call ID and unknown operation
          sLog.error("Unknown error making call");
          mDisplayer.setStatus(new ClickToDialCallStatus(ClickToDialCallStatus.CallStatus.CallFailed,
                                                         null,
                                                         null));
        }

        // Both failure branches end here. No listener was registered, so nothing else would ever
        // clear the call.
        mDataHandler.clearCurrentCall();
      }

      dataValid = true;
    }
    catch (JSONException e)
    {
      sLog.error("Unable to parse JSON data " + responseData, e);
      dataValid = false;
    }
    return dataValid;
  }

  @Override
  public Map<String, Object> getRequestParams()
  {
    Map<String, Object> requestParams = new HashMap<>();
    requestParams.put("callingDevice", mSourceNumber);
    requestParams.put("calledDirectoryNumber", mTargetNumber);
    // For example, true sends "doNotPrompt" and false sends "prompt".
    requestParams.put("autoOriginate", mAutoOriginate ? "doNotPrompt" : "prompt");
    return requestParams;
  }

  /**
   * Stop listening for call status changes.
   */
  public void stop()
  {
    // Disconnect from the data handler so that if the user makes another call immediately it
    //  will not be confused by a lingering callback from this call
    mDataHandler.clearCurrentCall();

    if (mListener != null)
    {
      mCommPortalService.unregisterForNotifications(mListener);
    }
  }

  /**
   * A data callback for processing updates to call status on a system indication with a call ID.
   */
  private class ClickToDialCallListener implements CPDataRegistrationWithDataCallback
  {
    private final String mCallID;

    public ClickToDialCallListener(String callID)
    {
      mCallID = callID;
    }

    @Override
    public void onDataError(CPDataError error)
    {
      // The call is cleared for every data error, so tracking ends even when only a log line
      // follows.
      mDataHandler.clearCurrentCall();

      // A noSuchObject error means the call could not be tracked, which is treated as the
      //  source number being invalid.
      if (error == CPDataError.noSuchObject)
      {
        sLog.info("No such object tracking call, invalid calling number " + mSourceNumber);
        ClickToDialCallStatus status = new ClickToDialCallStatus(ClickToDialCallStatus.CallStatus.CallFailed,
                                                                 null,
                                                                 ClickToDialCallStatus.CallFailReason.INVALID_SOURCE);
        mDisplayer.setStatus(status);
      }
      else
      {
        // Can't get status updates, log the error
        sLog.error("Data error trying to track call " + mCallID + ", " + error);
      }
    }

    @Override
    public String getSIName()
    {
      return "Connection";
    }

    @Override
    public void onDataChanged(String serverData)
    {
      sLog.info("Click to dial data changed " + serverData);
      // A null update is ignored and the listener stays registered.
      if (serverData == null)
      {
        sLog.error("Server said data had changed but gave no data");
        return;
      }

      try
      {
        JSONArray jsonData = new JSONArray(serverData);
        JSONObject data = jsonData.getJSONObject(0);
        // The constructor throws JSONException on an unrecognised fail cause or failing device.
        // The catch below then skips the update and leaves polling running.
        ClickToDialCallStatus status = new ClickToDialCallStatus(mSourceNumber, mTargetNumber, data);
        mDisplayer.setStatus(status);
        // Only CallEnded or CallFailed stop polling. Other states keep this listener registered
        // for further updates.
        if (status.shouldStopPolling())
        {
          sLog.info("Status requires us to stop polling");
          mCommPortalService.unregisterForNotifications(this);
          mDataHandler.clearCurrentCall();
        }
      }
      catch (JSONException e)
      {
        sLog.error("Error parsing the response " + serverData, e);
        e.printStackTrace();
      }
    }

    @Override
    public String getUrlSpecifier()
    {
      // For example, call ID "42" gives the specifier "call42".
      return "call" + mCallID;
    }

    /**
     * Each call is its own registration, named by its call ID, e.g. "Connection[42]".
     */
    @Override
    public String getCPDataID()
    {
      return getSIName() + "[" + mCallID + "]";
    }
  }

}
