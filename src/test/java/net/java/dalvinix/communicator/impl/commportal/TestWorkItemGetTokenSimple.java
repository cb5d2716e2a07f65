/*
 * Exercises WorkItemGetToken, and the abstract WorkItem it extends, mostly with real objects:
 * WorkTypeImpl built on a null or hand-written HttpClient, StringEntity bodies, and anonymous
 * callback skeletons that record what they receive in one-element arrays. It covers the item's
 * name, the URL parameters built from the validity period, the capability and the optional
 * cap-token flag, the GET requester, and the parsing of normal, empty and whitespace bodies. It
 * also covers routing an error to onDataError, calling the WorkItem API end to end, and a minimal
 * concrete WorkItem used to check the handling of an error-carrying response and reading the
 * version from a data callback.
 */
package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallbackSkeleton;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.max.json.JSONArray;
import org.max.json.JSONException;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@SuppressWarnings("SpellCheckingInspection")
@ExtendWith(MockitoExtension.class)
public class TestWorkItemGetTokenSimple {

    @Mock
    InternalCommPortalService commPortalService;

    @Mock
    WorkType workType;

    /**
     * A real backoff is returned by the mocked workType, so code that reports success or failure
     * to it runs its real logic.
     */
    ServerBackoff serverBackoff = new ServerBackoff("test",1, 1000);


    @BeforeEach
    public void  setup() {

        // Lenient because only some tests reach the version check or the backoff; any
        // CommPortalVersion is accepted as valid.
        lenient().when(commPortalService.isValidVersion(any(CommPortalVersion.class)))
            .thenReturn(true);
        lenient().when(workType.getBackoff())
            .thenReturn(serverBackoff);
    }

    @Test
    public void testWorkItemName() {
        // A null HttpClient is used because this test never sends a request.
        WorkType workType = new WorkTypeImpl(null);
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(null, null, null, workType);

        // contains is used instead of equals, so any extra text around "GetToken" in the name is
        // allowed.
        assertTrue(workItemGetToken.getName().contains("GetToken"));
    }

    @Test
    public void testUrlGeneration() {
        // These values are only checked for appearing somewhere in the built URL text.
        int validFor = 12345;
        CPTokenGetterCallback.Capability capability = CPTokenGetterCallback.Capability.CallMe;
        WorkType workType = new WorkTypeImpl(null);
        CPTokenGetterCallback tokenCallback = new CPTokenGetterCallbackSkeleton() {
            @Override
            public int getValidFor() {
                return validFor;
            }

            @Override
            public Capability getCapability() {
                return capability;
            }
        };
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(null, tokenCallback, null, workType);

        // An empty StringBuilder as the base means the result holds only what constructUrlFromBase
        // appends.
        String url = workItemGetToken.constructUrlFromBase(new StringBuilder()).toString();

        assertTrue(url.contains(Integer.toString(validFor)));
        assertTrue(url.contains(capability.toString()));
    }

    @Test
    public void testCapTokenGeneration() {
        WorkType workType = new WorkTypeImpl(null);
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(null, new CPTokenGetterCallbackSkeleton() {}, null, workType);
        // The flag has to be set before constructUrlFromBase runs for the parameter to be added.
        workItemGetToken.includeCapTokenGeneration();

        String urlWithCapTokenGeneration = workItemGetToken.constructUrlFromBase(new StringBuilder()).toString();

        assertTrue(urlWithCapTokenGeneration.contains("AllowCapTokenGeneration"));
    }

    /**
     * Shared fixture; jsonHoldingToken becomes {"token":{"Encrypted":"pretend this is
     * encrypted","PlainText":{"DirectoryNumber":"12345"}}}.
     */
    String nameInPlain = "DirectoryNumber";
    String valueInPlain = "12345";
    String tokenContentForEncrypted = "pretend this is encrypted";
    String tokenContentForPlainText = "{\"" + nameInPlain + "\":\"" + valueInPlain + "\"}";
    String jsonHoldingToken = "{\"token\":{\"Encrypted\":"
        + "\"" + tokenContentForEncrypted + "\""
        + ",\"PlainText\":"
        + tokenContentForPlainText
        + "}}";

