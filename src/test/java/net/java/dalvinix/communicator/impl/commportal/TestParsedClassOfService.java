/*
 * Checks that ParsedClassOfService reads a subscriber's class of service, subscription, password
 * and business group details from fixed JSON fixtures. getCosData fills a class-of-service JSON
 * template with a subscribed mashups array and a ClickToDialAllowed flag. Most tests pass these
 * two inputs to checkDefaultConfig, which builds the object, asserts a shared set of parsed values
 * and returns it, so each test only adds its own isApplicationAllowed expectation. The caller ID
 * test builds the object directly from a group info fixture that carries outgoing caller ID
 * fields.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.time.Instant;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.max.json.JSONArray;
import org.max.json.JSONObject;

/**
 * ParsedClassOfService tests
 */
public class TestParsedClassOfService
{
  /**
   * Subscription
   */
  private static final String DEFAULT_GROUP_INFO = "[{\"data\":{\"LongDistanceCarrier\":{\"Value\":\"\"},\"PersistentProfile\":\"Test Line with BCM\",\"IntercomDialingCode\":\"#27052\",\"SubscriberTimezone\":{\"Value\":\"Europe/London\"},\"SubscriberType\":\"BusinessGroupLine\",\"CallAgentSignalingType\":\"SIP\",\"SIPDomainName\":\"sbc.testpbx.test.com\",\"MetaSwitchName\":\"testcfs\",\"IntraLATACarrier\":{\"Value\":\"\"},\"BusinessGroupName\":\"Test BG\",\"InternationalCarrier\":{\"Value\":\"\"},\"UseDNForIdentification\":true,\"Department\":\"Office Workers / Enfield Office\",\"AllowDirectDialing\":true,\"MaximumSimultaneousRegistrations\":{\"Value\":32},\"SIPAuthenticationRequired\":true,\"LineUsage\":\"Voice and fax\"},\"dataType\":\"Meta_Subscriber_BaseInformation\",\"objectIdentity\":{\"line\":\"2345551234\"}},{\"data\":{},\"dataType\":\"Meta_Subscriber_GroupMembershipsList\",\"objectIdentity\":{\"line\":\"2345551234\"}}]";

  /**
   * Subscription with outgoing caller ID data
   */
  private static final String OUTGOING_CALLER_ID_EXTENDED_GROUP_INFO = "[{\"data\":{\"CallerIDToUseOnOutboundCalls\": \"Subscriber DN\", \"OverridableCallingPartyNumber\": {\"Value\": \"2345550100\"},\"LongDistanceCarrier\":{\"Value\":\"\"},\"PersistentProfile\":\"Test Line with BCM\",\"IntercomDialingCode\":\"#27052\",\"SubscriberTimezone\":{\"Value\":\"Europe/London\"},\"SubscriberType\":\"BusinessGroupLine\",\"CallAgentSignalingType\":\"SIP\",\"SIPDomainName\":\"sbc.testpbx.test.com\",\"MetaSwitchName\":\"testcfs\",\"IntraLATACarrier\":{\"Value\":\"\"},\"BusinessGroupName\":\"Test BG\",\"InternationalCarrier\":{\"Value\":\"\"},\"UseDNForIdentification\":true,\"Department\":\"Office Workers / Enfield Office\",\"AllowDirectDialing\":true,\"MaximumSimultaneousRegistrations\":{\"Value\":32},\"SIPAuthenticationRequired\":true,\"LineUsage\":\"Voice and fax\"},\"dataType\":\"Meta_Subscriber_BaseInformation\",\"objectIdentity\":{\"line\":\"2345551234\"}},{\"data\":{},\"dataType\":\"Meta_Subscriber_GroupMembershipsList\",\"objectIdentity\":{\"line\":\"2345551234\"}}]";

  /**
   * Base info
   */
  private static final String BASE_INFO = "{\"IsPasswordAged\":{\"_\":false},\"Device\":[{\"DeviceType\":{\"_\":\"landline\"},\"AnsweringService\":{\"_\":\"lm\"},\"PhoneNumber\":{\"_\":\"2345551234\"},\"AddedThroughSelfCare\":{\"_\":false}}],\"DisplayName\":{\"_\":\"Mock Subscriber\"},\"PasswordChangedDate\":{\"_\":\"2013-03-15T13:52:09.000+00:00\"}}";

