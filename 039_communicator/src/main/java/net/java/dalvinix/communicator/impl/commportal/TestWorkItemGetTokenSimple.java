/*
 * Exercises the token-fetching work item and, through it, the shared WorkItem base: naming, URL
 * building, response parsing, error routing, redirect handling and version resolution. Most tests
 * build a real WorkTypeImpl with a null or stub HTTP client. They pass hand-written callback
 * skeletons that record what they receive into one-element arrays. The mocked service and work
 * type are stubbed leniently in setup because not every test touches them. A shared JSON fixture
 * holds an encrypted string and a plain-text object; it is used directly and as the body a stub
 * HTTP client returns.
 */
package net.java.dalvinix.communicator.impl.commportal;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestWorkItemGetTokenSimple {

    @Mock
    InternalCommPortalService commPortalService;

    @Mock
    WorkType workType;

    /**
     * A real backoff object rather than a mock, so the mocked work type's getBackoff hands out a
     * working instance.
     */
    ServerBackoff serverBackoff = new ServerBackoff("test", 1, 1000);

    @Before
    public void setup()
    {
        // lenient() keeps the runner's strict stubbing from failing tests that never call these
        // methods. Any CommPortalVersion is treated as valid.
        Mockito.lenient().when(commPortalService.isValidVersion(ArgumentMatchers.any(CommPortalVersion.class))).thenReturn(true);
        Mockito.lenient().when(workType.getBackoff()).thenReturn(serverBackoff);
    }

    @Test
    public void testWorkItemName()
    {
        // Only the name is read here, so the work type gets a null client and the callbacks and
        // service are null.
        WorkType workType = new WorkTypeImpl(null);
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(null, null,null, workType);
        Assert.assertTrue(workItemGetToken.getName().contains("GetToken"));
    }

    @Test
    public void testUrlGeneration() {
        final int validFor = 12345;
        final CPTokenGetterCallback.Capability capability = CPTokenGetterCallback.Capability.AccessionMeetingSSO;

        WorkType workType = new WorkTypeImpl(null);

        // The skeleton supplies defaults. Only validFor and capability are overridden, so the test
        // can look for exactly those values in the URL.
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
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(null, tokenCallback,null, workType);

        // An empty base is passed, so the result holds only what the work item appends. The checks
        // use contains, so parameter order and position are not tested.
        String url = workItemGetToken.constructUrlFromBase(new StringBuilder()).toString();

        Assert.assertTrue(url.contains(Integer.toString(validFor)));
        Assert.assertTrue(url.contains(capability.toString()));
    }

    @Test
    public void testCapTokenGeneration()
    {
        WorkType workType = new WorkTypeImpl(null);
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(null, new CPTokenGetterCallbackSkeleton(), null, workType);

        // includeCapTokenGeneration is called before the URL is built so that the flag is present
        // in it.
        workItemGetToken.includeCapTokenGeneration();
        String urlWithCapTokenGeneration = workItemGetToken.constructUrlFromBase(new StringBuilder()).toString();

        Assert.assertTrue(urlWithCapTokenGeneration.contains("AllowCapTokenGeneration"));
    }

    String nameInPlain = "DirectoryNumber";
    String valueInPlain = "12345";
    String tokenContentForEncrypted = "pretend this is encrypted";
    /**
     * Example: tokenContentForPlainText is {"DirectoryNumber":"12345"}. jsonHoldingToken is
     * {"token":{"Encrypted":"pretend this is encrypted","PlainText":{"DirectoryNumber":"12345"}}},
     * so PlainText is a nested object, not a string.
     */
    String tokenContentForPlainText = "{\""+nameInPlain+"\":\""+valueInPlain+"\"}";
    String jsonHoldingToken = "{\"token\":{\"Encrypted\":\""+tokenContentForEncrypted+"\""+",\"PlainText\":"+tokenContentForPlainText+"}}";

    @Test
    public void testHandleNormalResponses() throws IOException {
        // One-element arrays let the anonymous callback write results back, because captured
        // locals must be effectively final.
        String[] receivedToken = new String[1];
        Object[] receivedMap = new Object[1];
        CPTokenGetterCallback tokenGetterCallback = new CPTokenGetterCallbackSkeleton() {
            @Override
            public void onDataReceived(String cpPortalTokenEncrypted, HashMap<String, Object> tokenObjectAsMap) {
                receivedToken[0] = cpPortalTokenEncrypted;
                receivedMap[0] = tokenObjectAsMap;
            }
        };
        WorkType workType = new WorkTypeImpl(null);
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(null, tokenGetterCallback, commPortalService, workType);

        String urlForTokenWorkItem = "https://my-domain.com";
        // Only the method is asserted: the token request is a plain GET.
        HttpRequestBase requester = workItemGetToken.getHttpRequester(urlForTokenWorkItem);
        Assert.assertEquals("GET", requester.getMethod());

        HttpEntity entity = new StringEntity(jsonHoldingToken);
        Map<String, Object> map = new HashMap<>();
        map.put(nameInPlain, valueInPlain);

        // Expected: handleResponse returns true, and the callback receives the Encrypted string
        // unchanged. It also receives the PlainText object as a map equal to
        // {DirectoryNumber=12345}.
        Assert.assertTrue(workItemGetToken.handleResponse(entity));
        Assert.assertEquals(tokenContentForEncrypted, receivedToken[0]);
        Assert.assertEquals(map, receivedMap[0]);
    }

    @Test
    public void testHandleBadJSONResponses() throws IOException {
        WorkType workType = new WorkTypeImpl(null);
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(null, new CPTokenGetterCallbackSkeleton(), commPortalService, workType);
        // A null data array, an empty body and a body of 1001 spaces are each expected to be
        // reported as not handled.
        boolean handled = workItemGetToken.handleOKData(null);
        Assert.assertFalse(handled);

        handled = workItemGetToken.handleResponse(new StringEntity(""));
        Assert.assertFalse(handled);

        handled = workItemGetToken.handleResponse(new StringEntity(" ".repeat(1001)));
        Assert.assertFalse(handled);
    }

    @Test
    public void testHandleErrorResponses() throws IOException {
        CPDataError[] receivedError = new CPDataError[1];

        // The network error callback ignores its argument; only the data error callback records
        // anything.
        CPOnNetworkErrorCallback errorCallback = (error) -> {};
        CPTokenGetterCallback tokenGetterCallback = new CPTokenGetterCallbackSkeleton() {
            @Override
            public void onDataError(CPDataError cpDataError) {
                receivedError[0] = cpDataError;
            }
        };
        WorkType workType = new WorkTypeImpl(null);
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(errorCallback, tokenGetterCallback, commPortalService, workType);

        CPDataError error = CPDataError.internalError;
        // handleDataError is expected to pass the given error, here internalError, straight to the
        // callback's onDataError.
        workItemGetToken.handleDataError(error);
        Assert.assertEquals(error, receivedError[0]);

        // A local entity whose content stream always throws drives handleResponse through its
        // read-failure path. The test expects true for that case, unlike the malformed-body cases
        // above.
        class ErrorEntity extends StringEntity {
            public ErrorEntity() throws UnsupportedEncodingException {
                super("");
            }
            public InputStream getContent() throws IOException {
                throw new IOException();
            }
        }
        Assert.assertTrue(workItemGetToken.handleResponse(new ErrorEntity()));
    }

    @Test
    public void testWorkItemAPIThroughWorkItemGetToken() throws CommPortalException, FileNotFoundException, UnsupportedEncodingException, JSONException {
        // A stub client that answers every request with 200 OK and the token fixture as body,
        // building a new entity for each call.
        HttpClient httpClient = new HttpClientSkeleton(){

            @Override
            public HttpResponse execute(HttpUriRequest httpRequester) {
                return new HttpResponseSkeleton() {
                    @Override
                    public StatusLine getStatusLine() {
                        return new BasicStatusLine(new ProtocolVersion("http", 1,1 ), 200, "OK");
                    }

                    @Override
                    public HttpEntity getEntity() {
                        try {
                            return new StringEntity(jsonHoldingToken);
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                    }
                };
            }
        };

        WorkType workType = new WorkTypeImpl(httpClient);

        CPOnNetworkErrorCallback errorCallback = (error) -> {};
        CPTokenGetterCallback tokenCallback = new CPTokenGetterCallbackSkeleton();

        Map<String, String> map = new HashMap<>();
        map.put("error", "hello there");

        // The service URL and parsed URL parameters are stubbed for the base-class calls below.
        // The parsed map holds a single error entry.
        Mockito.when(commPortalService.getUrl()).thenReturn("protocol://");
        Mockito.when(commPortalService.parseUrlParameters(Mockito.anyString())).thenReturn(Collections.singletonMap("error", "hello there"));

        WorkItem workItem = new WorkItemGetToken(errorCallback, tokenCallback, commPortalService, workType);

        String name = workItem.getName();
        Assert.assertTrue(name.contains("GetToken"));

        String userAgent = workItem.getUserAgent();
        Assert.assertTrue(userAgent.contains("Accession Communicator"));

        String url = workItem.getCommPortalURL();
        Assert.assertEquals(commPortalService.getUrl(), url);

        // The requester is built but not inspected; the call only has to complete without
        // throwing.
        workItem.getHttpRequester("hello");

        CommPortalVersion version = workItem.getCommPortalVersion();
        // getConfiguredVersion is not stubbed, so the mock yields null, and the work item's
        // version must equal that value.
        Assert.assertEquals(commPortalService.getConfiguredVersion(), version);

        // A body whose data array is empty parses to a JSONArray of length zero.
        JSONArray dataArray = workItem.getJsonDataArray("{\"data\":[]}");
        Assert.assertEquals(0, dataArray.length());

        // These handlers get null or stub input, and the test only requires that none of them
        // throws.
        workItem.handleForbidden();
        workItem.handleOKData(null);
        workItem.handleSessionExpired();
        workItem.handleSocketTimeout();
        workItem.handleDataError(null);
        // The response stub's Location header is "url/component?a=0", a relative path with one
        // query parameter, which is passed to handleRedirect.
        HttpResponse response = new HttpResponseSkeleton(){
            @Override
            public Header getFirstHeader(String name) {
                return new BasicHeader("Location","url/component?a=0");
            }
        };
        workItem.handleRedirect(response);
    }

    @Test
    public void testAnActualWorkItem() throws UnsupportedEncodingException, CommPortalException {
        // A minimal local subclass of WorkItem whose overrides return null or true or do nothing.
        // This lets the base-class handleResponse, handleNetworkError and getCommPortalVersion run
        // without other subclass behaviour.
        class ConcreteWorkItem extends WorkItem {

            protected ConcreteWorkItem(
                CPDataCallback callBack,
                CPOnNetworkErrorCallback cpOnNetworkErrorCallback,
                InternalCommPortalService cpService,
                String logName,
                WorkType workType)
            {
                super(callBack, cpOnNetworkErrorCallback, cpService, logName, workType);
            }

            @Override
            protected StringBuilder constructUrlFromBase(StringBuilder baseUrl) throws CommPortalException {
                return null;
            }

            @Override
            protected HttpRequestBase getHttpRequester(String urlBase)
                throws UnsupportedEncodingException, FileNotFoundException, JSONException
            {
                return null;
            }

            @Override
            protected void handleDataError(CPDataError errorType) { }

            @Override
            protected boolean handleOKData(JSONArray data) {
                return true;
            }
        };


        WorkItem workItem = new ConcreteWorkItem(null, null, commPortalService, "test-logger", workType);
        // The body holds one data entry with an errors list and an updateErrors list carrying
        // type, subtype and field. Since handleOKData here always returns true, the test expects
        // the response to count as handled even with these error entries present.
        boolean handledResponse = workItem.handleResponse(new StringEntity("{\"data\":[{\"errors\":[{\"type\":\"internalError\"}],\"updateErrors\":[{\"type\": \"internalError\", \"subtype\": \"Subtype1\", \"field\": \"Field1\"}]}]}"));
        Assert.assertTrue(handledResponse);

        // For SERVER_UNAVAILABLE with a null network error callback, handleNetworkError is
        // expected to return false.
        boolean handledExternally = workItem.handleNetworkError(CPNetworkError.SERVER_UNAVAILABLE);
        Assert.assertFalse(handledExternally);

        final String stringVersion = "1.2.3";
        // A second instance whose callback supplies "1.2.3". The resolved version must equal a
        // CommPortalVersion built from that string, not the null configured version of the service
        // mock.
        WorkItem workItem2 = new ConcreteWorkItem(new CPDataCallback() {
            public String getSIName() {
                return null;
            }

            public void onDataError(CPDataError error) { }

            @Override
            public String getCommPortalVersion() {
                return stringVersion;
            }
        }, null, commPortalService, "test-logger", workType);


        CommPortalVersion version = workItem2.getCommPortalVersion();
        Assert.assertEquals(new CommPortalVersion(stringVersion), version);
    }
}
