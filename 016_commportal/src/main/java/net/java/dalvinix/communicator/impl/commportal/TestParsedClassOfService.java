/*
 * Unit tests for ParsedClassOfService, built from fixed JSON payloads in which only the subscribed
 * mashups list and the ClickToDialAllowed flag vary between tests. Each test passes those two
 * inputs to checkDefaultConfig. That helper uses getCosData to splice them into the
 * class-of-service template, then builds the parser from that template plus the five constant
 * payloads. It asserts every property that should not depend on the varied inputs and hands the
 * parsed object back. The calling test then checks isApplicationAllowed, the one outcome that
 * changes with the mashup list and CTD flag.
 */
package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * JUnit test for ParsedClassOfService.
 */
public class TestParsedClassOfService
{
    /**
     * Group-data payload: a JSON array of two entries, each tagged by dataType and identifying the
     * same line. The first entry carries base subscriber information; some values are plain and
     * some are wrapped in a "Value" object. The second entry, the group memberships list, has an
     * empty data object, which is why checkDefaultConfig expects a group list length of 0.
     */
    private static final String GROUP_INFO =
      "[{" +
           "\"data\":{" +
              "\"LongDistanceCarrier\":{" +
                 "\"Value\":\"\"" +
              "}," +
              "\"PersistentProfile\":\"Test Line with BCM\"," +
              "\"IntercomDialingCode\":\"#27052\"," +
              "\"SubscriberTimezone\":{" +
                 "\"Value\":\"Europe/London\"" +
              "}," +
              "\"SubscriberType\":\"BusinessGroupLine\"," +
              "\"CallAgentSignalingType\":\"SIP\"," +
              "\"SIPDomainName\":\"sbc.testpbx.test.com\"," +
              "\"MetaSwitchName\":\"testcfs\"," +
              "\"IntraLATACarrier\":{" +
                 "\"Value\":\"\"" +
              "}," +
              "\"BusinessGroupName\":\"Test BG\"," +
              "\"InternationalCarrier\":{" +
                 "\"Value\":\"\"" +
              "}," +
              "\"UseDNForIdentification\":true," +
              "\"Department\":\"Office Workers / Enfield Office\"," +
              "\"AllowDirectDialing\":true," +
              "\"MaximumSimultaneousRegistrations\":{" +
                 "\"Value\":32" +
              "}," +
              "\"SIPAuthenticationRequired\":true," +
              "\"LineUsage\":\"Voice and fax\"" +
           "}," +
           "\"dataType\":\"Meta_Subscriber_BaseInformation\"," +
           "\"objectIdentity\":{" +
              "\"line\":\"2345551234\"" +
           "}" +
        "}," +
        "{" +
           "\"data\":{" +
           "}," +
           "\"dataType\":\"Meta_Subscriber_GroupMembershipsList\"," +
           "\"objectIdentity\":{" +
              "\"line\":\"2345551234\"" +
           "}" +
        "}" +
     "]";
    /**
     * Base subscriber payload in which every scalar is wrapped as {"_": value}, the same wrapper
     * the class-of-service template uses. It holds a single landline device, an IsPasswordAged
     * flag of false and a password-changed timestamp with a +00:00 offset, which the date
     * assertion in checkDefaultConfig relies on.
     */
    private static final String BASE_INFO =
      "{" +
        "\"IsPasswordAged\":{" +
           "\"_\":false" +
        "}," +
        "\"Device\":[" +
           "{" +
              "\"DeviceType\":{" +
                 "\"_\":\"landline\"" +
              "}," +
              "\"AnsweringService\":{" +
                 "\"_\":\"lm\"" +
              "}," +
              "\"PhoneNumber\":{" +
                 "\"_\":\"2345551234\"" +
              "}," +
              "\"AddedThroughSelfCare\":{" +
                 "\"_\":false" +
              "}" +
           "}" +
        "]," +
        "\"DisplayName\":{" +
           "\"_\":\"Mock Subscriber\"" +
        "}," +
        "\"PasswordChangedDate\":{" +
           "\"_\":\"2013-03-15T13:52:09.000+00:00\"" +
        "}" +
      "}";
    /**
     * Subscription payload whose Subscribed.Value is true, matching the getBCMSubscribed assertion
     * in checkDefaultConfig.
     */
    private static final String BCM_DATA =
      "{" +
        "\"Subscribed\":{" +
           "\"Value\":true" +
        "}" +
      "}";
    /**
     * Add-on payload in which both assigned add-ons are "None"; it sits alongside the
     * getWebinarsEnabled assertion, which expects false.
     */
    private static final String WEBINAR_INFO =
      "{" +
        "\"AssignedWebinarAddon\":\"None\"," +
        "\"AssignedLargeMeetingAddon\":\"None\"" +
      "}";
    /**
     * Business-group payload. Its BusinessGroup value is the same string as BusinessGroupName in
     * GROUP_INFO, so the name assertions in checkDefaultConfig cannot tell which of the two
     * payloads supplied the value.
     */
    private static final String EAS_BG_INFO =
      "{" +
        "\"AdministrationDepartment\":\"Whole Business Group\"," +
        "\"Department\":\"Office Workers / Enfield Office\"," +
        "\"BusinessGroup\":\"Test BG\"," +
        "\"CurrentNumberOfScheduledReports\":0," +
        "\"IsACDRSAllowed\":true," +
        "\"AccountType\":\"Normal\"," +
        "\"SupportsOver10kLines\":false," +
        "\"IntercomCode\":\"#123456\"" +
      "}";

