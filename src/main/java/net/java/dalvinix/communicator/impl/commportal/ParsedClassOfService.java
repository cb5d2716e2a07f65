/*
 * Builds a fixed class-of-service snapshot for a subscriber from several JSON responses. The
 * constructor reads required flags and limits from cosData. It passes the SubscribedMashups array,
 * with the business group's SupportsOver10kLines flag, to ParsedSubscribedMashups. It takes the
 * subscriber type, business group name, caller-ID settings and phone number from the optional
 * group list. Further optional objects supply the EAS business group, tenant ID, caller-ID
 * override permission and BCM subscription, while msphSubBaseInfo supplies the password change
 * date, the aged flag and a fallback phone number. Getters return the stored values, and
 * isApplicationAllowed combines mashup and class-of-service permissions.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.OutgoingCallerIDType;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.util.StringUtils;
import org.max.json.JSONArray;
import org.max.json.JSONException;
import org.max.json.JSONObject;

class ParsedClassOfService implements CPCos
{
  private static final Logger sLog = Logger.getLogger(ParsedClassOfService.class);
  /**
   * Expects milliseconds and an ISO 8601 offset such as "Z" or "+01:00"; text in another shape
   * fails to parse and leaves the password changed date null.
   */
  private static final SimpleDateFormat PASSWORD_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

  private final boolean fIsResolved;
  private final boolean fIchAvailable;
  private final boolean fMessagingAllowed;
  private final boolean fNotifyMWIAvailable;
  private final boolean fFusionUiEnabled;
  private final boolean fClickToDialEnabled;
  private final boolean fClickToDialRemoteEnabled;
  private final boolean fCallLogEnabled;
  private final String  fIchServiceLevel;
  private final int     fMinPasswordLength;
  private final int     fMaxPasswordLength;
  private final int     fMaxPinLength;
  private final int     fMinPinLength;
  private final int     fPasswordStrengthMinDigits;
  private final int     fPasswordStrengthMinLetters;
  private final int     fPasswordStrengthMinChars;
  private final int fMaximumPasswordAge;
  private final boolean fIsPasswordAged;
  private final boolean fFaxEnabled;

  /**
   * IM-related permissions in here also depend on the EAS business group info passed to the
   * constructor.
   */
  private final ParsedSubscribedMashups fSubscribedMashups;
  private final boolean fBCMSubscribed;
  private final String  fSubscriberType;
  private final String  fBGName;
  private final int     fGroupListLength;

  /**
   * Null when msphSubBaseInfo has no PasswordChangedDate or its text does not parse.
   */
  private final Date      fPasswordChangedDate;
  
  /**
   * Null rather than empty when easBGInfo is absent or has no BusinessGroup value.
   */
  private final String fEASBusinessGroup;

  private final String fAADTenantID;

  /**
   * Null without a group list; otherwise whatever OutgoingCallerIDType.findByValue returns for the
   * configured value, which may itself be absent.
   */
  private final OutgoingCallerIDType fCallerIDForOutboundCalls;

  private final boolean fAllowedToOverrideOutgoingCallerID;

  private final String fOverridableCPN;

  /**
   * Taken from the group list's line identity first, then from the first device.
   */
  private final String fPhoneNumber;

  /**
   * cosData and msphSubBaseInfo are required. groupList, bcmData, easBGInfo, bgBaseInfo and
   * easBGBaseInfo may be null. Each cosData value is an object holding its value under "_", and a
   * missing or mistyped entry throws JSONException.
   */
  ParsedClassOfService(JSONObject cosData, JSONArray groupList, JSONObject msphSubBaseInfo, JSONObject bcmData, JSONObject easBGInfo, JSONObject bgBaseInfo, JSONObject easBGBaseInfo, boolean isResolved) throws JSONException
  {
    fIsResolved = isResolved;
    fIchAvailable = cosData.getJSONObject("IchAvailable").getBoolean("_");
    fMessagingAllowed = cosData.getJSONObject("MessagingAllowed").getBoolean("_");
    fNotifyMWIAvailable = cosData.getJSONObject("NotifyMWIAvailable").getBoolean("_");
    fMinPasswordLength = cosData.getJSONObject("MinPasswordLength").getInt("_");
    fMaxPasswordLength = cosData.getJSONObject("MaxPasswordLength").getInt("_");
    fMaxPinLength = cosData.getJSONObject("MaxPINLength").getInt("_");
    fMinPinLength = cosData.getJSONObject("MinPINLength").getInt("_");
    fPasswordStrengthMinDigits = cosData.getJSONObject("PasswordStrengthMinDigits").getInt("_");
    fPasswordStrengthMinLetters = cosData.getJSONObject("PasswordStrengthMinLetters").getInt("_");
    fPasswordStrengthMinChars = cosData.getJSONObject("PasswordStrengthMinSpecChars").getInt("_");
    fFusionUiEnabled = cosData.getJSONObject("FusionUIEnabled").getBoolean("_");
    fIchServiceLevel = cosData.getJSONObject("IchServiceLevel").getString("_");
    fMaximumPasswordAge = cosData.getJSONObject("MaxPasswordAge").getInt("_");
    fClickToDialEnabled = cosData.getJSONObject("ClickToDialAllowed").getBoolean("_");
    fClickToDialRemoteEnabled = cosData.getJSONObject("ClickToDialRemoteAllowed").getBoolean("_");
    fCallLogEnabled = cosData.getJSONObject("CallLogEnabled").getBoolean("_");
    fFaxEnabled = cosData.getJSONObject("FaxEnabled").getBoolean("_");
    
    // Stays false when easBGInfo is null, leaving IM governed by the mashups alone.
    boolean bgSupportsOver10kLines = false;
    if(easBGInfo != null) {
      // optString yields an empty string for a missing key, which is turned into null below.
      String easBG = easBGInfo.optString("BusinessGroup");
      fEASBusinessGroup = StringUtils.isNullOrEmpty(easBG) ?
                          null :
                          easBG;
      bgSupportsOver10kLines = easBGInfo.optBoolean("SupportsOver10kLines");
      sLog.debug("BG supports over 10k lines: " + bgSupportsOver10kLines);
    } else {
      fEASBusinessGroup = null;
    }
    
    // Required: getJSONArray throws if SubscribedMashups is missing, and the mashup parser throws
    // on entries without a "_" string.
    JSONArray sbos = cosData.getJSONArray("SubscribedMashups");
    fSubscribedMashups = new ParsedSubscribedMashups(sbos, bgSupportsOver10kLines);

    String phoneNumber = null;
    if (groupList != null)
    {
      // The group list is positional: element 0 holds the user entry and element 1 the groups
      // entry, each with a "data" object, and either one missing throws JSONException.
      JSONObject userEntry = groupList.getJSONObject(0);
      JSONObject user = userEntry.getJSONObject("data");
      JSONArray groups = groupList.getJSONObject(1).getJSONObject("data").optJSONArray("Group");
      // SubscriberType is required once a group list is given, whereas the other user values fall
      // back to empty or null.
      fSubscriberType = user.getString("SubscriberType");
      // A groups entry without a Group array counts as zero groups.
      fGroupListLength = groups == null ? 0 : groups.length();
      fBGName = user.optString("BusinessGroupName", "");
      fCallerIDForOutboundCalls =
        OutgoingCallerIDType.findByValue(user.optString("CallerIDToUseOnOutboundCalls", null));
      JSONObject overridableCPN = user.optJSONObject("OverridableCallingPartyNumber");
      // Null when either the override object or its Value is missing.
      fOverridableCPN = overridableCPN == null ? null : overridableCPN.optString("Value", null);
      JSONObject identity = userEntry.optJSONObject("objectIdentity");
      // The line of the user's object identity is the preferred number; null here lets the device
      // fallback below run.
      phoneNumber = identity == null ? null : identity.optString("line", null);
    }
    else
    {
      fSubscriberType = null;
      fGroupListLength = 0;
      fBGName = "";
      fCallerIDForOutboundCalls = null;
      fOverridableCPN = null;
    }

    // Without the group list, the number is that of the subscriber's first device.
    JSONArray devices = msphSubBaseInfo.optJSONArray("Device");
    // Only the first device is consulted, and only if it carries a PhoneNumber object; otherwise
    // the number stays null.
    if (phoneNumber == null && devices != null && devices.length() > 0)
    {
      JSONObject device = devices.getJSONObject(0).optJSONObject("PhoneNumber");
      phoneNumber = device == null ? null : device.optString("_", null);
    }
    fPhoneNumber = phoneNumber;

    // Only a business group that allows it lets its subscribers present another number.
    fAllowedToOverrideOutgoingCallerID =
      bgBaseInfo != null && bgBaseInfo.optBoolean("AllowSubscribersToOverrideConfiguredCPN");

    // optString returns an empty string when AADTenantID is missing, so an absent object and an
    // absent key both end up as null.
    String aadTenantID = easBGBaseInfo == null ? null : easBGBaseInfo.optString("AADTenantID");
    fAADTenantID = StringUtils.isNullOrEmpty(aadTenantID) ? null : aadTenantID;

    
    JSONObject passwordChangedDate = msphSubBaseInfo.optJSONObject("PasswordChangedDate");
    Date date = null;
    if (passwordChangedDate != null)
    {
      try
      {
        // A missing "_" throws JSONException, which is not caught here and aborts construction;
        // only ParseException is logged and tolerated.
        date = PASSWORD_DATE_FORMAT.parse(passwordChangedDate.getString("_"));
      }
      catch (ParseException e)
      {
        sLog.error("Couldn't parse password expiry date.", e);
      }
    }
    fPasswordChangedDate = date;
    
    // Required, unlike PasswordChangedDate: a missing IsPasswordAged object throws.
    fIsPasswordAged = msphSubBaseInfo.getJSONObject("IsPasswordAged").getBoolean("_");

    // True only when bcmData has a Subscribed object whose Value is true; absent data, object or
    // Value all give false.
    fBCMSubscribed = (bcmData != null && ((bcmData.optJSONObject("Subscribed") != null) && bcmData.optJSONObject("Subscribed").optBoolean("Value")));
  }

  @Override
  public boolean isResolved()
  {
    return fIsResolved;
  }

  @Override
  public String getIchServiceLevel()
  {
    return fIchServiceLevel;
  }

  @Override
  public String getSubscriberType()
  {
    // Null when no group list was supplied.
    return fSubscriberType;
  }

  @Override
  public String getBGName()
  {
    // Empty when no group list or no business group name was supplied.
    return fBGName;
  }

  @Override
  public boolean getBCMSubscribed()
  {
    return fBCMSubscribed;
  }

  @Override
  public boolean getIchAllowed()
  {
    return fIchAvailable;
  }

  @Override
  public boolean getMessagingAllowed()
  {
    return fMessagingAllowed;
  }

  @Override
  public boolean getNotifyMWIAvailable()
  {
    return fNotifyMWIAvailable;
  }

  @Override
  public boolean getFusionUiEnabled()
  {
    return fFusionUiEnabled;
  }

  @Override
  public boolean getClickToDialEnabled()
  {
    return fClickToDialEnabled;
  }

  @Override
  public boolean getClickToDialRemoteEnabled()
  {
    return fClickToDialRemoteEnabled;
  }

  @Override
  public boolean getCallLogEnabled()
  {
    return fCallLogEnabled;
  }

  @Override
  public int getGroupListLength()
  {
    // Zero both without a group list and without a Group array in it.
    return fGroupListLength;
  }

  @Override
  public int getMinPasswordLength()
  {
    return fMinPasswordLength;
  }

  @Override
  public int getMaxPasswordLength()
  {
    return fMaxPasswordLength;
  }

  @Override
  public int getMaxPinLength()
  {
    return fMaxPinLength;
  }

  @Override
  public int getMinPinLength()
  {
    return fMinPinLength;
  }

  @Override
  public int getPasswordStrengthMinDigits()
  {
    return fPasswordStrengthMinDigits;
  }

  @Override
  public int getPasswordStrengthMinLetters()
  {
    return fPasswordStrengthMinLetters;
  }

  @Override
  public int getPasswordStrengthMinChars()
  {
    return fPasswordStrengthMinChars;
  }

  @Override
  public Date getPasswordChangedDate()
  {
    return fPasswordChangedDate;
  }

  @Override
  public int getMaximumPasswordAge()
  {
    return fMaximumPasswordAge;
  }

  @Override
  public boolean getIsPasswordAged()
  {
    return fIsPasswordAged;
  }
  

  @Override
  public boolean getFaxEnabled()
  {
    return fFaxEnabled;
  }

  @Override
  public SubscribedMashups getSubscribedMashups()
  {
    return fSubscribedMashups;
  }
  
  @Override
  public String getEASBusinessGroup() {
    return fEASBusinessGroup;
  }

  @Override
  public String getAADTenantID()
  {
    return fAADTenantID;
  }

  @Override
  public OutgoingCallerIDType getCallerIDForOutboundCalls()
  {
    return fCallerIDForOutboundCalls;
  }

  @Override
  public boolean isAllowedToOverrideOutgoingCallerID()
  {
    return fAllowedToOverrideOutgoingCallerID;
  }

  @Override
  public String getOverridableCPN()
  {
    return fOverridableCPN;
  }

  @Override
  public String getPhoneNumber()
  {
    // Null when neither the group list identity nor the first device gave a number.
    return fPhoneNumber;
  }

  /**
   * Needs something the subscriber can use: VoIP, click-to-dial, IM or meetings. Click-to-dial
   * counts only if both the mashup and ClickToDialAllowed permit it. For example, NoVoIP alone
   * with ClickToDialAllowed false gives false.
   */
  boolean isApplicationAllowed()
  {
    boolean voip = fSubscribedMashups.isVoipAllowed();
    boolean ctd = fSubscribedMashups.isCtdAllowed() && fClickToDialEnabled;
    return voip || ctd || fSubscribedMashups.isImAllowed() || fSubscribedMashups.isMeetingAllowed();
  }
}