  /**
   * BCM data
   */
  private static final String BCM_DATA = "{\"Subscribed\":{\"Value\":true}}";

  /**
   * EAS BG Info
   */
  private static final String EAS_BG_INFO = "{\"AdministrationDepartment\":\"Whole Business Group\",\"Department\":\"Office Workers / Enfield Office\",\"BusinessGroup\":\"Test BG\",\"CurrentNumberOfScheduledReports\":0,\"IsACDRSAllowed\":true,\"AccountType\":\"Normal\",\"SupportsOver10kLines\":false,\"IntercomCode\":\"#123456\"}";

  /**
   * BG Base Info
   */
  private static final String BG_BASE_INFO = "{\"AllowBGAdminChangeExpMod\":{\"Value\":false},\"AllowBGAdminControlPBXCallLimits\":false,\"BusinessGroupCallLogsEnabled\":{\"Value\":false,\"UseDefault\":true},\"BusinessGroupCallLogsEnabled_Default\":false,\"PersistentProfile\":\"QA_ACC_BCM\",\"NumberOfManagedDevices\":0,\"AllowSubscribersToOverrideConfiguredCPN\":true,\"AllowBGAdminToConfigCallingPartyNumber\":false,\"BusinessGroupName\":\"QA_ACC_BCM + QA_ALL\",\"_MetaSwitchVersion\":\"9.7\"}";

  /**
   * EAS BG Base Info
   */
  private static final String EAS_BG_BASE_INFO = "{\"RepresentCallingNumberByExtension\":false,\"MembersCanSetOwnOperatorNumber\":false,\"AdminsCanEditEmergencyLocations\":false,\"SubscriberCount\":13,\"RestrictSubscriberToSubscriberMessaging\":false,\"ExternalLineCode\":\"9\",\"MaxNumberOfScheduledReports\":50,\"CurrentNumberOfScheduledReports\":0,\"EmergencyLocationsAllowed\":false,\"SupportsOver10kLines\":false,\"HasEmergencyLocations\":false,\"BusinessGroupName\":\"TEST_TEST_MaXUCDevBG_TEST\",\"AADTenantID\":\"c81d4fae-7dec-11d0-a765-00a0c91e6bf6\"}";

  /**
   * EMEA mashup data to use
   */
  @Test
  public void testEmeaMashup() throws Exception
  {
    // Three mashups, where only AccessionDesktop carries a bracketed, plus-separated token list.
    // Click-to-dial is on, and the application is expected to be allowed.
    String mashups = "[{\"_\":\"AccessionDesktop[CTD+IM+GroupIM+CJ]\"},{\"_\":\"AccessionMeeting\"},{\"_\":\"Conference\"}]";
    // Passing true sets ClickToDialAllowed to true in the class-of-service JSON, and
    // checkDefaultConfig asserts that getClickToDialEnabled echoes it.
    ParsedClassOfService parsedCos = checkDefaultConfig(mashups, true);
    Assertions.assertTrue(parsedCos.isApplicationAllowed());
  }

  /**
   * All SBOs mashup
   */
  @Test
  public void testAllSBOsMashup() throws Exception
  {
    // A single AccessionDesktop entry whose bracket list holds every token used across these
    // tests.
    String mashups = "[{\"_\":\"AccessionDesktop[CTD+CTDOnly+NoVoIP+IM+GroupIM+SMS+LCH+CJ+MigrateIM]\"}]";
    ParsedClassOfService parsedCos = checkDefaultConfig(mashups, true);
    Assertions.assertTrue(parsedCos.isApplicationAllowed());
  }

