/*
 * Checks that ParsedCTDDeviceConfig reads its UseAutoAnswer flag from a JSON object, and that it
 * throws JSONException when the expected keys are missing.
 */
package net.java.dalvinix.communicator.impl.commportal;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

public class TestParsedCTDDeviceConfig {

    @Test
    public void testGetUseAutoAnswer() throws JSONException {
        JSONObject json = createValidJson(true, false);
        ParsedCTDDeviceConfig parsedConfig = new ParsedCTDDeviceConfig(json);
        Assert.assertTrue(parsedConfig.useAutoAnswer());

        // Both flags are flipped here, so a pass shows that useAutoAnswer follows the
        // UseAutoAnswer key and is not fixed at true.
        json = createValidJson(false, true);
        parsedConfig = new ParsedCTDDeviceConfig(json);
        Assert.assertFalse(parsedConfig.useAutoAnswer());

    }

    @Test(expected = JSONException.class)
    public void testInvalidJson() throws JSONException {
        new ParsedCTDDeviceConfig(new JSONObject());
        // Reached only if the constructor does not throw; the AssertionError it raises is not the
        // expected JSONException, so the test fails.
        Assert.fail();
    }

    private JSONObject createValidJson(boolean useAutoAnswer, boolean useOwnPhone) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("UseAutoAnswer", useAutoAnswer);
        json.put("UseOwnPhone", useOwnPhone);
        return json;
    }
}
