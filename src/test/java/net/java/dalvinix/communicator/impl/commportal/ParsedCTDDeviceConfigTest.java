package net.java.dalvinix.communicator.impl.commportal;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

/**
 * Checks that ParsedCTDDeviceConfig reads UseAutoAnswer from a device config and throws when the
 * key is absent.
 */
public class ParsedCTDDeviceConfigTest {
    @Test
    public void testGetUseAutoAnswer() throws JSONException {
        // UseOwnPhone is set opposite to UseAutoAnswer in each case, so the assertions show the
        // getter reads UseAutoAnswer and not the other key.
        JSONObject ctdJson = createValidJson(true, false);
        ParsedCTDDeviceConfig config = new ParsedCTDDeviceConfig(ctdJson);
        Assert.assertTrue(config.useAutoAnswer());

        ctdJson = createValidJson(false, true);
        config = new ParsedCTDDeviceConfig(ctdJson);
        Assert.assertFalse(config.useAutoAnswer());
    }

    @Test (expected = JSONException.class)
    public void testInvalidJson() throws JSONException {
        // An empty object has no UseAutoAnswer, so getBoolean throws here; Assert.fail runs only
        // if it does not.
        new ParsedCTDDeviceConfig(new JSONObject());
        Assert.fail();
    }

    private JSONObject createValidJson(boolean useAutoAnswer,
                                       boolean useOwnPhone) throws JSONException {
        // Simulate the result of GetDeviceConfig
        JSONObject ctdJson = new JSONObject();
        ctdJson.put("UseAutoAnswer", useAutoAnswer);
        ctdJson.put("UseOwnPhone", useOwnPhone);
        return ctdJson;
    }
}
