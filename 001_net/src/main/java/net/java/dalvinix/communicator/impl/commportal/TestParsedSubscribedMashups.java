/*
 * Pins down how ParsedSubscribedMashups turns a JSON array of objects into feature flags and a
 * raw-text summary. Each object holds a mashup name under the key "_", optionally followed by a
 * bracketed, plus-separated token list. Each test parses one fixed array into a new instance and
 * checks the same set of flags plus getRawText, so changing one parsing rule shows up across
 * several tests. The second constructor argument is false in every test but one, and that test
 * shows which flags it switches off.
 */
package net.java.dalvinix.communicator.impl.commportal;

import org.json.JSONArray;
import org.junit.Assert;
import org.junit.Test;

public class TestParsedSubscribedMashups {
    // Various real-life Mashups
    protected static final String EMEA_MASHUP = "[{\"_\":\"AccessionDesktop[CTD+IM+GroupIM+CJ]\"},{\"_\":\"AccessionMeeting\"},{\"_\":\"Conference\"}]";
    /**
     * No entry carries a token list, so this array shows the defaults; WidgetConference is
     * expected to enable conference just as Conference does in the EMEA array.
     */
    protected static final String NO_SBOS_MASHUP = "[{\"_\":\"AccessionDesktop\"},{\"_\":\"AccessionMeeting\"},{\"_\":\"WidgetConference\"}]";
    /**
     * Puts every token the tests use on a single AccessionDesktop entry, with no AccessionMeeting
     * or Conference entry; getRawText keeps this token order verbatim.
     */
    protected static final String ALL_AD_SBOS_MASHUP = "[{\"_\":\"AccessionDesktop[CTD+CTDOnly+NoVoIP+IM+GroupIM+SMS+LCH+CJ+MigrateIM]\"}]";
    /**
     * Uses the lower-case token noPhoneService next to IM and GroupIM, alongside an
     * AccessionMeeting entry.
     */
    protected static final String AMEET_AND_CHAT_MASHUP = "[{\"_\":\"AccessionDesktop[noPhoneService+IM+GroupIM]\"},{\"_\":\"AccessionMeeting\"}]";
    protected static final String NO_CALLING_IM_AMEET_MASHUP = "[{\"_\":\"AccessionDesktop[NoVoIP]\"}]";

    // Pathological Mashups
    protected static final String AMEET_ONLY_MASHUP = "[{\"_\":\"AccessionMeeting\"}]";
    /**
     * A bare AccessionDesktop with no token list and no other entries, showing the
     * AccessionDesktop defaults on their own.
     */
    protected static final String AD_ONLY_MASHUP = "[{\"_\":\"AccessionDesktop\"}]";
    /**
     * Unknown tokens, including symbols and slashes, on both entries; the AccessionMeeting entry
     * also carries a bracket list.
     */
    protected static final String NONSENSE_SBOS_MASHUP = "[{\"_\":\"AccessionDesktop[ASDFS+^&*%&^+HHHH]\"},{\"_\":\"AccessionMeeting[7777+4545////]\"}]";

    @Test
    public void testEmeaMashup() throws Exception {
        ParsedSubscribedMashups parsedEmeaMashup = new ParsedSubscribedMashups(new JSONArray(EMEA_MASHUP), false);
        Assert.assertTrue(parsedEmeaMashup.isAccessionDesktopAllowed());
        Assert.assertTrue(parsedEmeaMashup.isImAllowed());
        // SMS is off because the list has no SMS token, while VoIP stays on because NoVoIP is
        // absent.
        Assert.assertFalse(parsedEmeaMashup.isSmsAllowed());
        Assert.assertTrue(parsedEmeaMashup.isCtdAllowed());
        Assert.assertTrue(parsedEmeaMashup.isVoipAllowed());
        // Conference comes from the separate Conference entry, not from any AccessionDesktop
        // token.
        Assert.assertTrue(parsedEmeaMashup.isConferenceAllowed());
        // LCH works the other way round from SMS: without it network call history is on, and
        // listing it turns it off.
        Assert.assertTrue(parsedEmeaMashup.isNetworkCallHistoryAllowed());
        Assert.assertTrue(parsedEmeaMashup.isGroupImAllowed());
        Assert.assertTrue(parsedEmeaMashup.isMeetingAllowed());
        Assert.assertTrue(parsedEmeaMashup.isCallJumpAllowed());
        Assert.assertFalse(parsedEmeaMashup.isIMMigrating());
        // The raw text joins only the AccessionDesktop and AccessionMeeting entry strings with
        // commas; the Conference entry is left out even though it set the conference flag.
        Assert.assertEquals("AccessionDesktop[CTD+IM+GroupIM+CJ],AccessionMeeting", parsedEmeaMashup.getRawText());
    }

