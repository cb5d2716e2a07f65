package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.max.json.JSONArray;
import org.max.json.JSONException;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Test the abstract class WorkItem
 */
@ExtendWith(MockitoExtension.class)
public class TestWorkItem {
    /**
     * Rebuilt in setup() before every test, so the call counters and recorded data always start at
     * zero and false.
     */
    private MockWorkItem mWorkItem;

    @Mock
    CPDataCallback cpDataCallback;
    @Mock
    CPOnNetworkErrorCallback cpOnNetworkErrorCallback;
    @Mock
    InternalCommPortalService internalCommPortalService;
    @Mock
    HttpClient httpClient;
    @Mock
    ServerBackoff serverBackoff;
    @Mock
    HttpRequestBase httpRequestBase;
    @Mock
    HttpEntity httpEntity;
    @Mock
    HttpResponse httpResponse;
    @Mock
    StatusLine statusLine;
    // Note that this will mock all EntityUtils functions.

    MockedStatic<EntityUtils> entityUtilsMockedStatic;


    @BeforeEach
    public void setup() throws IOException {
        // Every EntityUtils static returns a default until stubbed; EntityUtils.toString only
        // yields JSON once mockHttpResponse() stubs it.
        entityUtilsMockedStatic = Mockito.mockStatic(EntityUtils.class);

        mWorkItem = new MockWorkItem();
    }

    @AfterEach
    public void tearDown() {
        // A static mock stays registered on its thread until closed, and opening a second one in
        // the next test on the same thread would fail.
        entityUtilsMockedStatic.close();
    }

    /**
     * Set up mocking HttpResponse parsing so that it returns the given data in the
     * HttpEntity contained in httpResponse and the given status code in
     * httpResponse. This prepares mWorkItem for using handleHttpResponse() to process
     * jsonData as if it had been returned by commportal. Specifically, this applies
     * to tests that perform parsing that is common to Comet and non-Comet requests.
     *
     * Also stubs calls to InternalCommPortalService.getUrl() since the URL needs to
     * be constructed by WorkItem before parsing non-comet response but not comet.
     *
     * @param jsonData Data to pass as a mocked return for HttpEntity parsing.
     * @param statusCode Status code to pass as a mocked return for handleHttpResponse()
     * @throws IOException if there is an error during parsing that handleHttpResponse()
     * should handle.
     */
    private void mockHttpResponse(String jsonData,
                                  int statusCode) throws IOException {
        // Lenient because strict stubbing would fail any test that leaves one of these stubs
        // unused, such as the test where no request is sent.
        Mockito.lenient().when(internalCommPortalService.getUrl()).thenReturn("https://test.comm.portal");
        // The casts select the execute(HttpUriRequest, HttpContext) overload; the verify calls
        // below must name the same overload to match.
        Mockito.lenient().when(httpClient.execute((HttpUriRequest) ArgumentMatchers.any(),
                                                  (HttpContext) ArgumentMatchers.any())).thenReturn(httpResponse);
        Mockito.lenient().when(httpResponse.getStatusLine()).thenReturn(statusLine);
        Mockito.lenient().when(httpResponse.getEntity()).thenReturn(httpEntity);
        Mockito.lenient().when(statusLine.getStatusCode()).thenReturn(statusCode);
        // Matches only this httpEntity instance, which is exactly what httpResponse.getEntity() is
        // stubbed to return.
        entityUtilsMockedStatic.when(() -> EntityUtils.toString(httpEntity))
                .thenReturn(jsonData);
    }

    /**
     * Test that WorkItem's implementation of doWork() makes a successful request once
     * a session ID is available.
     */
    @Test
    public void testThatWorkIsDoneWithValidSession() throws IOException {
        // A non-null session ID is what lets doWork() send the request.
        Mockito.when(internalCommPortalService.getValidSessionId()).thenReturn("sessionID");

        String jsonData = "{\"data\": {} }";
        mockHttpResponse(jsonData, HttpStatus.SC_OK);
        // True here because MockWorkItem.handleOKData() returns mWorkComplete, which defaults to
        // true.
        boolean workCompleted = mWorkItem.doWork();

        // Verify that a request was made
        Mockito.verify(httpClient, Mockito.times(1)).execute((HttpUriRequest) ArgumentMatchers.any(),
                                                             (HttpContext) ArgumentMatchers.any());

        // Verify that request was reported complete
        assertTrue(workCompleted);
    }

