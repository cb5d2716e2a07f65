package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.max.json.JSONArray;

public class TestParsedSubscribedMashups
{
 // JSON raw data
    protected static final String EMEA_MASHUP =
            "[{\"_\":\"AccessionDesktop[CTD+IM+GroupIM+CJ]\"},"
            + "{\"_\":\"AccessionMeeting\"},"
            + "{\"_\":\"Conference\"}]";

    /**
     * Names with no brackets at all, and a different conference name from the EMEA case.
     */
    protected static final String NO_SBOS_MASHUP =
            "[{\"_\":\"AccessionDesktop\"},"
            + "{\"_\":\"AccessionMeeting\"},"
            + "{\"_\":\"WidgetConference\"}]";

    /**
     * Every flag these tests know, including the ones that switch features off: NoVoIP, CTDOnly
     * and LCH.
     */
    protected static final String ALL_AD_SBOS_MASHUP =
            "[{\"_\":\"AccessionDesktop[CTD+CTDOnly+NoVoIP+IM+GroupIM+SMS+LCH+CJ+MigrateIM]\"}]";

    protected static final String NO_CALLING_IM_AMEET_MASHUP =
            "[{\"_\":\"AccessionDesktop[NoVoIP]\"}]";

    protected static final String AMEET_ONLY_MASHUP =
            "[{\"_\":\"AccessionMeeting\"}]";

    protected static final String AD_ONLY_MASHUP =
            "[{\"_\":\"AccessionDesktop\"}]";

    /**
     * Bracketed flags that match nothing, including brackets on the AccessionMeeting entry.
     */
    protected static final String NONSENSE_SBOS_MASHUP =
            "[{\"_\":\"AccessionDesktop[ASDFS+^&*%&^+HHHH]\"},"
            + "{\"_\":\"AccessionMeeting[7777+4545////]\"}]";

    /**
     * Tests that a ParsedSubscribedMashups object will be created correctly
     */
    @Test
    public void testEmeaMashup() throws Exception
    {
        // Parse the mashup
        ParsedSubscribedMashups parsedEmeaMashup =
                new ParsedSubscribedMashups(new JSONArray(EMEA_MASHUP), false);

        // Check the service offerings are as expected
        assertTrue(parsedEmeaMashup.isAccessionDesktopAllowed());
        assertTrue(parsedEmeaMashup.isImAllowed());
        assertFalse(parsedEmeaMashup.isSmsAllowed());
        assertTrue(parsedEmeaMashup.isCtdAllowed());
        assertTrue(parsedEmeaMashup.isVoipAllowed());
        assertTrue(parsedEmeaMashup.isNetworkCallHistoryAllowed());
        // Compared with bare AccessionDesktop, GroupIM is the only flag here that changes a
        // result.
        assertTrue(parsedEmeaMashup.isGroupImAllowed());
        assertTrue(parsedEmeaMashup.isCallJumpAllowed());
        // The raw text keeps only the AccessionDesktop entry, not AccessionMeeting or Conference.
        assertFalse(parsedEmeaMashup.isIMMigrating());

        // Check the raw server response is stored
        assertEquals("AccessionDesktop[CTD+IM+GroupIM+CJ]",
                parsedEmeaMashup.getRawText());
    }

    /**
     * Test handling of a pre-SBOs mashup
     */
    @Test
    public void testNoSBOsMashup() throws Exception
    {
        // Parse the mashup
        ParsedSubscribedMashups parsedNoSBOsMashup =
                new ParsedSubscribedMashups(new JSONArray(NO_SBOS_MASHUP),
                        false);

        // Check the service offerings are as expected
        assertTrue(parsedNoSBOsMashup.isAccessionDesktopAllowed());
        // An unbracketed AccessionDesktop gives the same results as in testAdOnlyMashup, and the
        // other two entries change nothing.
        assertTrue(parsedNoSBOsMashup.isImAllowed());
        assertFalse(parsedNoSBOsMashup.isSmsAllowed());
        assertTrue(parsedNoSBOsMashup.isCtdAllowed());
        assertTrue(parsedNoSBOsMashup.isVoipAllowed());
        assertTrue(parsedNoSBOsMashup.isNetworkCallHistoryAllowed());
        assertFalse(parsedNoSBOsMashup.isGroupImAllowed());
        assertTrue(parsedNoSBOsMashup.isCallJumpAllowed());
        assertFalse(parsedNoSBOsMashup.isIMMigrating());
    }

