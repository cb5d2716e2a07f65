package net.java.dalvinix.communicator.plugin.callmanager.ecm;

import java.util.Arrays;

import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple ICM configuration - a reduced set of call management data derived
 * from the full ECM data
 *
 */
public class SimpleICM {

    private static Logger sLog = Logger.getLogger(SimpleICM.class.getSimpleName());

    // Well-known tags or names within ICM data
    private static final String PROFILE_DND = "ProfileECMDoNotDisturb";
    private static final String PROFILE_FORWARDING = "ProfileECMForwardAllCalls";
    private static final String PROFILE_SIMPLE_ICM = "ProfileECMAvailable";
    private static final String PROFILE_ADVANCED_CALLERS = "ProfileECMAdvanced";
    private static final String PROFILE_HIDDEN = "ProfileECMHidden";
    private static final String RULESET_RING = "RuleSetRingPhones";
    private static final String RULESET_FORWARD = "RuleSetForward";
    private static final String RULESET_VOICEMAIL = "RuleSetVoicemail";
    private static final String RULESET_REJECT = "RuleSetRejectCall";
    private static final String RULESET_HIDDEN = "RuleSetHidden";
    private static final String RULE_SCREEN_CHALLENGE = "ChallengeRuleScreen";
    private static final String RULE_RING_FORWARD = "ForwardingRuleRing";
    private static final String RULE_FORWARD = "ForwardingRuleForward";
    private static final String RULE_FORWARD_HIDDEN = "ForwardingRuleHidden";
    private static final String PERSONAL_DESTINATION_FORWARD = "PersonalDestinationForward";
    private static final String PERSONAL_DESTINATION_PHONES = "PersonalDestinationRing";
    private static final String DESTINATION_GROUP = "DestinationGroup";
    private static final String CONTACT_GROUP_UNWANTED_TAG = "@EcmUnwantedCallers=true";
    private static final String CONTACT_GROUP_VIP_TAG = "@EcmVipCallers=true";

    /**
     * Initial size of the scratch buffer phones are read into before being trimmed to mNumbers.
     */
    private static final int MAX_NUMBERS = 5;

    /**
     * Represents global forward number
     */
    public String mForward;
    /**
     * Represents Phone Numbers or equivalent
     */
    public SimpleICMPhoneNumber[] mNumbers;
    /**
     * Represents action for callers who are not otherwise specified
     * Must not be null
     */
    public SimpleICMAction mNormal;
    /**
     * Represents action for callers in contact group tagged as VIPs
     * Can be null to use generic destination
     */
    public SimpleICMAction mVIP;
    /**
     * Represents action for callers with withheld or private phone numbers
     * Can be null to use generic destination
     */
    public SimpleICMAction mWithheld;
    /**
     * Represents action for callers in contact group tagged as Unwanted
     * Can be null to reject such calls
     */
    public SimpleICMAction mUnwanted;
    /**
     * Ring time. Can be null to use system default.
     */
    public Integer mRingTimeout;
    /**
     * mForwardOnBusy and mForwardOnNoAnswer are stored as the first two characters of the global
     * forward destination's PresentationName. For example, "10OK" means forward on busy only.
     */
    public boolean mForwardOnBusy;
    public boolean mForwardOnNoAnswer;
    /**
     * True if ICM is set to Basic
     */
    public boolean mBasic;
    /**
     * Active profile
     */
    private SimpleICMProfile mProfile;
    /**
     * Contact groups are used to resolve group ids both when parsing and in addIf.
     */
    private transient SIContactGroups mContactGroups;

    /**
     * Class to represent Phone Numbers or equivalent
     */
    public class SimpleICMPhoneNumber {

        /**
         * Full string
         */
        public String mName;
        /**
         * Actual phone number in a structure
         */
        public String mNumber;

        /**
         * Create bare bones Phone number
         */
        public SimpleICMPhoneNumber() {
        }

        /**
         * Fill fields
         *
         * @param name Name/tag name of phone number - maximum number of
         * characters is 255
         * @param number Phone number in SIP format e.g.
         * 666@203.0.113.10:5060
         */
        public SimpleICMPhoneNumber(String name, String number) {
            mName = name;
            mNumber = number;
        }

        /**
         * Two numbers are equal when both name and number match, with null matching null. Objects
         * of any other type compare unequal because the failed cast is caught.
         */
        @Override
        public boolean equals(Object other) {
            boolean isEqual = false;
            if (other == null) {
                isEqual = false;
            } else if (this == other) {
                isEqual = true;
            } else {
                try {
                    SimpleICMPhoneNumber pn = (SimpleICMPhoneNumber) other;
                    isEqual = pn != null
                            && equalsOrBothNull(mName, pn.mName)
                            && equalsOrBothNull(mNumber, pn.mNumber);
                } catch (ClassCastException e) {
                }
            }
            return isEqual;
        }

    }

    private boolean equalsOrBothNull(String a, String b) {
        boolean returnValue;
        if (a == null) {
            returnValue = b == null;
        } else {
            returnValue = a.equals(b);
        }
        return returnValue;
    }

    /**
     * Enum for basic ICM selector
     */
    public enum SimpleICMProfile {
        /**
         * As stored in database
         */
        DEFAULT,
        /*
         * Do Not Disturb
         */
        DND,
        /**
         * Forward All Calls
         */
        FORWARD
    }

    /**
     * Types of action
     */
    public enum SimpleICMActionType {
        /**
         * Ring one or more phones
         */
        RING,
        /**
         * Voicemail
         */
        VOICEMAIL,
        /**
         * Forward call
         */
        FORWARD,
        /**
         * Reject call
         */
        REJECT,
        /**
         * Equivalent to normal action
         */
        NORMAL
    }

    /**
     * Action summary (bare bones)
     */
    public class SimpleICMAction {

        /**
         * Action to take
         */
        public SimpleICMActionType mType;
        /**
         * True if we should insert a screening step first
         */
        public boolean mScreenFirst;
        /**
         * If not null, denotes which phones should be rung. Must be same length
         * as SimpleICM.mNumbers
         */
        public boolean[] mRingers;
        /**
         * If not null, forwarding number to use if mType is FORWARD
         */
        public String mDestination;
        /**
         * Internal name, set to normal, vip, unwanted or withheld depending on
         * type
         */
        private transient String mInternalName;