  /**
   * All SBOs mashup with no CtD allowed
   */
  @Test
  public void testAllSBOsMashupNoCTD() throws Exception
  {
    String mashups = "[{\"_\":\"AccessionDesktop[CTD+CTDOnly+NoVoIP+IM+GroupIM+SMS+LCH+CJ+MigrateIM]\"}]";
    // Same mashup as the previous test but with ClickToDialAllowed false; the application is still
    // expected to be allowed, unlike the NoVoIP-only case below.
    ParsedClassOfService parsedCos = checkDefaultConfig(mashups, false);
    Assertions.assertTrue(parsedCos.isApplicationAllowed());
  }

  /**
   * NoVoIP SBO with no CtD allowed, app shouldn't start
   */
  @Test
  public void testNoCTDVoIPAMeetOrIM() throws Exception
  {
    // NoVoIP is the only token and click-to-dial is off; this combination is expected to block the
    // application.
    String mashups = "[{\"_\":\"AccessionDesktop[NoVoIP]\"}]";
    ParsedClassOfService parsedCos = checkDefaultConfig(mashups, false);
    Assertions.assertFalse(parsedCos.isApplicationAllowed());
  }

  /**
   * No SBOs mashup, should still be allowed to start
   */
  @Test
  public void testNoSBOsMashup() throws Exception
  {
    // Entries with no bracket list at all are expected to be accepted and to allow the
    // application.
    String mashups = "[{\"_\":\"AccessionDesktop\"},{\"_\":\"AccessionMeeting\"},{\"_\":\"WidgetConference\"}]";
    ParsedClassOfService parsedCos = checkDefaultConfig(mashups, true);
    Assertions.assertTrue(parsedCos.isApplicationAllowed());
  }

  /**
   * AccessionDesktop-only mashup with no SBOs
   */
  @Test
  public void testAdOnlyMashup() throws Exception
  {
    // One bare AccessionDesktop entry is enough for the application to be allowed.
    String mashups = "[{\"_\":\"AccessionDesktop\"}]";
    ParsedClassOfService parsedCos = checkDefaultConfig(mashups, true);
    Assertions.assertTrue(parsedCos.isApplicationAllowed());
  }

  /**
   * Empty mashup, app shouldn't start
   */
  @Test
  public void testEmptyMashup() throws Exception
  {
    // An empty array becomes SubscribedMashups:[] in the JSON. Every shared assertion in
    // checkDefaultConfig must still pass, including isResolved, and only isApplicationAllowed
    // differs.
    String mashups = "[]";
    ParsedClassOfService parsedCos = checkDefaultConfig(mashups, true);
    Assertions.assertFalse(parsedCos.isApplicationAllowed());
  }

  /**
   * Gibberish SBOs mashup, should still be allowed to start
   */
  @Test
  public void testNonsenseSBOsMashup() throws Exception
  {
    // Unrecognised tokens, symbols and slashes inside the brackets must neither stop parsing nor
    // block the application. The percent signs are passed to String.format as an argument, so they
    // are copied verbatim and not read as format specifiers.
    String mashups = "[{\"_\":\"AccessionDesktop[ASDFS+^&*%&^+HHHH]\"},{\"_\":\"AccessionMeeting[7777+4545////]\"}]";
    ParsedClassOfService parsedCos = checkDefaultConfig(mashups, true);
    Assertions.assertTrue(parsedCos.isApplicationAllowed());
  }

  /**
   * Test for outgoing caller ID properties from subscription data
   */
  @Test
  public void testOutgoingCallerIDExtendedGroupInfo() throws Exception
  {
    // Empty mashups; this test does not check isApplicationAllowed, only the caller ID getters.
    String mashups = "[]";
    String cosData = getCosData(mashups, true);
    // Same constructor argument order as checkDefaultConfig. Only the group info differs: its base
    // information entry adds CallerIDToUseOnOutboundCalls and OverridableCallingPartyNumber.
    ParsedClassOfService parsedCos = new ParsedClassOfService(new JSONObject(cosData),
        new JSONArray(OUTGOING_CALLER_ID_EXTENDED_GROUP_INFO),
        new JSONObject(BASE_INFO), new JSONObject(BCM_DATA),
        new JSONObject(EAS_BG_INFO), new JSONObject(BG_BASE_INFO),
        new JSONObject(EAS_BG_BASE_INFO), true);
    // Expected true here and in checkDefaultConfig; the only BG base info fixture sets
    // AllowSubscribersToOverrideConfiguredCPN to true.
    Assertions.assertTrue(parsedCos.isAllowedToOverrideOutgoingCallerID());
    // Matches the OverridableCallingPartyNumber Value in the extended group info.
    Assertions.assertEquals("2345550100", parsedCos.getOverridableCPN());
    // Only non-null is checked here, not the CallerIDToUseOnOutboundCalls text in the fixture.
    Assertions.assertNotNull(parsedCos.getCallerIDForOutboundCalls());
    // Both the group info objectIdentity line and the BASE_INFO device PhoneNumber are 2345551234,
    // so this assertion cannot tell which source is read.
    Assertions.assertEquals("2345551234", parsedCos.getPhoneNumber());
  }

