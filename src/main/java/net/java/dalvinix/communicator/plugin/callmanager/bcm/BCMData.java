package net.java.dalvinix.communicator.plugin.callmanager.bcm;

import net.java.dalvinix.communicator.plugin.callmanager.CallManagerStatesEnum;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to hold callmanager settings for the BCM UI, and parse them from JSON
 * as well as to convert back to JSON for sending.
 */
public class BCMData {
    /**
     * Logger for these classes.
     */
    private static final Logger sLog = Logger.getLogger(BCMData.class);

    /**
     * JSON identifiers.
     */
    private static final String SI_UNCOND_CALL_FORW = "SubscriberUncondCallForw";
    private static final String SI_FMFM = "SubscriberFMFM";
    private static final String SI_DO_NOT_DISTURB = "SubscriberDoNotDisturb";

    /**
     * Actual data for sending.
     */
    private final JSONObject mSubDND, mSubUncondCallForw, mSubFMFM;

    /**
     * Subscribed information, to know which aspects of the menu to display.
     */
    private final boolean mDNDSubscribed, mCallForwSubscribed, mFMFMSubscribed;

    /**
     * Current information.
     */
    private CallManagerStatesEnum mState;
    private boolean mSCAEnabledOnSwitch, mAllowPriorityRingers;
    private BCMRingingActionEnum mRingingAction;
    private String mForwardNumber;

    /**
     * Create a new object from the JSON data retrieved from the server.
     *
     * @param serverData The list from the server.
     * @throws JSONException If theres a problem extracting the data.
     */
    public BCMData(final JSONArray serverData) throws JSONException {
        // Each service is found by its "dataType" name in the server array. Its "data" object is
        // what gets kept, edited and later sent back.
        this(getJSONObjectFromArray(serverData, SI_DO_NOT_DISTURB),
             getJSONObjectFromArray(serverData, SI_FMFM),
             getJSONObjectFromArray(serverData, SI_UNCOND_CALL_FORW));
    }

    /**
     * Create a new object from the appropriate components of the JSON array
     * object. Not accessed publicly, so make these, instead of the complicated
     * logic here.
     *
     * @throws JSONException If there's an error getting the data.
     */
    private BCMData(JSONObject subDND, JSONObject subFMFM, JSONObject subUncondCallForw) throws JSONException {
        // These JSON objects are held, not copied, and toJSON writes into them, so they change
        // whenever this object is serialised.
        mSubDND = subDND;
        mSubFMFM = subFMFM;
        mSubUncondCallForw = subUncondCallForw;

        // A service counts as subscribed only when its "Subscribed" object exists and that
        // object's "Value" is true.
        mDNDSubscribed = getOptionalSubscribedValue(mSubDND);

        // "Enabled" is read only for a subscribed DND service. Unsubscribed, the state falls back
        // to DEFAULT.
        if (mDNDSubscribed) {
            final boolean dnd = mSubDND.getBoolean("Enabled");
            mState = dnd ? CallManagerStatesEnum.DND : CallManagerStatesEnum.DEFAULT;
            sLog.info("Parsed server data, state is " + mState);
            JSONObject dndServiceLevelObj = mSubDND.optJSONObject("ServiceLevel");
            // SCA on the switch is decided only by whether a "ServiceLevel" object is present,
            // whatever it contains.
            mSCAEnabledOnSwitch = dndServiceLevelObj != null;

            if (mSCAEnabledOnSwitch) {
                final String dndServiceLevel = mSubDND.getJSONObject("ServiceLevel").getString("Value");
                // Priority ringers are allowed only when the level is exactly "Selective Call
                // Acceptance". Any other text, including a change of case, gives false.
                mAllowPriorityRingers = "Selective Call Acceptance".equals(dndServiceLevel);
            } else {
                mAllowPriorityRingers = false;
            }

            sLog.info("Parsed server data, SCA enabled on switch = " +
                    mSCAEnabledOnSwitch + "allow ringers is " + mAllowPriorityRingers);
        } else {
            // mSCAEnabledOnSwitch keeps its default of false on this path.
            mState = CallManagerStatesEnum.DEFAULT;
            mAllowPriorityRingers = false;
            sLog.info("DND not subscribed, using default top level and ringers");
        }

        mCallForwSubscribed = getOptionalSubscribedValue(subUncondCallForw);
        sLog.info("Call forwarding subscribed: " + mCallForwSubscribed);

        mFMFMSubscribed = getOptionalSubscribedValue(subFMFM);
        sLog.info("FMFM subscribed: " + mFMFMSubscribed);

        // The ringing action needs both subscription flags, so it is derived only after they are
        // set.
        mRingingAction = BCMRingingActionEnum.getActionFromData(mSubFMFM, mFMFMSubscribed,
                mSubUncondCallForw, mCallForwSubscribed);
        sLog.info("Parsed server data, ring action is " + mRingingAction);

        // A subscribed forwarding service must carry "Number", or construction throws
        // JSONException.
        if (mCallForwSubscribed) {
            mForwardNumber = mSubUncondCallForw.getString("Number");
            sLog.info("Parsed server data, forward number is " + mForwardNumber);
        } else {
            mForwardNumber = null;
            sLog.info("Call forwarding disabled, default to null");
        }
    }

