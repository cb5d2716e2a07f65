/*
 * Unit tests for ParsedSubscribedMashups, which is given a JSON array of entries and a giant-BGs
 * flag. Each entry's "_" key holds a service name, optionally followed by a bracketed,
 * "+"-separated list of service bundle overrides. Each test parses one fixed string with the
 * JSONArray constructor, builds a parser from it and checks every permission getter, so together
 * the tests pin the expected defaults, the effect of each override and the empty and unrecognised
 * cases.
 */
package net.java.dalvinix.communicator.impl.commportal;

import org.json.JSONArray;
import org.junit.Assert;
import org.junit.Test;

/**
 * Each test builds its own parser instance and the fixtures are constant strings, so no state
 * passes between tests and they can run in any order.
 */
public class TestParsedSubscribedMashups {

	/** EMEA mashup with service bundle overrides on Accession Desktop */
	protected static final String EMEA_MASHUP =
			"[{\"_\":\"AccessionDesktop[CTD+IM+GroupIM+CJ]\"},"
			+ "{\"_\":\"AccessionMeeting\"},"
			+ "{\"_\":\"Conference\"}]";

	/** No service bundle overrides on any service */
	protected static final String NO_SBOS_MASHUP =
			"[{\"_\":\"AccessionDesktop\"},"
			+ "{\"_\":\"AccessionMeeting\"},"
			+ "{\"_\":\"WidgetConference\"}]";
	
	/** All service bundle overrides on Accession Desktop */
	protected static final String ALL_AD_SBOS_MASHUP =
			"[{\"_\":\"AccessionDesktop[CTD+CTDOnly+NoVoIP+IM+GroupIM+SMS+LCH+CJ+MigrateIM]\"}]";

	/**
	 * Accession Desktop limited by noPhoneService but granted IM and GroupIM, plus Accession
	 * Meeting; the matching test expects chat and meetings on while every calling feature is off.
	 */
	protected static final String AMEET_AND_CHAT_MASHUP =
			"[{\"_\":\"AccessionDesktop[noPhoneService+IM+GroupIM]\"},"
			+ "{\"_\":\"AccessionMeeting\"}]";

	protected static final String NO_CALLING_IM_AMEET_MASHUP =
			"[{\"_\":\"AccessionDesktop[NoVoIP]\"}]";

	/**
	 * Holds only an Accession Meeting entry with no Accession Desktop entry, yet
	 * testAMeetOnlyMashup still expects Accession Desktop to be allowed.
	 */
	protected static final String AMEET_ONLY_MASHUP =
			"[{\"_\":\"AccessionMeeting\"}]";

	/**
	 * A bare Accession Desktop entry with no brackets, used to pin the defaults that apply when no
	 * override list is given.
	 */
	protected static final String AD_ONLY_MASHUP =
			"[{\"_\":\"AccessionDesktop\"}]";

	/** 
	 * Unrecognised service bundle overrides, also on a service other than
	 * Accession Desktop
	 * */
	protected static final String NONSENSE_SBOS_MASHUP =
			"[{\"_\":\"AccessionDesktop[ASDFS+^&*%&^+HHHH]\"},"
			+ "{\"_\":\"AccessionMeeting[7777+4545////]\"}]";

	@Test
	public void testEmeaMashup() throws Exception {
		// The JSONArray constructor throws JSONException on a malformed constant, which fails the
		// test through the throws clause; false is the isGiantBgs flag, as the labelled calls
		// further down show.
		ParsedSubscribedMashups parsedEmeaMashup = new ParsedSubscribedMashups(new JSONArray(EMEA_MASHUP), false);

		Assert.assertTrue(parsedEmeaMashup.isAccessionDesktopAllowed());
		Assert.assertTrue(parsedEmeaMashup.isImAllowed());
		Assert.assertFalse(parsedEmeaMashup.isSmsAllowed());
		Assert.assertTrue(parsedEmeaMashup.isCtdAllowed());
		Assert.assertTrue(parsedEmeaMashup.isVoipAllowed());
		Assert.assertTrue(parsedEmeaMashup.isConferenceAllowed());
		// LCH is not in the EMEA override list, yet network call history is expected on, the same
		// as for the bare entry in testAdOnlyMashup.
		Assert.assertTrue(parsedEmeaMashup.isNetworkCallHistoryAllowed());
		Assert.assertTrue(parsedEmeaMashup.isGroupImAllowed());

		Assert.assertTrue(parsedEmeaMashup.isZoomMeetingAllowed());
		Assert.assertTrue(parsedEmeaMashup.isCallJumpAllowed());
		// Of the fixtures, only ALL_AD_SBOS_MASHUP lists MigrateIM, and only its tests expect IM
		// migration.
		Assert.assertFalse(parsedEmeaMashup.isIMMigrating());
	}