    /**
     * Test that WorkItem's implementation of doWork() makes no request without a valid
     * session ID.
     */
    @Test
    public void testThatNoWorkIsDoneWithoutAValidSessionID() throws IOException {
        // With no session ID, doWork() must return false without calling httpClient.
        Mockito.when(internalCommPortalService.getValidSessionId()).thenReturn(null);

        String jsonData = "{\"data\": {} }";
        // Stubbed anyway to show the missing session alone stops the request; lenient stubbing
        // lets the unused stubs pass.
        mockHttpResponse(jsonData, HttpStatus.SC_OK);
        boolean workCompleted = mWorkItem.doWork();

        // Verify that no request was made
        Mockito.verify(httpClient, Mockito.never()).execute((HttpUriRequest) ArgumentMatchers.any(),
                                                            (HttpContext) ArgumentMatchers.any());

        // Verify that request was reported not complete
        assertFalse(workCompleted);
    }

    /**
     * Test that empty response data cannot be parsed
     */
    @Test
    public void testHandleEmptyResponseString() {
        try {
            // An empty body must raise JSONException rather than be taken as empty data.
            mWorkItem.handleResponseAsString("");
            fail("Invalid JSON successfully parsed");
        } catch (JSONException e) {
            // Expected
        }
    }

    /**
     * Test that malformed response data cannot be parsed
     */
    @Test
    public void testHandleMalformedResponseString() {
        try {
            // Mismatched brackets must also raise JSONException.
            mWorkItem.handleResponseAsString("[}");
            fail("Invalid JSON successfully parsed");
        } catch (JSONException e) {
            // Expected
        }
    }