    /**
     * Get whether service is subscribed or not.
     *
     * @param service The JSONObject representing this service.
     * @return Whether it's subscribed.
     * @throws JSONException If theres a problem getting the data.
     */
    private static boolean getOptionalSubscribedValue(JSONObject service) throws JSONException {
        // A missing "Subscribed" object means not subscribed. A present one without a boolean
        // "Value" throws.
        if (service == null) {
            return false;
        }

        final JSONObject subscribed = service.optJSONObject("Subscribed");

        return subscribed == null ? false : subscribed.getBoolean("Value");
    }

    /**
     * Helper to get a JSONObject of a particular servername.
     *
     * @param jsonArray Array to search through.
     * @param name Name to match against.
     * @return Data corresponding to the service name.
     * @throws JSONException If theres a problem parsing the array.
     */
    private static JSONObject getJSONObjectFromArray(final JSONArray jsonArray, final String name) throws JSONException {
        // Only the first match is used. Returns null when no entry matches. An entry lacking
        // "dataType" throws even if a later entry would match.
        for (int i = 0; i < jsonArray.length(); i++) {
            final JSONObject jsonObject = jsonArray.getJSONObject(i);
            final String objectName = jsonObject.getString("dataType");

            if (name.equals(objectName)) {
                return jsonObject.getJSONObject("data");
            }
        }

        return null;
    }

    /**
     * Convert this data to JSON for sending back to the server.
     *
     * @return JSONObject with all data, nested.
     */
    public JSONObject toJSON() {
        // Current settings are written into the held service objects before they are wrapped for
        // sending.
        try {
            if (mDNDSubscribed) {
                final boolean dnd = mState == CallManagerStatesEnum.DND;
                mSubDND.put("Enabled", dnd);

                // Without SCA the service level is dropped from what is sent. With SCA the
                // existing level (or a new one with UseDefault false when none exists) carries
                // the allow-priority-ringers setting as its value.
                if (!mSCAEnabledOnSwitch) {
                    mSubDND.remove("ServiceLevel");
                } else {
                    JSONObject serviceLevel = mSubDND.optJSONObject("ServiceLevel");

                    if (serviceLevel == null) {
                        serviceLevel = new JSONObject();
                        serviceLevel.put("UseDefault", false);
                    }

                    serviceLevel.put("Value", mAllowPriorityRingers ? "Selective Call Acceptance" : "Basic");
                    mSubDND.put("ServiceLevel", serviceLevel);
                }
            }

            // Sets the "Enabled" flags and FMFM level of the subscribed services to match the
            // chosen ringing action.
            mRingingAction.updateJSONObjects(mSubFMFM, mFMFMSubscribed, mSubUncondCallForw, mCallForwSubscribed);

            if (mCallForwSubscribed) {
                mSubUncondCallForw.put("Number", mForwardNumber);
            }

            // Only subscribed services are included, keyed by the same names the sender in
            // BCMDataHandler looks up.
            final JSONObject object = new JSONObject();

            if (mDNDSubscribed) {
                object.put(SI_DO_NOT_DISTURB, mSubDND);
            }

            if (mFMFMSubscribed) {
                object.put(SI_FMFM, mSubFMFM);
            }

            if (mCallForwSubscribed) {
                object.put(SI_UNCOND_CALL_FORW, mSubUncondCallForw);
            }

            return object;
        } catch (JSONException e) {
            sLog.error("Unable to jsonify data", e);
            // Callers get null rather than an exception when serialising fails.
            return null;
        }
    }

    /* Standard getters/setters */
    public CallManagerStatesEnum getState() {
        return mState;
    }
    public void setState(CallManagerStatesEnum state) {
        mState = state;
    }
    public boolean isAllowPriorityRingers() {
        return mAllowPriorityRingers;
    }
    public void setAllowPriorityRingers(boolean allowPriorityRingers) {
        mAllowPriorityRingers = allowPriorityRingers;
    }
    public BCMRingingActionEnum getRingingAction() {
        return mRingingAction;
    }
    public void setAvailableAction(BCMRingingActionEnum availableAction) {
        mRingingAction = availableAction;
    }
    public String getForwardNumber() {
        return mForwardNumber;
    }
    public void setForwardumber(String forwardNumber) {
        mForwardNumber = forwardNumber;
    }

    /* Getters for booleans */
    public boolean isDNDSubscribed() {
        return mDNDSubscribed;
    }
    public boolean isCallForwSubscribed() {
        return mCallForwSubscribed;
    }
    public boolean isFMFMSubscribed() {
        return mFMFMSubscribed;
    }

    /**
     * Copy this object - a deep copy will ensure that comm portal can work with
     * immutable objects.
     *
     * @return this, copied.
     */
    public BCMData copy() {
        try {
            // Rebuilding from JSON text gives the copy its own objects, so toJSON on one never
            // changes the other. The copy is re-parsed from the stored JSON, so setter changes not
            // yet written by toJSON are not carried over.
            final JSONObject subDND = mSubDND == null ? null : new JSONObject(mSubDND.toString());
            final JSONObject subFMFM = mSubFMFM == null ? null : new JSONObject(mSubFMFM.toString());
            final JSONObject subCallForw = mSubUncondCallForw == null ? null
                    : new JSONObject(mSubUncondCallForw.toString());
            return new BCMData(subDND, subFMFM, subCallForw);
        } catch (JSONException e) {
            // The checked exception is wrapped so copy() can be used without a throws clause.
            throw new RuntimeException("Failed to copy data", e);
        }
    }
}