    @Test
    public void testHandleNormalResponses() throws IOException {

        // field to capture what our callback sends to its recipients
        String[] receivedToken = new String[1];
        // Arrays are used because the anonymous class can only write to effectively final locals.
        Object[] receivedMap = new Object[1];

        CPTokenGetterCallback tokenGetterCallback = new CPTokenGetterCallbackSkeleton() {
            @Override
            public void onDataReceived(String token, HashMap<String, Object> tokenObjectAsMap)
            {
                receivedToken[0] = token;
                receivedMap[0] = tokenObjectAsMap;
            }
        };


        WorkType workType = new WorkTypeImpl(null);
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(null, tokenGetterCallback, commPortalService, workType);

        // Only the HTTP method is checked, so the URL passed in is arbitrary.
        HttpRequestBase requester = workItemGetToken.getHttpRequester("https://my-domain.com");

        assertEquals("GET", requester.getMethod());

        // send our contrived content through to the parsing and results code
        HttpEntity entity = new StringEntity(jsonHoldingToken);

        // The expected PlainText content; Map.equals compares entries, so the HashMap the callback
        // receives matches.
        Map<String,Object> map = new HashMap<>();
        map.put(nameInPlain, valueInPlain);

        // in these normal tests we will have received no errors
        assertTrue(workItemGetToken.handleResponse(entity));

        // did things happen as expected
        assertEquals(tokenContentForEncrypted, receivedToken[0]);
        assertEquals(map, receivedMap[0]);
    }

    @Test
    public void testHandleBadJSONResponses() throws IOException {

        WorkType workType = new WorkTypeImpl(null);
        WorkItemGetToken workItemGetTokenNoErrorCallback = new WorkItemGetToken(null, new CPTokenGetterCallbackSkeleton() {}, commPortalService, workType);

        // With no data array, handleOKData reports failure.
        assertFalse(workItemGetTokenNoErrorCallback.handleOKData(null));

        // these go through standard error handling
        assertFalse(workItemGetTokenNoErrorCallback.handleResponse(new StringEntity("")));

        String garbage = " ".repeat(1001);
        assertFalse(workItemGetTokenNoErrorCallback.handleResponse(new StringEntity(garbage)));
    }

    @Test
    public void testHandleErrorResponses() throws IOException {
        // One-element array so the anonymous callback can store the error it receives.
        final CPDataError[] receivedError = new CPDataError[1];
        // A no-op network callback; having one is what makes the read failure below count as
        // handled.
        CPOnNetworkErrorCallback errorCallback = cpNetworkError -> {};
        CPTokenGetterCallback tokenGetterCallback = new CPTokenGetterCallbackSkeleton() {
            @Override
            public void onDataError(CPDataError errorType)
            {
                 receivedError[0] = errorType;
            }
        };
        WorkType workType = new WorkTypeImpl(null);
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(errorCallback, tokenGetterCallback, commPortalService, workType);

        CPDataError error = CPDataError.internalError;
        // handleDataError is expected to pass the same error object on to the token callback's
        // onDataError.
        workItemGetToken.handleDataError(error);
        assertEquals(error, receivedError[0]);

        // A local entity whose getContent always throws, so reading the body fails whatever the
        // content.
        class ErrorEntity extends StringEntity {

            public ErrorEntity() throws UnsupportedEncodingException {
                super("");
            }

            @Override
            public InputStream getContent() throws IOException
            {
                throw new IOException();
            }
        }

        // will definitely create an error
        assertTrue(workItemGetToken.handleResponse(new ErrorEntity()));
    }

