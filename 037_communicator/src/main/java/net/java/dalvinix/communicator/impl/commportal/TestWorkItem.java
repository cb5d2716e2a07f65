/*
 * Tests WorkItem's request and response handling against mocks. The mocks are an HTTP client that
 * counts execute calls and returns a settable status code, a service giving a session ID and URL
 * and counting session-expiry notices, a backoff counting onError calls, and a work item subclass
 * recording what handleOKData and handleDataError receive. The doWork tests check that a request
 * is sent only with a session ID, and that 403 and 404 statuses trigger session-expiry handling.
 * The handleResponseAsString tests feed JSON strings and check whether the response is consumed,
 * what reached the item, and how many backoff errors were counted. JUnit 3 builds a new instance
 * per test method, so each test starts with fresh mocks.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import junit.framework.TestCase;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;

public class TestWorkItem extends TestCase
{
    /**
     * Field initializers run in textual order, and mWorkItem's constructor reads the three mocks
     * above it, so it must stay declared last.
     */
    private MockHttpClient    mMockHttpClient = new MockHttpClient();
    private MockCommPortalService mMockCPService = new MockCommPortalService();
    private MockCommPortalBackoff mBackoff = new MockCommPortalBackoff();
    private MockWorkItem      mWorkItem = new MockWorkItem();

    public void testThatWorkIsDoneWithValidSession()
    {
        boolean workCompleted = mWorkItem.doWork();

        assertEquals (1, mMockHttpClient.mExecutionCount);
        assertTrue(workCompleted);
    }

    public void testThatNoWorkIsDoneWithoutAValidSessionID()
    {
        // Without a session ID, the test expects no request to be executed and doWork to return
        // false.
        mMockCPService.mSessionId = null;

        boolean workCompleted = mWorkItem.doWork();

        assertEquals (0, mMockHttpClient.mExecutionCount);
        assertFalse(workCompleted);
    }

    public void testHandleEmptyResponseString()
    {
        try
        {
            // An empty string is not valid JSON, so a JSONException is expected.
            mWorkItem.handleResponseAsString("");
            fail("Invalid JSON successfully parsed");
        }
        catch (JSONException e)
        { /* Success */ }
    }

    public void testHandleMalformedResponseString()
    {
        try
        {
            mWorkItem.handleResponseAsString("[}");
            fail("Invalid JSON successfully parsed");
        }
        catch (JSONException e)
        { /* Success */ }
    }

    public void testHandleEmptyDataArray()
    {
        // Even an empty data array goes to handleOKData, and the item is consumed because
        // mWorkComplete defaults to true.
        String jsonData = "{\"data\": []}";
        try
        {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            assertTrue("Work item not consumed", consumed);
            assertEquals("JSON data not same", "[]", mWorkItem.mOKData.toString());
        } catch (JSONException e)
        {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    public void testHandleOKDataDontConsume()
    {
        // The consumed result should follow handleOKData's return value, so false here must come
        // back as false.
        mWorkItem.mWorkComplete = false;
        String jsonData = "{\"data\": []}";
        try
        {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            assertOKDataHandled("[]", consumed);
        }
        catch (JSONException e)
        {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    public void testHandleResponsePassesCorrectData()
    {
        // The expected value is round-tripped through new JSONArray(...).toString(), so the
        // comparison uses the parser's formatting rather than this literal's spacing.
        String dataArray = "[{"
                         + "\"objectIdentity\": {"
                         +                       "\"line\":\"...\""
                         +                      "},"
                         +  "\"dataType\": \"Msph_Subscriber_CollaborationAssistant\","
                         +  "\"data\":{"
                               +             "\"Field1\": \"Value1\""
                               +            "}"
                         +"}]";
        String jsonData = "{\"data\":" + dataArray + "}";
        try
        {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            assertOKDataHandled(new JSONArray(dataArray).toString(), consumed);
        }
        catch (JSONException e)
        {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    public void testEmptyErrorArray()
    {
        // An element with an empty errors array counts as OK data, and the whole array is passed
        // through unchanged.
        String dataArray = "[{\"errors\": []}]";
        String jsonData = "{\"data\": " + dataArray + "}";
        try
        {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);
            assertOKDataHandled(new JSONArray(dataArray).toString(), consumed);
        }
        catch (JSONException e)
        {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    public void testOneError()
    {
        String jsonData = "{\"data\":[{"
                            +           "\"errors\":[{\"type\": \"internalError\"}]"
                            +         "}"
                          +"]}";
        try
        {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            // An error in the errors array is counted once against the backoff.
            assertEquals("Backoff had no errors", 1, mBackoff.mNumErrors);
            assertErrorHandled(CPDataError.internalError, consumed);
        }
        catch (JSONException e)
        {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    public void testSessionExpiryError()
    {
        String jsonData = "{\"data\":[{"
                          +           "\"errors\":[{\"type\": \"sessionExpired\"}]"
                          +         "}"
                        +"]}";
        try
        {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            // sessionExpired skips handleDataError, leaves the item unconsumed and sends one
            // expiry notice without touching the backoff.
            assertThatSessionExpiryHandlingHasTakenPlace(consumed);
        }
        catch (JSONException e)
        {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    public void testAuthenticationFailureError()
    {
        String jsonData = "{\"data\":[{"
                        +          "\"errors\":[{\"type\": \"authenticationFailed\"}]"
                        +          "}"
                        +"]}";

        try
        {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            // authenticationFailed is expected to follow the same session-expiry path as
            // sessionExpired.
            assertThatSessionExpiryHandlingHasTakenPlace(consumed);
        }
        catch (JSONException e)
        {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    public void testTwoErrors()
    {
        String jsonData = "{\"data\":[{"
                            +          "\"errors\":[{\"type\": \"internalError\"},"
                            +                     "{\"type\": \"invalidValue\"}]"
                            +                   "}"
                        +"]}";
        try
        {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            // With two errors, only one backoff error is counted and only the first type,
            // internalError, reaches handleDataError.
            assertEquals("Backoff had no errors", 1, mBackoff.mNumErrors);
            assertErrorHandled(CPDataError.internalError, consumed);

        }
        catch (JSONException e)
        {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    public void testOneUpdateError()
    {
        String jsonData = "{\"data\":[{"
                            +          "\"updateErrors\":[{\"type\": \"internalError\","
                            +                            " \"subtype\": \"Subtype1\","
                            +                            " \"field\": \"Field1\"},"
                            +                           "]"
                            +          "}"
                        +"]}";
        try
        {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            // Entries in updateErrors are reported through handleDataError but, unlike errors, add
            // nothing to the backoff.
            assertEquals("Backoff had errors", 0, mBackoff.mNumErrors);
            assertErrorHandled(CPDataError.internalError, consumed);
        }
        catch (JSONException e)
        {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    public void testTwoUpdateErrors()
    {
        String jsonData = "{\"data\":[{"
                            +          "\"updateErrors\":[{\"type\": \"internalError\","
                            +                            " \"subtype\": \"Subtype1\","
                            +                            " \"field\": \"Field1\"},"
                            +                           "{\"type\": \"invalidValue\","
                            +                            " \"subtype\": \"Subtype2\","
                            +                            " \"field\": \"Field2\"},"
                            +                           "]"
                            +          "}"
                        +"]}";
        try
        {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            assertEquals("Backoff had errors", 0, mBackoff.mNumErrors);
            // With two update errors, only the first is reported, exactly once.
            assertErrorHandled(CPDataError.internalError, consumed);

        }
        catch (JSONException e)
        {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    public void testForbidden()
    {
        // A 403 status is expected to be treated as session expiry rather than as a data error.
        mMockHttpClient.mStatusCode = 403;
        boolean workDone = mWorkItem.doWork();
        assertThatSessionExpiryHandlingHasTakenPlace(workDone);
    }


    public void testNotFound()
    {
        // A 404 status is expected to go down the same session-expiry path.
        mMockHttpClient.mStatusCode = 404;
        boolean workDone = mWorkItem.doWork();
        assertThatSessionExpiryHandlingHasTakenPlace(workDone);
    }

    /**
     * Requires the item to be consumed, no OK data, and exactly one handleDataError call carrying
     * the given type.
     */
    private void assertErrorHandled(CPDataError dataError, boolean consumed)
    {
        assertTrue ("Work item not consumed", consumed);
        assertNoOKDataPassed();
        assertEquals (1, mWorkItem.mHandleDataErrorCalls);
        assertEquals (dataError, mWorkItem.mDataError);
    }

    /**
     * consumed must equal mWorkComplete, which is what the mock's handleOKData returns.
     */
    private void assertOKDataHandled(String expectedData, boolean consumed)
    {
        assertEquals(mWorkItem.mWorkComplete, consumed);

        assertNoErrorHandled();
        assertEquals (1, mWorkItem.mHandleOKDataCalls);
        assertEquals (expectedData, mWorkItem.mOKData.toString());
    }

    private void assertNoErrorHandledOrOKDataParsed()
    {
        assertNoOKDataPassed();
        assertNoErrorHandled();
    }

    private void assertNoErrorHandled()
    {
        assertEquals ("Data error " + mWorkItem.mDataError + " passed", 0, mWorkItem.mHandleDataErrorCalls);
    }

    private void assertNoOKDataPassed()
    {
        assertEquals ("Data " + mWorkItem.mOKData + " passed", 0, mWorkItem.mHandleOKDataCalls);
    }

    /**
     * The status line reads mStatusCode when it is queried, so a test can set the code before
     * doWork; the request argument is ignored and only counted.
     */
    private class MockHttpClient extends HttpClientSkeleton
    {
        private int mExecutionCount = 0;
        private int mStatusCode = 200;
        @Override
        public HttpResponse execute(HttpUriRequest arg0) throws  IOException, ClientProtocolException
        {
            mExecutionCount++;
            return new HttpResponseSkeleton()
            {
                public StatusLine getStatusLine()
                {
                     return new StatusLine()
                     {
                        public int getStatusCode()
                        {
                            return mStatusCode;
                        }

                        public String getReasonPhrase() {
                            return null;
                        }

                         public ProtocolVersion getProtocolVersion() {
                             return null;
                         }
                    };
                 }
            };
        }
    }

    /**
     * Session ID and URL are fixed test values, and a test can clear the session ID to simulate
     * having no session.
     */
    private class MockCommPortalService extends InternalCommPortalServiceSkeleton
    {
        private String mSessionId = "DUMMY_TEST_SESSION_ID";
        private String mUrl = "DUMMY_TEST_URL";
        private int mSessionExpiryNotifications = 0;

        @Override
        public String getValidSessionId()
        {
            return mSessionId;
        }

        @Override
        public String getUrl()
        {
            return mUrl;
        }

        @Override
        public void onSessionExpired()
        {
            mSessionExpiryNotifications++;
        }

    }

    /**
     * Counts each error and then calls the real onError, so the superclass backoff state still
     * changes.
     */
    private class MockCommPortalBackoff extends CommPortalBackoff
    {
        private int mNumErrors = 0;

        MockCommPortalBackoff()
        {
            super(null);
        }

        @Override
        synchronized void onError()
        {
            mNumErrors++;
            super.onError();
        }
    }

    /**
     * Each handler records its call count and last argument, and returns mWorkComplete so tests
     * can choose the consumed result.
     */
    private class MockWorkItem extends WorkItem
    {
        private boolean mWorkComplete = true;

        private int mHandleDataErrorCalls = 0;
        private CPDataError mDataError = null;

        private int mHandleOKDataCalls = 0;
        private JSONArray mOKData = null;

        /**
         * Wires in the test's mocks and passes null for both the data callback and the
         * network-error callback.
         */
        private MockWorkItem()
        {
            this(null,
                 null,
                 mMockCPService,
                 mMockHttpClient,
                 mBackoff,
                 "TestWorkItemLogger");
        }

        private MockWorkItem(CPDataCallback callBack,
                             CPOnNetworkErrorCallback networkErrorCallback,
                             InternalCommPortalService commPortalService,
                             HttpClient httpClient,
                             CommPortalBackoff backoff,
                             String loggerName)
        {
            super(callBack, networkErrorCallback, commPortalService, httpClient, backoff, loggerName);
        }

        @Override
        protected boolean handleResponse(HttpEntity response)
        {
            return mWorkComplete;
        }

        @Override
        protected void handleDataError(CPDataError errorType)
        {
            mHandleDataErrorCalls++;
            this.mDataError = errorType;
        }

        @Override
        protected boolean handleOKData(JSONArray data)
        {
            mHandleOKDataCalls++;
            this.mOKData = data;
            return mWorkComplete;
        }

        @Override
        protected StringBuilder constructUrlFromBase(StringBuilder baseUrl) throws CommPortalException
        {
            // Copies the base builder before appending, so the caller's builder is left unchanged.
            return new StringBuilder(baseUrl).append("/workitem");
        }

        @Override
        @SuppressWarnings("deprecation")
        protected HttpRequestBase getHttpRequester(String url) throws UnsupportedEncodingException,
                                                       FileNotFoundException,
                                                       JSONException
        {
            // Returns a bare request whose getMethod gives back the URL; the mock client never
            // inspects it.
            return new HttpRequestBase()
                   {
                       public String getMethod()
                       {
                           return url;
                       }
                   };
        }
    }

    private void failWithUnexpectedJSONException(
            String jsonData,
            JSONException e)
    {
        fail ("JSON " + jsonData + " was valid but parsing failed with exception " + e);
    }

    /**
     * Session-expiry handling means no backoff error, an unconsumed item, no data or error handler
     * calls, and exactly one expiry notice.
     */
    private void assertThatSessionExpiryHandlingHasTakenPlace(boolean consume)
    {
        assertEquals ("Backoff had errors", 0, mBackoff.mNumErrors);
        assertFalse("Work item consumed", consume);
        assertNoErrorHandledOrOKDataParsed();
        assertEquals ("Incorrect number of session expiry notifications", 1, mMockCPService.mSessionExpiryNotifications);
    }
}
