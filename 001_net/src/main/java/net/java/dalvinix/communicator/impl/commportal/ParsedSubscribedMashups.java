/*
 * Turns a JSON array of mashup entries into a fixed set of feature flags. The constructor scans
 * each entry once. It keeps the first desktop mashup, notes any conference entry and stores the
 * last meeting mashup. It then decodes the desktop mashup's bracketed option list into local
 * flags. A final pass settles the links between flags (phone service, IM, VoIP) and the
 * business-group limit on IM before copying them into final fields that the getters only read.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class ParsedSubscribedMashups implements CPCos.SubscribedMashups {
    private static final Logger sLog = Logger.getLogger(ParsedSubscribedMashups.class);

    private final boolean mImAllowed;
    private final boolean mSmsAllowed;
    private final boolean mCtdAllowed;
    private final boolean mVoipAllowed;
    private final boolean mHasPhoneService;
    private final boolean mConferenceAllowed;
    private final boolean mNchAllowed;
    private final boolean mGroupImAllowed;
    private final boolean mZoomMeetingAllowed;
    private final boolean mCallJumpAllowed;
    private final boolean mMigrateIM;
    /**
     * Holds the first "AccessionDesktop" entry, whitespace removed and bracketed options kept; it
     * stays null when there is no such entry, which turns every desktop option off below.
     */
    private String mMainMashupString = null;
    /**
     * Holds the last "AccessionMeeting" entry seen, since each later one overwrites it.
     */
    private String mMeetingMashupString = null;

    public ParsedSubscribedMashups(JSONArray mashupArray, boolean bgSupportsOver10kLines) throws JSONException {
        sLog.debug("Parsing mashups " + mashupArray);
        boolean conferenceAllowed = false;
        boolean zoomMeetingAllowed = false;
        for (int n = 0; n < mashupArray.length(); n++) {
            // Whitespace is stripped before any matching, so " AccessionDesktop [ IM + SMS ] "
            // compares as "AccessionDesktop[IM+SMS]". An element that is not an object or lacks
            // the "_" key throws JSONException out of the constructor.
            String mashup = mashupArray.getJSONObject(n).getString("_").replaceAll("\\s", "");
            String mashupName;
            // mashups look like this: "AccessionDesktop[SBO1+SBO2]"
            if (mashup.contains("[") && mashup.endsWith("]")) {
                mashupName = mashup.split("\\[")[0]; // "AccessionDesktop"
            } else {
                // A string with '[' but no ']' at the end keeps its whole text as the name, so
                // "AccessionDesktop[IM" matches none of the cases below.
                mashupName = mashup;
            }
            if (mashupName.equalsIgnoreCase("AccessionDesktop")) {
                // Only the first desktop mashup is used; later ones are logged and dropped.
                if (mMainMashupString != null) {
                    sLog.warn("Got multiple AD mashups! " + mashupArray);
                } else {
                    mMainMashupString = mashup;
                }
            } else if ("Conference".equalsIgnoreCase(mashup) || "WidgetConference".equalsIgnoreCase(mashup)) {
                // Unlike the other checks, this one compares the whole string rather than the
                // name, so only a bare "Conference" or "WidgetConference" entry sets it.
                conferenceAllowed = true;
            } else if ("AccessionMeeting".equalsIgnoreCase(mashupName)) {
                zoomMeetingAllowed = true;
                mMeetingMashupString = mashup;
            }
        }
        mConferenceAllowed = conferenceAllowed;
        mZoomMeetingAllowed = zoomMeetingAllowed;
        boolean imAllowed = false;
        boolean smsAllowed = false;
        boolean ctdAllowed = false;
        boolean voipAllowed = false;
        boolean hasPhoneService = true;
        boolean nchAllowed = true;
        boolean groupImAllowed = false;
        boolean callJumpAllowed = false;
        boolean migrateIM = false;
        // Three cases follow. With no desktop mashup everything is off. A bare name with no
        // brackets grants a fixed default set. A bracketed list starts with VoIP, phone service
        // and network call history on and applies each option in turn.
        if (mMainMashupString == null) {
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
            sLog.info("AD mashup field has no SBOs");
            imAllowed = true;
            smsAllowed = false;
            ctdAllowed = true;
            nchAllowed = true;
            voipAllowed = true;
            hasPhoneService = true;
            groupImAllowed = false;
            callJumpAllowed = true; // Same as voip
            migrateIM = false;
        } else {
            sLog.info("AD mashup field is " + mMainMashupString);
            voipAllowed = true; // Unless the mashup string changes us.
            hasPhoneService = true; // Unless the mashup string changes us.
            // Takes the text between the first '[' and the last character, which is always ']'
            // here because the name only matched when the string ended in ']';
            // "AccessionDesktop[IM+CTDOnly]" gives "IM+CTDOnly". An empty "[]" yields one empty
            // option that matches nothing.
            String cleanOptions = mMainMashupString.substring(mMainMashupString.indexOf('[') + 1, mMainMashupString.length() - 1);
            String[] options = cleanOptions.split("[+]");
            // Options apply in order, and none of them turns VoIP, phone service or network call
            // history back on, so "CTDOnly+CTD" still leaves VoIP off; unknown options are
            // ignored.
            for (String option : options) {
                sLog.debug("Examining option " + option);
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
                }
            }
        }
        // For example "AccessionDesktop[NoPhoneService+CTD+SMS]" reaches this point with CTD and
        // SMS set and leaves with both false.
        if (!hasPhoneService) {
            // CTD and SMS need a real phone service, so clear them when there is none.
            if (ctdAllowed) {
                sLog.error("CTD is not allowed with fake DNs - correcting");
                ctdAllowed = false;
            }
            if (smsAllowed) {
                sLog.error("SMS is not allowed with fake DNs - correcting");
                smsAllowed = false;
            }
        }
        mImAllowed = imAllowed && !bgSupportsOver10kLines; // IM is disabled for business groups with over 10k lines
        mCtdAllowed = ctdAllowed;
        mNchAllowed = nchAllowed;
        mVoipAllowed = voipAllowed;
        mHasPhoneService = hasPhoneService;
        // SMS and GroupIM are gated on the final IM value, after the business-group check, so with
        // bgSupportsOver10kLines true, "IM+SMS+GroupIM" yields all three false.
        mSmsAllowed = mImAllowed && smsAllowed;
        mGroupImAllowed = mImAllowed && groupImAllowed; // Remove the extra options to be sure they don't slip in
        if (!mImAllowed) {
            if (smsAllowed) {
                sLog.error("SMS in mashups ignored because IM not allowed");
            }
            if (groupImAllowed) {
                sLog.error("GroupIM in mashups ignored because IM not allowed");
            }
        }
        mCallJumpAllowed = mVoipAllowed && callJumpAllowed; // Because Call Jump doesn't make sense without VoIP
        if (!mVoipAllowed && callJumpAllowed) {
            sLog.error("CJ in mashups ignored because VoIP not allowed");
        }
        mMigrateIM = migrateIM;

        sLog.info("Conference allowed? " + mConferenceAllowed +
                ", Accession Desktop allowed? " + isAccessionDesktopAllowed() +
                ", Zoom Meeting allowed? " + zoomMeetingAllowed);
    }

    /**
     * True when meetings, CTD or VoIP is allowed. "AccessionDesktop[NoVoIP]" with no meeting entry
     * gives false, and adding "CTD" makes it true.
     */
    public boolean isAccessionDesktopAllowed() {
        return mZoomMeetingAllowed || mCtdAllowed || mVoipAllowed;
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

    public boolean isConferenceAllowed() {
        return mConferenceAllowed;
    }

    public boolean isNetworkCallHistoryAllowed() {
        return mNchAllowed;
    }

    @Override
    public boolean isGroupImAllowed() {
        return mGroupImAllowed;
    }

    @Override
    public boolean isMeetingAllowed() { return mZoomMeetingAllowed; }

    public boolean isCallJumpAllowed() {
        return mCallJumpAllowed;
    }

    public boolean isIMMigrating() { return mMigrateIM; }

    /**
     * Joins the stored desktop and meeting strings, whitespace already stripped, with a comma,
     * desktop first; gives an empty string when neither was found. Conference entries are never
     * included.
     */
    public String getRawText() {
        List<String> mashUps = new ArrayList<>();
        if (mMainMashupString != null) {
            mashUps.add(mMainMashupString);
        }
        if (mMeetingMashupString != null) {
            mashUps.add(mMeetingMashupString);
        }
        return String.join(",", mashUps);
    }
}
