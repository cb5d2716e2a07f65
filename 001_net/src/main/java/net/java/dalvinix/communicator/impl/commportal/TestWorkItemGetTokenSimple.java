/*
 * Unit tests for WorkItemGetToken and the WorkItem base class, run with JUnit and JMockit against
 * a mocked InternalCommPortalService. Each test builds a WorkItemGetToken from a WorkTypeImpl and
 * a CPTokenGetterCallbackSkeleton subclass, feeds it URLs, entities or errors, and checks the
 * return values or what its callbacks received. Callbacks record their data in single-element
 * arrays that the test reads after the call. The JSON string fields are shared by the parsing test
 * and the stub HTTP client. setup runs before every test and records that any version check on the
 * mock succeeds.
 */
package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mockit.Expectations;
import mockit.Mocked;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallback.Capability;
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
import org.junit.Before;
import org.junit.Test;

public class TestWorkItemGetTokenSimple
{
    /**
     * JMockit injects a fresh mock here for each test, and each call on it returns what the active
     * expectations record.
     */
    @Mocked
    InternalCommPortalService commPortalService;


    @Before
    public void setup()
    {
        // Recorded before every test so that any CommPortalVersion check made by the code under
        // test passes.
        new Expectations()
        {
            {
                //every time we try to create a version, it will be valid
                commPortalService.isValidVersion((CommPortalVersion)any);
                result = true;
                // Expectations blocks require at least one call by default, so without this, tests
                // that never check a version would fail.
                minTimes = 0;   //can be called any number of times >= 0
            }
        };
    }


    @Test
    public void testWorkItemName()
    {
        WorkType workType = new WorkTypeImpl(null);
        // Null callbacks and service: the assertion only needs getName.
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(null, null, null, workType);
        assertTrue(workItemGetToken.getName().contains("GetToken"));
    }

    @Test
    public void testUrlGeneration()
    {
        //these need to be constants to enable the use of them inside CPTokenGetterCallback.
        final int validFor = 12345;
        final Capability capability = Capability.AccessionMeetingSSO;

        WorkType workType = new WorkTypeImpl(null);
        // Overrides only the two values the test then searches for in the generated URL.
        CPTokenGetterCallback tokenCallback = new CPTokenGetterCallbackSkeleton()
        {
            @Override
            public int getValidFor()
            {
                return validFor;
            }

            @Override
            public Capability getCapability()
            {
                return capability;
            }
        };


        WorkItemGetToken workItemGetToken = new WorkItemGetToken(null, tokenCallback, null, workType);
        // An empty base builder means the string holds only what constructUrlFromBase appends,
        // e.g. it must contain "12345".
        String url = workItemGetToken.constructUrlFromBase(new StringBuilder()).toString();
        assertTrue(url.contains(Integer.toString(validFor)));
        assertTrue(url.contains(capability.toString()));

    }

    @Test
    public void testCapTokenGeneration()
    {
        WorkType workType = new WorkTypeImpl(null);
        CPTokenGetterCallback tokenCallback = new CPTokenGetterCallbackSkeleton() {};
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(null, tokenCallback, null, workType);

        // Must come before constructUrlFromBase, or the flag cannot show up in the URL built
        // below.
        workItemGetToken.includeCapTokenGeneration();
        String urlWithCapTokenGeneration = workItemGetToken.constructUrlFromBase(new StringBuilder()).toString();
        assertTrue(urlWithCapTokenGeneration.contains("AllowCapTokenGeneration"));

    }


    String nameInPlain = "DirectoryNumber";
    String valueInPlain = "12345";

    String tokenContentForEncrypted = "pretend this is encrypted";
    String tokenContentForPlainText =
            "{\""+nameInPlain+"\":\""+
            valueInPlain+
            "\"}";
    /**
     * Put together, this reads {"token":{"Encrypted":"pretend this is
     * encrypted","PlainText":{"DirectoryNumber":"12345"}}}, and the normal-response test expects
     * the Encrypted string and a one-entry map as the two callback arguments.
     */
    String jsonHoldingToken = "{\"token\":{\"Encrypted\":\""+
            tokenContentForEncrypted+
            "\",\"PlainText\":"+
            tokenContentForPlainText+
            "}}";


