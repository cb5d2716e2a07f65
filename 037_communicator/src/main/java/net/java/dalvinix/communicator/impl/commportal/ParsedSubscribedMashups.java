/*
 * Turns the subscribed-mashup list of a class of service into fixed feature permissions. The
 * constructor scans each entry. It keeps the first AccessionDesktop entry and notes any
 * Conference, WidgetConference or AccessionMeeting entry. It then reads the options bracketed
 * after AccessionDesktop as plus-separated flags. Finally it applies dependencies: IM is dropped
 * when the business group supports over 10k lines, SMS and group IM need IM, and call jump needs
 * VoIP. All fields are final, so the getters only report what the constructor settled.
 */
package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class ParsedSubscribedMashups implements CPCos.SubscribedMashups
{
    private static final Logger sLog = Logger.getLogger(ParsedSubscribedMashups.class);

    private final boolean mImAllowed;
    private final boolean mSmsAllowed;
    private final boolean mCtdAllowed;
    private final boolean mVoipAllowed;
    private final boolean mConferenceAllowed;
    private final boolean mNchAllowed;
    private final boolean mGroupImAllowed;
    private final boolean mZoomMeetingAllowed;
    private final boolean mCallJumpAllowed;
    private final boolean mMigrateIM;
    private final boolean mApplicationAllowed;

    public ParsedSubscribedMashups(JSONArray sbos, boolean bgSupportsOver10kLines) throws JSONException
    {
      sLog.debug("Parsing mashups " + sbos);
      String adMashup = null;
      boolean conferenceAllowed = false;
      boolean zoomMeetingAllowed = false;
      for (int i = 0; i < sbos.length(); i++)
      {
        // Each element must be an object with a string under "_", or JSONException is thrown out
        // of the constructor.
        String mashup = sbos.getJSONObject(i).getString("_");
        // Whitespace is stripped first, so "AccessionDesktop [IM + SMS]" becomes
        // "AccessionDesktop[IM+SMS]" and its name below is "AccessionDesktop".
        mashup = (mashup.replaceAll("\\s", ""));
        // The name is the part before the first "[" only when the entry also ends with "]";
        // otherwise the whole entry is the name, so "AccessionDesktop[IM" matches nothing.
        String mashupName = mashup.contains("[") && mashup.endsWith("]") ? mashup.split("\\[")[0] : mashup;
        if ("AccessionDesktop".equalsIgnoreCase(mashupName))
        {
          if (adMashup == null)
          {
            adMashup = mashup;
          }
          else
          {
            // shouldn't be possible but we'll apply the first set
            sLog.warn("Got multiple AD mashups! " + sbos);
          }
        }
        else if ("Conference".equalsIgnoreCase(mashup)
              || "WidgetConference".equalsIgnoreCase(mashup))
        {
          // Conference is matched against the whole entry rather than the name, so a bracketed
          // form such as "Conference[x]" does not count here.
          conferenceAllowed = true;
        }
        else if ("AccessionMeeting".equalsIgnoreCase(mashupName))
        {
          zoomMeetingAllowed = true;
        }
      }
      mConferenceAllowed = conferenceAllowed;
      mApplicationAllowed = adMashup != null;
      mZoomMeetingAllowed = zoomMeetingAllowed;

      boolean imAllowed = false;
      boolean smsAllowed = false;
      boolean ctdAllowed = false;
      boolean voipAllowed = false;
      // Network call history is the one permission that starts as true; only the LCH option turns
      // it off.
      boolean nchAllowed = true;
      boolean groupImAllowed = false;
      boolean callJumpAllowed = false;
      boolean migrateIM = false;
      // With no AccessionDesktop entry, every permission here stays false apart from network call
      // history.
      if (adMashup == null)
      {
        sLog.error("No AD mashup field found");
        // base defaults are fine
      }
      else if (adMashup.equalsIgnoreCase("AccessionDesktop"))
      {
        // list without any SBOs
        sLog.info("AD mashup field has no SBOs");
        // A bare AccessionDesktop entry grants IM, click-to-dial, network call history, VoIP and
        // call jump, but not SMS, group IM or IM migration.
        imAllowed = true;
        smsAllowed = false;
        ctdAllowed = true;
        nchAllowed = true;
        voipAllowed = true;
        groupImAllowed = false;
        callJumpAllowed = true;
        migrateIM = false;
      }
      else
      {
        sLog.info("AD mashup field is " + adMashup);
        voipAllowed = true; // unless CTDOnly is listed
        // Here the entry's name equals AccessionDesktop but the entry itself is longer, so it is
        // the bracketed form ending in "]". For "AccessionDesktop[IM+SMS+CTDOnly]" the options are
        // IM, SMS and CTDOnly, which turns IM, SMS and click-to-dial on and VoIP off.
        String cleanOptions = adMashup.substring(adMashup.indexOf('[')+1, adMashup.length()-1);
        String[] options = cleanOptions.split("[+]");
        // Unrecognised options are ignored and repeats change nothing. "AccessionDesktop[]" yields
        // one empty option, leaving only VoIP and network call history on.
        for (String option : options)
        {
          sLog.debug("Examining option " + option);
          if ("IM".equalsIgnoreCase(option))
          {
            imAllowed = true;
          }
          else if ("SMS".equalsIgnoreCase(option))
          {
            smsAllowed = true;
          }
          else if ("CTD".equalsIgnoreCase(option))
          {
            ctdAllowed = true;
          }
          else if ("CTDOnly".equalsIgnoreCase(option))
          {
            ctdAllowed = true;
            voipAllowed = false;
          }
          else if ("LCH".equalsIgnoreCase(option))
          {
            nchAllowed = false;
          }
          else if ("GroupIM".equalsIgnoreCase(option))
          {
            groupImAllowed = true;
          }
          else if ("CJ".equalsIgnoreCase(option))
          {
            callJumpAllowed = true;
          }
          else if ("MigrateIM".equalsIgnoreCase(option))
          {
            migrateIM = true;
          }
        }
      }

      // The final IM value is set first because SMS and group IM are gated on it. For example,
      // IM+SMS with bgSupportsOver10kLines true leaves IM and SMS both off and logs the ignored
      // SMS.
      mImAllowed = imAllowed && !bgSupportsOver10kLines;
      mCtdAllowed = ctdAllowed;
      mNchAllowed = nchAllowed;
      mVoipAllowed = voipAllowed;
      mSmsAllowed = mImAllowed && smsAllowed; // Enforce dependencies
      mGroupImAllowed = mImAllowed && groupImAllowed;
      if (!mImAllowed)
      {
        if (smsAllowed) { sLog.error("SMS in mashups ignored because IM not allowed"); }
        if (groupImAllowed) { sLog.error("GroupIM in mashups ignored because IM not allowed"); }
      }
      // Call jump is gated on the final VoIP value, so CTDOnly+CJ gives no call jump.
      mCallJumpAllowed = mVoipAllowed && callJumpAllowed;
      if (!mVoipAllowed)
      {
        if (callJumpAllowed) { sLog.error("CJ in mashups ignored because VoIP not allowed"); }
      }
      mMigrateIM = migrateIM;
    }

    public boolean isAccessionAllowed()
    {
      return mApplicationAllowed;
    }

    public boolean isImAllowed()
    {
      return mImAllowed;
    }

    public boolean isSmsAllowed()
    {
      return mSmsAllowed;
    }

    public boolean isCtdAllowed()
    {
      return mCtdAllowed;
    }

    @Override
    public boolean isVoipAllowed()
    {
      return mVoipAllowed;
    }

    public boolean isConferenceAllowed()
    {
      return mConferenceAllowed;
    }

    public boolean isNetworkCallHistoryAllowed()
    {
      return mNchAllowed;
    }

    @Override
    public boolean isGroupImAllowed()
    {
      return mGroupImAllowed;
    }

    @Override
    public boolean isZoomMeetingAllowed()
    {
      return mZoomMeetingAllowed;
    }

    public boolean isCallJumpAllowed()
    {
      return mCallJumpAllowed;
    }

    public boolean isIMMigrating()
    {
      return mMigrateIM;
    }
}