    /**
     * Mixed list of three entries: a desktop entry with a bracketed, plus-separated token list, a
     * meeting entry and a conference entry, with CTD allowed.
     */
    @Test
    public void testEmeaMashup() throws Exception
    {
        // EMEA - Desktop, Meeting, AoC
        ParsedClassOfService parsedCos =
        checkDefaultConfig("[" +
                           "{\"_\":\"AccessionDesktop[CTD+IM+GroupIM+CJ]\"}," +
                           "{\"_\":\"AccessionMeeting\"}," +
                           "{\"_\":\"Conference\"}" +
                           "]",
                           true);
        // With this mix of entries and CTD allowed, the parser is expected to permit the
        // application.
        assertTrue(parsedCos.isApplicationAllowed());
    }

    /**
     * Desktop entry carrying every token in its bracket list, with ClickToDialAllowed true in the
     * template.
     */
    @Test
    public void testAllSBOsMashup() throws Exception
    {
        // AD:{CTD,CTD-Only,No VoIP,IM/P,Group IM,SMS,Lync Call Handoff,Lync Meetings,Migrate IM User}
        ParsedClassOfService parsedCos =
        checkDefaultConfig("[" +
                           "{\"_\":\"AccessionDesktop[CTD+CTDOnly+NoVoIP+IM+GroupIM+SMS+LCH+CJ+MigrateIM]\"}" +
                           "]",
                           true);
        // The full token list with CTD allowed must leave the application allowed.
        assertTrue(parsedCos.isApplicationAllowed());
    }

    /**
     * Same token list as the previous test but with ClickToDialAllowed false. Comparing the two
     * shows whether the outcome rests on the CTD flag alone.
     */
    @Test
    public void testAllSBOsMashupNoCTD() throws Exception
    {
        // AD:{CTD,CTD-Only,No VoIP,IM/P,Group IM,SMS,Lync Call Handoff,Lync Meetings,Migrate IM User}
        ParsedClassOfService parsedCos =
        checkDefaultConfig("[" +
                           "{\"_\":\"AccessionDesktop[CTD+CTDOnly+NoVoIP+IM+GroupIM+SMS+LCH+CJ+MigrateIM]\"}" +
                           "]",
                           false);
        // Still allowed even though CTD is off, so the other tokens in the list must be enough to
        // permit the application.
        assertTrue(parsedCos.isApplicationAllowed());
    }

    /**
     * The only input is a desktop entry whose sole token is NoVoIP, with CTD off. This contrasts
     * with testAdOnlyMashup, where a desktop entry and CTD on give an allowed result.
     */
    @Test
    public void testNoCTDVoIPAMeetOrIM() throws Exception
    {
        // AD:{No VoIP}
        ParsedClassOfService parsedCos =
        checkDefaultConfig("[" +
                           "{\"_\":\"AccessionDesktop[NoVoIP]\"}" +
                           "]",
                           false);
        // This combination is the one non-empty case in the file expected to deny the application.
        assertFalse(parsedCos.isApplicationAllowed());
    }

