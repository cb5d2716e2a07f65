package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A representation of a snapshot in time of a click-to-dial call's status.
 */
public class ClickToDialCallStatus
{
  private final static Logger sLog = Logger.getLogger(ClickToDialCallStatus.class);
  private final CallStatus mCallStatus;
  private final CallEndReason mCallEndReason;
  private final CallFailReason mCallFailReason;

  /**
   * eventType is read from the top-level event, while cause and failingDevice come from its nested
   * "data" object. A missing "data" makes this throw.
   */
  public ClickToDialCallStatus(String sourceNumber, String targetNumber, JSONObject event) throws JSONException
  {
    JSONObject data = event.getJSONObject("data");
    sLog.info("Processing the returned data: " + data);
    mCallStatus = CallStatus.parseCallState(event);
    sLog.info("Found call status " + mCallStatus);
    mCallEndReason = CallEndReason.parseCallEndReason(data, mCallStatus);
    sLog.info("Found call end reason " + mCallEndReason);
    mCallFailReason = CallFailReason.parseCallFailReason(data, mCallStatus, sourceNumber, targetNumber);
    sLog.info("Found call fail reason " + mCallFailReason);
  }

  /**
   * Used for failures detected locally, where no server event exists.
   */
  public ClickToDialCallStatus(CallStatus callStatus,
                               CallEndReason callEndReason,
                               CallFailReason callFailReason)
  {
    mCallStatus = callStatus;
    mCallEndReason = callEndReason;
    mCallFailReason = callFailReason;
  }

  /**
   * If this status represents a terminal status then polling should not continue further.
   */
  public boolean shouldStopPolling()
  {
    // A null status, from an unrecognised eventType, is not terminal, so polling continues.
    return (mCallStatus == CallStatus.CallEnded || mCallStatus == CallStatus.CallFailed);
  }

  /**
   * Gets the status of the call when this snapshot was taken. The status of a call will move
   * along a state machine from the point the call is initiated until it reaches a terminal
   * state. That is when a call is ended or failed.
   */
  public CallStatus getCallStatus()
  {
    return mCallStatus;
  }

  /**
   * Get the reason a call has ended, or null if the call has not ended. This might be
   * for instance a normal disconnect or a transfer.
   */
  public CallEndReason getCallEndReason()
  {
    return mCallEndReason;
  }

  /**
   * For a call that has failed this returns the reason why the call failed. This is either
   * because the call has been attempted and failed to be established for some reason with
   * one of the numbers involved or failure due to the server ending the call.
   */
  public CallFailReason getCallFailReason()
  {
    return mCallFailReason;
  }

  /**
   * Status of a click-to-dial call. This represents the call state moving across a state machine
   * as the call is established/fails to establish and released.
   */
  public enum CallStatus
  {
    /**
     * We have called the user and they are waiting for us to answer
     */
    CallingPhoneRinging,

    /**
     * We have answered the call but have not yet called the dialled number.
     */
    CallingPhoneAnswered,

    /**
     * We have called the dialled number and they are waiting for us to answer
     */
    CalledPhoneRinging,

    /**
     * The dialled number has answered so the call is fully established.
     */
    CalledPhoneAnswered,

    /**
     * One phone has ended the call. This is a 'successful' end state because the call has
     * connected and someone has hung up
     */
    CallEnded,

    /**
     * The call has failed to establish or been ended by the server. This is an end state.
     */
    CallFailed;

    private static CallStatus parseCallState(JSONObject data)
    {
      CallStatus callStatus = null;

      String eventType = data.optString("eventType");
      // valueOf is case-sensitive, so eventType must match a constant name exactly, such as
      // "CallEnded". A missing key yields an empty string, which valueOf rejects, so the result is
      // null.
      if (eventType != null)
      {
        try
        {
          callStatus = CallStatus.valueOf(eventType);
          sLog.debug("Found call status type of " + callStatus);
        }
        catch (IllegalArgumentException e)
        {
          sLog.error("Unknown event type " + eventType);
        }
      }

      return callStatus;
    }
  }

  /**
   * Reason why a call has ended. Only valid if the CallStatus is CallEnded.
   */
  public enum CallEndReason
  {
    /**
     * The call ended because the user initiated a transfer.
     */
    pathReplacement,

