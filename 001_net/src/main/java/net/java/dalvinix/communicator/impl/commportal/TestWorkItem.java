/*
 * Unit tests for WorkItem that use a JMockit-mocked InternalCommPortalService, a fake HTTP client
 * that counts requests and a backoff that counts errors. setup() lets the mocked service hand out
 * a session id and URL. Each test then drives a MockWorkItem in one of two ways: through doWork(),
 * which is expected to send one request through the fake client, or directly through
 * handleResponseAsString() with a JSON body. MockWorkItem records every handleOKData and
 * handleDataError call. The assertion helpers use those records to check which path a response
 * took, whether the backoff saw an error and whether onSessionExpired reached the service.
 */
package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;

public class TestWorkItem
{
    /**
     * Passed to mWorkItem through the no-argument MockWorkItem constructor, so a test can set the
     * status code it answers with and read how many requests were executed.
     */
    private MockHttpClient mMockHttpClient = new MockHttpClient();

    /**
     * JMockit replaces this service; setup() records its default results, and individual tests
     * record their own.
     */
    @Mocked
    InternalCommPortalService mMockCPService;

    /**
     * The constructor arguments go straight to ServerBackoff. The subclass only adds a count of
     * onError calls, which tests use to tell plain errors apart from update errors and session
     * errors.
     */
    private MockServerBackoff mBackoff = new MockServerBackoff(10, 1000);

    private MockWorkItem mWorkItem;

    @Before
    public void setup() {

        // minTimes = 0 makes both calls optional, so tests that only call handleResponseAsString()
        // do not fail for an unmet expectation.
        new Expectations() {
            {
                mMockCPService.getValidSessionId();
                result = "DUMMY_TEST_SESSION_ID";
                minTimes = 0;

                mMockCPService.getUrl();
                result = "DUMMY_TEST_URL";
                minTimes = 0;
            }
        };

        // Built after the expectations are recorded; the inner class picks up the mocked service,
        // fake client and counting backoff from this test instance.
        mWorkItem = new MockWorkItem();
    }

    @Test
    public void testThatWorkIsDoneWithValidSession() {

        // With the default status 200 and mWorkComplete true, exactly one request is expected and
        // doWork() should report completion.
        boolean workCompleted = mWorkItem.doWork();
        assertEquals(1, mMockHttpClient.mExecutionCount);
        assertTrue(workCompleted);
    }

    @Test
    public void testThatNoWorkIsDoneWithoutAValidSessionID() {

        // Records null for the session id in this test, which should make doWork() return false
        // before any request reaches the client.
        new Expectations() {
            {
                mMockCPService.getValidSessionId();
                result = null;
            }
        };

        boolean workCompleted = mWorkItem.doWork();
        assertEquals(0, mMockHttpClient.mExecutionCount);
        assertFalse(workCompleted);
    }

    @Test
    public void testHandleEmptyResponseString() {
        try {
            // An empty string is not valid JSON, so handleResponseAsString() must throw
            // JSONException instead of returning.
            mWorkItem.handleResponseAsString("");
            fail("Invalid JSON successfully parsed");
        } catch (JSONException e) {
            // This exception is expected.
        }
    }

    @Test
    public void testHandleMalformedResponseString() {
        try {
            // The mismatched brackets must also surface as JSONException.
            mWorkItem.handleResponseAsString("[}");
            fail("Invalid JSON successfully parsed");
        } catch (JSONException e) {
            // This exception is expected.
        }
    }

