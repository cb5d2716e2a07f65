/*
 * Unit tests feed hand-written mashup JSON arrays into ParsedSubscribedMashups and check each
 * permission flag it derives, plus the raw text it reports. Every test builds one parser from a
 * class constant or a literal through the org.json JSONArray constructor, then asserts the flag
 * getters one by one and finally getRawText. The second constructor argument is false everywhere
 * except in one test. The expected values pin down three things: the defaults when an entry has no
 * bracketed SBO list, how listed SBOs switch flags on or off, and which entries the raw text
 * keeps.
 */
package net.java.dalvinix.communicator.impl.commportal;

import org.json.JSONArray;
import org.junit.Assert;
import org.junit.Test;

/**
 * Perform tests on ParsedSubscribedMashups, using an assortment of different possible
 * Mashups JSONArrays.
 *
 */
public class TestParsedSubscribedMashups
{
    /**
     * This Mashup is an EMEA example.  It enables AccessionDesktop with the CTD,
     * IM, GroupIM and CJ SBOs, plus AccessionMeeting and Conference.
     */
    protected static final String EMEA_MASHUP = "[{\"_\":\"AccessionDesktop[CTD+IM+GroupIM+CJ]\"},"
            + "{\"_\":\"AccessionMeeting\"},{\"_\":\"Conference\"}]";

    /**
     * This Mashup is an example of one that enables AccessionMeeting, AccessionDesktop and
     * WidgetConference, but gives AccessionDesktop no SBOs.
     */
    protected static final String NO_SBOS_MASHUP = "[{\"_\":\"AccessionDesktop\"},"
            + "{\"_\":\"AccessionMeeting\"},{\"_\":\"WidgetConference\"}]";

    /**
     * This Mashup is an example of one that enables AccessionDesktop with all possible
     * SBO's.
     */
    protected static final String ALL_AD_SBOS_MASHUP = "[{\"_\":\"AccessionDesktop[CTD+CTDOnly+"
            + "NoVoIP+IM+GroupIM+SMS+LCH+CJ+MigrateIM]\"}]";

    /**
     * This Mashup is an example of one that enables AccessionDesktop with noPhoneService and
     * IM and GroupIM SBO's, and enables AccessionMeeting.
     */
    protected static final String AMEET_AND_CHAT_MASHUP = "[{\"_\":\"AccessionDesktop[noPhoneService+IM+GroupIM]\"},"
            + "{\"_\":\"AccessionMeeting\"}]";

    /**
     * This Mashup is an example of one that enables AccessionDesktop with the NoVoIP SBO only.
     */
    protected static final String NO_CALLING_IM_AMEET_MASHUP = "[{\"_\":\"AccessionDesktop[NoVoIP]\"}]";

    /**
     * This Mashup is an example of one that enables AccessionMeeting only.
     */
    protected static final String AMEET_ONLY_MASHUP = "[{\"_\":\"AccessionMeeting\"}]";

    /**
     * This Mashup is an example of one that enables AccessionDesktop only.
     */
    protected static final String AD_ONLY_MASHUP = "[{\"_\":\"AccessionDesktop\"}]";

    /**
     * This Mashup is an example of one that enables AccessionDesktop and AccessionMeeting,
     * but with nonsense SBO values.
     */
    protected static final String NONSENSE_SBOS_MASHUP = "[{\"_\":\"AccessionDesktop[ASDFS+"
            + "^&*%&^+HHHH]\"},{\"_\":\"AccessionMeeting[7777+4545////]\"}]";