    /**
     * Test handling of a mashup which has all possible SBOs
     */
    @Test
    public void testAllSBOsMashup() throws Exception
    {
        // Parse the mashup
        ParsedSubscribedMashups parsedAllSBOsMashup =
                new ParsedSubscribedMashups(new JSONArray(ALL_AD_SBOS_MASHUP),
                        false);

        // Check the service offerings are as expected
        assertTrue(parsedAllSBOsMashup.isAccessionDesktopAllowed());
        assertTrue(parsedAllSBOsMashup.isImAllowed());
        assertTrue(parsedAllSBOsMashup.isSmsAllowed());
        assertTrue(parsedAllSBOsMashup.isCtdAllowed());
        // NoVoIP switches VoIP off even with CTD and IM present.
        assertFalse(parsedAllSBOsMashup.isVoipAllowed());
        // LCH switches network call history off, the opposite of the other flags, which switch
        // features on.
        assertFalse(parsedAllSBOsMashup.isNetworkCallHistoryAllowed());
        assertTrue(parsedAllSBOsMashup.isGroupImAllowed());
        // CJ is listed, yet call jump is expected off, so another flag in this list must override
        // it.
        assertFalse(parsedAllSBOsMashup.isCallJumpAllowed());
        assertTrue(parsedAllSBOsMashup.isIMMigrating());

        // Check the raw server response is stored
        assertEquals(
                "AccessionDesktop[CTD+CTDOnly+NoVoIP+IM+GroupIM+SMS+LCH+CJ+MigrateIM]",
                parsedAllSBOsMashup.getRawText());
    }

    /**
     * Test handling of a mashup which has all possible SBOs and giant bgs
     */
    @Test
    public void testAllSBOsGiantBGsMashup() throws Exception
    {
        // Parse the mashup
        ParsedSubscribedMashups parsedAllSBOsGiantBGsMashup =
                new ParsedSubscribedMashups(new JSONArray(ALL_AD_SBOS_MASHUP),
                        true);

        // Check the service offerings are as expected
        assertTrue(parsedAllSBOsGiantBGsMashup.isAccessionDesktopAllowed());
        // The true argument switches off IM, group IM and SMS despite their flags, while CTD stays
        // on.
        assertFalse(parsedAllSBOsGiantBGsMashup.isImAllowed());
        assertFalse(parsedAllSBOsGiantBGsMashup.isSmsAllowed());
        assertTrue(parsedAllSBOsGiantBGsMashup.isCtdAllowed());
        assertFalse(parsedAllSBOsGiantBGsMashup.isVoipAllowed());
        assertFalse(parsedAllSBOsGiantBGsMashup.isNetworkCallHistoryAllowed());
        assertFalse(parsedAllSBOsGiantBGsMashup.isGroupImAllowed());
        assertFalse(parsedAllSBOsGiantBGsMashup.isCallJumpAllowed());
        // IM migration stays on even though IM itself is off.
        assertTrue(parsedAllSBOsGiantBGsMashup.isIMMigrating());

        // Check the raw server response is stored
        assertEquals(
                "AccessionDesktop[CTD+CTDOnly+NoVoIP+IM+GroupIM+SMS+LCH+CJ+MigrateIM]",
                parsedAllSBOsGiantBGsMashup.getRawText());
    }