	@Test
	public void testNoSBOsMashup() throws Exception {
		ParsedSubscribedMashups parsedNoSBOsMashup = new ParsedSubscribedMashups(new JSONArray(NO_SBOS_MASHUP), false);

		Assert.assertTrue(parsedNoSBOsMashup.isAccessionDesktopAllowed());
		Assert.assertTrue(parsedNoSBOsMashup.isImAllowed());
		Assert.assertFalse(parsedNoSBOsMashup.isSmsAllowed());
		Assert.assertTrue(parsedNoSBOsMashup.isCtdAllowed());
		Assert.assertTrue(parsedNoSBOsMashup.isVoipAllowed());
		// No entry here is named Conference, only WidgetConference, yet conference is expected on.
		Assert.assertTrue(parsedNoSBOsMashup.isConferenceAllowed());
		Assert.assertTrue(parsedNoSBOsMashup.isNetworkCallHistoryAllowed());
		// by default with no SBOs, group IM should be off
		Assert.assertFalse(parsedNoSBOsMashup.isGroupImAllowed());

		Assert.assertTrue(parsedNoSBOsMashup.isZoomMeetingAllowed());
		Assert.assertTrue(parsedNoSBOsMashup.isCallJumpAllowed());
		Assert.assertFalse(parsedNoSBOsMashup.isIMMigrating());
	}

	@Test
	public void testAllSBOsMashup() throws Exception {
		ParsedSubscribedMashups parsedAllSBOsMashup = new ParsedSubscribedMashups(new JSONArray(ALL_AD_SBOS_MASHUP), false);

		Assert.assertTrue(parsedAllSBOsMashup.isAccessionDesktopAllowed());
		Assert.assertTrue(parsedAllSBOsMashup.isImAllowed());
		Assert.assertTrue(parsedAllSBOsMashup.isSmsAllowed());
		Assert.assertTrue(parsedAllSBOsMashup.isCtdAllowed());
		// NoVoIP turns VoIP off while CTD stays on; although LCH and CJ are listed, network call
		// history and call jump are also expected off for this combination.
		Assert.assertFalse(parsedAllSBOsMashup.isVoipAllowed());
		Assert.assertFalse(parsedAllSBOsMashup.isConferenceAllowed());
		Assert.assertFalse(parsedAllSBOsMashup.isNetworkCallHistoryAllowed());
		Assert.assertTrue(parsedAllSBOsMashup.isGroupImAllowed());

		// No Accession Meeting entry is present, so meetings are expected off whatever overrides
		// Accession Desktop carries.
		Assert.assertFalse(parsedAllSBOsMashup.isZoomMeetingAllowed());
		Assert.assertFalse(parsedAllSBOsMashup.isCallJumpAllowed());
		Assert.assertTrue(parsedAllSBOsMashup.isIMMigrating());
	}

	@Test
	public void testAllSBOsGiantBGsMashup() throws Exception {
		// Same input as testAllSBOsMashup, with only the giant-BGs flag changed to true.
		ParsedSubscribedMashups parsedAllSBOsGiantBGsMashup = new ParsedSubscribedMashups(new JSONArray(ALL_AD_SBOS_MASHUP),
				true /* isGiantBgs */);

		Assert.assertTrue(parsedAllSBOsGiantBGsMashup.isAccessionDesktopAllowed());
		// With the flag set, IM, SMS and group IM are expected off even though they are listed,
		// while CTD and IM migration keep the values expected without the flag.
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
	}

	@Test
	public void testAMeetOnlyMashup() throws Exception {
		ParsedSubscribedMashups parsedAMeetOnlyMashup = new ParsedSubscribedMashups(new JSONArray(AMEET_ONLY_MASHUP), false);

		// Meeting access alone is expected to make Accession Desktop allowed, while each calling
		// and messaging feature stays off.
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
	}