    /**
     * The Conference entry turns isConferenceAllowed on, yet the expected raw text lists only the
     * AccessionDesktop and AccessionMeeting entries, comma-joined in array order, with the
     * bracketed SBO list kept exactly as written.
     */
    @Test
    public void testEmeaMashup() throws Exception
    {
        // JSONArray parses the constant first; each element is an object whose only key is an
        // underscore and whose value is the mashup string the parser reads.
        ParsedSubscribedMashups parsedEmeaMashup = new ParsedSubscribedMashups(new JSONArray(EMEA_MASHUP), false);
        Assert.assertTrue(parsedEmeaMashup.isAccessionDesktopAllowed());
        Assert.assertTrue(parsedEmeaMashup.isImAllowed());
        // SMS is not in this SBO list, so it stays false while the listed IM and GroupIM come back
        // true.
        Assert.assertFalse(parsedEmeaMashup.isSmsAllowed());
        Assert.assertTrue(parsedEmeaMashup.isCtdAllowed());
        Assert.assertTrue(parsedEmeaMashup.isVoipAllowed());
        Assert.assertTrue(parsedEmeaMashup.isConferenceAllowed());
        Assert.assertTrue(parsedEmeaMashup.isNetworkCallHistoryAllowed());
        Assert.assertTrue(parsedEmeaMashup.isGroupImAllowed());
        Assert.assertTrue(parsedEmeaMashup.isZoomMeetingAllowed());
        Assert.assertTrue(parsedEmeaMashup.isCallJumpAllowed());
        // MigrateIM is absent from the list, so migration is expected off.
        Assert.assertFalse(parsedEmeaMashup.isIMMigrating());
        Assert.assertEquals("AccessionDesktop[CTD+IM+GroupIM+CJ],AccessionMeeting", parsedEmeaMashup.getRawText());
    }

    /**
     * With no bracket after AccessionDesktop, the expected flags act as defaults: IM, CTD, VoIP,
     * network call history and call jump are on, while SMS, GroupIM and migration are off.
     * WidgetConference enables conference just as Conference does in the EMEA case.
     */
    @Test
    public void testNoSBOsMashup() throws Exception
    {
        ParsedSubscribedMashups parsedNoSBOsMashup = new ParsedSubscribedMashups(new JSONArray(NO_SBOS_MASHUP), false);
        Assert.assertTrue(parsedNoSBOsMashup.isAccessionDesktopAllowed());
        Assert.assertTrue(parsedNoSBOsMashup.isImAllowed());
        Assert.assertFalse(parsedNoSBOsMashup.isSmsAllowed());
        Assert.assertTrue(parsedNoSBOsMashup.isCtdAllowed());
        Assert.assertTrue(parsedNoSBOsMashup.isVoipAllowed());
        Assert.assertTrue(parsedNoSBOsMashup.isConferenceAllowed());
        Assert.assertTrue(parsedNoSBOsMashup.isNetworkCallHistoryAllowed());
        Assert.assertFalse(parsedNoSBOsMashup.isGroupImAllowed());
        Assert.assertTrue(parsedNoSBOsMashup.isZoomMeetingAllowed());
        Assert.assertTrue(parsedNoSBOsMashup.isCallJumpAllowed());
        Assert.assertFalse(parsedNoSBOsMashup.isIMMigrating());
        // WidgetConference is left out of the raw text, just as Conference is.
        Assert.assertEquals("AccessionDesktop,AccessionMeeting", parsedNoSBOsMashup.getRawText());
    }

    /**
     * Every AccessionDesktop SBO is present at once. VoIP is expected false despite being on by
     * default, and network call history and call jump are also expected false even though LCH and
     * CJ appear in the list.
     */
    @Test
    public void testAllSBOsMashup() throws Exception
    {
        ParsedSubscribedMashups parsedAllSBOsMashup = new ParsedSubscribedMashups(new JSONArray(ALL_AD_SBOS_MASHUP), false);
        Assert.assertTrue(parsedAllSBOsMashup.isAccessionDesktopAllowed());
        Assert.assertTrue(parsedAllSBOsMashup.isImAllowed());
        Assert.assertTrue(parsedAllSBOsMashup.isSmsAllowed());
        Assert.assertTrue(parsedAllSBOsMashup.isCtdAllowed());
        Assert.assertFalse(parsedAllSBOsMashup.isVoipAllowed());
        // There is neither a conference entry nor an AccessionMeeting entry, so both the
        // conference flag and the meeting flag are expected false.
        Assert.assertFalse(parsedAllSBOsMashup.isConferenceAllowed());
        Assert.assertFalse(parsedAllSBOsMashup.isNetworkCallHistoryAllowed());
        Assert.assertTrue(parsedAllSBOsMashup.isGroupImAllowed());
        Assert.assertFalse(parsedAllSBOsMashup.isZoomMeetingAllowed());
        Assert.assertFalse(parsedAllSBOsMashup.isCallJumpAllowed());
        Assert.assertTrue(parsedAllSBOsMashup.isIMMigrating());
        // The raw text keeps the SBO list verbatim and in its original order.
        Assert.assertEquals("AccessionDesktop[CTD+CTDOnly+NoVoIP+IM+GroupIM+SMS+LCH+CJ+MigrateIM]",
                parsedAllSBOsMashup.getRawText());
    }