    @Test
    public void testWorkItemAPIThroughWorkItemGetToken() throws CommPortalException, FileNotFoundException, UnsupportedEncodingException, JSONException {
        // A stub client that answers every request with 200 OK and jsonHoldingToken; only the
        // methods overridden here are defined by this test.
        HttpClient httpClient = new HttpClientSkeleton() {
            @Override
            public HttpResponse execute(HttpUriRequest request) {
                return new HttpResponseSkeleton() {
                    @Override
                    public StatusLine getStatusLine() {
                        return new BasicStatusLine(
                                new ProtocolVersion("http", 1, 1),
                                200,
                                "OK");
                    }

                    @Override
                    public HttpEntity getEntity() {
                        try {
                            return new StringEntity(jsonHoldingToken);
                        } catch (UnsupportedEncodingException e) {
                            // StringEntity's constructor declares a checked exception that
                            // getEntity cannot throw, so it is wrapped.
                            throw new RuntimeException(e);
                        }
                    }
                };
            }
        };

        WorkType workType = new WorkTypeImpl(httpClient);

        CPOnNetworkErrorCallback errorCallback = cpNetworkError -> {};
        CPTokenGetterCallback tokenCallback = new CPTokenGetterCallbackSkeleton();

        Map<String, String> map = new HashMap<>();
        map.put("error", "hello there");
        // Both stubs are strict, so the calls exercised below must reach getUrl and
        // parseUrlParameters or the test fails.
        when(commPortalService.getUrl()).thenReturn("protocol://");
        when(commPortalService.parseUrlParameters(anyString()))
            .thenReturn(Collections.singletonMap("error", "hello there"));
        WorkItem workItem = new WorkItemGetToken(errorCallback, tokenCallback, commPortalService, workType);
        String name = workItem.getName();
        assertTrue(name.contains("GetToken"));

        String userAgent = workItem.getUserAgent();
        assertTrue(userAgent.contains("Accession Communicator"));

        String url = workItem.getCommPortalURL();
        assertEquals(commPortalService.getUrl(), url);

        workItem.getHttpRequester("hello");

        CommPortalVersion version = workItem.getCommPortalVersion();
        // getConfiguredVersion is not stubbed, so the mock returns null, and the item's version is
        // expected to match that.
        assertEquals(commPortalService.getConfiguredVersion(), version);

        // getJSONDataArray
        JSONArray dataArray = workItem.getJsonDataArray("{\"data\":[]}");
        // {"data":[]} yields the empty "data" array, so its length is 0.
        assertEquals(0, dataArray.length());

        // These calls have no assertions; the test passes as long as none of them throws.
        workItem.handleForbidden();
        workItem.handleOKData(null);
        workItem.handleSessionExpired();
        workItem.handleSocketTimeout();
        workItem.handleDataError(null);

        // Returns a Location header for any header name, so handleRedirect always sees
        // "url/component?a=0".
        HttpResponse response = new HttpResponseSkeleton() {
            @Override
            public Header getFirstHeader(String name)
            {
                return new BasicHeader("Location", "url/component?a=0");
            }
        };
        workItem.handleRedirect(response);

    }

    @Test
    public void testAnActualWorkItem() throws UnsupportedEncodingException, CommPortalException {

        // Minimal overrides, so only WorkItem's own response handling and version logic are
        // exercised.
        class ConcreteWorkItem extends WorkItem {

            protected ConcreteWorkItem(CPDataCallback callBack, CPOnNetworkErrorCallback networkErrorCallback, InternalCommPortalService commPortalService, String loggerName, WorkType workType) {
                super(callBack, networkErrorCallback, commPortalService, loggerName, workType);
            }

            @Override
            protected StringBuilder constructUrlFromBase(StringBuilder builder) throws CommPortalException {
                return null;
            }

            @Override
            protected HttpRequestBase getHttpRequester(String urlPath) throws UnsupportedEncodingException, FileNotFoundException, JSONException {
                return null;
            }

            @Override
            protected void handleDataError(CPDataError error) {

            }

            @Override
            protected boolean handleOKData(JSONArray jsonDataArray)
            {
                return true;
            }
        }

        // Built with null data and network-error callbacks.
        WorkItem workItem = new ConcreteWorkItem(null,
            null,
            commPortalService,
            "test-logger",
            workType);

        // in-line the handleData methods
        boolean handledResponse = workItem.handleResponse(new StringEntity(
            "{\"data\":[" +
                "{\"errors\":[" +
                    "{\"type\":\"internalError\"}" +  // TODO should error message be grabbed here?
                "],\"updateErrors\":[" +
                "{\"type\": \"internalError\", \"subtype\": \"Subtype1\", \"field\": \"Field1\"}]}" +
            "]}")
        );
        // The body's single data entry holds errors and updateErrors arrays of type internalError,
        // and the response is expected to count as handled.
        assertTrue(handledResponse);

        // no network callback is set, so the error is not handled externally
        boolean handledExternally = workItem.handleNetworkError(CPNetworkError.SERVER_UNAVAILABLE);
        assertFalse(handledExternally);

        // version test
        String stringVersion = "1.2.3";

        // A data callback that supplies "1.2.3" as its version.
        WorkItem workItem2 = new ConcreteWorkItem(new CPDataCallback() {
                public String getSIName() {
                    return null;
                }

                public void onDataError(CPDataError errorType) {

                }

                @Override
                public String getCommPortalVersion() {
                    return stringVersion;
                }
            },
            null,
            commPortalService,
            "test-logger",
            workType);

        CommPortalVersion version = workItem2.getCommPortalVersion();
        // Relies on CommPortalVersion equality between two objects built from the same string.
        assertEquals(new CommPortalVersion(stringVersion), version);
    }
}
