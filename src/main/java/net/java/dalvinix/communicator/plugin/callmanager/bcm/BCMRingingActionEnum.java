package net.java.dalvinix.communicator.plugin.callmanager.bcm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Available ringing actions. Not all can be displayed depending on
 * which actions are available server side.
 */
public enum BCMRingingActionEnum {
    /**
     * Ring only the account phone, disabling FMFM and call forwarding
     * where subscribed.
     */
    RING_ACCOUNT_PHONE {
        // Both services are disabled. A subscribed FMFM must have a "ServiceLevel" object, or
        // getJSONObject throws.
        @Override
        public void updateJSONObjects(JSONObject subFMFM, boolean fmfmSubscribed, JSONObject subUncondCallForw, boolean callForwSubscribed) throws JSONException {
            if (callForwSubscribed) {
                subUncondCallForw.put("Enabled", false);
            }

            if (fmfmSubscribed) {
                subFMFM.put("Enabled", false);
                subFMFM.getJSONObject("ServiceLevel").put("Value", "Enhanced");
                subFMFM.getJSONObject("ServiceLevel").put("UseDefault", false);
            }
        }

        @Override
        public boolean isVisible(BCMData data) {
            // Shown only when at least one of forwarding or FMFM is subscribed.
            return data.isCallForwSubscribed() || data.isFMFMSubscribed();
        }
    },
    /**
     * Set FMFM with order hunting, user needs to check FMFM is
     * subscribed before displaying.
     */
    RING_NUMBERS_IN_ORDER {
        // Order hunting is written as "Enhanced". Parsing also accepts "FMFM" for this action, so
        // a server value of "FMFM" goes back as "Enhanced".
        @Override
        public void updateJSONObjects(JSONObject subFMFM, boolean fmfmSubscribed, JSONObject subUncondCallForw, boolean callForwSubscribed) throws JSONException {
            if (callForwSubscribed) {
                subUncondCallForw.put("Enabled", false);
            }

            if (fmfmSubscribed) {
                subFMFM.put("Enabled", true);
                subFMFM.getJSONObject("ServiceLevel").put("Value", "Enhanced");
                subFMFM.getJSONObject("ServiceLevel").put("UseDefault", false);
            }
        }

        @Override
        public boolean isVisible(BCMData data) {
            return data.isFMFMSubscribed();
        }
    },
    /**
     * Set FMFM with SimRing, user needs to check FMFM is subscribed
     * before displaying.
     */
    RING_NUMBERS_TOGETHER {
        // Forwarding is disabled so that getActionFromData, which checks forwarding first, reads
        // this action back.
        @Override
        public void updateJSONObjects(JSONObject subFMFM, boolean fmfmSubscribed, JSONObject subUncondCallForw, boolean callForwSubscribed) throws JSONException {
            if (callForwSubscribed) {
                subUncondCallForw.put("Enabled", false);
            }

            if (fmfmSubscribed) {
                subFMFM.put("Enabled", true);
                subFMFM.getJSONObject("ServiceLevel").put("Value", "Basic (SimRing)");
                subFMFM.getJSONObject("ServiceLevel").put("UseDefault", false);
            }
        }

        @Override
        public boolean isVisible(BCMData data) {
            return data.isFMFMSubscribed();
        }
    },
    /**
     * Option to forward calls immediately, user needs to check call
     * forwarding is subscribed before display.
     */
    FORWARD_CALLS_IMMEDIATELY {
        // Enabling forwarding and disabling FMFM makes getActionFromData read back
        // FORWARD_CALLS_IMMEDIATELY.
        @Override
        public void updateJSONObjects(JSONObject subFMFM, boolean fmfmSubscribed, JSONObject subUncondCallForw, boolean callForwSubscribed) throws JSONException {
            if (callForwSubscribed) {
                subUncondCallForw.put("Enabled", true);
            }

            if (fmfmSubscribed) {
                subFMFM.put("Enabled", false);
                // The level is written even though FMFM is disabled. Parsing never looks at the
                // level of a disabled FMFM.
                subFMFM.getJSONObject("ServiceLevel").put("Value", "Basic (SimRing)");
                subFMFM.getJSONObject("ServiceLevel").put("UseDefault", false);
            }
        }

        @Override
        public boolean isVisible(BCMData data) {
            return data.isCallForwSubscribed();
        }
    };

    /**
     * Helper to get the enum from data.
     *
     * @param subFMFM The FMFM data.
     * @param fmfmSubscribed Whether it's subscribed.
     * @param callForwSubscribed Whether call forwarding is subscribed.
     * @param subUncondCallForw The call forwarding data.
     * @return The appropriate enum value based on the data.
     * @throws JSONException If there's a problem reading any of the data.
     */
    public static BCMRingingActionEnum getActionFromData(final JSONObject subFMFM,
                                                         final boolean fmfmSubscribed,
                                                         final JSONObject subUncondCallForw,
                                                         final boolean callForwSubscribed) throws JSONException {
        // Forwarding wins. If the server has both forwarding and FMFM enabled, the result is
        // FORWARD_CALLS_IMMEDIATELY and the FMFM level is never read.
        if (callForwSubscribed && subUncondCallForw.getBoolean("Enabled")) {
            return FORWARD_CALLS_IMMEDIATELY;
        } else if (fmfmSubscribed && subFMFM.getBoolean("Enabled")) {
            final String ringState = subFMFM.getJSONObject("ServiceLevel").getString("Value");

            if ("Basic (SimRing)".equals(ringState)) {
                return RING_NUMBERS_TOGETHER;
            } else if ("FMFM".equals(ringState) || "Enhanced".equals(ringState)) {
                return RING_NUMBERS_IN_ORDER;
            } else {
                // An unknown level makes BCMData construction fail, so onDataReceived returns
                // false.
                throw new JSONException("Unknown ring state " + ringState);
            }
        } else {
            // This also covers the case where neither service is subscribed.
            return RING_ACCOUNT_PHONE;
        }
    }

    /**
     * Helpers to update the data prior to sending. This is abstracted away here
     * to make the UI code cleaner.
     *
     * @param subFMFM FMFM information.
     * @param fmfmSubscribed Whether FMFM is subscribed.
     * @param subUncondCallForw Call forwarding data.
     * @param callForwSubscribed Whether call forwarding is subscribed.
     * @throws JSONException If there's a problem updating the data.
     */
    public abstract void updateJSONObjects(final JSONObject subFMFM,
                                           final boolean fmfmSubscribed,
                                           final JSONObject subUncondCallForw,
                                           final boolean callForwSubscribed) throws JSONException;
    /**
     * Whether this is available based on the given data.
     *
     * @param data The data to query.
     * @return Whether to display.
     */
    public abstract boolean isVisible(BCMData data);

    /**
     * Get the resource for this name.
     *
     * @return The resource for display
     */
    public String getStatusNameRes() {
        // Keys come from the constant name, for example
        // "plugin.callmanager.bcm.RING_ACCOUNT_PHONE", so renaming a constant changes its resource
        // key.
        return "plugin.callmanager.bcm." + this;
    }

    /**
     * Get resource for the image for this state.
     *
     * @return The associated image resource.
     */
    public String getImageIconRes() {
        return "plugin.callmanager.ringaction." + this;
    }
}