    @Test
    public void testAllSBOsGiantBGsMashup() throws Exception
    {
        // This time, we pass 'true' as the second argument, which should leave IM, SMS
        // and GroupIM disabled even though all SBOs are present.
        ParsedSubscribedMashups parsedAllSBOsGiantBGsMashup = new ParsedSubscribedMashups(new JSONArray(ALL_AD_SBOS_MASHUP), true);
        // Compared with the previous test, only the IM, SMS and GroupIM results change; CTD and IM
        // migration stay true, so the second argument does not reach those flags.
        Assert.assertTrue(parsedAllSBOsGiantBGsMashup.isAccessionDesktopAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isImAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isSmsAllowed());
        Assert.assertTrue(parsedAllSBOsGiantBGsMashup.isCtdAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isVoipAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isConferenceAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isNetworkCallHistoryAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isGroupImAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isZoomMeetingAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isCallJumpAllowed());
        Assert.assertTrue(parsedAllSBOsGiantBGsMashup.isIMMigrating());
        Assert.assertEquals("AccessionDesktop[CTD+CTDOnly+NoVoIP+IM+GroupIM+SMS+LCH+CJ+MigrateIM]",
                parsedAllSBOsGiantBGsMashup.getRawText());
    }

    /**
     * An AccessionMeeting entry on its own is still expected to make isAccessionDesktopAllowed
     * true, while every flag other than the meeting flag stays false, because no AccessionDesktop
     * defaults apply.
     */
    @Test
    public void testAMeetOnlyMashup() throws Exception
    {
        ParsedSubscribedMashups parsedAMeetOnlyMashup = new ParsedSubscribedMashups(new JSONArray(AMEET_ONLY_MASHUP), false);
        // This is the one true result that does not come from an AccessionDesktop entry, so a
        // change to how that flag is derived must keep this case.
        Assert.assertTrue(parsedAMeetOnlyMashup.isAccessionDesktopAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isImAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isSmsAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isCtdAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isVoipAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isConferenceAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isNetworkCallHistoryAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isGroupImAllowed());
        Assert.assertTrue(parsedAMeetOnlyMashup.isZoomMeetingAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isCallJumpAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isIMMigrating());
        Assert.assertEquals("AccessionMeeting", parsedAMeetOnlyMashup.getRawText());
    }

    /**
     * AccessionDesktop alone gives its defaults but leaves the meeting flag and the conference
     * flag false. Across these tests the meeting flag is true exactly when an AccessionMeeting
     * entry is present.
     */
    @Test
    public void testAdOnlyMashup() throws Exception
    {
        ParsedSubscribedMashups parsedAdOnlyMashup = new ParsedSubscribedMashups(new JSONArray(AD_ONLY_MASHUP), false);
        Assert.assertTrue(parsedAdOnlyMashup.isAccessionDesktopAllowed());
        Assert.assertTrue(parsedAdOnlyMashup.isImAllowed());
        Assert.assertFalse(parsedAdOnlyMashup.isSmsAllowed());
        Assert.assertTrue(parsedAdOnlyMashup.isCtdAllowed());
        Assert.assertTrue(parsedAdOnlyMashup.isVoipAllowed());
        Assert.assertFalse(parsedAdOnlyMashup.isConferenceAllowed());
        Assert.assertTrue(parsedAdOnlyMashup.isNetworkCallHistoryAllowed());
        Assert.assertFalse(parsedAdOnlyMashup.isGroupImAllowed());
        Assert.assertFalse(parsedAdOnlyMashup.isZoomMeetingAllowed());
        Assert.assertTrue(parsedAdOnlyMashup.isCallJumpAllowed());
        Assert.assertFalse(parsedAdOnlyMashup.isIMMigrating());
        Assert.assertEquals("AccessionDesktop", parsedAdOnlyMashup.getRawText());
    }