    @Test
    public void testNoSBOsMashup() throws Exception {
        ParsedSubscribedMashups parsedNoSBOsMashup = new ParsedSubscribedMashups(new JSONArray(NO_SBOS_MASHUP), false);
        Assert.assertTrue(parsedNoSBOsMashup.isAccessionDesktopAllowed());
        Assert.assertTrue(parsedNoSBOsMashup.isImAllowed());
        Assert.assertFalse(parsedNoSBOsMashup.isSmsAllowed());
        // With no token list, IM, CTD, VoIP, network call history and call jump all default to on.
        Assert.assertTrue(parsedNoSBOsMashup.isCtdAllowed());
        Assert.assertTrue(parsedNoSBOsMashup.isVoipAllowed());
        Assert.assertTrue(parsedNoSBOsMashup.isConferenceAllowed());
        Assert.assertTrue(parsedNoSBOsMashup.isNetworkCallHistoryAllowed());
        // GroupIM stays off with no token list; it has to be named to be enabled.
        Assert.assertFalse(parsedNoSBOsMashup.isGroupImAllowed());
        Assert.assertTrue(parsedNoSBOsMashup.isMeetingAllowed());
        Assert.assertTrue(parsedNoSBOsMashup.isCallJumpAllowed());
        Assert.assertFalse(parsedNoSBOsMashup.isIMMigrating());
        // WidgetConference is dropped from the raw text in the same way as Conference.
        Assert.assertEquals("AccessionDesktop,AccessionMeeting", parsedNoSBOsMashup.getRawText());
    }

    @Test
    public void testAllSBOsMashup() throws Exception {
        ParsedSubscribedMashups parsedAllSBOsMashup = new ParsedSubscribedMashups(new JSONArray(ALL_AD_SBOS_MASHUP), false);
        Assert.assertTrue(parsedAllSBOsMashup.isAccessionDesktopAllowed());
        Assert.assertTrue(parsedAllSBOsMashup.isImAllowed());
        Assert.assertTrue(parsedAllSBOsMashup.isSmsAllowed());
        Assert.assertTrue(parsedAllSBOsMashup.isCtdAllowed());
        // NoVoIP turns VoIP off even though CTD is also listed.
        Assert.assertFalse(parsedAllSBOsMashup.isVoipAllowed());
        Assert.assertFalse(parsedAllSBOsMashup.isConferenceAllowed());
        Assert.assertFalse(parsedAllSBOsMashup.isNetworkCallHistoryAllowed());
        Assert.assertTrue(parsedAllSBOsMashup.isGroupImAllowed());
        // Meeting and conference are off because the array has neither an AccessionMeeting entry
        // nor a conference entry.
        Assert.assertFalse(parsedAllSBOsMashup.isMeetingAllowed());
        // CJ is listed here, yet call jump is expected off, unlike the EMEA array; a change to CJ
        // handling must keep this case false.
        Assert.assertFalse(parsedAllSBOsMashup.isCallJumpAllowed());
        // MigrateIM is the only thing that turns isIMMigrating on.
        Assert.assertTrue(parsedAllSBOsMashup.isIMMigrating());
        Assert.assertEquals("AccessionDesktop[CTD+CTDOnly+NoVoIP+IM+GroupIM+SMS+LCH+CJ+MigrateIM]", parsedAllSBOsMashup.getRawText());
    }

