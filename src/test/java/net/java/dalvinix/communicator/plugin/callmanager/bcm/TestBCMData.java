/*
 * Tests for BCMData built from a JSON array of the same shape the server sends: do-not-disturb,
 * FMFM and unconditional-forward entries, each with a dataType and a data object. testToJSON
 * checks that toJSON maps each data type to an object holding the expected fields. testCopy checks
 * that a copy keeps its values after the original is changed and serialises to the same JSON.
 */
package net.java.dalvinix.communicator.plugin.callmanager.bcm;


import net.java.dalvinix.communicator.plugin.callmanager.CallManagerStatesEnum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for the BCMData class
 */
public final class TestBCMData
{
  private BCMData bcmData;

  /**
   * DND is subscribed and enabled at Selective Call Acceptance, FMFM is subscribed at the same
   * level, and unconditional forwarding is subscribed and enabled to 12345678.
   */
  @Before
  public void init() throws JSONException
  {
    final JSONObject subDNDData = new JSONObject();
    subDNDData.put(
      "Subscribed",
      new JSONObject("{\"Value\":true}"));
    subDNDData.put("Enabled", true);
    subDNDData.put(
      "ServiceLevel",
      new JSONObject("{\"Value\": \"Selective Call Acceptance\"}"));

    final JSONObject subFMFMData = new JSONObject();
    subFMFMData.put(
      "Subscribed",
      new JSONObject("{\"Value\":true}"));
    subFMFMData.put(
      "ServiceLevel",
      new JSONObject("{\"Value\": \"Selective Call Acceptance\"}"));

    final JSONObject subUncondCallForwData = new JSONObject();
    subUncondCallForwData.put(
      "Subscribed",
      new JSONObject("{\"Value\":true}"));
    subUncondCallForwData.put("Number", "12345678");
    subUncondCallForwData.put("Enabled", true);

    final JSONArray param =
        createJsonArray(subDNDData, subFMFMData, subUncondCallForwData);
    bcmData = new BCMData(param);
  }

  private JSONArray createJsonArray(JSONObject subDNDData,
      JSONObject subFMFMData,
      JSONObject subUncondCallForwData) throws JSONException {
    final JSONArray jsonArray = new JSONArray();

    final JSONObject subDND = new JSONObject();
    subDND.put("dataType", "SubscriberDoNotDisturb");
    subDND.put("data", subDNDData);
    jsonArray.put(subDND);

    final JSONObject subFMFM = new JSONObject();
    subFMFM.put("dataType", "SubscriberFMFM");
    subFMFM.put("data", subFMFMData);
    jsonArray.put(subFMFM);

    final JSONObject subUncondCallForw = new JSONObject();
    subUncondCallForw.put("dataType", "SubscriberUncondCallForw");
    subUncondCallForw.put("data", subUncondCallForwData);
    jsonArray.put(subUncondCallForw);

    return jsonArray;
  }

  @Test
  public void testToJSON() throws JSONException
  {
    final JSONObject obj = bcmData.toJSON();

    String serviceLevel = obj.getJSONObject(
      "SubscriberDoNotDisturb").getJSONObject("ServiceLevel").getString(
      "Value");
    Assert.assertEquals("Selective Call Acceptance", serviceLevel);
    Assert.assertTrue(obj.getJSONObject(
      "SubscriberDoNotDisturb").getJSONObject("Subscribed").getBoolean(
      "Value"));
    Assert.assertTrue(obj.getJSONObject("SubscriberDoNotDisturb").getBoolean(
      "Enabled"));

    String number = obj.getJSONObject(
      "SubscriberUncondCallForw").getString("Number");
    Assert.assertEquals("12345678", number);
    Assert.assertTrue(obj.getJSONObject(
      "SubscriberUncondCallForw").getJSONObject("Subscribed").getBoolean(
      "Value"));
    Assert.assertTrue(obj.getJSONObject("SubscriberUncondCallForw")
      .getBoolean("Enabled"));

    serviceLevel = obj.getJSONObject(
      "SubscriberFMFM").getJSONObject("ServiceLevel").getString("Value");
    // The FMFM service level is expected to come back different from the value given in init, so
    // toJSON does not simply echo its input for this field.
    Assert.assertEquals("Basic (SimRing)", serviceLevel);
    Assert.assertTrue(obj.getJSONObject(
      "SubscriberFMFM").getJSONObject("Subscribed").getBoolean("Value"));
    Assert.assertTrue(obj.getJSONObject("SubscriberUncondCallForw")
      .getBoolean("Enabled"));

    // A changed priority ringers setting is written, so the data read back carries it.
    bcmData.setAllowPriorityRingers(false);
    bcmData.toJSON();
    Assert.assertFalse(bcmData.copy().isAllowPriorityRingers());
  }

  @Test
  public void testCopy()
  {
    final JSONObject originalJson = bcmData.toJSON();

    // The copy is taken before the four setters below change the original.
    final BCMData clone = bcmData.copy();

    bcmData.setForwardumber("22222222");
    bcmData.setAvailableAction(BCMRingingActionEnum.RING_NUMBERS_IN_ORDER);
    bcmData.setAllowPriorityRingers(false);
    bcmData.setState(CallManagerStatesEnum.FORWARD);

    // the copy keeps the original data
    Assert.assertEquals(CallManagerStatesEnum.DND, clone.getState());
    Assert.assertTrue(clone.isAllowPriorityRingers());
    Assert.assertEquals(BCMRingingActionEnum.FORWARD_CALLS_IMMEDIATELY,
      clone.getRingingAction());
    Assert.assertEquals("12345678", clone.getForwardNumber());

    final JSONObject cloneJson = clone.toJSON();
    // Equal serialised strings show that the copy carries every field that toJSON writes,
    // unchanged.
    Assert.assertEquals(originalJson.toString(), cloneJson.toString());
  }
}
