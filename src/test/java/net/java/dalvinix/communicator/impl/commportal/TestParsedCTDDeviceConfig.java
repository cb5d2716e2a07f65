/*
 * Checks that ParsedCTDDeviceConfig reads the auto-answer flag from a JSON object and throws
 * JSONException when given an empty one. Each valid input comes from one helper that sets both
 * flags.
 */
package net.java.dalvinix.communicator.impl.commportal;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.max.json.JSONException;
import org.max.json.JSONObject;

public class TestParsedCTDDeviceConfig {


    /**
     * Tests that useAutoAnswer returns the value from the json.
     */
    @Test
    public void testGetUseAutoAnswer() 
        throws JSONException 
        {
        JSONObject jsonObject = createValidJson(true, false);
        ParsedCTDDeviceConfig parsedCTDDeviceConfig = new ParsedCTDDeviceConfig(jsonObject);
        Assertions.assertTrue(parsedCTDDeviceConfig.useAutoAnswer());

        // The flags are swapped here, so a false result shows the value comes from UseAutoAnswer
        // and not from UseOwnPhone.
        jsonObject = createValidJson(false, true);
        parsedCTDDeviceConfig = new ParsedCTDDeviceConfig(jsonObject);
        Assertions.assertFalse(parsedCTDDeviceConfig.useAutoAnswer());
        }

    /**
     * Tests ParsedCTDDeviceConfig will throw JSONException if missing 
     * required information with invalid json.
     */
    @Test
    public void testInvalidJson() {
        Assertions.assertThrows(JSONException.class, () -> {
            new ParsedCTDDeviceConfig(new JSONObject());
            // Only reached if the constructor returns normally; the AssertionError it throws is
            // not a JSONException, so assertThrows still fails the test.
            Assertions.fail();
        });
    }


    private JSONObject createValidJson(boolean useAutoAnswer, boolean useOwnPhone) 
        throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("UseAutoAnswer", useAutoAnswer);
        jsonObject.put("UseOwnPhone", useOwnPhone);
        return jsonObject;
    }
}
