/*
 * Checks that RequestHandler.execute passes HttpClient an HttpContext whose cookie-store attribute
 * is the static CommPortalServiceImpl.sCookieStore instance. The HTTP client and request are
 * JMockit mocks, and the handler is an anonymous subclass whose response callbacks just return
 * true.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.io.IOException;

import mockit.Mocked;
import mockit.Verifications;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestRequestHandler {

    RequestHandler mRequestHandler;

    @Mocked
    HttpClient mHttpClient;

    @Mocked
    HttpUriRequest mUriRequest;

    @Mocked
    CookieStore mCookieStore;

    @Before
    public void setup() throws IOException {
        // Both overridden callbacks return true, so handling of the mocked response cannot decide
        // the test's outcome.
        mRequestHandler = new RequestHandler(mHttpClient) {
            @Override
            protected boolean handleErrorResponse(HttpResponse hr, HttpEntity entity) {
                return true;
            }

            @Override
            protected boolean handleOKResponse(HttpResponse hr, HttpEntity entity) {
                return true;
            }
        };
    }

    @Test
    public void testUsingCookieStore() {
        try {
            mRequestHandler.execute(mUriRequest);
            // The Verifications block runs after execute and captures the HttpContext passed to
            // the mocked execute call; the == check requires the very same store instance, not an
            // equal one.
            new Verifications() {{
                HttpContext context;
                mHttpClient.execute(mUriRequest, context = withCapture());
                Assert.assertTrue(context.getAttribute("http.cookie-store") == CommPortalServiceImpl.sCookieStore);
            }};
        } catch (IOException e) {
            Assert.fail("execute threw IOException: " + e);
        }
    }

}