    /**
     * The call ended normally, i.e. due to one endpoint disconnecting.
     */
    normal;

    /**
     * The constant names double as the server's cause values, so renaming them stops them from
     * parsing.
     */
    private static CallEndReason parseCallEndReason(JSONObject data, CallStatus callStatus)
    {
      // Should only ever be called if the call state is CallEnded
      if (callStatus != CallStatus.CallEnded)
      {
        return null;
      }

      CallEndReason callEndReason = null;
      // An unknown cause leaves the reason null while the status stays CallEnded.
      String cause = data.optString("cause");
      if (cause != null)
      {
        try
        {
          callEndReason = CallEndReason.valueOf(cause);
        }
        catch (IllegalArgumentException e)
        {
          sLog.error("Unknown event type " + cause);
        }
      }

      return callEndReason;
    }
  }

  /**
   * The reason a click to dial call has failed. Only valid if the call status is CallFailed.
   */
  public enum CallFailReason
  {
    /**
     * The calling party was busy.
     */
    BUSY_SOURCE,

    /**
     * The target party was busy.
     */
    BUSY_TARGET,

    /**
     * The calling party did not answer their phone.
     */
    NO_ANSWER_SOURCE,

    /**
     * The target party did not answer their phone.
     */
    NO_ANSWER_TARGET,

    /**
     * The source number was rejected as invalid.
     */
    INVALID_SOURCE,

    /**
     * The target number was rejected as invalid.
     */
    INVALID_TARGET,

    /**
     * The server has decided the call has 'ended', for a reason the client has no way to know.
     */
    CALL_ENDED;

    private static CallFailReason parseCallFailReason(JSONObject data,
                                                      CallStatus callStatus,
                                                      String source,
                                                      String target)
    throws JSONException
    {
      // Should only ever get called with the matching state
      if (callStatus != CallStatus.CallFailed)
      {
        return null;
      }

      // getString throws when cause is missing, so a CallFailed event without one rejects the
      // whole status.
      String cause = data.getString("cause");
      sLog.debug("CTD call failed, cause " + cause);

      CallFailReason reason;

      // "callEnded" needs no failingDevice; every other cause requires one.
      if ("callEnded".equals(cause))
      {
        sLog.info("Call ended (probably couldn't setup a call leg)");
        reason = CALL_ENDED;
      }
      else
      {
        // One of the parties has failed somehow. Get the phone number of that party and work
        //  out if it is the source or the target so we can report against the correct one.
        boolean sourceFailed = didSourceFail(data, source, target);
        sLog.info("Did source fail? " + sourceFailed);

        if ("busy".equals(cause))
        {
          reason = sourceFailed ? BUSY_SOURCE : BUSY_TARGET;
        }
        else if ("callNotAnswered".equals(cause))
        {
          reason = sourceFailed ? NO_ANSWER_SOURCE : NO_ANSWER_TARGET;
        }
        else if ("invalidNumberFormat".equals(cause))
        {
          reason = sourceFailed ? INVALID_SOURCE : INVALID_TARGET;
        }
        else
        {
          // An unrecognised cause fails the whole status; the caller logs it and drops the update.
          throw new JSONException("Cause not understood " + cause);
        }
      }

      return reason;
    }

    private static boolean didSourceFail(JSONObject data,
                                         String sourceNumber,
                                         String targetNumber)
    throws JSONException
    {
      // Work out if it was the source or the target that failed. failingDevice holds the
      //  device that caused the call to fail (either source or target)
      JSONObject failingDevice = data.getJSONObject("failingDevice");
      String deviceIdentifier = failingDevice.getString("deviceIdentifier");

      boolean sourceFailed;

      // Exact string comparison. If source and target are the same number, the source is blamed.
      if (deviceIdentifier.equals(sourceNumber))
      {
        sourceFailed = true;
      }
      else if (deviceIdentifier.equals(targetNumber))
      {
        sourceFailed = false;
      }
      else
      {
        // Neither number matches, so the failure cannot be attributed to either party.
        throw new JSONException("Failing device identifier not understood: " + deviceIdentifier);
      }

      return sourceFailed;
    }
  }

}
