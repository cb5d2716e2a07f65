package net.java.dalvinix.communicator.impl.commportal;

import org.max.json.JSONException;
import org.max.json.JSONObject;

/**
 * The purpose of this class is to parse the JSON obtained during GetDeviceConfig, retrieving the
 * settings relevant to our CommPortal implementation.
 */
class ParsedCTDDeviceConfig {
    private final boolean fUseAutoAnswer;

    /**
     * Create an object with convenience functions for reading a device config.
     * @param config An object retrieved from a CommPortal HTTP GET request for device config.
     * @throws JSONException If the input data is invalid (which includes the case where the
     *                       UseAutoAnswer attribute is missing)
     */
    ParsedCTDDeviceConfig(JSONObject config) throws JSONException {
        // getBoolean throws when the key is absent or not a boolean, so a config without
        // UseAutoAnswer fails construction instead of defaulting to false. It also accepts the
        // strings "true" and "false".
        fUseAutoAnswer = config.getBoolean("UseAutoAnswer");
    }

    boolean useAutoAnswer() {
        return fUseAutoAnswer;
    }
}