    @Test
    public void testHandleEmptyDataArray() {

        // An empty data array still counts as OK data: handleOKData receives [] and its true
        // result comes back as consumed.
        String jsonData = "{\"data\": []}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);
            assertTrue("Work item not consumed", consumed);
            assertEquals("JSON data not same", "[]", mWorkItem.mOKData.toString());
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    @Test
    public void testHandleOKDataDontConsume() {
        // With the flag false, handleOKData returns false. assertOKDataHandled compares consumed
        // to this flag, which shows that handleResponseAsString passes handleOKData's result
        // through.
        mWorkItem.mWorkComplete = false;

        String jsonData = "{\"data\": []}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);
            assertOKDataHandled("[]", consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    @Test
    public void testHandleResponsePassesCorrectData() {

        // The whole array, including the nested objectIdentity and data objects, should reach
        // handleOKData unchanged. Both sides go through JSONArray.toString(), so whitespace
        // differences do not matter.
        String dataArray =
                "[{\"objectIdentity\": {\"line\":\"...\"}," +
                        "\"dataType\": \"Msph_Subscriber_CollaborationAssistant\"," +
                        "\"data\":{\"Field1\": \"Value1\"}}]";
        String jsonData = "{\"data\":" + dataArray + "}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);
            assertOKDataHandled(new JSONArray(dataArray).toString(), consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    @Test
    public void testEmptyErrorArray() {
        // An entry whose errors array is empty is treated as OK data, not as an error.
        String dataArray = "[{\"errors\": []}]";

        String jsonData = "{\"data\": " + dataArray + "}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);
            assertOKDataHandled(new JSONArray(dataArray).toString(), consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    @Test
    public void testOneError() {
        String jsonData = "{\"data\":[{\"errors\":[{\"type\": \"internalError\"}]}]}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);
            // A single errors entry reaches handleDataError as CPDataError.internalError and
            // counts exactly one error against the backoff.
            assertEquals("Backoff had no errors", 1, mBackoff.mNumErrors);
            assertErrorHandled(CPDataError.internalError, consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    @Test
    public void testSessionExpiryError() {
        // sessionExpired should not be consumed, should call neither callback, should leave the
        // backoff alone and should notify the service.
        String jsonData = "{\"data\":[{\"errors\":[{\"type\": \"sessionExpired\"}]}]}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);
            assertThatSessionExpiryHandlingHasTakenPlace(consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    @Test
    public void testAuthenticationFailureError() {
        // authenticationFailed is expected to be handled the same way as sessionExpired.
        String jsonData = "{\"data\":[{\"errors\":[{\"type\": \"authenticationFailed\"}]}]}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);
            assertThatSessionExpiryHandlingHasTakenPlace(consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }
    @Test
    public void testTwoErrors() {
        String jsonData = "{\"data\":[{\"errors\":[{\"type\": \"internalError\"},{\"type\": \"invalidValue\"}]}]}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);
            // With two errors, only the first type is reported: handleDataError is called once
            // with internalError, and the backoff records one error, not two.
            assertEquals("Backoff had no errors", 1, mBackoff.mNumErrors);
            assertErrorHandled(CPDataError.internalError, consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    @Test
    public void testOneUpdateError() {
        String jsonData = "{\"data\":[{\"updateErrors\":[{\"type\": \"internalError\", \"subtype\": \"Subtype1\", \"field\": \"Field1\"},]}]}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);
            // updateErrors also reach handleDataError, but unlike errors they leave the backoff
            // count at 0.
            assertEquals("Backoff had errors", 0, mBackoff.mNumErrors);
            assertErrorHandled(CPDataError.internalError, consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    @Test
    public void testTwoUpdateErrors() {
        String jsonData = "{\"data\":[{\"updateErrors\":" +
                "[{\"type\": \"internalError\", \"subtype\": \"Subtype1\", \"field\": \"Field1\"}," +
                "{\"type\": \"invalidValue\", \"subtype\": \"Subtype2\", \"field\": \"Field2\"},]}]}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);
            // As with errors, only the first update error is passed on, and the backoff still
            // records nothing.
            assertEquals("Backoff had errors", 0, mBackoff.mNumErrors);
            assertErrorHandled(CPDataError.internalError, consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    @Test
    public void testForbidden() {
        // A 403 status is expected to be treated as an expired session rather than as data or an
        // error.
        mMockHttpClient.mStatusCode = 403;

        boolean workDone = mWorkItem.doWork();
        assertThatSessionExpiryHandlingHasTakenPlace(workDone);
    }

    @Test
    public void testNotFound() {
        // 404 is expected to take the same session-expiry path as 403.
        mMockHttpClient.mStatusCode = 404;

        boolean workDone = mWorkItem.doWork();
        assertThatSessionExpiryHandlingHasTakenPlace(workDone);
    }

    /**
     * Checks the error path: the item was consumed, handleOKData was never called, and
     * handleDataError was called exactly once with the given type.
     */
    private void assertErrorHandled(CPDataError dataError, boolean consumed) {
        assertTrue("Work item not consumed", consumed);
        assertNoOKDataPassed();
        assertEquals(1, mWorkItem.mHandleDataErrorCalls);
        assertEquals(dataError, mWorkItem.mDataError);
    }

    /**
     * Checks the OK path: consumed must equal whatever mWorkComplete made handleOKData return, no
     * error was handled, and the single handleOKData call got an array that serialises to
     * expectedData.
     */
    private void assertOKDataHandled(String expectedData, boolean consumed) {
        assertEquals(mWorkItem.mWorkComplete, consumed);
        assertNoErrorHandled();
        assertEquals(1, mWorkItem.mHandleOKDataCalls);
        assertEquals(expectedData, mWorkItem.mOKData.toString());
    }

    private void assertNoErrorHandledOrOKDataParsed() {
        assertNoOKDataPassed();
        assertNoErrorHandled();
    }

    private void assertNoErrorHandled() {
        assertEquals("Data error " + mWorkItem.mDataError + " passed", 0, mWorkItem.mHandleDataErrorCalls);
    }

    private void assertNoOKDataPassed() {
        assertEquals("Data " + mWorkItem.mOKData + " passed", 0, mWorkItem.mHandleOKDataCalls);
    }

    private void failWithUnexpectedJSONException(String jsonData, JSONException jsonException) {
        fail("JSON " + jsonData + " was valid but parsing failed with exception " + jsonException);
    }

    /**
     * Shared by the sessionExpired, authenticationFailed, 403 and 404 tests. The Verifications
     * block requires at least one onSessionExpired call on the mocked service.
     */
    private void assertThatSessionExpiryHandlingHasTakenPlace(boolean consume) {
        assertEquals("Backoff had errors", 0, mBackoff.mNumErrors);
        assertFalse("Work item consumed", consume);
        assertNoErrorHandledOrOKDataParsed();

        new Verifications() {
            {
                mMockCPService.onSessionExpired();
            }
        };
    }

    /**
     * Counts onError calls and then delegates, so the inherited backoff state still changes as it
     * does in ServerBackoff.
     */
    private class MockServerBackoff extends ServerBackoff
    {
        public MockServerBackoff(int maxNumberFailureDoubles, long initialFailBackoff) {
            super(maxNumberFailureDoubles, initialFailBackoff);
        }

        private int mNumErrors = 0;


        @Override
        public synchronized void onError() {
            mNumErrors++;
            super.onError();
        }
    };
    private class MockHttpClient extends HttpClientSkeleton
    {
        private int mExecutionCount = 0;
        private int mStatusCode = 200;

        @Override
        public HttpResponse execute(HttpUriRequest request,
                                    HttpContext context) {
            // Delegates so that both execute overloads count towards mExecutionCount.
            return execute(request);
        }

        @Override
        public HttpResponse execute(HttpUriRequest request) {
            mExecutionCount++;
            return new HttpResponseSkeleton() {
                @Override
                public StatusLine getStatusLine() {
                    return new StatusLine() {

                        @Override
                        public int getStatusCode() {
                            // Read when the status line is queried, so a status a test sets before
                            // doWork() takes effect.
                            return mStatusCode;
                        }

                        @Override
                        public String getReasonPhrase() {
                            return null;
                        }

                        @Override
                        public ProtocolVersion getProtocolVersion() {
                            return null;
                        }
                    };
                }
            };
        }
    }
    /**
     * A mock implementation of WorkItem that has no actual work to do and, unless told
     * otherwise, claims that the work was completed.
     *
     */
    private class MockWorkItem extends WorkItem {

        /**
         * Returned by both handleOKData and handleResponse, so this one flag decides what the item
         * reports as consumed or complete.
         */
        private boolean mWorkComplete = true;

        private int mHandleDataErrorCalls = 0;
        private CPDataError mDataError = null;

        private int mHandleOKDataCalls = 0;
        private JSONArray mOKData = null;

        private MockWorkItem() {
            // Wires in the test's mocked service, fake client and counting backoff, with no data
            // callback and no network-error callback.
            this(null, null, mMockCPService, mMockHttpClient, mBackoff, "TestWorkItemLogger");
        }

        private MockWorkItem(CPDataCallback callBack,
                             CPOnNetworkErrorCallback networkErrorCallback,
                             InternalCommPortalService commPortalService,
                             HttpClient httpClient,
                             ServerBackoff backoff,
                             String loggerName) {
            super(callBack, networkErrorCallback, commPortalService, httpClient, backoff, loggerName);
        }

        @Override
        protected StringBuilder constructUrlFromBase(StringBuilder baseUrl) {
            // Appends a fixed path to a copy of the base URL, leaving the builder that was passed
            // in unchanged.
            return new StringBuilder(baseUrl).append("/workitem");
        }

        @Override
        protected HttpRequestBase getHttpRequester(final String url) {
            return new HttpRequestBase() {
                @Override
                public String getMethod() {
                    return url;
                }
            };
        }

        @Override
        protected void handleDataError(CPDataError errorType) {
            // Keeps a call count and the last error type, so the helpers can require a single call
            // with the expected type.
            mHandleDataErrorCalls++;
            mDataError = errorType;
        }

        @Override
        protected boolean handleOKData(JSONArray data) {
            // The count lets assertOKDataHandled require exactly one call; the array is kept for
            // comparison with the expected JSON.
            mHandleOKDataCalls++;
            mOKData = data;
            return mWorkComplete;
        }

        @Override
        protected boolean handleResponse(HttpEntity entity) {
            // Ignores the entity; with the default flag the response counts as handled.
            return mWorkComplete;
        }
    }

}