	@Test
	public void testAdOnlyMashup() throws Exception {
		ParsedSubscribedMashups parsedAdOnlyMashup = new ParsedSubscribedMashups(new JSONArray(AD_ONLY_MASHUP), false);

		Assert.assertTrue(parsedAdOnlyMashup.isAccessionDesktopAllowed());
		// by default with no SBOs, IM & VoIP should be on
		Assert.assertTrue(parsedAdOnlyMashup.isImAllowed());
		Assert.assertFalse(parsedAdOnlyMashup.isSmsAllowed());
		Assert.assertTrue(parsedAdOnlyMashup.isCtdAllowed());
		Assert.assertTrue(parsedAdOnlyMashup.isVoipAllowed());
		// Conference is expected off because the array has no conference entry, even though the
		// Accession Desktop defaults are on.
		Assert.assertFalse(parsedAdOnlyMashup.isConferenceAllowed());
		// by default with no SBOs, these should be on
		Assert.assertTrue(parsedAdOnlyMashup.isNetworkCallHistoryAllowed());
		// by default with no SBOs, group IM should be off
		Assert.assertFalse(parsedAdOnlyMashup.isGroupImAllowed());

		Assert.assertFalse(parsedAdOnlyMashup.isZoomMeetingAllowed());
		// by default with no SBOs, these should be on
		Assert.assertTrue(parsedAdOnlyMashup.isCallJumpAllowed());
		Assert.assertFalse(parsedAdOnlyMashup.isIMMigrating());
	}

	@Test
	public void testAMeetAndChatMashup() throws Exception {
		ParsedSubscribedMashups parsedAMeetOnlyMashup = new ParsedSubscribedMashups(new JSONArray(AMEET_AND_CHAT_MASHUP),
				false /* isGiantBgs */);

		Assert.assertTrue(parsedAMeetOnlyMashup.isAccessionDesktopAllowed());
		Assert.assertTrue(parsedAMeetOnlyMashup.isImAllowed());
		Assert.assertFalse(parsedAMeetOnlyMashup.isSmsAllowed());
		Assert.assertFalse(parsedAMeetOnlyMashup.isCtdAllowed());
		Assert.assertFalse(parsedAMeetOnlyMashup.isVoipAllowed());
		// hasPhoneService is expected false when noPhoneService is listed, along with CTD and
		// VoIP.
		Assert.assertFalse(parsedAMeetOnlyMashup.hasPhoneService());
		Assert.assertFalse(parsedAMeetOnlyMashup.isConferenceAllowed());
		// Network call history and call jump are also expected off here, unlike the bare-entry
		// defaults.
		Assert.assertFalse(parsedAMeetOnlyMashup.isNetworkCallHistoryAllowed());
		Assert.assertTrue(parsedAMeetOnlyMashup.isGroupImAllowed());

		Assert.assertTrue(parsedAMeetOnlyMashup.isZoomMeetingAllowed());
		Assert.assertFalse(parsedAMeetOnlyMashup.isCallJumpAllowed());
		Assert.assertFalse(parsedAMeetOnlyMashup.isIMMigrating());
	}

	@Test
	public void testEmptyMashup() throws Exception {
		ParsedSubscribedMashups parsedEmptyMashup = new ParsedSubscribedMashups(new JSONArray("[]"), false);

		// An empty array is expected to give no access at all, including Accession Desktop, unlike
		// the meeting-only case.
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
	}

	@Test
	public void testNonsenseSBOsMashup() throws Exception {
		ParsedSubscribedMashups parsedNonsenseSBOsMashup = new ParsedSubscribedMashups(new JSONArray(NONSENSE_SBOS_MASHUP),
				false);

		Assert.assertTrue(parsedNonsenseSBOsMashup.isAccessionDesktopAllowed());
		// Compared with testAdOnlyMashup, an override list holding only unrecognised tokens is
		// expected to turn IM, CTD and call jump off, while VoIP and network call history stay on.
		// So a bracket list with no known token is not expected to act like a bare entry.
		Assert.assertFalse(parsedNonsenseSBOsMashup.isImAllowed());
		Assert.assertFalse(parsedNonsenseSBOsMashup.isSmsAllowed());
		Assert.assertFalse(parsedNonsenseSBOsMashup.isCtdAllowed());
		Assert.assertTrue(parsedNonsenseSBOsMashup.isVoipAllowed());
		Assert.assertFalse(parsedNonsenseSBOsMashup.isConferenceAllowed());
		Assert.assertTrue(parsedNonsenseSBOsMashup.isNetworkCallHistoryAllowed());
		// group IM should be off
		Assert.assertFalse(parsedNonsenseSBOsMashup.isGroupImAllowed());

		// Unrecognised tokens in the Accession Meeting brackets still leave meetings expected to
		// be allowed.
		Assert.assertTrue(parsedNonsenseSBOsMashup.isZoomMeetingAllowed());
		Assert.assertFalse(parsedNonsenseSBOsMashup.isCallJumpAllowed());
		Assert.assertFalse(parsedNonsenseSBOsMashup.isIMMigrating());
	}
}