    /**
     * Entries with no bracketed token list at all, plus a conference entry under a different name
     * from the one in testEmeaMashup.
     */
    @Test
    public void testNoSBOsMashup() throws Exception
    {
        // AD, AM, NoConf
        ParsedClassOfService parsedCos =
        checkDefaultConfig("[" +
                           "{\"_\":\"AccessionDesktop\"}," +
                           "{\"_\":\"AccessionMeeting\"}," +
                           "{\"_\":\"WidgetConference\"}" +
                           "]",
                           true);
        // Bare entry names with CTD on are expected to be allowed.
        assertTrue(parsedCos.isApplicationAllowed());
    }

    /**
     * A single meeting entry with no desktop entry, CTD on.
     */
    @Test
    public void testAMeetOnlyMashup() throws Exception
    {
        // AM (ffs)
        ParsedClassOfService parsedCos =
        checkDefaultConfig("[" +
                           "{\"_\":\"AccessionMeeting\"}" +
                           "]",
                           true);
        // A meeting entry alone is expected to permit the application.
        assertTrue(parsedCos.isApplicationAllowed());
    }

    /**
     * A single desktop entry without tokens, CTD on.
     */
    @Test
    public void testAdOnlyMashup() throws Exception
    {
        // AD, no SBOs
        ParsedClassOfService parsedCos =
        checkDefaultConfig("[" +
                           "{\"_\":\"AccessionDesktop\"}" +
                           "]",
                           true);
        // Expected allowed; compare testNoCTDVoIPAMeetOrIM, which has a desktop entry with only
        // NoVoIP and CTD off, and is denied.
        assertTrue(parsedCos.isApplicationAllowed());
    }

    /**
     * Empty mashup array "[]" spliced into the template, which is still valid JSON, with CTD on.
     */
    @Test
    public void testEmptyMashup() throws Exception
    {
        // The helper still asserts isResolved and all the shared properties, so an empty list must
        // not stop the rest of the payload from parsing.
        ParsedClassOfService parsedCos =
        checkDefaultConfig("[" +
                           "]",
                           true);
        // With no mashup entries the application is denied even though CTD is on, so the CTD flag
        // alone does not permit it.
        assertFalse(parsedCos.isApplicationAllowed());
    }

    /**
     * Bracket lists full of unrecognised tokens, including punctuation and a '%' sign. The '%' is
     * harmless to getCosData, because String.format does not interpret format characters that
     * appear inside an argument.
     */
    @Test
    public void testNonsenseSBOsMashup() throws Exception
    {
        // AD:{nonsense}, AM:{nonsense}
        ParsedClassOfService parsedCos =
        checkDefaultConfig("[" +
                           "{\"_\":\"AccessionDesktop[ASDFS+^&*%&^+HHHH]\"}," +
                           "{\"_\":\"AccessionMeeting[7777+4545////]\"}" +
                           "]",
                           true);
        // Unknown tokens must neither break parsing, which the helper confirms through isResolved,
        // nor turn the recognised entry names into a denial.
        assertTrue(parsedCos.isApplicationAllowed());
    }