    @Test
    public void testAllSBOsGiantBGsMashup() throws Exception {
        // Parses the same array as the previous test, but with the second argument set to true.
        ParsedSubscribedMashups parsedAllSBOsGiantBGsMashup = new ParsedSubscribedMashups(new JSONArray(ALL_AD_SBOS_MASHUP),
                true);
        Assert.assertTrue(parsedAllSBOsGiantBGsMashup.isAccessionDesktopAllowed());
        // With the flag set, IM, SMS and GroupIM are forced off although they are listed, while
        // CTD stays on.
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isImAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isSmsAllowed());
        Assert.assertTrue(parsedAllSBOsGiantBGsMashup.isCtdAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isVoipAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isConferenceAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isNetworkCallHistoryAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isGroupImAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isMeetingAllowed());
        Assert.assertFalse(parsedAllSBOsGiantBGsMashup.isCallJumpAllowed());
        // isIMMigrating and getRawText match the flag-off case, so the flag changes only the
        // chat-related flags.
        Assert.assertTrue(parsedAllSBOsGiantBGsMashup.isIMMigrating());
        Assert.assertEquals("AccessionDesktop[CTD+CTDOnly+NoVoIP+IM+GroupIM+SMS+LCH+CJ+MigrateIM]", parsedAllSBOsGiantBGsMashup.getRawText());
    }

    /*
     * This is the degenerate case with just Accession Meeting available.
     */
    @Test
    public void testAMeetOnlyMashup() throws Exception {
        ParsedSubscribedMashups parsedAMeetOnlyMashup = new ParsedSubscribedMashups(new JSONArray(AMEET_ONLY_MASHUP), false);
        // AccessionDesktop is reported allowed even with no AccessionDesktop entry; only the empty
        // array gives false.
        Assert.assertTrue(parsedAMeetOnlyMashup.isAccessionDesktopAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isImAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isSmsAllowed());
        // Without an AccessionDesktop entry, none of its default-on features (IM, CTD, VoIP,
        // network call history, call jump) are enabled.
        Assert.assertFalse(parsedAMeetOnlyMashup.isCtdAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isVoipAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isConferenceAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isNetworkCallHistoryAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isGroupImAllowed());
        Assert.assertTrue(parsedAMeetOnlyMashup.isMeetingAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isCallJumpAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isIMMigrating());
        Assert.assertEquals("AccessionMeeting", parsedAMeetOnlyMashup.getRawText());
    }

    /*
     * This is the degenerate case with just Accession Desktop available.
     */
    @Test
    public void testAdOnlyMashup() throws Exception {
        ParsedSubscribedMashups parsedAdOnlyMashup = new ParsedSubscribedMashups(new JSONArray(AD_ONLY_MASHUP), false);
        Assert.assertTrue(parsedAdOnlyMashup.isAccessionDesktopAllowed());
        Assert.assertTrue(parsedAdOnlyMashup.isImAllowed());
        Assert.assertFalse(parsedAdOnlyMashup.isSmsAllowed());
        Assert.assertTrue(parsedAdOnlyMashup.isCtdAllowed());
        Assert.assertTrue(parsedAdOnlyMashup.isVoipAllowed());
        // Conference is off because the array has no Conference or WidgetConference entry.
        Assert.assertFalse(parsedAdOnlyMashup.isConferenceAllowed());
        Assert.assertTrue(parsedAdOnlyMashup.isNetworkCallHistoryAllowed());
        Assert.assertFalse(parsedAdOnlyMashup.isGroupImAllowed());
        Assert.assertFalse(parsedAdOnlyMashup.isMeetingAllowed());
        Assert.assertTrue(parsedAdOnlyMashup.isCallJumpAllowed());
        Assert.assertFalse(parsedAdOnlyMashup.isIMMigrating());
        Assert.assertEquals("AccessionDesktop", parsedAdOnlyMashup.getRawText());
    }

    /*
     * noPhoneService
     */
    @Test
    public void testAMeetAndChatMashup() throws Exception {
        // The variable name repeats the meeting-only test, but it holds the AMEET_AND_CHAT array.
        ParsedSubscribedMashups parsedAMeetOnlyMashup = new ParsedSubscribedMashups(new JSONArray(AMEET_AND_CHAT_MASHUP), false);
        Assert.assertTrue(parsedAMeetOnlyMashup.isAccessionDesktopAllowed());
        Assert.assertTrue(parsedAMeetOnlyMashup.isImAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isSmsAllowed());
        // noPhoneService turns off CTD, VoIP, hasPhoneService, network call history and call jump,
        // while the listed IM and GroupIM stay on.
        Assert.assertFalse(parsedAMeetOnlyMashup.isCtdAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isVoipAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.hasPhoneService());
        Assert.assertFalse(parsedAMeetOnlyMashup.isConferenceAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isNetworkCallHistoryAllowed());
        Assert.assertTrue(parsedAMeetOnlyMashup.isGroupImAllowed());
        Assert.assertTrue(parsedAMeetOnlyMashup.isMeetingAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isCallJumpAllowed());
        Assert.assertFalse(parsedAMeetOnlyMashup.isIMMigrating());
        Assert.assertEquals("AccessionDesktop[noPhoneService+IM+GroupIM],AccessionMeeting", parsedAMeetOnlyMashup.getRawText());
    }

    /*
     * Degenerate example with an empty Mashup
     */
    @Test
    public void testEmptyMashup() throws Exception {
        // An empty array gives false for every flag, including isAccessionDesktopAllowed, and an
        // empty raw text with no separators.
        ParsedSubscribedMashups parsedEmptyMashup = new ParsedSubscribedMashups(new JSONArray("[]"), false);
        Assert.assertFalse(parsedEmptyMashup.isAccessionDesktopAllowed());
        Assert.assertFalse(parsedEmptyMashup.isImAllowed());
        Assert.assertFalse(parsedEmptyMashup.isSmsAllowed());
        Assert.assertFalse(parsedEmptyMashup.isCtdAllowed());
        Assert.assertFalse(parsedEmptyMashup.isVoipAllowed());
        Assert.assertFalse(parsedEmptyMashup.isConferenceAllowed());
        Assert.assertFalse(parsedEmptyMashup.isNetworkCallHistoryAllowed());
        Assert.assertFalse(parsedEmptyMashup.isGroupImAllowed());
        Assert.assertFalse(parsedEmptyMashup.isMeetingAllowed());
        Assert.assertFalse(parsedEmptyMashup.isCallJumpAllowed());
        Assert.assertFalse(parsedEmptyMashup.isIMMigrating());
        Assert.assertFalse(parsedEmptyMashup.hasPhoneService());
        Assert.assertEquals("", parsedEmptyMashup.getRawText());
    }

    /*
     * Degenerate example with complete garbage SBOs in Mashups
     */
    @Test
    public void testNonsenseSBOsMashup() throws Exception {
        ParsedSubscribedMashups parsedNonsenseSBOsMashup = new ParsedSubscribedMashups(new JSONArray(NONSENSE_SBOS_MASHUP), false);
        Assert.assertTrue(parsedNonsenseSBOsMashup.isAccessionDesktopAllowed());
        // Unlike the bare AccessionDesktop entry, a bracket list without IM or CTD leaves both
        // off; unknown tokens are ignored rather than rejected.
        Assert.assertFalse(parsedNonsenseSBOsMashup.isImAllowed());
        Assert.assertFalse(parsedNonsenseSBOsMashup.isSmsAllowed());
        Assert.assertFalse(parsedNonsenseSBOsMashup.isCtdAllowed());
        Assert.assertTrue(parsedNonsenseSBOsMashup.isVoipAllowed()); // Since there's no "NoVoIP" SBO
        Assert.assertFalse(parsedNonsenseSBOsMashup.isConferenceAllowed());
        Assert.assertTrue(parsedNonsenseSBOsMashup.isNetworkCallHistoryAllowed()); // Since there's no "LCH" SBO
        Assert.assertFalse(parsedNonsenseSBOsMashup.isGroupImAllowed());
        // Meeting is allowed even though AccessionMeeting carries a bracket suffix, so the entry
        // name is matched apart from its list.
        Assert.assertTrue(parsedNonsenseSBOsMashup.isMeetingAllowed());
        Assert.assertFalse(parsedNonsenseSBOsMashup.isCallJumpAllowed());
        Assert.assertFalse(parsedNonsenseSBOsMashup.isIMMigrating());
        // The raw text keeps every token, symbols included, exactly as received.
        Assert.assertEquals("AccessionDesktop[ASDFS+^&*%&^+HHHH],AccessionMeeting[7777+4545////]",
                parsedNonsenseSBOsMashup.getRawText());
    }
}