    /**
     * noPhoneService switches off CTD, VoIP, hasPhoneService, network call history and call jump,
     * while the listed IM and GroupIM stay on and the AccessionMeeting entry still enables the
     * meeting flag.
     */
    @Test
    public void testAMeetAndChatMashup() throws Exception
    {
        ParsedSubscribedMashups parsedAMeetOnlyMashup = new ParsedSubscribedMashups(new JSONArray(AMEET_AND_CHAT_MASHUP), false);
        Assert.assertTrue(parsedAMeetOnlyMashup.isAccessionDesktopAllowed());
        Assert.assertTrue(parsedAMeetOnlyMashup.isImAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isSmsAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isCtdAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isVoipAllowed());
        // hasPhoneService is asserted only here and in the empty case, both expecting false.
        Assert.assertFalse(parsedAMeetOnlyMashup.hasPhoneService());
        Assert.assertFalse(parsedAMeetOnlyMashup.isConferenceAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isNetworkCallHistoryAllowed());
        Assert.assertTrue(parsedAMeetOnlyMashup.isGroupImAllowed());
        Assert.assertTrue(parsedAMeetOnlyMashup.isZoomMeetingAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isCallJumpAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isIMMigrating());
        Assert.assertEquals("AccessionDesktop[noPhoneService+IM+GroupIM],AccessionMeeting",
                parsedAMeetOnlyMashup.getRawText());
    }

    /**
     * An empty array enables nothing, not even isAccessionDesktopAllowed, and gives an empty raw
     * text, so a user with no subscribed mashups is expected to have every flag false.
     */
    @Test
    public void testEmptyMashup() throws Exception
    {
        // A literal empty array is parsed here instead of a class constant.
        ParsedSubscribedMashups parsedEmptyMashup = new ParsedSubscribedMashups(new JSONArray("[]"), false);
        Assert.assertFalse(parsedEmptyMashup.isAccessionDesktopAllowed());
        Assert.assertFalse(parsedEmptyMashup.isImAllowed());
        Assert.assertFalse(parsedEmptyMashup.isSmsAllowed());
        Assert.assertFalse(parsedEmptyMashup.isCtdAllowed());
        Assert.assertFalse(parsedEmptyMashup.isVoipAllowed());
        Assert.assertFalse(parsedEmptyMashup.isConferenceAllowed());
        Assert.assertFalse(parsedEmptyMashup.isNetworkCallHistoryAllowed());
        Assert.assertFalse(parsedEmptyMashup.isGroupImAllowed());
        Assert.assertFalse(parsedEmptyMashup.isZoomMeetingAllowed());
        Assert.assertFalse(parsedEmptyMashup.isCallJumpAllowed());
        Assert.assertFalse(parsedEmptyMashup.isIMMigrating());
        Assert.assertFalse(parsedEmptyMashup.hasPhoneService());
        Assert.assertEquals("", parsedEmptyMashup.getRawText());
    }

    /**
     * Unrecognised SBOs are not treated as if the bracket were absent. Compared with the bare
     * AccessionDesktop case, IM, CTD and call jump turn false, while VoIP and network call history
     * stay true.
     */
    @Test
    public void testNonsenseSBOsMashup() throws Exception
    {
        ParsedSubscribedMashups parsedNonsenseSBOsMashup = new ParsedSubscribedMashups(new JSONArray(NONSENSE_SBOS_MASHUP), false);
        Assert.assertTrue(parsedNonsenseSBOsMashup.isAccessionDesktopAllowed());
        Assert.assertFalse(parsedNonsenseSBOsMashup.isImAllowed());
        Assert.assertFalse(parsedNonsenseSBOsMashup.isSmsAllowed());
        Assert.assertFalse(parsedNonsenseSBOsMashup.isCtdAllowed());
        Assert.assertTrue(parsedNonsenseSBOsMashup.isVoipAllowed());
        Assert.assertFalse(parsedNonsenseSBOsMashup.isConferenceAllowed());
        Assert.assertTrue(parsedNonsenseSBOsMashup.isNetworkCallHistoryAllowed());
        Assert.assertFalse(parsedNonsenseSBOsMashup.isGroupImAllowed());
        // The bracket after AccessionMeeting does not stop the meeting flag, so a malformed SBO
        // list on that entry is tolerated.
        Assert.assertTrue(parsedNonsenseSBOsMashup.isZoomMeetingAllowed());
        Assert.assertFalse(parsedNonsenseSBOsMashup.isCallJumpAllowed());
        Assert.assertFalse(parsedNonsenseSBOsMashup.isIMMigrating());
        // Both bracketed strings, symbols and slashes included, pass into the raw text unchanged
        // and joined by a comma.
        Assert.assertEquals("AccessionDesktop[ASDFS+^&*%&^+HHHH],AccessionMeeting[7777+4545////]",
                parsedNonsenseSBOsMashup.getRawText());
    }
}