    /**
     * Builds the parser and runs the assertions shared by all tests. mashups must be JSON array
     * text, because getCosData inserts it unquoted. ctdAllowed is both written into the template
     * and expected back from getClickToDialEnabled. The method is declared to throw Exception
     * because the org.json constructors throw on malformed text.
     */
    private ParsedClassOfService checkDefaultConfig(String mashups,
                                                    boolean ctdAllowed)
                                                    throws Exception
    {
        // The six payloads are passed in a fixed positional order: class-of-service data, group
        // data, base info, subscription data, add-on data, then business-group data. Each constant
        // is parsed afresh on every call, so no test can see JSON objects touched by another.
        ParsedClassOfService parsedCos =
        new ParsedClassOfService(new JSONObject(getCosData(mashups, ctdAllowed)),
                                 new JSONArray(GROUP_INFO),
                                 new JSONObject(BASE_INFO),
                                 new JSONObject(BCM_DATA),
                                 new JSONObject(WEBINAR_INFO),
                                 new JSONObject(EAS_BG_INFO),
                                 true);

        // Resolution is checked first; if parsing failed, the property assertions that follow
        // would be meaningless.
        assertTrue(parsedCos.isResolved());
        // Expected from the template's IchServiceLevel entry.
        assertEquals("ecm", parsedCos.getIchServiceLevel());
        // Expected from SubscriberType in the first GROUP_INFO entry.
        assertEquals("BusinessGroupLine", parsedCos.getSubscriberType());
        assertEquals("Test BG", parsedCos.getBGName());
        // Expected from BCM_DATA's Subscribed flag.
        assertTrue(parsedCos.getBCMSubscribed());
        // The template has no key named IchAllowed; its IchAvailable and IcmAllowed entries are
        // both false.
        assertFalse(parsedCos.getIchAllowed());
        assertTrue(parsedCos.getMessagingAllowed());
        assertTrue(parsedCos.getNotifyMWIAvailable());
        // The getter spells the name differently from the template key FusionUIEnabled, which is
        // false.
        assertFalse(parsedCos.getFusionUiEnabled());
        // Ties the parsed value to the ClickToDialAllowed flag the test passed in, so it checks
        // both the true and the false case.
        assertEquals(ctdAllowed, parsedCos.getClickToDialEnabled());
        // Expected from ClickToDialRemoteAllowed, which stays true whatever ctdAllowed is.
        assertTrue(parsedCos.getClickToDialRemoteEnabled());
        assertTrue(parsedCos.getCallLogEnabled());
        // The memberships entry in GROUP_INFO has an empty data object, giving a length of 0.
        assertEquals(0, parsedCos.getGroupListLength());
        // Expected from MinPasswordLength in the template.
        assertEquals(8, parsedCos.getMinPasswordLength());
        // MaxPasswordLength and MaxPINLength are both 20 in the template, so swapping their
        // getters would pass unnoticed.
        assertEquals(20, parsedCos.getMaxPasswordLength());
        assertEquals(20, parsedCos.getMaxPinLength());
        // Expected from MinPINLength; it differs from MinPasswordLength (6 against 8), so a mix-up
        // between those two would fail.
        assertEquals(6, parsedCos.getMinPinLength());
        // All three password-strength minimums are 1 in the template, and the third comes from
        // PasswordStrengthMinSpecChars, so these checks cannot catch a mix-up among the three.
        assertEquals(1, parsedCos.getPasswordStrengthMinDigits());
        assertEquals(1, parsedCos.getPasswordStrengthMinLetters());
        assertEquals(1, parsedCos.getPasswordStrengthMinChars());
        // The date is formatted in GMT with a fixed locale, so the fixture instant 13:52:09 at
        // offset +00:00 prints the same whatever the JVM default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        // Without this time zone, the formatter would print the instant in the JVM's default zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The pattern follows the layout of Date.toString. The US locale fixes the English day and
        // month names, so the expected string does not vary with platform settings.
        assertEquals("Fri Mar 15 13:52:09 GMT 2013", dateFormat.format(parsedCos.getPasswordChangedDate()));
        // Expected from MaxPasswordAge. MaxPINAge is also 0, so this check does not separate the
        // two.
        assertEquals(0, parsedCos.getMaximumPasswordAge());
        // Expected from IsPasswordAged in BASE_INFO.
        assertFalse(parsedCos.getIsPasswordAged());
        // Both add-ons in WEBINAR_INFO are "None", and the result is expected to be false.
        assertFalse(parsedCos.getWebinarsEnabled());
        // FaxEnabled is false in the template, and BlocksFax is true.
        assertFalse(parsedCos.getFaxEnabled());
        assertEquals("Test BG", parsedCos.getEASBusinessGroup());

        // Returned so the caller can make the one assertion that depends on the mashup list and
        // the CTD flag.
        return parsedCos;
    }