  /**
   * Check the data from the config function
   */
  private ParsedClassOfService checkDefaultConfig(String mashups, boolean ctdAllowed) throws Exception
  {
    // The mashups and click-to-dial flag are the only inputs that vary between callers; all other
    // fixtures are constant.
    String cosData = getCosData(mashups, ctdAllowed);
    // Arguments in order: class of service, group info array, base info, BCM data, EAS BG info, BG
    // base info and EAS BG base info, then a boolean flag.
    ParsedClassOfService parsedCos = new ParsedClassOfService(new JSONObject(cosData),
        new JSONArray(DEFAULT_GROUP_INFO),
        new JSONObject(BASE_INFO), new JSONObject(BCM_DATA),
        new JSONObject(EAS_BG_INFO), new JSONObject(BG_BASE_INFO),
        new JSONObject(EAS_BG_BASE_INFO), true);
    Assertions.assertTrue(parsedCos.isResolved());
    // Equals the IchServiceLevel value in the class-of-service template.
    Assertions.assertEquals("ecm", parsedCos.getIchServiceLevel());
    // Taken from the SubscriberType of the Meta_Subscriber_BaseInformation entry in
    // DEFAULT_GROUP_INFO.
    Assertions.assertEquals("BusinessGroupLine", parsedCos.getSubscriberType());
    // Test BG appears in DEFAULT_GROUP_INFO and EAS_BG_INFO, while the BG base info fixtures carry
    // other business group names.
    Assertions.assertEquals("Test BG", parsedCos.getBGName());
    // BCM_DATA sets Subscribed.Value to true.
    Assertions.assertTrue(parsedCos.getBCMSubscribed());
    // The template has IchAvailable false and no IchAllowed key.
    Assertions.assertFalse(parsedCos.getIchAllowed());
    Assertions.assertTrue(parsedCos.getMessagingAllowed());
    Assertions.assertTrue(parsedCos.getNotifyMWIAvailable());
    // The template sets FusionUIEnabled to false.
    Assertions.assertFalse(parsedCos.getFusionUiEnabled());
    // Follows the flag passed to getCosData, so it checks that the substituted boolean is read
    // back.
    Assertions.assertEquals(ctdAllowed, parsedCos.getClickToDialEnabled());
    // ClickToDialRemoteAllowed is fixed to true in the template, independent of the ctdAllowed
    // parameter.
    Assertions.assertTrue(parsedCos.getClickToDialRemoteEnabled());
    Assertions.assertTrue(parsedCos.getCallLogEnabled());
    // The Meta_Subscriber_GroupMembershipsList entry has an empty data object, which gives a
    // length of 0.
    Assertions.assertEquals(0, parsedCos.getGroupListLength());
    // Password and PIN limits come straight from the template: MinPasswordLength 8,
    // MaxPasswordLength 20, MaxPINLength 20 and MinPINLength 6.
    Assertions.assertEquals(8, parsedCos.getMinPasswordLength());
    Assertions.assertEquals(20, parsedCos.getMaxPasswordLength());
    Assertions.assertEquals(20, parsedCos.getMaxPinLength());
    Assertions.assertEquals(6, parsedCos.getMinPinLength());
    // Digits, letters and chars each expect 1; getPasswordStrengthMinChars pairs with the
    // template's PasswordStrengthMinSpecChars key.
    Assertions.assertEquals(1, parsedCos.getPasswordStrengthMinDigits());
    Assertions.assertEquals(1, parsedCos.getPasswordStrengthMinLetters());
    Assertions.assertEquals(1, parsedCos.getPasswordStrengthMinChars());
    // Compares the instant itself, so the result does not depend on the JVM default time zone.
    Assertions.assertEquals(Instant.parse("2013-03-15T13:52:09Z").toEpochMilli(),
        parsedCos.getPasswordChangedDate().getTime());
    // MaxPasswordAge is 0 in the template.
    Assertions.assertEquals(0, parsedCos.getMaximumPasswordAge());
    // BASE_INFO sets IsPasswordAged to false.
    Assertions.assertFalse(parsedCos.getIsPasswordAged());
    // The template's FaxEnabled is false, even though BlocksFax is true.
    Assertions.assertFalse(parsedCos.getFaxEnabled());
    // Read from the BusinessGroup key of EAS_BG_INFO.
    Assertions.assertEquals("Test BG", parsedCos.getEASBusinessGroup());
    // Expected true even without any caller ID fields in the default group info.
    Assertions.assertTrue(parsedCos.isAllowedToOverrideOutgoingCallerID());
    // DEFAULT_GROUP_INFO has no OverridableCallingPartyNumber or CallerIDToUseOnOutboundCalls, so
    // both getters are expected to return null.
    Assertions.assertEquals(null, parsedCos.getOverridableCPN());
    Assertions.assertNull(parsedCos.getCallerIDForOutboundCalls());
    Assertions.assertEquals("2345551234", parsedCos.getPhoneNumber());
    // Returned so the calling test can assert isApplicationAllowed for its own mashup list.
    return parsedCos;
  }

