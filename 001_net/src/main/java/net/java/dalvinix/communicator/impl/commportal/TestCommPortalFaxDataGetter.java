/*
 * Tests CommPortalFaxDataGetter, which reads fax message counts from a CommPortal response and
 * pushes an unread total into the message-waiting operation set. Most tests stub the static
 * CommPortalActivator.getProviderWithMwi to return a mocked provider whose getOperationSet yields
 * the mocked operation set. Each then feeds the getter an error, or a JSON array built by
 * getJsonString. Verifications check the count passed to totalMessagesAndFireNotification, the
 * exact log lines, and whether getServiceIndication is requested again. Every error, missing-data
 * or disabled case reports 0, and onDataReceived returns true in all shown cases.
 */
package net.java.dalvinix.communicator.impl.commportal;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.protocol.OperationSetMessageWaiting;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONException;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestCommPortalFaxDataGetter {
    @Mocked CommPortalService mCommPortalService;
    @Mocked CommPortalActivator mCommPortalActivator;
    @Mocked ProtocolProviderService mPPS;
    @Mocked OperationSetMessageWaiting mOpSetMWI;
    /**
     * Mocking Logger records the getter's log calls, so Verifications can assert exact messages
     * and how often they are written.
     */
    @Mocked Logger sLog;

    private CommPortalFaxDataGetter mCommPortalFaxDataGetter;

    @Before
    public void setUp() {
        mCommPortalFaxDataGetter = new CommPortalFaxDataGetter(mCommPortalService);
    }

    @Test
    public void testGetSIName() {
        // The SI name joins the two dataType values that getJsonString emits, so a complete
        // response holds one object per SI.
        String siName = mCommPortalFaxDataGetter.getSIName();
        Assert.assertEquals("SubscriberFaxMessageCounts,Msph_Subscriber_CommpSubscriberSettings",
                     siName);
    }

    @Test
    public void testOnDataErrorUnavailable() {
        new Expectations() {{
            CommPortalActivator.getProviderWithMwi(); result = mPPS;
            mPPS.getOperationSet(OperationSetMessageWaiting.class); result = mOpSetMWI;
        }};
        // serviceUnavailable zeroes the count and also re-requests service indication with a null
        // second callback and true.
        mCommPortalFaxDataGetter.onDataError(CPDataError.serviceUnavailable);
        new Verifications() {{
            mOpSetMWI.totalMessagesAndFireNotification(0);
            mCommPortalService.getServiceIndication(mCommPortalFaxDataGetter, null, true);
        }};
    }

    @Test
    public void testOnDataErrorInternal() {
        new Expectations() {{
            CommPortalActivator.getProviderWithMwi(); result = mPPS;
            mPPS.getOperationSet(OperationSetMessageWaiting.class); result = mOpSetMWI;
        }};
        // Unlike serviceUnavailable, internalError still zeroes the count but must not re-request:
        // times = 0 applies to getServiceIndication.
        mCommPortalFaxDataGetter.onDataError(CPDataError.internalError);
        new Verifications() {{
            mOpSetMWI.totalMessagesAndFireNotification(0);
            mCommPortalService.getServiceIndication(mCommPortalFaxDataGetter, null, true);
            times = 0;
        }};
    }

    @Test
    public void testOnDataErrorNoOpSet() {
        new Expectations() {{
            CommPortalActivator.getProviderWithMwi(); result = mPPS;
            // When the provider has no message-waiting operation set, the getter must skip the
            // notification rather than fail.
            mPPS.getOperationSet(OperationSetMessageWaiting.class); result = null;
        }};
        mCommPortalFaxDataGetter.onDataError(CPDataError.internalError);
        new Verifications() {{
            mOpSetMWI.totalMessagesAndFireNotification(0);
            times = 0;
        }};
    }

    @Test
    public void testOnDataReceived1() {
        new Expectations() {{
           CommPortalActivator.getProviderWithMwi(); result = mPPS;
           mPPS.getOperationSet(OperationSetMessageWaiting.class); result = mOpSetMWI;
        }};
        // Both SIs present, 1 unread and MWI on gives a total of 1.
        boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(true,
                                                                               1,
                                                                               true,
                                                                               true));
        new Verifications() {{
            mOpSetMWI.totalMessagesAndFireNotification(1);
            Assert.assertTrue(result);
        }};
    }

    @Test
    public void testOnDataReceived0() {
        new Expectations() {{
           CommPortalActivator.getProviderWithMwi(); result = mPPS;
           mPPS.getOperationSet(OperationSetMessageWaiting.class); result = mOpSetMWI;
        }};
        // With 0 unread the data is still complete. Neither the missing-SI error nor the MWI debug
        // line may appear, only the "Found 0 unread" debug line and a total of 0.
        boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(true,
                                                                               0,
                                                                               true,
                                                                               true));
        new Verifications() {{
            sLog.error("Server did not return both SIs"); times = 0;
            sLog.debug("" + "Fax MWI enabled: null"); times = 0;
            sLog.debug("Found 0 unread fax messages");
            mOpSetMWI.totalMessagesAndFireNotification(0);
            Assert.assertTrue(result);
        }};
    }

    @Test
    public void testOnNoSubDataReceived() {
        new Expectations() {{
           CommPortalActivator.getProviderWithMwi(); result = mPPS;
           mPPS.getOperationSet(OperationSetMessageWaiting.class); result = mOpSetMWI;
        }};
        // Without subscriber data the array holds only the settings object, so the getter logs the
        // missing-SI error and reports 0.
        boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(false,
                                                                               1,
                                                                               true,
                                                                               true));
        new Verifications() {{
            sLog.error("Server did not return both SIs");
            mOpSetMWI.totalMessagesAndFireNotification(0);
            Assert.assertTrue(result);
        }};
    }

    @Test
    public void testOnNoFaxDataReceived() {
        new Expectations() {{
           CommPortalActivator.getProviderWithMwi(); result = mPPS;
           mPPS.getOperationSet(OperationSetMessageWaiting.class); result = mOpSetMWI;
        }};
        // Without fax settings the array holds only the subscriber object, giving the same error
        // and 0.
        boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(true,
                                                                               1,
                                                                               false,
                                                                               true));
        new Verifications() {{
            sLog.error("Server did not return both SIs");
            mOpSetMWI.totalMessagesAndFireNotification(0);
            Assert.assertTrue(result);
        }};
    }

    @Test
    public void testOnEmptyDataReceived() {
        new Expectations() {{
           CommPortalActivator.getProviderWithMwi(); result = mPPS;
           mPPS.getOperationSet(OperationSetMessageWaiting.class); result = mOpSetMWI;
        }};
        // With both omitted getJsonString yields "[]", which is also treated as missing SIs.
        boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(false,
                                                                               1,
                                                                               false,
                                                                               true));
        new Verifications() {{
            sLog.error("Server did not return both SIs");
            mOpSetMWI.totalMessagesAndFireNotification(0);
            Assert.assertTrue(result);
        }};
    }

    @Test
    public void testOnInvalidJSONReceived() {
        new Expectations() {{
           CommPortalActivator.getProviderWithMwi(); result = mPPS;
           mPPS.getOperationSet(OperationSetMessageWaiting.class); result = mOpSetMWI;
        }};
        // Unparseable input must be caught: any JSONException is logged, the count is set to 0,
        // and the call still returns true.
        boolean result = mCommPortalFaxDataGetter.onDataReceived("[{{{{{;'%Nonsense*#//}]");
        new Verifications() {{
            sLog.error("Invalid JSON returned by server", (JSONException) any);
            mOpSetMWI.totalMessagesAndFireNotification(0);
            Assert.assertTrue(result);
        }};
    }

    @Test
    public void testOnDataReceivedMwiDisabled() {
        new Expectations() {{
           CommPortalActivator.getProviderWithMwi(); result = mPPS;
           mPPS.getOperationSet(OperationSetMessageWaiting.class); result = mOpSetMWI;
        }};
        // With NotifyByMWI false and no Mwi array, the total is 0 even though 1 fax is unread. The
        // debug text verified below is the exact string the getter logs.
        boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(true,
                                                                               1,
                                                                               true,
                                                                               false));
        new Verifications() {{
            sLog.debug("" + "Fax MWI enabled: null");
            mOpSetMWI.totalMessagesAndFireNotification(0);
            Assert.assertTrue(result);
        }};
    }

    @Test
    public void testGetDataFormat() {
        // DATA is the format the getter requests its callback data in.
        CPDataCallback.DataFormat dataFormat = mCommPortalFaxDataGetter.getDataFormat();
        Assert.assertEquals(CPDataCallback.DataFormat.DATA, dataFormat);
    }

    @Test
    public void testOnNetworkError() {
        new Expectations() {{
            CommPortalActivator.getProviderWithMwi(); result = mPPS;
            mPPS.getOperationSet(OperationSetMessageWaiting.class); result = mOpSetMWI;
        }};
        // A network error is handled like serviceUnavailable: the count is zeroed and service
        // indication is re-requested.
        mCommPortalFaxDataGetter.onNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);
        new Verifications() {{
            mOpSetMWI.totalMessagesAndFireNotification(0);
            mCommPortalService.getServiceIndication(mCommPortalFaxDataGetter, null, true);
        }};
    }

    @Test
    public void testRequestSIForFaxCounts() {
        // The getter passes itself as both the data and the error callback, with true.
        mCommPortalFaxDataGetter.requestSIForFaxCounts();
        new Verifications() {{
            mCommPortalService.getServiceIndication(mCommPortalFaxDataGetter, mCommPortalFaxDataGetter, true);
        }};
    }

    /**
     * Builds the response array, with a comma only when both objects are present. For example,
     * (true, 1, true, true) gives "[{subscriber},{settings}]" and (false, 1, true, true) gives
     * "[{settings}]".
     */
    private String getJsonString(boolean includeSub,
                                 int numUnread,
                                 boolean includeFax,
                                 boolean faxMwiEnabled) {
        String subscriberData = includeSub ? getSubscriberData(numUnread) : "";
        String faxCountsData = includeFax ? getFaxCountsData(faxMwiEnabled) : "";
        return "[" + subscriberData + (includeSub && includeFax ? "," : "") + faxCountsData + "]";
    }

    /**
     * Unread and Total both carry numUnread, each wrapped as {"_": n}, under dataType
     * SubscriberFaxMessageCounts.
     */
    private String getSubscriberData(int numUnread) {
        return "{\"data\":{\"Unread\": {\"_\": " + numUnread + "},\"Total\": {\"_\": " + numUnread + "}}," +
                "\"dataType\":\"SubscriberFaxMessageCounts\",\"objectIdentity\":{}}";
    }

    /**
     * NotifyByMWI carries the flag. The Mwi trigger array is included only when MWI is enabled.
     */
    private String getFaxCountsData(boolean faxMwiEnabled) {
        String MwiData = faxMwiEnabled ? "\"Mwi\":[ {\"TriggerOnFax\": {\"_\": \"All\"}} ]" : "";
        return "{\"data\":{\"Notifications\":{\"NotifyByMWI\": {\"_\": " + faxMwiEnabled + "}," +
                                             MwiData +
                                           "}}," +
                "\"dataType\":\"Msph_Subscriber_CommpSubscriberSettings\",\"objectIdentity\":{}}";
    }
}
