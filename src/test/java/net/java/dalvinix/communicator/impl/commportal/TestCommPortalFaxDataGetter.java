package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.protocol.OperationSetMessageWaiting;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.max.json.JSONException;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestCommPortalFaxDataGetter {

    @Mock CommPortalService mCommPortalService;
    @Mock ProtocolProviderService mPPS;
    @Mock OperationSetMessageWaiting mOpSetMWI;
    @Mock Logger sLog;
    private MockedStatic<Logger> loggerMockedStatic;
    private MockedStatic<CommPortalActivator> mCommPortalActivatorMockedStatic;
    private CommPortalFaxDataGetter mCommPortalFaxDataGetter;

    @BeforeEach
    public void setUp() {
        // Static mocks are opened before the getter is built, so any Logger.getLogger or
        // getProviderWithMwi call it makes returns the mocks.
        loggerMockedStatic = mockStatic(Logger.class);

        mCommPortalActivatorMockedStatic = mockStatic(CommPortalActivator.class);

        // Every logger requested for any class is sLog, which is why the tests verify log calls on
        // it.
        loggerMockedStatic.when(() -> Logger.getLogger(any(Class.class))).thenReturn(sLog);
        mCommPortalActivatorMockedStatic.when(CommPortalActivator::getProviderWithMwi)
                .thenReturn(mPPS);
        // This is lenient because tests such as testGetSIName never ask for the operation set.
        // testOnDataErrorNoOpSet overrides it to return null.
        lenient().when(mPPS.getOperationSet(OperationSetMessageWaiting.class))
                .thenReturn(mOpSetMWI);

        mCommPortalFaxDataGetter = new CommPortalFaxDataGetter(mCommPortalService);
    }

    @AfterEach
    public void after() {
        // Mockito binds static mocks to the current thread. They must be closed after each test,
        // or the next mockStatic of the same class fails.
        loggerMockedStatic.close();
        mCommPortalActivatorMockedStatic.close();
    }

    @Test
    public void testGetSIName() {
        String siName = mCommPortalFaxDataGetter.getSIName();
        // Both SIs are requested together, comma-separated. The JSON fixtures below use these
        // names as dataType values.
        assertEquals("SubscriberFaxMessageCounts,Msph_Subscriber_CommpSubscriberSettings",
                siName);
    }

    @Test
    public void testOnDataErrorUnavailable() {
        // When I receive an error with status set to unavailable
        mCommPortalFaxDataGetter.onDataError(CPDataError.serviceUnavailable);
        // Then the number of unread faxes is set to zero
        verify(mOpSetMWI).totalMessagesAndFireNotification(0);

        // And I request a new SI
        verify(mCommPortalService).getServiceIndication(mCommPortalFaxDataGetter, null, true);
    }

    /**
     * Unlike serviceUnavailable, an internal error only zeroes the count and does not request the
     * SI again.
     */
    @Test
    public void testOnDataErrorInternal() {
        // When I receive an error with status set to "internal"
        mCommPortalFaxDataGetter.onDataError(CPDataError.internalError);
        // Then the number of unread faxes is set to zero
        verify(mOpSetMWI).totalMessagesAndFireNotification(0);

        // But I do not request a new SI
        verify(mCommPortalService, never()).getServiceIndication(mCommPortalFaxDataGetter, null, true);
    }

    /**
     * With no operation set, no count is set and no exception may escape onDataError.
     */
    @Test
    public void testOnDataErrorNoOpSet() {
        // Given the ProtocolProviderService does not supply an OperationSet
        when(mPPS.getOperationSet(OperationSetMessageWaiting.class)).thenReturn(null);

        // When I receive an error with status set to "internal"
        mCommPortalFaxDataGetter.onDataError(CPDataError.internalError);

        // Then the number of unread faxes is not set because there is no Op Set
        verify(mOpSetMWI, never()).totalMessagesAndFireNotification(0);
    }

    /**
     * The fixture has Unread 1 and NotifyByMWI true, so the count of 1 is passed through
     * unchanged.
     */
    @Test
    public void testOnDataReceived1() {
        // When I receive returned data with fax MWI enabled and at least one fax
        boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(true, 1,
                true, true));
        // Then the MWI is updated with correct number of unread
        verify(mOpSetMWI).totalMessagesAndFireNotification(1);
        // And true is returned (i.e. retry)
        assertTrue(result);
    }

    @Test
    public void testOnDataReceived0() {
        // When I receive returned data with both SIs, fax MWI enabled and no unread faxes
        boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(true, 0,
                true, true));
        // Then there is no error logged
        verify(sLog, never()).error("Server did not return both SIs");
        // And the fax MWI setting is not logged as null
        verify(sLog, never()).debug("" + "Fax MWI enabled: null");
        // And 0 unread faxes are found
        verify(sLog).debug(eq("Found 0 unread fax messages"));
        // The debug text is matched exactly, so the count must appear in that wording.
        verify(mOpSetMWI).totalMessagesAndFireNotification(0);
        // And true is still returned (i.e. retry)
        assertTrue(result);
    }

    /**
     * A response that lacks either SI is treated like no data: an error is logged, the count is
     * zeroed, and true is still returned.
     */
    @Test
    public void testOnNoSubDataReceived() {
        // When I receive returned data with no SubscriptionSI
        boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(false, 1,
                true, true));
        // Then an error is logged and the unread count is set to zero
        verify(sLog).error("Server did not return both SIs");
        verify(mOpSetMWI).totalMessagesAndFireNotification(0);
        // And true is still return (i.e. retry)
        assertTrue(result);
    }

    @Test
    public void testOnNoFaxDataReceived() {
        // When I receive returned data with a SubscriptionSI but no FaxSI
        boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(true, 1,
                false, true));
        // Then an error is logged and the unread count is set to zero
        verify(sLog).error("Server did not return both SIs");
        verify(mOpSetMWI).totalMessagesAndFireNotification(0);
        // And true is still returned (i.e. retry)
        assertTrue(result);
    }

    @Test
    public void testOnEmptyDataReceived() {
        // When I receive returned data with no SubscriptionSI or FaxSI
        boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(false, 1,
                false, true));
        // Then an error is logged and the unread count is set to zero
        verify(sLog).error("Server did not return both SIs");
        verify(mOpSetMWI).totalMessagesAndFireNotification(0);
        // And true is still returned (i.e. retry)
        assertTrue(result);
    }

    /**
     * Malformed JSON is logged together with the JSONException, and the count falls back to 0.
     */
    @Test
    public void testOnInvalidJSONReceived() {
        // When I receive invalid JSON
        boolean result = mCommPortalFaxDataGetter.onDataReceived("[{{{{{;'%Nonsense*#//}]");
        // Then an error is logged and the unread count is set to zero
        verify(sLog).error(eq("Invalid JSON returned by server"), any(JSONException.class));
        verify(mOpSetMWI).totalMessagesAndFireNotification(0);
        // And true is still returned (i.e. retry)
        assertTrue(result);
    }

    /**
     * With NotifyByMWI false the Mwi section is omitted, so the logged setting reads null. The
     * count is forced to 0 even though Unread is 1.
     */
    @Test
    public void testOnDataReceivedMwiDisabled() {
        // When I receive returned data with fax MWI disabled and at least one fax
        boolean result = mCommPortalFaxDataGetter.onDataReceived(getJsonString(true, 1,
                true, false));
        // Then MWI is not enabled
        verify(sLog).debug("" + "Fax MWI enabled: null");
        // So MWI is updated to reflect no unread faxes
        verify(mOpSetMWI).totalMessagesAndFireNotification(0);
        // And true is still returned (i.e. retry)
        assertTrue(result);
    }

    @Test
    public void testGetDataFormat() {
        CPDataCallback.DataFormat dataFormat = mCommPortalFaxDataGetter.getDataFormat();
        assertEquals(CPDataCallback.DataFormat.DATA, dataFormat);
    }

    @Test
    public void testOnNetworkError() {
        // A network error is handled like serviceUnavailable: the count is zeroed and the SI is
        // requested again with a null second argument.
        mCommPortalFaxDataGetter.onNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);
        verify(mOpSetMWI).totalMessagesAndFireNotification(0);
        verify(mCommPortalService).getServiceIndication(mCommPortalFaxDataGetter, null, true);
    }

    @Test
    public void testRequestSIForFaxCounts() {
        // Here the getter is passed as both the data callback and the network error callback,
        // unlike the retries after errors, which pass null.
        mCommPortalFaxDataGetter.requestSIForFaxCounts();
        verify(mCommPortalService).getServiceIndication(mCommPortalFaxDataGetter, mCommPortalFaxDataGetter,
                true);
    }

    /**
     * Returns a valid dummy JSON string for use in tests.
     * @param includeSubscriptionSI Whether the JSON should contain the subscription SI,
     *                              otherwise the JSON string will be missing it
     * @param numUnreadMessages The number of messages to use in the subscription SI
     * @param includeFaxSI Whether the JSON should contain the fax SI,
     *                     otherwise the JSON string will be missing it
     * @param isFaxMwiEnabled Whether MWI for faxes is enabled in the fax SI
     * @return The JSON string
     */
    private String getJsonString(boolean includeSubscriptionSI, int numUnreadMessages,
                                boolean includeFaxSI, boolean isFaxMwiEnabled) {
        final String subscriptionInfo = includeSubscriptionSI ? getSubscriberData(numUnreadMessages) : "";
        final String faxInfo = includeFaxSI ? getFaxCountsData(isFaxMwiEnabled) : "";
        // The separator is added only when both objects are present. For example,
        // getJsonString(true, 1, false, true) gives "[" plus the subscriber object plus "]".
        final String comma = includeFaxSI && includeSubscriptionSI ? "," : "";
        return "[" + subscriptionInfo + comma + faxInfo + "]";
    }

    private String getSubscriberData(int numUnreadMessages) {
        // Unread and Total carry the same number. The dataType matches the first SI name in
        // getSIName.
        return "{\"data\":{\"Unread\": {\"_\": " + numUnreadMessages + "},\"Total\": {\"_\": "
                + numUnreadMessages + "}},\"dataType\":\"SubscriberFaxMessageCounts\",\"objectIdentity\":{}" +
                "}";
    }
    private String getFaxCountsData(boolean isFaxMwiEnabled) {
        // When MWI is disabled, the two cases differ in two places: NotifyByMWI is false and the
        // Mwi array is left out.
        final String mwiSection = isFaxMwiEnabled ? "," +
                "\"Mwi\":[ {\"TriggerOnFax\": {\"_\": \"All\"}} ]" : "";
        return "{\"data\":{\"Notifications\":{\"NotifyByMWI\": {\"_\": " + isFaxMwiEnabled + "}" +
                mwiSection +
                "}},\"dataType\":\"Msph_Subscriber_CommpSubscriberSettings\",\"objectIdentity\":{}}";
    }
}