  /**
   * Builds the class-of-service JSON text by filling the template's two %s placeholders in order:
   * SubscribedMashups first, then ClickToDialAllowed. For example, mashups [] with false yields
   * SubscribedMashups:[] and ClickToDialAllowed:{"_":false}. The mashups string is inserted raw,
   * so it must already be valid JSON array text.
   */
  private String getCosData(String mashups, boolean ctdAllowed)
  {
    // Each value is wrapped as {"_":value}. A literal percent sign added to this template would be
    // read as a format specifier by String.format.
    String baseCosData = "{\"CallLogEnabled\":{\"_\":true},\"FmfmAllowed\":{\"_\":false},\"SttProfileName\":{\"_\":\"\"},\"AllowMMS\":{\"_\":false},\"EmailFooterText\":{\"_\":\"\"},\"Languages\":[{\"_\":\"en-GB\"}],\"InboxUnreadExpiryTime\":{\"_\":-1},\"AllowSkipPIN\":{\"_\":true},\"CtpAllowed\":{\"_\":false},\"IcmCallPres\":{\"_\":false},\"MaxPINAge\":{\"_\":0},\"AllowReminders\":{\"_\":false},\"TUISendOnHangup\":{\"_\":false},\"AaMaxMenuNodes\":{\"_\":50},\"FutureDeliveryEnabled\":{\"_\":false},\"PINStrengthMaxRepetition\":{\"_\":2},\"BlocksFax\":{\"_\":true},\"CallingCardAvailable\":{\"_\":false},\"BlocksVoicemail\":{\"_\":false},\"MailMaxSizeInbound\":{\"_\":500000},\"MinPasswordLength\":{\"_\":8},\"NotifySMSAvailable\":{\"_\":false},\"NotifyDirectNotifyAvailable\":{\"_\":true},\"NotifyAPNSAvailable\":{\"_\":true},\"MaxNumContacts\":{\"_\":1000},\"AaMailboxTransferAllowed\":{\"_\":true},\"TUIVariant\":{\"_\":\"Legacy\"},\"LandlineDID\":{\"_\":false},\"MaxReminderLength\":{\"_\":60},\"WelcomeGreetingInterruptible\":{\"_\":false},\"ProductType\":[{\"_\":\"\"}],\"WarningTimeReminder\":{\"_\":0},\"GroupCallTreeAllowed\":{\"_\":false},\"AllowNotificationDelay\":{\"_\":false},\"InboxReadExpiryTime\":{\"_\":-1},\"PasswordStrengthMinLetters\":{\"_\":1},\"AllowMwiAggregation\":{\"_\":false},\"PcNotifierAvailable\":{\"_\":false},\"AllowMessageAggregation\":{\"_\":false},\"WarningTimeMsg\":{\"_\":0},\"MaxPasswordAge\":{\"_\":0},\"MinPINLength\":{\"_\":6},\"Imap4Allowed\":{\"_\":true},\"MaxContactGroupEntries\":{\"_\":65},\"NotificationType\":[{\"_\":\"email\"}],\"WarningTimeGreeting\":{\"_\":0},\"Id\":{\"_\":\"Meta_Employee_BCM\"},\"MailboxSoftQuota\":{\"_\":0},\"MaxPINLength\":{\"_\":20},\"CommPortalServiceLevel\":{\"_\":\"\"},\"MessagePlaybackOrderControlAllowed\":{\"_\":false},\"AaDialByExtensionUseInitialPrompt\":{\"_\":false},\"MailboxQuotaWarn\":{\"_\":95},\"PINStrengthTNCheck\":{\"_\":true},\"DefaultLeaveMsgLangs\":{\"_\":\"subscriberlanguage\"},\"NameFormat\":{\"_\":\"Business\"},\"AvailableLanguages\":{\"_\":\"en-GB\"},\"AnsweringServiceList\":{\"_\":\"lm\"},\"AllowAttendantTransfer\":{\"_\":false},\"EmailFooterEnabled\":{\"_\":false},\"IchAvailable\":{\"_\":false},\"MaxWirelessDevices\":{\"_\":2},\"AutoAnswerCapablePhone\":{\"_\":true},\"FaxEnabled\":{\"_\":false},\"WarningTimeSpokenName\":{\"_\":0},\"FaxContentFormat\":{\"_\":\"pdf\"},\"AaMailboxByNameAllowed\":{\"_\":false},\"AaMode\":{\"_\":\"none\"},\"VvmSaveLogin\":{\"_\":true},\"IctCallPres\":{\"_\":false},\"MailMaxSizeOutbound\":{\"_\":500000},\"FusionUIEnabled\":{\"_\":false},\"SkipPinOnFti\":{\"_\":true},\"MessagingAllowed\":{\"_\":true},\"SoftQuotaWarningEnabled\":{\"_\":false},\"MaxGreetingLength\":{\"_\":60},\"NotifyEmailAvailable\":{\"_\":true},\"CallerTransfer\":{\"_\":true},\"GroupMailboxMDRole\":{\"_\":\"None\"},\"NotifyMsgdirAvailable\":{\"_\":false},\"AaMailboxByExtensionAllowed\":{\"_\":false},\"MaxNotifyTriggers\":{\"_\":20},\"TrashReadExpiryTime\":{\"_\":20160},\"AllowOperatorTransfer\":{\"_\":false},\"GroupMailboxRole\":{\"_\":\"Neither\"},\"GUIServiceLevel\":{\"_\":\"Unified\"},\"IcpAllowed\":{\"_\":true},\"AaDialByNameAllowed\":{\"_\":false},\"CommunalPrimaryMailbox\":{\"_\":false},\"SubscribedMashups\":%s,\"MaxFailedUILogins\":{\"_\":6},\"MaxMSGLength\":{\"_\":180},\"FutureDeliveryMaxDelay\":{\"_\":364},\"MailboxQuotaMessageCount\":{\"_\":-1},\"Name\":{\"_\":\"BCM services\"},\"MailboxQuotaBlockSize\":{\"_\":5000},\"PlayNameOnLogin\":{\"_\":true},\"SecondaryMWIAggregationEnabled\":{\"_\":false},\"MaxSpokenNameLength\":{\"_\":10},\"IctAllowed\":{\"_\":true},\"IcmAllowed\":{\"_\":false},\"IchServiceLevel\":{\"_\":\"ecm\"},\"AudibleNewMessageAlerts\":{\"_\":false},\"IctSimRing\":{\"_\":false},\"Customizations\":{\"ParentCustomization\":{\"DirectAccessURL\":{\"_\":\"https://www.testpbx.test.com/#\"},\"SubscriberGUIURL\":{\"_\":\"https://www.testpbx.test.com/\"}}},\"AllowTextToSpeech\":{\"_\":false},\"LmsAllowed\":{\"_\":true},\"CommPortalAllowed\":{\"_\":true},\"GroupEditOpNumAllowed\":{\"_\":true},\"VvmAllowCache\":{\"_\":true},\"TrashUnreadExpiryTime\":{\"_\":20160},\"VideoMessagingAllowed\":{\"_\":false},\"MaxNumContactGroups\":{\"_\":10},\"MaxAutoForwardDestinations\":{\"_\":1},\"PasswordStrengthMinSpecChars\":{\"_\":1},\"PasswordStrengthMinDigits\":{\"_\":1},\"AsrAllowed\":{\"_\":false},\"BroadcastEnabled\":{\"_\":true},\"IntercommunityMessagingType\":{\"_\":\"unrestricted\"},\"MaxSecondaryMailbox\":{\"_\":0},\"PINStrengthSequentialCheck\":{\"_\":true},\"IctDTMF\":{\"_\":false},\"AaDialByExtensionAllowed\":{\"_\":true},\"OutdialNotificationAvailable\":{\"_\":false},\"ForwardingLinksAllowed\":{\"_\":true},\"BlocksEmail\":{\"_\":true},\"MaxDLEntries\":{\"_\":65},\"NotifyVvmSmsAvailable\":{\"_\":false},\"PrintEnabled\":{\"_\":false},\"AmrTranscoding\":{\"_\":false},\"MaxFailedIMAPLogins\":{\"_\":6},\"AllowMdArbitraryTransfer\":{\"_\":false},\"MailboxQuota\":{\"_\":2000000},\"MaxOneTimeReminders\":{\"_\":5},\"GroupMailboxShareQuota\":{\"_\":false},\"CallerTransferSpecifyNumber\":{\"_\":false},\"MaxDLs\":{\"_\":10},\"NotifyPagerAvailable\":{\"_\":false},\"AllowReturnCall\":{\"_\":true},\"MaxRecurringReminders\":{\"_\":5},\"RepeatCallingNumber\":{\"_\":true},\"RelatedSecondaryCOS\":{\"_\":\"\"},\"NotifyMWIAvailable\":{\"_\":true},\"AllowFastLogin\":{\"_\":true},\"GroupInheritOpNumAllowed\":{\"_\":false},\"UseFaxDid\":{\"_\":false},\"DefaultLanguage\":{\"_\":\"en-GB\"},\"ClickToDialAllowed\":{\"_\":%s},\"MaxSecondaryLines\":{\"_\":4},\"MaxPasswordLength\":{\"_\":20},\"GroupMailboxAllowed\":{\"_\":false},\"GroupMenuSecondaryLine\":{\"_\":false},\"AllowSecondaryMailboxNumber\":{\"_\":false},\"FmfmNameRecording\":{\"_\":\"Tri\"},\"TUIMaxRecipients\":{\"_\":10},\"TUIServiceLevel\":{\"_\":\"Voicemail\"},\"AllowMessageReceptionToggle\":{\"_\":true},\"NotifySMSMaxDests\":{\"_\":1},\"AvailableGreetings\":{\"_\":\"AllCalls,SystemNumber,SpokenName,OutOfHours,SystemAnonymous,Busy,Extended_Absence,SameAsPrimary,ForwardAll\"},\"MaxAdditionalBlocks\":{\"_\":0},\"DisableAddGreets\":{\"_\":true},\"ClickToDialRemoteAllowed\":{\"_\":true}}";
    // %s renders the boolean as true or false, which is a valid JSON literal.
    return String.format(baseCosData, mashups, ctdAllowed);
  }
}