    /**
     * Test that a JSON string with data but no errors calls handleOKData()
     * with the data in that string.
     */
    @Test
    public void testHandleEmptyDataArray() {
        String jsonData = "{\"data\": []}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            assertTrue(consumed, "Work item not consumed");
            // An empty JSONArray prints as "[]".
            assertEquals("[]", mWorkItem.mOKData.toString(), "JSON data not same");
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    /**
     * Test that a JSON string with data but no errors calls handleOKData()
     * and does not consume the work item if handleOKData() tells it not to
     */
    @Test
    public void testHandleOKDataDontConsume() {
        // handleOKData() will now return false, so handleResponseAsString() must report the item
        // as not consumed.
        mWorkItem.mWorkComplete = false;

        String jsonData = "{\"data\": []}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            assertOKDataHandled("[]", consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    /**
     * Test that a JSON string with data is parsed into that data correctly with
     * no errors
     */
    @Test
    public void testHandleResponsePassesCorrectData() {
        String dataArray = "[{\"objectIdentity\": {\"line\":\"...\"},\"dataType\": " +
                "\"Msph_Subscriber_CollaborationAssistant\",\"data\":{\"Field1\": \"Value1\"}}]";
        String jsonData = "{\"data\":" + dataArray + "}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            // Comparing against a reparsed JSONArray removes the spacing in dataArray, e.g.
            // "dataType": "..." prints as "dataType":"...".
            assertOKDataHandled(new JSONArray(dataArray).toString(), consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    /**
     * Test that if {data: []} is returned with an empty errors array call to
     * handleOKData() is made but handleDataError() is not.
     */
    @Test
    public void testEmptyErrorArray() {
        // An errors key holding an empty array counts as no error, so the whole data array still
        // reaches handleOKData().
        String dataArray = "[{\"errors\": []}]";
        String jsonData = "{\"data\": " + dataArray + "}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            // Data still passed to handleOKData()
            assertOKDataHandled(new JSONArray(dataArray).toString(), consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    /**
     * Test that if {data: []} is returned with one item in the errors array,
     * call to handleDataError() is made with 1 CPDataError but handleOKData() is not.
     */
    @Test
    public void testOneError() {
        String jsonData = "{\"data\":[{\"errors\":[{\"type\": \"internalError\"}]}]}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            // An entry in errors is reported to ServerBackoff exactly once.
            Mockito.verify(serverBackoff, Mockito.times(1)).onError();
            assertErrorHandled(CPDataError.internalError, consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    /**
     * Test that if {data: []} is returned with a session expired error
     * call to handleDataError() is not made and correct recovery steps are taken
     */
    @Test
    public void testSessionExpiryError() {
        String jsonData = "{\"data\":[{\"errors\":[{\"type\": \"sessionExpired\"}]}]}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            assertThatSessionExpiryHandlingHasTakenPlace(consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    /**
     * Test that if {data: []} is returned with an authentication failed error
     * call to handleDataError() is not made and correct recovery steps are taken
     */
    @Test
    public void testAuthenticationFailureError() {
        String jsonData = "{\"data\":[{\"errors\":[{\"type\": \"authenticationFailed\"}]}]}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            assertThatSessionExpiryHandlingHasTakenPlace(consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    /**
     * Test that if {data: []} is returned with two items in the errors array,
     * call to handleDataError() is made with the first CPDataError but
     * handleOKData() is not.
     */
    @Test
    public void testTwoErrors() {
        // Both errors sit in one entry; only the first, internalError, must reach
        // handleDataError(), and backoff still sees a single onError().
        String jsonData = "{\"data\":[{\"errors\":[" +
                "{\"type\": \"internalError\"}," +
                "{\"type\": \"invalidValue\"}]}]}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            Mockito.verify(serverBackoff, Mockito.times(1)).onError();
            assertErrorHandled(CPDataError.internalError, consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    /**
     * Test that if {data: []} is returned with one item in the updateErrors array,
     * call to handleDataError() is made but handleOKData() is not, and no error
     * is signalled to ServerBackoff.
     */
    @Test
    public void testOneUpdateError() {
        // The array ends in a trailing comma, which the JSON parser must accept for this test to
        // reach its assertions.
        String jsonData = "{\"data\":[{\"updateErrors\":[" +
                "{\"type\": \"internalError\", \"subtype\": \"Subtype1\", " +
                "\"field\": \"Field1\"}," +
                "]}]}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            // Unlike errors, updateErrors are not reported to ServerBackoff.
            Mockito.verify(serverBackoff, Mockito.never()).onError();
            assertErrorHandled(CPDataError.internalError, consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    /**
     * Test that if {data: []} is returned with two items in the updateErrors array,
     * call to handleDataError() is made with the first CPDataError but
     * handleOKData() is not, and no error is signalled to ServerBackoff.
     */
    @Test
    public void testTwoUpdateErrors() {
        String jsonData = "{\"data\":[{\"updateErrors\":[" +
                "{\"type\": \"internalError\", \"subtype\": \"Subtype1\", " +
                "\"field\": \"Field1\"}," +
                "{\"type\": \"invalidValue\", \"subtype\": \"Subtype2\", " +
                "\"field\": \"Field2\"}," +
                "]}]}";
        try {
            boolean consumed = mWorkItem.handleResponseAsString(jsonData);

            Mockito.verify(serverBackoff, Mockito.never()).onError();
            assertErrorHandled(CPDataError.internalError, consumed);
        } catch (JSONException e) {
            failWithUnexpectedJSONException(jsonData, e);
        }
    }

    /**
     * Test that if we get a 403 and were logged in (so session isn't
     * expired) then session needs to be invalidated.
     */
    @Test
    public void testForbidden() throws IOException {
        Mockito.when(internalCommPortalService.getValidSessionId()).thenReturn("sessionID");

        String jsonData = "{\"data\": {} }";
        // A 403 while holding a session ID must trigger session expiry handling, not a data error.
        mockHttpResponse(jsonData, HttpStatus.SC_FORBIDDEN);
        boolean workDone = mWorkItem.doWork();

        assertThatSessionExpiryHandlingHasTakenPlace(workDone);
    }


    /**
     * Test that if we get a 404 then session needs to be invalidated.
     */
    @Test
    public void testNotFound() throws IOException {
        Mockito.when(internalCommPortalService.getValidSessionId()).thenReturn("sessionID");

        String jsonData = "{\"data\": {} }";
        // A 404 is handled the same way as a 403.
        mockHttpResponse(jsonData, HttpStatus.SC_NOT_FOUND);
        boolean workDone = mWorkItem.doWork();

        assertThatSessionExpiryHandlingHasTakenPlace(workDone);
    }

    /**
     * Test that if we get a 501 then no error is signalled to ServerBackoff.
     */
    @Test
    public void test501NotTreatedAsNetworkError() throws IOException {
        Mockito.when(internalCommPortalService.getValidSessionId()).thenReturn("sessionID");

        String jsonData = "{\"data\": {} }";
        mockHttpResponse(jsonData,
                         HttpStatus.SC_NOT_IMPLEMENTED);
        // A 501 maps to CPDataError.unknownDataType, and the item counts as consumed.
        boolean workDone = mWorkItem.doWork();
        // This 501 should be reported as an unknown data type, and it should
        // be treated as a success as far as ServerBackoff is concerned.
        assertErrorHandled(CPDataError.unknownDataType, workDone);
        Mockito.verify(serverBackoff, Mockito.never()).onError();
    }

    /**
     * Test that a redirect to our own CommPortal's login page, with no network error callback,
     * is retried only after backing off.
     */
    @Test
    public void testRedirectToOwnLoginBacksOff() {
        Mockito.when(internalCommPortalService.getUrl()).thenReturn("https://test.comm.portal");
        Mockito.when(httpResponse.getFirstHeader("Location")).thenReturn(
            new BasicHeader("Location", "https://test.comm.portal/login?version=9"));
        mWorkItem = new MockWorkItem(cpDataCallback, null, internalCommPortalService,
                                     httpClient, serverBackoff, "TestWorkItemLogger");

        assertFalse(mWorkItem.handleRedirect(httpResponse), "Work item consumed");
        Mockito.verify(serverBackoff).onError();
    }

    // Following methods are helper methods for this test class

    private void assertErrorHandled(CPDataError dataError, boolean consumed) {
        // Error responses always consume the item, whatever handleOKData() would have returned.
        assertTrue(consumed, "Work item not consumed");
        assertNoOKDataPassed();
        // Assert a single call to handleDataError
        assertEquals(1, mWorkItem.mHandleDataErrorCalls);
        assertEquals(dataError, mWorkItem.mDataError);
    }

    private void assertOKDataHandled(String expectedData, boolean consumed) {
        // consumed must equal whatever handleOKData() returned, which is mWorkComplete.
        assertEquals(mWorkItem.mWorkComplete, consumed);
        assertNoErrorHandled();
        // Assert a single call to handleOKData
        assertEquals(1, mWorkItem.mHandleOKDataCalls);
        assertEquals(expectedData, mWorkItem.mOKData.toString());
    }

    private void assertNoErrorHandledOrOKDataParsed() {
        assertNoOKDataPassed();
        assertNoErrorHandled();
    }

    private void assertNoErrorHandled() {
        assertEquals(0, mWorkItem.mHandleDataErrorCalls,
                     "Data error " + mWorkItem.mDataError + " passed");
    }


    private void assertNoOKDataPassed() {
        assertEquals(0, mWorkItem.mHandleOKDataCalls,
                     "Data " + mWorkItem.mOKData + " passed");
    }

    private void failWithUnexpectedJSONException(String jsonData, JSONException jsonException) {
        fail("JSON " + jsonData + " was valid but parsing failed with exception " + jsonException);
    }

    /**
     * Shared by the 403, 404, sessionExpired and authenticationFailed cases.
     */
    private void assertThatSessionExpiryHandlingHasTakenPlace(boolean consume) {
        // Should not signal an error to server backoff
        Mockito.verify(serverBackoff, Mockito.never()).onError();

        // There is some recovery needed to fix this error
        assertFalse(consume, "Work item consumed");
        // Should not try to parse errors or data.
        assertNoErrorHandledOrOKDataParsed();
        // The recovery should include running onSessionExpired
        Mockito.verify(internalCommPortalService).onSessionExpired();
    }

    /**
     * Inner rather than static so it can pass the test's mock fields to WorkItem; it records
     * handler calls instead of acting on them.
     */
    private class MockWorkItem extends WorkItem {
        // Records if work was complete
        private boolean mWorkComplete = true;

        // Records calls to handleDataError() and the CPDataError passed.
        private int mHandleDataErrorCalls = 0;
        private CPDataError mDataError = null;

        // Records calls to handleOKData() and  the data passed.
        private int mHandleOKDataCalls = 0;
        private JSONArray mOKData = null;

        private MockWorkItem() {
            // Passes the test's mocks, so WorkItem talks only to stubbed collaborators.
            this(cpDataCallback, cpOnNetworkErrorCallback, internalCommPortalService,
                 httpClient, serverBackoff, "TestWorkItemLogger");
        }

        private MockWorkItem(CPDataCallback callBack,
                             CPOnNetworkErrorCallback networkErrorCallback,
                             InternalCommPortalService commPortalService,
                             HttpClient httpClient,
                             ServerBackoff backoff,
                             String loggerName) {
            super(callBack, networkErrorCallback, commPortalService,
                  httpClient, backoff, loggerName);
        }

        @Override
        protected StringBuilder constructUrlFromBase(StringBuilder baseUrl) {
            // new StringBuilder(baseUrl) copies the base, so the caller's builder is left
            // unchanged.
            return new StringBuilder(baseUrl).append("/workitem");
        }

        @Override
        protected HttpRequestBase getHttpRequester(String url) {
            // Every URL gets the same mock request, since httpClient.execute is stubbed for any
            // request.
            return httpRequestBase;
        }

        @Override
        protected void handleDataError(CPDataError errorType) {
            mHandleDataErrorCalls++;
            mDataError = errorType;
        }

        @Override
        protected boolean handleOKData(JSONArray data) {
            mHandleOKDataCalls++;
            mOKData = data;
            // This value becomes the consumed result of handleResponseAsString().
            return mWorkComplete;
        }
    }
}
