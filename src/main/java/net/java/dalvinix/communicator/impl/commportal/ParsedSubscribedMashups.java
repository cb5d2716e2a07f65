/*
 * Turns a JSON array of subscribed mashup entries into a fixed set of feature flags, all computed
 * once in the constructor, with the getters only returning stored values. Conference and meeting
 * flags come from any entry in the array. The other flags come only from the first
 * AccessionDesktop entry and the plus-separated options inside its brackets. Dependency rules are
 * then applied: no phone service clears CTD and SMS, SMS and group IM need IM, and call jump needs
 * VoIP.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.util.Logger;

import org.max.json.JSONArray;
import org.max.json.JSONException;
import org.max.json.JSONObject;

public class ParsedSubscribedMashups implements CPCos.SubscribedMashups {
	private static final Logger sLog = Logger.getLogger(ParsedSubscribedMashups.class);
	
	private final boolean mImAllowed;
	private final boolean mSmsAllowed;
	private final boolean mCtdAllowed;
	private final boolean mVoipAllowed;
	private final boolean mHasPhoneService;
	private final boolean mNchAllowed;
	private final boolean mGroupImAllowed;
	private final boolean mCallJumpAllowed;
	private final boolean mMigrateIM;
	private final boolean mTeamsAllowed;
	private final boolean mConferenceAllowed;
	private final boolean mMeetingAllowed;

	/**
	 * Holds the first AccessionDesktop entry with whitespace removed, brackets included. It stays
	 * null when no such entry exists, which selects the all-disabled branch below and makes
	 * getRawText return an empty string.
	 */
	private String mMainMashupString = null;

	public ParsedSubscribedMashups(JSONArray mashups, boolean bgSupportsOver10kLines) throws JSONException {
		
		sLog.debug("Parsing mashups " + mashups);
		boolean conferenceAllowed = false;
		boolean meetingAllowed = false;
		for (int i = 0; i < mashups.length(); i++) {
			JSONObject mashupi = mashups.getJSONObject(i);
			// getString throws JSONException if an entry lacks the "_" key, which aborts the whole
			// parse. Whitespace is removed so that "AccessionDesktop [IM + SMS]" compares the same
			// as "AccessionDesktop[IM+SMS]".
			String mashupString = mashupi.getString("_").replaceAll("\\s", "");
			
			// strip out SBOs if any so we can compare and test below
			String mashupNameOnly;
			if (mashupString.contains("[") && mashupString.endsWith("]")) {
				mashupNameOnly = mashupString.split("\\[")[0];
			} else {
				mashupNameOnly = mashupString;
			}

			if (mashupNameOnly.equalsIgnoreCase("AccessionDesktop")) {
				// this is AD - capture once only
				if (mMainMashupString != null) 	{
					sLog.warn("Got multiple AD mashups! " + mashups);
				} else {
					mMainMashupString = mashupString;
				}
			} else if ("Conference".equalsIgnoreCase(mashupString) || "WidgetConference".equalsIgnoreCase(mashupString)) {
				conferenceAllowed = true;
			} else if ("AccessionMeeting".equalsIgnoreCase(mashupNameOnly)) {
				meetingAllowed = true;
			}
		}
		mConferenceAllowed = conferenceAllowed;
		mMeetingAllowed = meetingAllowed;

		boolean imAllowed = false;
		boolean smsAllowed = false;
		boolean ctdAllowed = false;
		boolean voipAllowed = false;
		// These starting values are overwritten in each branch below, except teamsAllowed, which
		// only the bracketed-options branch can set.
		boolean hasPhoneService = true;
		boolean nchAllowed = true; // allow NCH unless the config below disables it
		boolean groupImAllowed = false;
		boolean callJumpAllowed = false;
		boolean migrateIM = false;
		boolean teamsAllowed = false;

		if (mMainMashupString == null) {
			// That's it - we can't do anything
			sLog.info("No AD mashup field found - disabling all AD options");
			imAllowed = false;
			smsAllowed = false;
			ctdAllowed = false;
			nchAllowed = false;
			voipAllowed = false;
			hasPhoneService = false;
			groupImAllowed = false;
			callJumpAllowed = false;
			migrateIM = false;
		} else if (mMainMashupString.equalsIgnoreCase("AccessionDesktop")) {
			// General enabled case but no extras
			sLog.info("AD mashup field has no SBOs");
			imAllowed = true;
			smsAllowed = false; // never allowed without SBO
			ctdAllowed = true;
			nchAllowed = true;
			voipAllowed = true;
			hasPhoneService = true;
			groupImAllowed = false;
			callJumpAllowed = true;
			migrateIM = false;
		} else {
			sLog.info("AD mashup field is " + mMainMashupString);
			// User is allowed VoIP and has a phone service unless told otherwise. Initialize assuming allowed:
			voipAllowed = true;
			hasPhoneService = true;
			
			// drop the name and remove the brackets from the SBO section
			// I.e. converts "AccessionDesktop[IM+SMS]" to "IM+SMS"
			String cleanOptions = mMainMashupString.substring(mMainMashupString.indexOf('[') + 1, mMainMashupString.length() - 1);
			// Each option variable is only ever set one way (VoIP, phone service and NCH only to
			// false; the others only to true), so option order never changes the result.
			// Unrecognised options are skipped.
			String[] options = cleanOptions.split("[+]");
			for (String option : options) {
				sLog.debug("Examining option " + option);
				// use a lot of ifs in case user has incompatible subscriptions we want to disable
				if ("IM".equalsIgnoreCase(option)) {
					imAllowed = true;
				} else if ("SMS".equalsIgnoreCase(option)) {
					smsAllowed = true;
				} else if ("CTD".equalsIgnoreCase(option)) {
					ctdAllowed = true;
				} else if ("CTDOnly".equalsIgnoreCase(option)) {
					ctdAllowed = true;
					voipAllowed = false;
				} else if ("NoPhoneService".equalsIgnoreCase(option)) {
					hasPhoneService = false;
					voipAllowed = false;
					nchAllowed = false;
				} else if ("NoVoIP".equalsIgnoreCase(option)) {
					voipAllowed = false;
					nchAllowed = false;
				} else if ("LCH".equalsIgnoreCase(option)) {
					nchAllowed = false;
				} else if ("GroupIM".equalsIgnoreCase(option)) {
					groupImAllowed = true;
				} else if ("CJ".equalsIgnoreCase(option)) {
					callJumpAllowed = true;
				} else if ("MigrateIM".equalsIgnoreCase(option)) {
					migrateIM = true;
				} else if ("Teams".equalsIgnoreCase(option)) {
					teamsAllowed = true;
				}
			}
		}

		// For example, "AccessionDesktop[NoPhoneService+CTD+SMS]" ends with CTD and SMS both
		// false, while IM is untouched.
		if (!hasPhoneService) {
			// guard against possible conflicts if user somehow has more than one SBO!
			if (ctdAllowed) {
				sLog.error("CTD is not allowed with fake DNs - correcting");
				ctdAllowed = false;
			}
			if (smsAllowed) {
				sLog.error("SMS is not allowed with fake DNs - correcting");
				smsAllowed = false;
			}
		}

		// IM is forced off whenever bgSupportsOver10kLines is true, whatever the mashup says. SMS
		// and group IM below read this final value, not the raw option.
		mImAllowed = imAllowed && !bgSupportsOver10kLines;
		mCtdAllowed = ctdAllowed;
		mNchAllowed = nchAllowed;
		mVoipAllowed = voipAllowed;
		mHasPhoneService = hasPhoneService;
		
		// For "AccessionDesktop[IM+SMS]" with bgSupportsOver10kLines true, mImAllowed is false, so
		// mSmsAllowed is false and the error below is logged.
		mSmsAllowed = mImAllowed && smsAllowed; // requires IM

		mGroupImAllowed = mImAllowed && groupImAllowed; // requires IM
		if (! mImAllowed) {
			if (smsAllowed) {
				sLog.error("SMS in mashups ignored because IM not allowed");
			}
			if (groupImAllowed) {
				sLog.error("GroupIM in mashups ignored because IM not allowed");
			}
		}
		
		// For "AccessionDesktop[CJ+NoVoIP]", VoIP is false, so call jump ends false and an error
		// is logged.
		mCallJumpAllowed = mVoipAllowed && callJumpAllowed; // requires VoIP
		if (! mVoipAllowed && callJumpAllowed) {
			sLog.error("CJ in mashups ignored because VoIP not allowed");
		}
		
		mMigrateIM = migrateIM;
		mTeamsAllowed = teamsAllowed;
		
		sLog.info("Conference allowed? " + mConferenceAllowed + ", Accession Desktop allowed? " + isAccessionDesktopAllowed() +
				", Meeting allowed? " + mMeetingAllowed + ", Teams allowed? " + mTeamsAllowed);
	}

	/**
	 * True when the user can place calls by either CTD or VoIP, so a bare "AccessionDesktop" entry
	 * gives true and a missing entry gives false.
	 */
	public boolean isAccessionDesktopAllowed() {
		return mCtdAllowed || mVoipAllowed;
	}

	@Override
	public boolean isImAllowed() {
		return mImAllowed;
	}

	@Override
	public boolean isSmsAllowed() {
		return mSmsAllowed;
	}

	@Override
	public boolean isCtdAllowed() {
		return mCtdAllowed;
	}

	@Override
	public boolean isVoipAllowed() {
		return mVoipAllowed;
	}
	@Override
	public boolean hasPhoneService() {
		return mHasPhoneService;
	}

	@Override
	public boolean isNetworkCallHistoryAllowed() {
		return mNchAllowed;
	}

	@Override
	public boolean isGroupImAllowed() {
		return mGroupImAllowed;
	}

	@Override
	public boolean isConferencingAllowed() {
		return mTeamsAllowed;
	}

	@Override
	public boolean isConferenceAllowed() {
		return mConferenceAllowed;
	}

	@Override
	public boolean isMeetingAllowed() {
		return mMeetingAllowed;
	}

	@Override
	public boolean isCallJumpAllowed() {
		return mCallJumpAllowed;
	}

	@Override
	public boolean isIMMigrating(){
		return mMigrateIM;
	}
	
	/**
	 * Emulate the pre-parsed raw mashups list output.
	 */
	@Override
	public String getRawText() {
		List<String> mashUps = new ArrayList<String>();
		if (mMainMashupString != null) {
			mashUps.add(mMainMashupString);
		}
		// The result is either empty or the single main entry; conference and meeting entries are
		// not included.
		return String.join(",", mashUps);
	}
	
}