    /**
     * Returns the class-of-service JSON text with two placeholders filled. The first is the
     * SubscribedMashups value, and the second is the value inside ClickToDialAllowed. Most scalars
     * use the {"_": value} wrapper, while list fields such as Languages are arrays of those
     * wrappers.
     */
    private String getCosData(String mashups, boolean ctdAllowed)
    {
        // The template must contain exactly two %s and no other '%', because String.format would
        // treat any extra '%' as a format specifier. SubscribedMashups sits before
        // ClickToDialAllowed in the text, which fixes the order of the format arguments.
        String baseCosData =
          "{" +
            "\"CallLogEnabled\":{" +
               "\"_\":true" +
            "}," +
            "\"FmfmAllowed\":{" +
               "\"_\":false" +
            "}," +
            "\"SttProfileName\":{" +
               "\"_\":\"\"" +
            "}," +
            "\"AllowMMS\":{" +
               "\"_\":false" +
            "}," +
            "\"EmailFooterText\":{" +
               "\"_\":\"\"" +
            "}," +
            "\"Languages\":[" +
               "{" +
                  "\"_\":\"en-GB\"" +
               "}" +
            "]," +
            "\"InboxUnreadExpiryTime\":{" +
               "\"_\":-1" +
            "}," +
            "\"AllowSkipPIN\":{" +
               "\"_\":true" +
            "}," +
            "\"CtpAllowed\":{" +
               "\"_\":false" +
            "}," +
            "\"IcmCallPres\":{" +
               "\"_\":false" +
            "}," +
            "\"MaxPINAge\":{" +
               "\"_\":0" +
            "}," +
            "\"AllowReminders\":{" +
               "\"_\":false" +
            "}," +
            "\"TUISendOnHangup\":{" +
               "\"_\":false" +
            "}," +
            "\"AaMaxMenuNodes\":{" +
               "\"_\":50" +
            "}," +
            "\"FutureDeliveryEnabled\":{" +
               "\"_\":false" +
            "}," +
            "\"PINStrengthMaxRepetition\":{" +
               "\"_\":2" +
            "}," +
            "\"BlocksFax\":{" +
               "\"_\":true" +
            "}," +
            "\"CallingCardAvailable\":{" +
               "\"_\":false" +
            "}," +
            "\"BlocksVoicemail\":{" +
               "\"_\":false" +
            "}," +
            "\"MailMaxSizeInbound\":{" +
               "\"_\":500000" +
            "}," +
            "\"MinPasswordLength\":{" +
               "\"_\":8" +
            "}," +
            "\"NotifySMSAvailable\":{" +
               "\"_\":false" +
            "}," +
            "\"NotifyDirectNotifyAvailable\":{" +
               "\"_\":true" +
            "}," +
            "\"NotifyAPNSAvailable\":{" +
               "\"_\":true" +
            "}," +
            "\"MaxNumContacts\":{" +
               "\"_\":1000" +
            "}," +
            "\"AaMailboxTransferAllowed\":{" +
               "\"_\":true" +
            "}," +
            "\"TUIVariant\":{" +
               "\"_\":\"Legacy\"" +
            "}," +
            "\"LandlineDID\":{" +
               "\"_\":false" +
            "}," +
            "\"MaxReminderLength\":{" +
               "\"_\":60" +
            "}," +
            "\"WelcomeGreetingInterruptible\":{" +
               "\"_\":false" +
            "}," +
            "\"ProductType\":[" +
               "{" +
                  "\"_\":\"\"" +
               "}" +
            "]," +
            "\"WarningTimeReminder\":{" +
               "\"_\":0" +
            "}," +
            "\"GroupCallTreeAllowed\":{" +
               "\"_\":false" +
            "}," +
            "\"AllowNotificationDelay\":{" +
               "\"_\":false" +
            "}," +
            "\"InboxReadExpiryTime\":{" +
               "\"_\":-1" +
            "}," +
            "\"PasswordStrengthMinLetters\":{" +
               "\"_\":1" +
            "}," +
            "\"AllowMwiAggregation\":{" +
               "\"_\":false" +
            "}," +
            "\"PcNotifierAvailable\":{" +
               "\"_\":false" +
            "}," +
            "\"AllowMessageAggregation\":{" +
               "\"_\":false" +
            "}," +
            "\"WarningTimeMsg\":{" +
               "\"_\":0" +
            "}," +
            "\"MaxPasswordAge\":{" +
               "\"_\":0" +
            "}," +
            "\"MinPINLength\":{" +
               "\"_\":6" +
            "}," +
            "\"Imap4Allowed\":{" +
               "\"_\":true" +
            "}," +
            "\"MaxContactGroupEntries\":{" +
               "\"_\":65" +
            "}," +
            "\"NotificationType\":[" +
               "{" +
                  "\"_\":\"email\"" +
               "}" +
            "]," +
            "\"WarningTimeGreeting\":{" +
               "\"_\":0" +
            "}," +
            "\"Id\":{" +
               "\"_\":\"Meta_Employee_BCM\"" +
            "}," +
            "\"MailboxSoftQuota\":{" +
               "\"_\":0" +
            "}," +
            "\"MaxPINLength\":{" +
               "\"_\":20" +
            "}," +
            "\"CommPortalServiceLevel\":{" +
               "\"_\":\"\"" +
            "}," +
            "\"MessagePlaybackOrderControlAllowed\":{" +
               "\"_\":false" +
            "}," +
            "\"AaDialByExtensionUseInitialPrompt\":{" +
               "\"_\":false" +
            "}," +
            "\"MailboxQuotaWarn\":{" +
               "\"_\":95" +
            "}," +
            "\"PINStrengthTNCheck\":{" +
               "\"_\":true" +
            "}," +
            "\"DefaultLeaveMsgLangs\":{" +
               "\"_\":\"subscriberlanguage\"" +
            "}," +
            "\"NameFormat\":{" +
               "\"_\":\"Business\"" +
            "}," +
            "\"AvailableLanguages\":{" +
               "\"_\":\"en-GB\"" +
            "}," +
            "\"AnsweringServiceList\":{" +
               "\"_\":\"lm\"" +
            "}," +
            "\"AllowAttendantTransfer\":{" +
               "\"_\":false" +
            "}," +
            "\"EmailFooterEnabled\":{" +
               "\"_\":false" +
            "}," +
            "\"IchAvailable\":{" +
               "\"_\":false" +
            "}," +
            "\"MaxWirelessDevices\":{" +
               "\"_\":2" +
            "}," +
            "\"AutoAnswerCapablePhone\":{" +
               "\"_\":true" +
            "}," +
            "\"FaxEnabled\":{" +
               "\"_\":false" +
            "}," +
            "\"WarningTimeSpokenName\":{" +
               "\"_\":0" +
            "}," +
            "\"FaxContentFormat\":{" +
               "\"_\":\"pdf\"" +
            "}," +
            "\"AaMailboxByNameAllowed\":{" +
               "\"_\":false" +
            "}," +
            "\"AaMode\":{" +
               "\"_\":\"none\"" +
            "}," +
            "\"VvmSaveLogin\":{" +
               "\"_\":true" +
            "}," +
            "\"IctCallPres\":{" +
               "\"_\":false" +
            "}," +
            "\"MailMaxSizeOutbound\":{" +
               "\"_\":500000" +
            "}," +
            "\"FusionUIEnabled\":{" +
               "\"_\":false" +
            "}," +
            "\"SkipPinOnFti\":{" +
               "\"_\":true" +
            "}," +
            "\"MessagingAllowed\":{" +
               "\"_\":true" +
            "}," +
            "\"SoftQuotaWarningEnabled\":{" +
               "\"_\":false" +
            "}," +
            "\"MaxGreetingLength\":{" +
               "\"_\":60" +
            "}," +
            "\"NotifyEmailAvailable\":{" +
               "\"_\":true" +
            "}," +
            "\"CallerTransfer\":{" +
               "\"_\":true" +
            "}," +
            "\"GroupMailboxMDRole\":{" +
               "\"_\":\"None\"" +
            "}," +
            "\"NotifyMsgdirAvailable\":{" +
               "\"_\":false" +
            "}," +
            "\"AaMailboxByExtensionAllowed\":{" +
               "\"_\":false" +
            "}," +
            "\"MaxNotifyTriggers\":{" +
               "\"_\":20" +
            "}," +
            "\"TrashReadExpiryTime\":{" +
               "\"_\":20160" +
            "}," +
            "\"AllowOperatorTransfer\":{" +
               "\"_\":false" +
            "}," +
            "\"GroupMailboxRole\":{" +
               "\"_\":\"Neither\"" +
            "}," +
            "\"GUIServiceLevel\":{" +
               "\"_\":\"Unified\"" +
            "}," +
            "\"IcpAllowed\":{" +
               "\"_\":true" +
            "}," +
            "\"AaDialByNameAllowed\":{" +
               "\"_\":false" +
            "}," +
            "\"CommunalPrimaryMailbox\":{" +
               "\"_\":false" +
            "}," +
            "\"SubscribedMashups\":%s," +
            "\"MaxFailedUILogins\":{" +
               "\"_\":6" +
            "}," +
            "\"MaxMSGLength\":{" +
               "\"_\":180" +
            "}," +
            "\"FutureDeliveryMaxDelay\":{" +
               "\"_\":364" +
            "}," +
            "\"MailboxQuotaMessageCount\":{" +
               "\"_\":-1" +
            "}," +
            "\"Name\":{" +
               "\"_\":\"BCM services\"" +
            "}," +
            "\"MailboxQuotaBlockSize\":{" +
               "\"_\":5000" +
            "}," +
            "\"PlayNameOnLogin\":{" +
               "\"_\":true" +
            "}," +
            "\"SecondaryMWIAggregationEnabled\":{" +
               "\"_\":false" +
            "}," +
            "\"MaxSpokenNameLength\":{" +
               "\"_\":10" +
            "}," +
            "\"IctAllowed\":{" +
               "\"_\":true" +
            "}," +
            "\"IcmAllowed\":{" +
               "\"_\":false" +
            "}," +
            "\"IchServiceLevel\":{" +
               "\"_\":\"ecm\"" +
            "}," +
            "\"AudibleNewMessageAlerts\":{" +
               "\"_\":false" +
            "}," +
            "\"IctSimRing\":{" +
               "\"_\":false" +
            "}," +
            "\"Customizations\":{" +
               "\"ParentCustomization\":{" +
                  "\"DirectAccessURL\":{" +
                     "\"_\":\"https://www.testpbx.test.com/#\"" +
                  "}," +
                  "\"SubscriberGUIURL\":{" +
                     "\"_\":\"https://www.testpbx.test.com/\"" +
                  "}" +
               "}" +
            "}," +
            "\"AllowTextToSpeech\":{" +
               "\"_\":false" +
            "}," +
            "\"LmsAllowed\":{" +
               "\"_\":true" +
            "}," +
            "\"CommPortalAllowed\":{" +
               "\"_\":true" +
            "}," +
            "\"GroupEditOpNumAllowed\":{" +
               "\"_\":true" +
            "}," +
            "\"VvmAllowCache\":{" +
               "\"_\":true" +
            "}," +
            "\"TrashUnreadExpiryTime\":{" +
               "\"_\":20160" +
            "}," +
            "\"VideoMessagingAllowed\":{" +
               "\"_\":false" +
            "}," +
            "\"MaxNumContactGroups\":{" +
               "\"_\":10" +
            "}," +
            "\"MaxAutoForwardDestinations\":{" +
               "\"_\":1" +
            "}," +
            "\"PasswordStrengthMinSpecChars\":{" +
               "\"_\":1" +
            "}," +
            "\"PasswordStrengthMinDigits\":{" +
               "\"_\":1" +
            "}," +
            "\"AsrAllowed\":{" +
               "\"_\":false" +
            "}," +
            "\"BroadcastEnabled\":{" +
               "\"_\":true" +
            "}," +
            "\"IntercommunityMessagingType\":{" +
               "\"_\":\"unrestricted\"" +
            "}," +
            "\"MaxSecondaryMailbox\":{" +
               "\"_\":0" +
            "}," +
            "\"PINStrengthSequentialCheck\":{" +
               "\"_\":true" +
            "}," +
            "\"IctDTMF\":{" +
               "\"_\":false" +
            "}," +
            "\"AaDialByExtensionAllowed\":{" +
               "\"_\":true" +
            "}," +
            "\"OutdialNotificationAvailable\":{" +
               "\"_\":false" +
            "}," +
            "\"ForwardingLinksAllowed\":{" +
               "\"_\":true" +
            "}," +
            "\"BlocksEmail\":{" +
               "\"_\":true" +
            "}," +
            "\"MaxDLEntries\":{" +
               "\"_\":65" +
            "}," +
            "\"NotifyVvmSmsAvailable\":{" +
               "\"_\":false" +
            "}," +
            "\"PrintEnabled\":{" +
               "\"_\":false" +
            "}," +
            "\"AmrTranscoding\":{" +
               "\"_\":false" +
            "}," +
            "\"MaxFailedIMAPLogins\":{" +
               "\"_\":6" +
            "}," +
            "\"AllowMdArbitraryTransfer\":{" +
               "\"_\":false" +
            "}," +
            "\"MailboxQuota\":{" +
               "\"_\":2000000" +
            "}," +
            "\"MaxOneTimeReminders\":{" +
               "\"_\":5" +
            "}," +
            "\"GroupMailboxShareQuota\":{" +
               "\"_\":false" +
            "}," +
            "\"CallerTransferSpecifyNumber\":{" +
               "\"_\":false" +
            "}," +
            "\"MaxDLs\":{" +
               "\"_\":10" +
            "}," +
            "\"NotifyPagerAvailable\":{" +
               "\"_\":false" +
            "}," +
            "\"AllowReturnCall\":{" +
               "\"_\":true" +
            "}," +
            "\"MaxRecurringReminders\":{" +
               "\"_\":5" +
            "}," +
            "\"RepeatCallingNumber\":{" +
               "\"_\":true" +
            "}," +
            "\"RelatedSecondaryCOS\":{" +
               "\"_\":\"\"" +
            "}," +
            "\"NotifyMWIAvailable\":{" +
               "\"_\":true" +
            "}," +
            "\"AllowFastLogin\":{" +
               "\"_\":true" +
            "}," +
            "\"GroupInheritOpNumAllowed\":{" +
               "\"_\":false" +
            "}," +
            "\"UseFaxDid\":{" +
               "\"_\":false" +
            "}," +
            "\"DefaultLanguage\":{" +
               "\"_\":\"en-GB\"" +
            "}," +
            "\"ClickToDialAllowed\":{" +
               "\"_\":%s" +
            "}," +
            "\"MaxSecondaryLines\":{" +
               "\"_\":4" +
            "}," +
            "\"MaxPasswordLength\":{" +
               "\"_\":20" +
            "}," +
            "\"GroupMailboxAllowed\":{" +
               "\"_\":false" +
            "}," +
            "\"GroupMenuSecondaryLine\":{" +
               "\"_\":false" +
            "}," +
            "\"AllowSecondaryMailboxNumber\":{" +
               "\"_\":false" +
            "}," +
            "\"FmfmNameRecording\":{" +
               "\"_\":\"Tri\"" +
            "}," +
            "\"TUIMaxRecipients\":{" +
               "\"_\":10" +
            "}," +
            "\"TUIServiceLevel\":{" +
               "\"_\":\"Voicemail\"" +
            "}," +
            "\"AllowMessageReceptionToggle\":{" +
               "\"_\":true" +
            "}," +
            "\"NotifySMSMaxDests\":{" +
               "\"_\":1" +
            "}," +
            "\"AvailableGreetings\":{" +
               "\"_\":\"AllCalls,SystemNumber,SpokenName,OutOfHours,SystemAnonymous,Busy,Extended_Absence,SameAsPrimary,ForwardAll\"" +
            "}," +
            "\"MaxAdditionalBlocks\":{" +
               "\"_\":0" +
            "}," +
            "\"DisableAddGreets\":{" +
               "\"_\":true" +
            "}," +
            "\"ClickToDialRemoteAllowed\":{" +
               "\"_\":true" +
            "}" +
          "}";

        // Arguments are matched to the placeholders in order. For example, mashups "[]" with
        // ctdAllowed false yields "SubscribedMashups":[] and "_":false; %s renders the boxed
        // Boolean as the bare JSON literal. Swapping the arguments would put the boolean where the
        // mashup array belongs and the array inside the flag.
        return String.format(baseCosData, mashups, ctdAllowed);
    }
}