    @Test
    public void testHandleNormalResponses() throws IOException
    {
        //single-element arrays capture the data from the callback, since captured locals
        //can't be reassigned inside it
        final String[] receivedToken = new String[1];
        // Typed Object so assertEquals compares it with the expected map through Map.equals.
        final Object[] receivedMap = new Object[1];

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
        HttpRequestBase requester = workItemGetToken.getHttpRequester("https://my-domain.com");
        assertEquals("GET",  requester.getMethod());


        HttpEntity entity = new StringEntity(jsonHoldingToken);
        // HashMap equality compares entries, so this fresh map {DirectoryNumber=12345} matches the
        // parsed PlainText object.
        Map<String, Object> map = new HashMap<>();
        map.put(nameInPlain, valueInPlain);


        // Parsing happens synchronously, so the callback has already filled both arrays when this
        // returns.
        assertTrue(workItemGetToken.handleResponse(entity));

        assertEquals(tokenContentForEncrypted, receivedToken[0]);
        assertEquals(map,                      receivedMap[0]);

    }


    @Test
    public void testHandleBadJSONResponses() throws IOException
    {
        WorkType workType = new WorkTypeImpl(null);
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(null, new CPTokenGetterCallbackSkeleton() {}, commPortalService, workType);

        // A null data array must be refused rather than throw.
        boolean handled = workItemGetToken.handleOKData(null);
        assertFalse(handled);

        handled = workItemGetToken.handleResponse(new StringEntity(""));
        assertFalse(handled);


        // A body of 1001 spaces holds no JSON and must also be refused.
        handled = workItemGetToken.handleResponse(new StringEntity(" ".repeat(1001)));
        assertFalse(handled);

    }


    @Test
    public void testHandleErrorResponses() throws IOException
    {
        final CPDataError[] receivedError = new CPDataError[1];

        // A no-op, because this test only watches data errors.
        CPOnNetworkErrorCallback errorCallback = (error) -> {};



        CPTokenGetterCallback tokenGetterCallback = new CPTokenGetterCallbackSkeleton() {
            @Override
            public void onDataError(CPDataError error)
            {
                receivedError[0] = error;
            }
        };

        WorkType workType = new WorkTypeImpl(null);
        WorkItemGetToken workItemGetToken = new WorkItemGetToken(errorCallback, tokenGetterCallback, commPortalService, workType);

        CPDataError error = CPDataError.internalError;
        // The error is expected to reach the token callback's onDataError unchanged.
        workItemGetToken.handleDataError(error);
        assertEquals(error, receivedError[0]);


        //an entity whose content can't be read
        class ErrorEntity extends StringEntity
        {
            /**
             * Empty content. Only the overridden getContent matters.
             */
            public ErrorEntity() throws UnsupportedEncodingException
            {
                super("");
            }

            @Override
            public InputStream getContent() throws IOException
            {
                throw new IOException();
            }
        }
        // The assertion requires a read failure to count as handled (true), not as unhandled.
        assertTrue(workItemGetToken.handleResponse(new ErrorEntity()));
    }

    //check that the WorkItem methods don't fail, even when called with null, via WorkItemGetToken
    @Test
    public void testWorkItemAPIThroughWorkItemGetToken() throws
            CommPortalException, FileNotFoundException, UnsupportedEncodingException, JSONException
    {
        // Every execute call returns a 200 OK whose entity is jsonHoldingToken, so any request
        // sent through this WorkTypeImpl gets a token body.
        HttpClient httpClient = new HttpClientSkeleton()
        {
            @Override
            public HttpResponse execute(HttpUriRequest request)
            {
                return new HttpResponseSkeleton()
                {
                    @Override
                    public StatusLine getStatusLine()
                    {
                        return new BasicStatusLine(
                                new ProtocolVersion("http", 1, 1),
                                200,
                                "OK");
                    }
                    @Override
                    public HttpEntity getEntity()
                    {
                        try
                        {
                            return new StringEntity(jsonHoldingToken);
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            // The StringEntity constructor declares a checked exception that
                            // getEntity cannot throw, so it is wrapped.
                            throw new RuntimeException(e);
                        }
                    }
                };
            }
        };

        WorkType workType = new WorkTypeImpl(httpClient);
        CPOnNetworkErrorCallback errorCallback = (error) -> {};
        // No overrides: callbacks fall through to the skeleton's default methods.
        CPTokenGetterCallback tokenCallback = new CPTokenGetterCallbackSkeleton();
        final Map<String, String> map = new HashMap<>();
        map.put("error", "hello there");

        //we need to use the calls at least once for mocked methods
        new Expectations()
        {
            {
                commPortalService.getUrl();
                result = "protocol://";

                commPortalService.parseUrlParameters(anyString);
                // Any string argument yields the single pair error=hello there.
                result = Collections.singletonMap("error", "hello there");
            }
        };

        // Typed as WorkItem so each call below goes through the base class API.
        WorkItem workItem = new WorkItemGetToken(errorCallback, tokenCallback, commPortalService, workType);
        String name = workItem.getName();
        assertTrue(name.contains("GetToken"));

        String userAgent = workItem.getUserAgent();
        assertTrue(userAgent.contains("Accession Communicator"));

        String url = workItem.getCommPortalURL();
        assertEquals(commPortalService.getUrl(), url);

        workItem.getHttpRequester("hello");

        CommPortalVersion version = workItem.getCommPortalVersion();
        // getConfiguredVersion has no recorded result, so both sides use whatever the mock returns
        // for it.
        assertEquals(commPortalService.getConfiguredVersion(), version);

        // {"data":[]} must give an empty array, length 0.
        JSONArray dataArray = workItem.getJsonDataArray("{\"data\":[]}");
        assertEquals(0, dataArray.length());

        // These calls have no assertions. The test passes as long as none of them throws on null
        // or empty input.
        workItem.handleForbidden();
        workItem.handleOKData(null);
        workItem.handleSessionExpired();
        workItem.handleSocketTimeout();
        workItem.handleDataError(null);

        workItem.handleNetworkErrorInternally(null);

        // Returns the same Location header, "url/component?a=0", whatever header name is asked
        // for.
        HttpResponse response = new HttpResponseSkeleton()
        {
            @Override
            public Header getFirstHeader(String name)
            {
                return new BasicHeader("Location", "url/component?a=0");
            }
        };

        workItem.handleRedirect(response);
    }