        /**
         * Ringers print one letter per phone: {true,false,true} prints "rings yny".
         */
        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            if (mInternalName != null) {
                text.append(mInternalName + " ");
            }
            text.append("Type " + mType);
            if (mScreenFirst) {
                text.append(" screened");
            }
            if (mDestination != null) {
                text.append(" Forward to " + mDestination);
            }
            if (mRingers != null) {
                text.append(" rings ");
                for (boolean i : mRingers) {
                    text.append(i ? "y" : "n");
                }
            }
            return text.toString();
        }

    }

    enum SimpleICMErrorType {
        ERROR_MISSING_NORMAL,
        ERROR_REQUIRES_DESTINATION,
        ERROR_INVALID_TYPE,
        ERROR_INVALID_RINGERS,
        ERROR_MISSING_RINGER,
        ERROR_MISSING_DESTINATION
    }

    /**
     * The hint names the offending field, e.g. "vip.ringers", and toString gives
     * "ERROR_INVALID_RINGERS on vip.ringers".
     */
    public class SimpleICMError extends Throwable {

        SimpleICMErrorType mError;
        String mHint;

        SimpleICMError(SimpleICMErrorType error, String hint) {
            mError = error;
            mHint = hint;
        }

        @Override
        public String toString() {
            return mError + " on " + mHint;
        }

    }

    /**
     * Construct from ICM in JSON form
     *
     * @param data JSON of ICM
     * @param contactGroups GSS contact groups
     */
    public SimpleICM(JSONObject data, SIContactGroups contactGroups) {

        // mNormal starts as RING, so it is never null. When data is null, mVIP, mWithheld,
        // mUnwanted and mProfile stay null.
        mContactGroups = contactGroups;
        mNormal = new SimpleICMAction();
        mNormal.mType = SimpleICMActionType.RING;
        mNormal.mInternalName = "normal";

        if (data != null) {

            // Only data whose active profile is one of the three ECM profiles is parsed. Any other
            // data gets only the defaults below.
            if (isSimpleICM(data)) {

                String active = getActiveProfile(data);
                sLog.debug("Active SimpleICM profile is " + active);

                if (PROFILE_DND.equals(active)) {
                    mProfile = SimpleICMProfile.DND;
                } else if (PROFILE_FORWARDING.equals(active)) {
                    mProfile = SimpleICMProfile.FORWARD;
                } else {
                    mProfile = SimpleICMProfile.DEFAULT;
                }

                // The global forward is the destination with the bare id
                // PersonalDestinationForward, with no "@" suffix. Its name carries the busy and
                // no-answer flags written by fetchConfig, e.g. "01OK" gives forward on no answer
                // only.
                JSONObject forward = findPersonalDestinationForId(data, PERSONAL_DESTINATION_FORWARD);
                if (forward != null) {
                    String number = getString(forward, "Number.Number._");
                    if (number != null) {
                        sLog.debug("Forwarding number is " + number);
                        mForward = number;
                        String name = getString(forward, "PresentationName._");
                        mForwardOnBusy = name.charAt(0) == '1';
                        mForwardOnNoAnswer = name.charAt(1) == '1';
                    }
                }

                // Find numbers
                SimpleICMPhoneNumber[] numbers = new SimpleICMPhoneNumber[MAX_NUMBERS];
                int numbersLength = 0;
                JSONObject destination;
                // Phones are read as PersonalDestinationRing0, Ring1 and so on, stopping at the
                // first missing index. With Ring0, Ring1 and Ring3 present, only two numbers are
                // read.
                do {
                    destination = findPersonalDestinationForId(data,
                            PERSONAL_DESTINATION_PHONES + numbersLength);
                    if (destination != null) {
                        String number = getString(destination, "Number.Number._");
                        String name = getString(destination, "PresentationName._");
                        if (numbersLength == numbers.length) {
                            numbers = Arrays.copyOf(numbers, numbersLength * 2);
                        }
                        numbers[numbersLength++] = new SimpleICMPhoneNumber(name, number);
                        sLog.debug("Phone: " + name + " " + number);
                    }
                } while (destination != null);
                // mNumbers stays null rather than empty when no phone destination exists.
                if (numbersLength > 0) {
                    this.mNumbers = new SimpleICMPhoneNumber[numbersLength];
                    for (int i = 0; i < numbersLength; i++) {
                        this.mNumbers[i] = numbers[i];
                    }
                }

                // Process relevant profiles
                String[] profilesToCheck = new String[]{PROFILE_SIMPLE_ICM, PROFILE_ADVANCED_CALLERS};
                for (String profileToCheck : profilesToCheck) {
                    JSONObject profile = findById(data, "Profiles", profileToCheck, null);
                    if (profile != null) {

                        sLog.debug("Processing profile " + profileToCheck);
                        JSONArray ifsArray = getArray(profile, "Action.Ifs");
                        int ifCount = ifsArray.length();

                        for (int eachIf = 0; eachIf < ifCount; eachIf++) {

                            JSONObject thisIf = ifsArray.optJSONObject(eachIf);
                            String thisClass = getString(thisIf, "Condition._CLASS");
                            String ruleset = getString(thisIf, "Action.RuleSetId._");

                            SimpleICMActionType type = determineTypeFromRuleSetId(ruleset);
                            SimpleICMAction which = new SimpleICMAction();
                            SimpleICMAction originalWhich = null;

                            // An anonymous-call condition fills mWithheld. A contact group
                            // condition fills mVIP or mUnwanted by the group's tag. Any other
                            // condition replaces mNormal.
                            if ("ICM_IsAnonymousCall".equals(thisClass)) {
                                originalWhich = this.mWithheld;
                                this.mWithheld = which;
                                which.mInternalName = "withheld";
                            } else if ("ICM_InContactGroup".equals(thisClass)) {
                                String whichGroup = getString(thisIf,
                                        "Condition.ContactGroupId._");
                                JSONObject group = whichGroup == null
                                        ? null : contactGroups.findGroupFromId(whichGroup);
                                if (group != null) {
                                    if (isVIPGroup(group)) {
                                        originalWhich = this.mVIP;
                                        this.mVIP = which;
                                        which.mInternalName = "vip";
                                    } else if (isUnwantedCallersGroup(group)) {
                                        originalWhich = this.mUnwanted;
                                        this.mUnwanted = which;
                                        which.mInternalName = "unwanted";
                                    }
                                }
                            } else {
                                this.mNormal = which;
                                which.mInternalName = "normal";
                            }

                            // addIf writes a NORMAL action as two Ifs with the same condition, the
                            // second one under the "<name>-normal" ids. So when a second If of a
                            // category already filled is seen, the action is marked NORMAL, and
                            // setActionDetails reads its details under the "-normal" ids.
                            boolean handleAsNormal = originalWhich != null;
                            if (handleAsNormal) {
                                type = SimpleICMActionType.NORMAL;
                            }
                            setActionDetails(data, type, ruleset, which);

                        }

                        // The advanced callers profile only sets mBasic, and its Otherwise is not
                        // read. For the simple profile, the Otherwise ruleset defines mNormal.
                        if (PROFILE_ADVANCED_CALLERS.equals(profileToCheck)) {
                            mBasic = true;
                        } else {
                            String ruleset = getString(profile, "Action.Otherwise.RuleSetId._");
                            SimpleICMActionType type = determineTypeFromRuleSetId(ruleset);
                            setActionDetails(data, type, ruleset, this.mNormal);
                        }
                    }
                }

                // mRingTimeout is null only when MasterNarrative or DefaultRingTimeout is absent.
                // A DefaultRingTimeout without "_" gives 0.
                this.mRingTimeout = getInt(data, "MasterNarrative.DefaultRingTimeout._");
            }

            if (this.mNormal == null) {
                this.sLog.debug("No normal action");
                this.mNormal = new SimpleICMAction();
                this.mNormal.mType = SimpleICMActionType.RING;
                this.mNormal.mInternalName = "normal";
            }

            // Withheld callers default to NORMAL, i.e. treated like everyone else.
            if (this.mWithheld == null) {
                this.sLog.debug("No with-held action");
                this.mWithheld = new SimpleICMAction();
                this.mWithheld.mType = SimpleICMActionType.NORMAL;
                this.mWithheld.mInternalName = "withheld";
            }

            // VIP defaults to RING with mRingers null.
            if (this.mVIP == null) {
                this.sLog.debug("No VIP action");
                this.mVIP = new SimpleICMAction();
                this.mVIP.mType = SimpleICMActionType.RING;
                this.mVIP.mInternalName = "vip";
            }

            // Unwanted callers default to REJECT, matching the field's documented null meaning.
            if (this.mUnwanted == null) {
                this.sLog.debug("No unwanted action");
                this.mUnwanted = new SimpleICMAction();
                this.mUnwanted.mType = SimpleICMActionType.REJECT;
                this.mUnwanted.mInternalName = "unwanted";
            }

        }

    }

    /**
     * Set profile for activation
     *
     * @param profile DO NOT set to DEFAULT - it is pointless
     */
    public void setProfile(SimpleICMProfile profile) {
        this.mProfile = profile;
    }

    /**
     * Get profile that is currently in use
     *
     * @return Profile in use
     */
    public SimpleICMProfile getProfile() {
        return this.mProfile;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append("Profile " + this.mProfile);
        if (this.mForward != null) {
            text.append(", Global forward number " + this.mForward);
        }
        text.append(", Normal: " + this.mNormal);
        if (this.mVIP != null) {
            text.append(", VIP: " + this.mVIP);
        }
        if (this.mUnwanted != null) {
            text.append(", Unwanted: " + this.mUnwanted);
        }
        if (this.mWithheld != null) {
            text.append(", Withheld: " + this.mWithheld);
        }
        if (this.mNumbers != null) {
            for (int i = 0; i < this.mNumbers.length; i++) {
                SimpleICMPhoneNumber number = this.mNumbers[i];
                if (number != null) {
                    text.append(", Number " + i + ": " + number.mName + " " + number.mNumber);
                }
            }
        }
        return text.toString();
    }

    /**
     * Build a list of which numbers are to be rung
     *
     * @param data JSON with all ICM data included
     * @param which Action to fill in
     * @param name internal name
     */
    private void setRingersForAction(JSONObject data, SimpleICMAction which, String name) {

        JSONObject group = findById(data, "DestinationGroups", DESTINATION_GROUP + "@" + name, null);
        if (group != null) {

            which.mRingers = new boolean[this.mNumbers.length];
            for (int n = 0; n < which.mRingers.length; n++) {
                which.mRingers[n] = null != findById(group,
                        "Pattern.Pattern.Args", PERSONAL_DESTINATION_PHONES + n,
                        "PersonalDestination");
            }

        }

    }

    /**
     * Find JSON Object within given JSON Object
     *
     * @param data JSON with all ICM data included
     * @param arrayName Name of array, e.g. DestinationGroups
     * @param id Tag name of the JSON object we are looking for
     * @param useField Field to look up `Id' by default
     * @return JSON object found or null
     */
    private JSONObject findById(JSONObject data, String arrayName, String id, String useField) {

        useField = useField != null ? useField : "Id";
        JSONObject matched = null;

        JSONArray array = getArray(data, arrayName);
        if (array != null) {
            int count = array.length();
            for (int i = 0; i < count; i++) {
                matched = array.optJSONObject(i);
                if (id.equals(getString(matched, useField + "._"))) {
                    break;
                } else {
                    matched = null;
                }
            }
        }

        return matched;

    }

    /**
     * Work out which SimpleICMActionType applies to a specific ruleset
     *
     * @param ruleset Ruleset name, e.g. RuleSetVoicemail or RuleSetRingPhones
     * @return Type found or null
     */
    private SimpleICMActionType determineTypeFromRuleSetId(String ruleset) {
        SimpleICMActionType type = null;
        if (RULESET_VOICEMAIL.equals(ruleset)) {
            type = SimpleICMActionType.VOICEMAIL;
        } else if (RULESET_REJECT.equals(ruleset)) {
            type = SimpleICMActionType.REJECT;
        } else if (ruleset != null && ruleset.startsWith(RULESET_RING)) {
            type = SimpleICMActionType.RING;
        } else if (ruleset != null && ruleset.startsWith(RULESET_FORWARD)) {
            type = SimpleICMActionType.FORWARD;
        }
        return type;
    }

    /**
     * Set action details
     *
     * @param data JSON with all ICM data included
     * @param type Type of action
     * @param ruleset Reference ruleset name, if data lookup not appropriate
     * @param which Action being investigated
     */
    private void setActionDetails(JSONObject data, SimpleICMActionType type, String ruleset, SimpleICMAction which) {

        // For a NORMAL action, lookups use "<name>-normal". A withheld NORMAL action reads
        // PersonalDestinationForward@withheld-normal, DestinationGroup@withheld-normal and
        // ChallengeRuleScreen@withheld-normal.
        which.mType = type;
        String name = which.mInternalName
                + (type == SimpleICMActionType.NORMAL ? "-normal" : "");

        // Find destination for forwarding
        JSONObject destination = findPersonalDestinationForId(data,
                PERSONAL_DESTINATION_FORWARD + "@" + name);
        if (destination != null) {
            which.mDestination = getString(destination, "Number.Number._");
        }

        // Work out which phones should ring
        setRingersForAction(data, which, name);

        // Screen first candidate
        JSONObject screeningRule = findById(data, "Rules", RULE_SCREEN_CHALLENGE + "@" + name, null);
        // Only the presence of the screening rule id matters. mScreenFirst is never cleared here.
        if (screeningRule != null) {
            which.mScreenFirst = true;
        }

        sLog.debug("Action " + which);
    }

    /**
     * Is this a special group containing unwanted callers?
     *
     * @param group JSON object with all group data
     * @return True if this is special group
     */
    private boolean isUnwantedCallersGroup(JSONObject group) {
        return isSpecificGroup(group, CONTACT_GROUP_UNWANTED_TAG);
    }

    /**
     * Is this a special group containing VIP callers?
     *
     * @param group JSON object with all group data
     * @return True if this is special group
     */
    private boolean isVIPGroup(JSONObject group) {
        return isSpecificGroup(group, CONTACT_GROUP_VIP_TAG);
    }

    /**
     * Is this group the one we're looking for?
     *
     * @param group Group object to look in
     * @param tag Tag that should be matched
     * @return True on match
     */
    private boolean isSpecificGroup(JSONObject group, String tag) {
        boolean rc = false;

        if (group != null) {
            JSONArray serviceTags = group.optJSONArray("ServiceTags");
            if (serviceTags != null) {
                JSONObject serviceTag = serviceTags.optJSONObject(0);
                rc = serviceTag != null && tag.equals(serviceTag.optString("_"));
            }
        }

        return rc;
    }

    /**
     * Find personal destination by Id
     *
     * @param data JSON with all ICM data included
     * @param id ID to match on
     * @return JSON object or null
     */
    private JSONObject findPersonalDestinationForId(JSONObject data, String id) {
        return findById(data, "PersonalDestinations", id, null);
    }

    /**
     * Find the profile selected by the master narrative
     *
     * @param data JSON with all ICM data included
     * @return Id of the active profile or null
     */
    private String getActiveProfile(JSONObject data) {

        String activeProfile = null;

        JSONArray ifs = getArray(data, "MasterNarrative.Action.Ifs");
        int len = ifs == null ? 0 : ifs.length();
        for (int i = 0; i < len; i++) {
            JSONObject entry = ifs.optJSONObject(i);
            if (this.getBool(entry, "Condition.Value._")) {
                activeProfile = getString(entry, "Action.ProfileId._");
                break;
            }
        }

        return activeProfile;

    }

    /**
     * Like JSONObject getInt() but navigates down tree`
     *
     * @param data
     * @param string String to look up, x.y.z dot seperated
     * @return Data found
     */
    static Integer getInt(JSONObject data, String string) {

        data = stepThroughStructure(data, string);
        return data == null ? null
                : Integer.valueOf(data.optInt(string.substring(string.lastIndexOf('.') + 1)));

    }

    /**
     * Like JSONObject getString() but navigates down tree
     *
     * @param data JSON with all ICM data included
     * @param string String to match on, x.y.z dot separated
     * @return Data found or null
     */
    static String getString(JSONObject data, String string) {

        // Returns null when any step or the final key is absent.
        data = stepThroughStructure(data, string);
        return data == null ? null
                : data.optString(string.substring(string.lastIndexOf('.') + 1), null);

    }

    /**
     * Like JSONObject getJSONArray but navigates down tree
     *
     * @param data JSON with all ICM data included
     * @param string String to match on, x.y.z dot separated
     * @return Data found or null
     */
    static JSONArray getArray(JSONObject data, String string) {

        data = stepThroughStructure(data, string);
        return data == null ? null
                : data.optJSONArray(string.substring(string.lastIndexOf('.') + 1));

    }

    /**
     * Like JSONObject getBoolean but navigates down tree`
     *
     * @param data JSON with all ICM data included
     * @param string String to match on, x.y.z dot separated
     * @return Data found or false
     */
    static boolean getBool(JSONObject data, String string) {

        // Returns false when any step or the final key is absent.
        data = stepThroughStructure(data, string);
        return data == null ? false
                : data.optBoolean(string.substring(string.lastIndexOf('.') + 1));

    }

    /**
     * Utility function for getBool, getString and getJSONArray
     *
     * @param data JSON with all ICM data included
     * @param string String to match on, x.y.z dot separated
     * @return JSON fragment found or null if error
     */
    static JSONObject stepThroughStructure(JSONObject data, String string) {

        String[] components = string.split("\\.");
        for (int i = 0; i < components.length - 1; i++) {
            if (data != null) {
                data = data.optJSONObject(components[i]);
            }
        }
        return data;

    }

    /**
     * Check after constructor call that this is valid ICM
     *
     * @param data JSON with all ICM data included
     * @return True if we would put these changes as Simple ICM
     */
    private boolean isSimpleICM(JSONObject data) {
        String profile = getActiveProfile(data);
        return PROFILE_SIMPLE_ICM.equals(profile)
                || PROFILE_DND.equals(profile)
                || PROFILE_FORWARDING.equals(profile);
    }

    /**
     * Generate JSON object to be returned to SDS in order to update ICM
     *
     * @return JSON object as string
     * @throws JSONException
     * @throws SimpleICMError if ICM would not be valid
     */
    public String fetchConfig() throws JSONException, SimpleICMError {

        // Do some validation first
        validate();
        JSONObject icmData = new JSONObject();

        // DEFAULT is written as ProfileECMAvailable.
        boolean isDND = this.mProfile == SimpleICMProfile.DND;
        boolean isForward = this.mProfile == SimpleICMProfile.FORWARD;
        String useProfile = isDND ? PROFILE_DND
                : isForward ? PROFILE_FORWARDING : PROFILE_SIMPLE_ICM;
        // All these have the same master record
        String master = "{\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\"" + ":[{\"Condition\":{\"Value\":{\"_\":false},"
                + "\"_CLASS\":\"ICM_Value\"},\"Action\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\"ProfileRingYourPhone\"}},"
                + "\"_CLASS\":\"ICM_ICMIf\"},{\"Condition\":{\"Value\":{\"_\":false},\"_CLASS\":\"ICM_Value\"},"
                + "\"Action\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\"ProfileForward\"}},"
                + "\"_CLASS\":\"ICM_ICMIf\"},{\"Condition\":{\"Value\":{\"_\":true},\"_CLASS\":\"ICM_Value\"},"
                + "\"Action\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\""
                + useProfile
                + "\"}},\"_CLASS\":\"ICM_ICMIf\"}],\"Otherwise\":{\"_CLASS\":\"ICM_Choose\","
                + "\"Ifs\":[{\"Condition\":{\"ScheduleId\":{\"_\":\"schedulesSpecialDays\"},\"_CLASS\":\"ICM_InSchedule\"},"
                + "\"Action\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\":{\"_\":\"ProfileNormal\"}},\"_CLASS\":\"ICM_ICMIf\"}]"
                + ",\"Otherwise\":{\"_CLASS\":\"ICM_LoadProfile\",\"ProfileId\""
                + ":{\"_\":\"ProfileNormal\"}}}},\"_CLASS\":\"ICM_MasterNarrative\",\"Id\":{\"_\":\"\"}}";
        // Of the master Ifs, only the last has Value true, so getActiveProfile reads useProfile
        // back.
        JSONObject masterNarrative = objectFromString(master);
        icmData.put("MasterNarrative", masterNarrative);
        // DefaultRingTimeout is written only when set, otherwise the system default applies.
        if (this.mRingTimeout != null) {
            JSONObject ringTimeout = new JSONObject();
            ringTimeout.put("_", this.mRingTimeout);
            masterNarrative.put("DefaultRingTimeout", ringTimeout);
        }
        sLog.debug("MasterNarrative " + masterNarrative);

        // Each set has Profiles and PersonalDestinations
        String icmAdditionalData = "{\"Profiles\":[{\"Action\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetForward\"}},\"_CLASS\":\"ICM_Profile\",\"Id\":{\"_\":\"ProfileForward\"},\"PresentationName\":{\"_\":\"Forward all calls\"}},"
                + "{\"Action\":{\"_CLASS\":\"ICM_Choose\","
                + "\"Ifs\":[],\"Otherwise\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetNormal\"}}},\"_CLASS\":\"ICM_Profile\",\"SpeedNumber\":{\"_\":\"2\"},\"Id\":{\"_\":\"ProfileNormal\"},\"PresentationName\":{\"_\":\"Normal\"}},"
                + "{\"Action\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{\"_\":\"RuleSetRingYourPhone\"}},\"_CLASS\":\"ICM_Profile\",\"SpeedNumber\":{\"_\":\"1\"},\"Id\":{\"_\":\"ProfileRingYourPhone\"},\"PresentationName\":{\"_\":\"Ring your phone\"}},"
                + "{\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[ ], \"Otherwise\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{ \"_\" : \"\" }}},\"_CLASS\":\"ICM_Profile\",\"Id\":{\"_\":\"ProfileECMAvailable\"},\"PresentationName\":{\"_\": \"ECM Available\"}}"
                + "],\"PersonalDestinations\":[{\"Action\":{\"Args\":[{\"DistinctiveRing\":{\"Value\":{\"_\":\"STANDARD\"},\"_CLASS\":\"ICM_DistinctiveRing\"},\"_CLASS\":\"ICM_SetRingType\"},{\"_CLASS\":\"ICM_SetNoCallScreening\"}],\"_CLASS\":\"ICM_ICMDo\"},\"_CLASS\":\"ICM_PersonalDestination\",\"Number\":{\"_CLASS\":\"ICM_ThisDevice\"},\"Id\":{\"_\":\"PersonalDestinationDefault\"},\"PresentationName\":{\"_\":\"My Phone\"}}"
                + "],\"RuleSets\" : [{\"_CLASS\":\"ICM_RuleSet\",\"Id\":{\"_\":\"RuleSetNormal\"},\"Rules\":["
                + "{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleDefault\"},{\"_\":\"ChallengeRuleDefault\"}]},"
                + "{\"_CLASS\":\"ICM_RuleSet\",\"Id\":{\"_\":\"RuleSetForward\"},\"Rules\":["
                + "{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleForward\"},{\"_\":\"ChallengeRuleDefault\"}]},"
                + "{\"_CLASS\":\"ICM_RuleSet\",\"Id\":{\"_\":\"RuleSetRingYourPhone\"},\"Rules\":["
                + "{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleDefault\"},{\"_\":\"ChallengeRuleDefault\"}]}],"
                + "\"Rules\":[{\"Action\":{\"_CLASS\":\"ICM_RingbackDefault\"},\"_CLASS\":\"ICM_RingbackRule\",\"Id\":{\"_\":\"RingbackRuleDefault\"}},"
                + "{\"Action\":{\"_CLASS\":\"ICM_Allow\"},\"_CLASS\":\"ICM_RejectionRule\",\"Id\":{\"_\":\"RejectionRuleDefault\"}},"
                + "{\"Action\":{\"_CLASS\":\"ICM_Permit\"},\"_CLASS\":\"ICM_ChallengeRule\",\"Id\":{\"_\":\"ChallengeRuleDefault\"}},"
                + "{\"Action\":{\"RingTimeout\":{\"_\":0},\"_CLASS\":\"ICM_Destination\",\"VoicemailOnBusy\":{\"_\":true},\"VoicemailOnNoAnswer\":{\"_\":true},\"PersonalDestination\":{\"_\":\"PersonalDestinationDefault\"},\"ForwardingPermitted\":{\"_\":false}},\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\"ForwardingRuleDefault\"}},"
                + "{\"Action\":{\"_CLASS\":\"ICM_Voicemail\"},\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\"ForwardingRuleForward\"}}"
                + "]}";

        JSONObject additionalData = objectFromString(icmAdditionalData);
        JSONArray profiles = additionalData.optJSONArray("Profiles");

        // The template's ProfileECMAvailable has empty Ifs and an empty Otherwise ruleset, which
        // are filled below.
        JSONObject simpleICMProfile = this.findById(additionalData, "Profiles", PROFILE_SIMPLE_ICM, null);
        JSONObject action = simpleICMProfile.optJSONObject("Action");
        JSONArray ifs = action.optJSONArray("Ifs");

        // Check VIP
        if (this.mVIP != null) {
            addIf(ifs, this.mVIP, "vip", additionalData, CONTACT_GROUP_VIP_TAG);
        }

        // Check unwanted
        if (this.mUnwanted != null) {
            addIf(ifs, this.mUnwanted, "unwanted", additionalData, CONTACT_GROUP_UNWANTED_TAG);
        }

        // Check withheld
        if (this.mWithheld != null) {
            addIf(ifs, this.mWithheld, "withheld", additionalData, null);
        }

        // Check normal
        String actionRuleSet = determineActionRuleSet(this.mNormal, "normal", additionalData);
        // validate forbids NORMAL for mNormal, so this resolves a concrete ruleset.
        action.optJSONObject("Otherwise").optJSONObject("RuleSetId").put("_", actionRuleSet);

        // Check if numbers ring at all
        if (this.mNumbers != null) {

            JSONArray personalDestinations = additionalData.optJSONArray("PersonalDestinations");

            // Write array of destinations for these numbers
            int countNum = 0;
            // Destinations are numbered by countNum over non-null entries only, so later phones
            // shift down past a null. {A, null, B} gives Ring0 = A and Ring1 = B.
            for (SimpleICMPhoneNumber number : this.mNumbers) {
                if (number != null) {
                    JSONObject pd = formatPersonalDestination(PERSONAL_DESTINATION_PHONES + countNum++,
                            number.mNumber,
                            number.mName);
                    personalDestinations.put(pd);
                    sLog.debug("Personal destination "
                            + number.mName + " " + number.mNumber);
                }
            }

            // A group ringing every written phone is placed under a hidden profile. This way each
            // PersonalDestinationRing<n> is referenced from at least one profile even when no
            // action rings it.
            boolean[] allRingers = new boolean[countNum];
            Arrays.fill(allRingers, true);
            JSONObject allNumbersGroup = innerAddRingers("hidden", allRingers,
                    additionalData);
            addToHiddenProfile(allNumbersGroup, "numbers", additionalData);

        }

        // Add profiles e.g. DND
        for (int pass = 0; pass < 2; pass++) {
            boolean dnd = pass == 0;
            String idForProfile = dnd ? PROFILE_DND : PROFILE_FORWARDING;
            String presentationName = dnd ? "ECM Do Not Disturb" : "ECM Forward All Calls";
            String profileAsString = "{\"_CLASS\":\"ICM_Profile\",\"PresentationName\":{\"_\": \""
                    + presentationName
                    + "\"},\"Id\":{\"_\" : \""
                    + idForProfile
                    + "\"},\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[],"
                    + "\"Otherwise\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{ \"_\" : \""
                    + (dnd ? RULESET_VOICEMAIL : RULESET_FORWARD + "@forward")
                    + "\"}}}}";
            JSONObject profile = objectFromString(profileAsString);
            profiles.put(profile);

            // Create destinations for DDNs such as voicemail & forwarding - directly referenced by profiles
            if (dnd) {
                addVoicemailRuleSet(additionalData);
            } else {
                addForwardingRuleSet(RULESET_FORWARD + "@forward",
                        RULE_FORWARD + "@forward", "forward", PERSONAL_DESTINATION_FORWARD,
                        additionalData);
            }

            // Copy rejecting ifs into DND & forwarding
            JSONArray rejectIfs = profile.optJSONObject("Action").optJSONArray("Ifs");
            for (int i = 0; i < ifs.length(); i++) {
                JSONObject item = ifs.optJSONObject(i);
                if (RULESET_REJECT.equals(getString(item, "Action.RuleSetId._"))) {
                    rejectIfs.put(item);
                } // else we don't want DND or forwarding triggered by whitelist
            }

        }

        // Add forwarding number if present
        String name = (this.mForwardOnBusy ? "1" : "0")
                + (this.mForwardOnNoAnswer ? "1" : "0")
                + "OK";
        // The global forward destination is always written. With mForward null it becomes an
        // ICM_ThisDevice destination. validate only lets mForward be null when neither flag is set
        // and the profile is not FORWARD.
        JSONObject pd = formatPersonalDestination(PERSONAL_DESTINATION_FORWARD, this.mForward, name);
        JSONArray personalDestinations = additionalData.optJSONArray("PersonalDestinations");
        personalDestinations.put(pd);
        sLog.debug("Forwarding number " + this.mForward);
        addToHiddenProfile(pd, "forward", additionalData);

        // Copy all changed arrays in from additionalData
        String[] copyThese = new String[]{"PersonalDestinations", "Rules", "RuleSets", "Profiles", "DestinationGroups"};
        for (String copyThis : copyThese) {
            JSONArray source = additionalData.optJSONArray(copyThis);
            if (source != null) {
                icmData.put(copyThis, source);
            }
        }

        sLog.debug("Returning " + icmData);
        return icmData.toString();

    }

    /**
     * Fetch JSON object from string
     *
     * @param data JSON object in string form
     * @return JSON object if successful, or null otherwise
     */
    private JSONObject objectFromString(String data) {
        // Returns null on a parse error and logs the offending text.
        JSONObject rc = null;
        try {
            rc = new JSONObject(data);
        } catch (JSONException e) {
            sLog.warn("Error in JSON " + data);
        }
        return rc;
    }

    /**
     * Generate JSON string for personal destination
     *
     * @param id ID to use
     * @param number Phone number - can be null for this-device
     * @param name Presentation name - can be null to omit
     * @return JSON object as created or null if we make a mistake
     */
    private JSONObject formatPersonalDestination(String id, String number, String name) {
        String numberClass = "ICM_ThisDevice";
        String numberNumber = "";
        // A null number makes an ICM_ThisDevice destination with no Number field.
        if (number != null) {
            numberClass = "ICM_TelephoneNumber";
            // Number and name are quoted via JSONObject.quote. id is inserted unquoted, so it must
            // not contain a double quote. Inner ids follow it, e.g. "PersonalDestinationRing0"
            // gives "$DoPersonalDestinationRing0".
            numberNumber = ",\"Number\":{\"_\":" + JSONObject.quote(number) + "}";
        }

        String presentationName = "";
        if (name != null) {
            presentationName = "\"PresentationName\":{ \"_\" : " + JSONObject.quote(name) + "},";
        }

        String data = "{" + presentationName + "\"_CLASS\":\"ICM_PersonalDestination\",\"Id\":{\"_\":\""
                + id
                + "\"},\"Action\":{\"_CLASS\":\"ICM_ICMDo\",\"Id\":{\"_\":\"$Do"
                + id
                + "\"},\"Args\":[{\"_CLASS\":\"ICM_SetNoCallScreening\",\"Id\":{\"_\":\"$SetNoCallScreening"
                + id
                + "\"}}]},\"Number\":{\"Id\":{\"_\":\"$TelephoneNumber"
                + id
                + "\"},\"_CLASS\":\""
                + numberClass
                + "\""
                + numberNumber
                + "}}";

        return objectFromString(data);

    }

    /**
     * Add one If entry
     *
     * @param ifs JSON array of ifs. New entry will be pushed to end.
     * @param action Action object
     * @param which Internal name for this action, e.g. vip, unwanted
     * @param additionalData JSON object representing whole ICM profile
     * @param group Contact group tag name, or null for withheld
     */
    private void addIf(JSONArray ifs,
            SimpleICMAction action, String which,
            JSONObject additionalData, String group) {

        // Do work required to turn on a special case e.g. VIP
        String actionRuleSet = determineActionRuleSet(action, which, additionalData);
        String condition;
        if (group != null) {
            // The contact group id is looked up by its tag, e.g. "@EcmVipCallers=true".
            String id = this.mContactGroups.findGroupIdByTag(group);
            condition = "{\"_CLASS\":\"ICM_InContactGroup\",\"ContactGroupId\":{\"_\":\"" + id + "\"}}";
        } else {
            condition = "{\"_CLASS\":\"ICM_IsAnonymousCall\"}";
        }
        String data = "{\"_CLASS\":\"ICM_ICMIf\",\"Action\": {\"_CLASS\":\"ICM_LoadRuleSet\","
                + "\"RuleSetId\":{\"_\":\""
                + actionRuleSet
                + "\"}},\"Condition\":"
                + condition
                + "}";
        ifs.put(objectFromString(data));

        // Actions handled as normal also get a voicemail entry under the "-normal" name
        if (action.mType == SimpleICMActionType.NORMAL) {
            String replacementWhich = which + "-normal";
            action.mType = SimpleICMActionType.VOICEMAIL;
            addIf(ifs, action, replacementWhich, additionalData, group);

            action.mType = SimpleICMActionType.NORMAL;
        }
    }

    /**
     * Determine which ruleset goes with an action
     *
     * @param action Action object
     * @param which Internal name for this action, e.g. vip, unwanted
     * @param additionalData Additional data we are updating
     * @return Ruleset to go with action
     */
    private String determineActionRuleSet(SimpleICMAction action,
            String which,
            JSONObject additionalData) {

        String actionRuleSet;
        SimpleICMActionType type = action.mType;

        // Use default action if needed
        if (type == SimpleICMActionType.NORMAL) {

            SimpleICMAction combined = new SimpleICMAction();

            combined.mDestination = this.mNormal.mDestination;
            combined.mInternalName = this.mNormal.mInternalName;
            combined.mScreenFirst = this.mNormal.mScreenFirst;
            combined.mRingers = this.mNormal.mRingers;
            combined.mType = this.mNormal.mType;

            if (action.mDestination != null) {
                combined.mDestination = action.mDestination;
            }

            if (action.mInternalName != null) {
                combined.mInternalName = action.mInternalName;
            }

            combined.mScreenFirst = action.mScreenFirst;
            if (action.mRingers != null) {
                combined.mRingers = action.mRingers;
            }

            action = combined;
            type = combined.mType;
        }

        // Work out any destinations
        String destination = action.mDestination;
        String personalDestination = PERSONAL_DESTINATION_FORWARD + "@" + which;

        // Work out destinations for ringers. If we return null, use default instead.
        JSONObject group = addRingers(which, action, additionalData);
        boolean isScreening = action.mScreenFirst;

        String challengeRule = isScreening ? RULE_SCREEN_CHALLENGE + "@" + which : "ChallengeRuleDefault";

        // Add screening if requested
        if (isScreening) {
            String rule = "{\"_CLASS\":\"ICM_ChallengeRule\",\"Id\":{\"_\":\""
                    + challengeRule
                    + "\"},"
                    + "\"Action\":{\"_CLASS\":\"ICM_AnnouncedCaller\"}}";
            JSONObject ruleObject = addToArray(additionalData, "Rules", rule);

            if (type != SimpleICMActionType.RING) {
                // When handling as voicemail etc. we need to keep the screen rule hidden from other profiles
                addToHiddenProfile(ruleObject, which + "1", additionalData);
            }
        }

        if (group != null && type != SimpleICMActionType.RING) {
            // Ringers not used by a ring action are kept in a hidden profile
            addToHiddenProfile(group, which + "2", additionalData);
        }

        // The ruleset id RuleSetRingPhones@<which> keeps the prefix that
        // determineTypeFromRuleSetId matches on reading back.
        if (type == SimpleICMActionType.RING) {

            // Link ringers into new ruleset
            actionRuleSet = RULESET_RING + "@" + which;

            // Add rule for ringing
            String forwardingRule;
            // Without ringers the ruleset uses ForwardingRuleDefault, which rings
            // PersonalDestinationDefault ("My Phone").
            if (group == null) {
                // No ring targets
                forwardingRule = "ForwardingRuleDefault";
            } else {
                forwardingRule = RULE_RING_FORWARD + "@" + which;
                String rule = "{\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\""
                        + forwardingRule
                        + "\"},"
                        + "\"Action\":{\"_CLASS\":\"ICM_Group\",\"Id\""
                        + ":{\"_\":\"$Group@"
                        + which
                        + "\"},\"DestinationGroup\":{\"_\":\""
                        + getString(group, "Id._")
                        + "\"}}}";
                addToArray(additionalData, "Rules", rule);
            }

            // Add new ruleset
            String ruleset = "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},"
                    + "{\"_\":\"RejectionRuleDefault\"},{\"_\":\""
                    + forwardingRule
                    + "\"},"
                    + "{\"_\":\""
                    + challengeRule
                    + "\"}],\"Id\":{\"_\":\""
                    + actionRuleSet
                    + "\"}}";

            addToArray(additionalData, "RuleSets", ruleset);

        } else if (type == SimpleICMActionType.FORWARD) {

            // Add new ruleset
            actionRuleSet = RULESET_FORWARD + "@" + which;
            String forwardingRule = RULE_FORWARD + "@" + which;
            // An action's own destination gets a per-action id,
            // PersonalDestinationForward@<which>. Otherwise the rule points at the global forward
            // destination.
            if (destination != null) {
                personalDestination = PERSONAL_DESTINATION_FORWARD + "@" + which;
            } else {
                // Go create plain global forward
                personalDestination = PERSONAL_DESTINATION_FORWARD;
            }

            addForwardingRuleSet(actionRuleSet, forwardingRule, which,
                    personalDestination, additionalData);

        } else if (type == SimpleICMActionType.VOICEMAIL) {

            // Add new ruleset
            actionRuleSet = RULESET_VOICEMAIL;
            addVoicemailRuleSet(additionalData);
        } else if (type == SimpleICMActionType.REJECT) {

            // Add new ruleset and rejection rule if not already present
            actionRuleSet = RULESET_REJECT;
            // The reject ruleset and its rule are shared by all actions, so they are added only
            // once.
            if (!isRulesetPresent(RULESET_REJECT, additionalData)) {

                String ruleset = "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleReject\"},{\"_\":\"ForwardingRuleDefault\"},{\"_\":\"ChallengeRuleDefault\"}],\"Id\":{\"_\":\""
                        + RULESET_REJECT
                        + "\"}}";
                addToArray(additionalData, "RuleSets", ruleset);

                String rule = "{\"Action\":{\"_CLASS\":\"ICM_RejectAnnouncement\"},\"_CLASS\":\"ICM_RejectionRule\",\"Id\":{\"_\":\"RejectionRuleReject\"}}";
                addToArray(additionalData, "Rules", rule);

            }
        } else {
            // Reached only for a null type, since NORMAL has been merged above. The result is then
            // null.
            sLog.debug("Unexpected type " + type);
            actionRuleSet = null;
        }

        // Add destination for forwarding
        if (destination != null) {

            JSONObject pd = formatPersonalDestination(personalDestination,
                    destination, null);

            JSONArray personalDestinations = additionalData.optJSONArray("PersonalDestinations");
            personalDestinations.put(pd);

            // For FORWARD this destination is the one the forwarding rule points at. For any other
            // type nothing references it, so it is hidden instead.
            if (type != SimpleICMActionType.FORWARD) {
                // We have an additional destination not present in the forward rule
                // Hide it in case another profile wants to call the forward endpoint
                addToHiddenProfile(pd, which, additionalData);
            }

        }

        return actionRuleSet;

    }

    /**
     * Like additionalData.getJSONArray(where).put() but handles string form and
     * logs
     *
     * @param additionalData Object assembled so far
     * @param where Array to load from/put back into
     * @param what Entry to add
     * @return JSON object representing item added
     */
    private JSONObject addToArray(JSONObject additionalData, String where, String what) {
        // where must name an array already present. The template provides Profiles,
        // PersonalDestinations, RuleSets and Rules.
        JSONObject ruleObject = objectFromString(what);
        JSONArray array = additionalData.optJSONArray(where);
        array.put(ruleObject);
        sLog.debug(where + " are now " + array);
        return ruleObject;
    }

    /**
     * Add items to hidden profile in order to control reachability relative to
     * other profiles - useful to stop things being re-used that shouldn't be.
     *
     * @param item Item to add to hidden profile. Uses class type to determine
     * what to do. May be group or any other destination identifying their own
     * action e.g. personal destination.
     * @param which Internal name
     * @param additionalData Object assembled so far
     */
    private void addToHiddenProfile(JSONObject item, String which, JSONObject additionalData) {

        sLog.debug("Adding " + which + " with hidden data " + item);

        // Build destination
        String id = getString(item, "Id._");
        String ruleSetId = "RuleSetHidden@" + id;
        String challengeRule;
        String forwardingRule;
        String itemClass = item.optString("_CLASS");

        // Add item
        if ("ICM_ChallengeRule".equals(itemClass)) {
            challengeRule = id;
            forwardingRule = "ForwardingRuleDefault";
        } else {

            challengeRule = "ChallengeRuleDefault";
            forwardingRule = RULE_FORWARD_HIDDEN + "@" + which;

            String action;

            // Destination groups are reached through an ICM_Group action. Everything else, such as
            // a personal destination, goes through ICM_Destination.
            if ("ICM_DestinationGroup".equals(itemClass)) {
                action = "{\"_CLASS\":\"ICM_Group\",\"Id\":{\"_\":\"$GroupHidden@"
                        + which
                        + "\"},\"DestinationGroup\":{\"_\":\""
                        + id
                        + "\"}}";
            } else {
                action = "{\"_CLASS\":\"ICM_Destination\",\"Id\":{\"_\":\"$DestinationHidden@"
                        + which
                        + "\"},\"PersonalDestination\":{\"_\":\""
                        + id
                        + "\"}}";
            }

            String rule = "{\"_CLASS\":\"ICM_ForwardingRule\",\"Id\":{\"_\":\""
                    + forwardingRule
                    + "\"},\"Action\":"
                    + action
                    + "}";
            addToArray(additionalData, "Rules", rule);

        }

        // Build profile
        String profile = "{\"_CLASS\":\"ICM_Profile\",\"PresentationName\":{\"_\": \"ECM hidden:"
                + which
                + "\"},\"Id\":{\"_\":\""
                + PROFILE_HIDDEN + "@" + id
                + "\"},\"Action\":{\"_CLASS\":\"ICM_Choose\",\"Ifs\":[],"
                + "\"Otherwise\":{\"_CLASS\":\"ICM_LoadRuleSet\",\"RuleSetId\":{ \"_\" : \""
                + ruleSetId
                + "\"}}}}";
        addToArray(additionalData, "Profiles", profile);

        // Build ruleset
        String ruleSet = "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},{\"_\":\"RejectionRuleDefault\"},{\"_\":\""
                + forwardingRule
                + "\"},"
                + "{\"_\":\""
                + challengeRule
                + "\"}],"
                + "\"Id\":{\"_\":\""
                + ruleSetId
                + "\"}}";
        addToArray(additionalData, "RuleSets", ruleSet);

    }

    /**
     * Add destinations for ringers
     *
     * @param which Action we're dealing with
     * @param action Action object from which to extract details of who should
     * ring
     * @param additionalData JSON object representing whole ICM
     * @return JSON object representing ringers group, or null if no ringers
     */
    private JSONObject addRingers(String which, SimpleICMAction action, JSONObject additionalData) {

        boolean[] ringers = action.mRingers;

        return ringers == null ? null
                : innerAddRingers(which, ringers, additionalData);

    }

    /**
     * Add ringers for one action
     *
     * @param which Internal name for this action, e.g. vip, unwanted
     * @param ringers Array which should match personal destinations available
     * @param additionalData JSON object representing whole ICM
     * @return JSON object representing new group
     */
    private JSONObject innerAddRingers(String which, boolean[] ringers,
            JSONObject additionalData) {

        // The group id is DestinationGroup@<which>, which is what setRingersForAction looks up on
        // reading back. Busy and no-answer go to voicemail unless the matching forward flag is
        // set.
        String groupId = "DestinationGroup@" + which;
        String onBusyEntry = ringerForward(this.mForwardOnBusy, "OnBusy", which);
        String onNoAnswerEntry = ringerForward(this.mForwardOnNoAnswer, "OnNoAnswer", which);

        String ringersGroup = "{\"_CLASS\":\"ICM_DestinationGroup\",\"Pattern\":"
                + "{\"_CLASS\":\"ICM_Pattern\",\"Pattern\":{\"Args\":[],"
                + "\"_CLASS\":\"ICM_Par\"},\"CommitType\":{\"Value\":{"
                + "\"_\":\"explicit\"},\"_CLASS\":\"ICM_DestinationCommitType\"}},"
                + "\"Id\":{\"_\":\""
                + groupId
                + "\"},\"OnBusy\":"
                + onBusyEntry
                + ",\"OnNoAnswer\":"
                + onNoAnswerEntry
                + "}";
        JSONObject ringersObject = objectFromString(ringersGroup);
        JSONArray args = ringersObject.optJSONObject("Pattern").optJSONObject("Pattern").optJSONArray("Args");

        // Add up the array
        for (int i = 0; i < ringers.length; i++) {
            // Each selected phone i gets one try for PersonalDestinationRing<i>, with StartDelay
            // 0. Its duration is mRingTimeout, or 30000 when that is null.
            if (ringers[i]) {
                String patternItem = "{\"_CLASS\":\"ICM_ICMTry\",\"Duration\""
                        + ":{\"_\" : "
                        + (this.mRingTimeout != null ? this.mRingTimeout.intValue() : 30000)
                        + "},\"StartDelay\":{\"_\":0},"
                        + "\"PersonalDestination\":{\"_\":\""
                        + PERSONAL_DESTINATION_PHONES
                        + i
                        + "\"},"
                        + "\"ForwardingPermitted\":{\"_\":false}}";
                args.put(objectFromString(patternItem));
            }
        }

        // DestinationGroups is not in the template, so it is created on first use.
        JSONArray destinationGroups = additionalData.optJSONArray("DestinationGroups");
        if (destinationGroups == null) {
            destinationGroups = new JSONArray();
            try {
                additionalData.put("DestinationGroups", destinationGroups);
            } catch (JSONException e) {
                // Ignored; the group is still returned
            }
        }
        destinationGroups.put(ringersObject);

        return ringersObject;

    }

    /**
     * Work out JSON inset for Ringer forward, either voicemail or global
     *
     * @param required True to use forwarding option
     * @param id Internal ID, e.g. OnBusy
     * @param which Action name
     * @return JSON object serialised in string form
     */
    private String ringerForward(boolean required, String id, String which) {
        // With the flag off, this returns a plain voicemail action. With it on, it returns the
        // global forward destination with id "$Destination<id>@<which>", e.g.
        // "$DestinationOnBusy@vip".
        String rc = "{\"_CLASS\":\"ICM_Voicemail\"}";
        if (required) {
            // Use the global forward destination
            String personalDestination = PERSONAL_DESTINATION_FORWARD;

            rc = "{\"_CLASS\":\"ICM_Destination\",\"Id\":{\"_\":\"$Destination"
                    + id
                    + "@"
                    + which
                    + "\"},\"VoicemailOnBusy\":{\"_\":false},\"VoicemailOnNoAnswer\":{"
                    + "\"_\":false},\"ForwardingPermitted\":{\"_\":false},"
                    + "\"PersonalDestination\":{\"_\":\""
                    + personalDestination
                    + "\"}}";
        }
        return rc;
    }

    /**
     * Create voicemail ruleset if needed
     *
     * @param additionalData Object we are constructing
     */
    private void addVoicemailRuleSet(JSONObject additionalData) {

        // Check if rule set already exists
        if (!isRulesetPresent(RULESET_VOICEMAIL, additionalData)) {

            // Add new ruleset
            String ruleset = "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},"
                    + "{\"_\":\"RejectionRuleDefault\"},{\"_\":\"ForwardingRuleVoicemail\"},"
                    + "{\"_\":\"ChallengeRuleDefault\"}],"
                    + "\"Id\":{\"_\":\""
                    + RULESET_VOICEMAIL
                    + "\"}}";
            addToArray(additionalData, "RuleSets", ruleset);
            String rule = "{\"Action\":{\"_CLASS\":\"ICM_Voicemail\"},\"_CLASS\":\"ICM_ForwardingRule\","
                    + "\"Id\":{\"_\":\"ForwardingRuleVoicemail\"}}";
            addToArray(additionalData, "Rules", rule);
        }

    }

    /**
     * Add forwarding ruleset
     *
     * @param actionRuleSet ID to identify ruleset with
     * @param forwardingRule ID to identify forwarding rule with
     * @param which Action name
     * @param personalDestination personal destination ID
     * @param additionalData Object we are constructing
     */
    private void addForwardingRuleSet(String actionRuleSet, String forwardingRule, String which, String personalDestination, JSONObject additionalData) {
        // There is no duplicate check here. Callers pass distinct which values: "forward" from
        // fetchConfig and the action names otherwise. Unlike ringer forwards, this rule sets
        // ForwardingPermitted to true.
        String ruleset = "{\"_CLASS\":\"ICM_RuleSet\",\"Rules\":[{\"_\":\"RingbackRuleDefault\"},"
                + "{\"_\":\"RejectionRuleDefault\"},{\"_\":\""
                + forwardingRule
                + "\"},"
                + "{\"_\":\"ChallengeRuleDefault\"}],\"Id\":{\"_\":\""
                + actionRuleSet
                + "\"}}";

        addToArray(additionalData, "RuleSets", ruleset);
        String rule = "{\"Action\":{\"_CLASS\":\"ICM_Destination\",\"Id\":{\"_\":\"$Destination@"
                + which
                + "\"},\"VoicemailOnBusy\":{\"_\":false},\"VoicemailOnNoAnswer\":"
                + "{\"_\":false},\"ForwardingPermitted\":{\"_\":true},\"PersonalDestination\":{"
                + "\"_\":\""
                + personalDestination
                + "\"}},\"_CLASS\":"
                + "\"ICM_ForwardingRule\",\"Id\":{\"_\":\"" + forwardingRule + "\"}}";

        addToArray(additionalData, "Rules", rule);

    }

    /**
     * Is this ruleset present in object already?
     *
     * @param id Ruleset ID to search for
     * @param additionalData JSON object
     * @return True if rule set found
     */
    private boolean isRulesetPresent(String id, JSONObject additionalData) {
        return isIdPresent("RuleSets", id, additionalData);
    }

    /**
     * Is this Id present in array with this name?
     *
     * @param name Name of array to search
     * @param id ID to search for
     * @param additionalData JSON object to search in
     * @return True if found
     */
    private boolean isIdPresent(String name, String id, JSONObject additionalData) {

        // This is a linear search that stops at the first match. Non-object entries are skipped.
        JSONArray array = additionalData.optJSONArray(name);
        boolean matched = false;
        if (array != null) {
            for (int i = 0; !matched && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    String itemId = getString(item, "Id._");
                    matched = id.equals(itemId);
                }
            }
        }

        return matched;

    }

    /**
     * Check SimpleICM makes sense
     *
     * @throws SimpleICMError The first thing to go wrong
     */
    public void validate() throws SimpleICMError {

        // Ensure actions have their internal names set
        if (this.mNormal != null) {
            // Internal names are rewritten because callers may have replaced the action objects.
            // The names feed the ids written by fetchConfig and the error hints.
            this.mNormal.mInternalName = "normal";
        }
        if (this.mVIP != null) {
            this.mVIP.mInternalName = "vip";
        }
        if (this.mUnwanted != null) {
            this.mUnwanted.mInternalName = "unwanted";
        }
        if (this.mWithheld != null) {
            this.mWithheld.mInternalName = "withheld";
        }

        if (this.mNormal == null) {
            throw new SimpleICMError(SimpleICMErrorType.ERROR_MISSING_NORMAL, "normal");
        }

        validateAction(this.mNormal);
        validateAction(this.mVIP);
        validateAction(this.mUnwanted);
        validateAction(this.mWithheld);

        if (this.mNumbers != null) {
            for (int i = 0; i < this.mNumbers.length; i++) {
                if (this.mNumbers[i] != null) {
                    validateNumber(this.mNumbers[i].mNumber, "numbers[" + i + "].number");
                }
            }
        }

        // A forward number is required when either forward flag is set or the profile is FORWARD.
        // The hint names forwardOnNoAnswer first, then forwardOnBusy, then profile.
        if (this.mForward != null) {
            validateNumber(this.mForward, "forward");
        } else if (this.mForwardOnBusy
                || this.mForwardOnNoAnswer
                || SimpleICMProfile.FORWARD.equals(this.mProfile)) {
            String field = this.mForwardOnNoAnswer ? "forwardOnNoAnswer"
                    : this.mForwardOnBusy ? "forwardOnBusy" : "profile";
            throw new SimpleICMError(SimpleICMErrorType.ERROR_REQUIRES_DESTINATION, field);
        }
    }

    /**
     * Validate one action
     *
     * @param action Action to validate
     * @throws SimpleICMError We found invalid content
     */
    private void validateAction(SimpleICMAction action) throws SimpleICMError {

        // A null action or an action with a null type is not checked at all.
        if (action != null && action.mType != null) {

            // NORMAL means "same as the normal action", so it is invalid only for mNormal itself.
            if (action.mType.equals(SimpleICMActionType.NORMAL) && action == this.mNormal) {
                throw new SimpleICMError(SimpleICMErrorType.ERROR_INVALID_TYPE, action.mInternalName + ".type");
            }

            int numberCount = this.mNumbers != null ? this.mNumbers.length : 0;
            if (action.mRingers != null) {

                // The ringers length must equal the number of phones, 0 when mNumbers is null, and
                // at least one must be true. With three numbers, {false,false,false} gives
                // ERROR_MISSING_RINGER.
                if (action.mRingers.length != numberCount) {
                    throw new SimpleICMError(SimpleICMErrorType.ERROR_INVALID_RINGERS, action.mInternalName + ".ringers");
                }

                boolean atLeastOne = false;
                for (int i = 0; !atLeastOne && i < action.mRingers.length; i++) {
                    atLeastOne |= action.mRingers[i];
                }

                if (!atLeastOne) {
                    throw new SimpleICMError(SimpleICMErrorType.ERROR_MISSING_RINGER, action.mInternalName + ".ringers");
                }

            }

            // A FORWARD action needs either its own destination or the global forward number.
            if (action.mType.equals(SimpleICMActionType.FORWARD)
                    && this.mForward == null
                    && action.mDestination == null) {
                throw new SimpleICMError(SimpleICMErrorType.ERROR_MISSING_DESTINATION, action.mInternalName + ".destination");
            }
            if (action.mDestination != null) {
                validateNumber(action.mDestination, action.mInternalName + ".destination");
            }

        }
    }

    private void validateNumber(String number, String hint) {
        // Number format is not checked
    }

}