    /**
     * Test handling of a mashup with only AccessionDesktop and no SBOs
     */
    @Test
    public void testAdOnlyMashup() throws Exception
    {
        // Parse the mashup
        ParsedSubscribedMashups parsedAdOnlyMashup =
                new ParsedSubscribedMashups(new JSONArray(AD_ONLY_MASHUP),
                        false);

        // Check the service offerings are as expected
        assertTrue(parsedAdOnlyMashup.isAccessionDesktopAllowed());
        // Bare AccessionDesktop defaults: IM, CTD, VoIP, call history and call jump on; SMS, group
        // IM and migration off.
        assertTrue(parsedAdOnlyMashup.isImAllowed());
        assertFalse(parsedAdOnlyMashup.isSmsAllowed());
        assertTrue(parsedAdOnlyMashup.isCtdAllowed());
        assertTrue(parsedAdOnlyMashup.isVoipAllowed());
        assertTrue(parsedAdOnlyMashup.isNetworkCallHistoryAllowed());
        assertFalse(parsedAdOnlyMashup.isGroupImAllowed());
        assertTrue(parsedAdOnlyMashup.isCallJumpAllowed());
        assertFalse(parsedAdOnlyMashup.isIMMigrating());

        // Check the raw server response is stored
        assertEquals("AccessionDesktop", parsedAdOnlyMashup.getRawText());
    }

    /**
     * Test handling of an empty mashup
     */
    @Test
    public void testEmptyMashup() throws Exception
    {
        // Parse the mashup
        ParsedSubscribedMashups parsedEmptyMashup =
                new ParsedSubscribedMashups(new JSONArray("[]"), false);

        // Check the service offerings are as expected
        assertFalse(parsedEmptyMashup.isAccessionDesktopAllowed());
        // An empty array leaves every feature off, and the raw text becomes an empty string rather
        // than null.
        assertFalse(parsedEmptyMashup.isImAllowed());
        assertFalse(parsedEmptyMashup.isSmsAllowed());
        assertFalse(parsedEmptyMashup.isCtdAllowed());
        assertFalse(parsedEmptyMashup.isVoipAllowed());
        assertFalse(parsedEmptyMashup.isNetworkCallHistoryAllowed());
        assertFalse(parsedEmptyMashup.isGroupImAllowed());
        assertFalse(parsedEmptyMashup.isCallJumpAllowed());
        assertFalse(parsedEmptyMashup.isIMMigrating());
        // Only the empty case checks phone service.
        assertFalse(parsedEmptyMashup.hasPhoneService());

        // Check the raw server response is stored
        assertEquals("", parsedEmptyMashup.getRawText());
    }

    /**
     * Test that non-sense SBO service name in the mashup will
     * get ignored and the rest of important ones will still get parsed.
     */
    @Test
    public void testNonsenseSBOsMashup() throws Exception
    {
        // Parse the mashup
        ParsedSubscribedMashups parsedNonsenseSBOsMashup =
                new ParsedSubscribedMashups(
                        new JSONArray(NONSENSE_SBOS_MASHUP),
                        false);

        // Check the service offerings are as expected
        assertTrue(parsedNonsenseSBOsMashup.isAccessionDesktopAllowed());
        // Brackets containing no known flag leave IM, CTD and call jump off, unlike bare
        // AccessionDesktop. Unknown flags are ignored, not rejected.
        assertFalse(parsedNonsenseSBOsMashup.isImAllowed());
        assertFalse(parsedNonsenseSBOsMashup.isSmsAllowed());
        assertFalse(parsedNonsenseSBOsMashup.isCtdAllowed());
        // VoIP and call history stay on because NoVoIP and LCH are absent.
        assertTrue(parsedNonsenseSBOsMashup.isVoipAllowed());
        assertTrue(parsedNonsenseSBOsMashup.isNetworkCallHistoryAllowed());
        assertFalse(parsedNonsenseSBOsMashup.isGroupImAllowed());
        assertFalse(parsedNonsenseSBOsMashup.isCallJumpAllowed());
        assertFalse(parsedNonsenseSBOsMashup.isIMMigrating());

        // Check the raw server response is stored
        assertEquals("AccessionDesktop[ASDFS+^&*%&^+HHHH]",
                parsedNonsenseSBOsMashup.getRawText());
    }
}