    @Test
    public void testAnActualWorkItem() throws UnsupportedEncodingException, CommPortalException
    {
        // Minimal subclass: handleOKData always succeeds and the other hooks return null or do
        // nothing, so the results reflect the base class logic.
        class ConcreteWorkItem extends WorkItem
        {
            protected ConcreteWorkItem(CPDataCallback callBack, CPOnNetworkErrorCallback networkErrorCallback,
                                       InternalCommPortalService commPortalService, HttpClient httpClient,
                                       ServerBackoff backoff, String loggerName)
            {
                super(callBack, networkErrorCallback, commPortalService, httpClient, backoff, loggerName);
            }

            @Override
            protected StringBuilder constructUrlFromBase(StringBuilder builder) throws CommPortalException
            {
                return null;
            }

            @Override
            protected boolean handleOKData(JSONArray dataArray)
            {
                return true;
            }

            @Override
            protected void handleDataError(CPDataError errorType)
            {
            }

            @Override
            protected HttpRequestBase getHttpRequester(String url) throws
                    UnsupportedEncodingException, FileNotFoundException, JSONException
            {
                return null;
            }
        }

        //test that returns true when we give it a proper response:
        WorkItem workItem = new ConcreteWorkItem(null, null, commPortalService, null, new ServerBackoff(1, 1000), null);
        // One data element carries an errors entry and an updateErrors entry, both of type
        // internalError, with subtype and field set. The whole response must still be reported as
        // handled.
        boolean handledResponse = workItem.handleResponse(new StringEntity("{\"data\":[{" +
                "\"errors\":[{\"type\":\"internalError\"}]," +
                "\"updateErrors\":[{" +
                "\"type\": \"internalError\"," +
                "\"subtype\": \"Subtype1\"," +
                "\"field\": \"Field1\"" +
                "}]" +
                "}]}"));
        assertTrue(handledResponse);


        // With a null network-error callback, SERVER_UNAVAILABLE must not be reported as handled
        // externally.
        boolean handledExternally = workItem.handleNetworkError(CPNetworkError.SERVER_UNAVAILABLE);
        assertFalse(handledExternally);


        final String stringVersion = "1.2.3";
        //test it can get the correct dummy version:
        WorkItem workItem2 = new ConcreteWorkItem(
                new CPDataCallback()
                {
                    // Only getCommPortalVersion returns a value. The other members are inert.
                    @Override
                    public String getSIName()  {  return null;  }
                    @Override
                    public String getCommPortalVersion()
                    {
                        return stringVersion;
                    }
                    @Override
                    public void onDataError(CPDataError error) {}
                },
                null, commPortalService, null, null, null);

        CommPortalVersion version = workItem2.getCommPortalVersion();
        // The version is expected to be built from the callback's "1.2.3" and to equal a
        // CommPortalVersion parsed from the same string.
        assertEquals(new CommPortalVersion(stringVersion), version);
    }

}
