/*
 * Starts a throwaway HTTP server on a free loopback port before each test, records every request
 * body it receives, and stops it afterwards. AnalyticsServiceImpl is then driven against it with
 * Mockito-mocked configuration in which the EULA is accepted and analytics are on. The static
 * AnalyticsActivator and ConfigurationUtils are replaced only for the duration of the try block.
 * dumpImmediately forces a send, and the test counts posts right after it, so it relies on the
 * post having reached the server by then.
 */
package net.java.dalvinix.communicator.msw.impl.analytics;

import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.impl.version.VersionImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.version.VersionService;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;

/**
 * Events are batched and posted to the configured analytics URL, and none are
 * kept while the user has switched analytics off.
 */
public class TestAnalyticsJobs
{
    private static final String ENABLED = "net.java.dalvinix.communicator.impl.analytics.ENABLED";

    private HttpServer mReceiver;

    private final List<String> mPosts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port; the chosen port is read back when the
        // analytics URL is built.
        mReceiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mReceiver.createContext("/", exchange ->
        {
            mPosts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 means a response with no body; closing the exchange completes the
            // client's request.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mReceiver.start();
    }

    @After
    public void tearDown()
    {
        mReceiver.stop(0);
    }

    @Test
    public void testEventsPostedInBatches() throws Exception
    {
        ScopedConfigurationService global = mock(ScopedConfigurationService.class);
        ScopedConfigurationService user = mock(ScopedConfigurationService.class);
        ConfigurationService config = mock(ConfigurationService.class);
        when(config.global()).thenReturn(global);
        when(config.user()).thenReturn(user);
        // Every long setting reads as 3600000 (one hour in milliseconds), and every string setting
        // returns the caller's default through getArgument(1).
        when(global.getLong(anyString(), anyLong())).thenReturn(3600000L);
        when(global.getString(anyString(), anyString())).thenAnswer(i -> i.getArgument(1));
        // The EULA is reported accepted and analytics enabled, the state in which events are
        // expected to be posted.
        when(user.getBoolean(eq("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED"), eq(false))).thenReturn(true);
        when(user.getBoolean(eq(ENABLED), eq(true))).thenReturn(true);

        ServiceMap services = new ServiceMap();
        services.put("ConfigurationService", config);
        services.put("VersionService", (VersionService) () -> VersionImpl.currentVersion());
        // The receiver's URL, including its chosen port, is passed in the map under the
        // AnalyticsService key.
        services.put("AnalyticsService", "http://127.0.0.1:" + mReceiver.getAddress().getPort() + "/analytics");

        try (MockedStatic<AnalyticsActivator> activator = PrepareAnalyticsActivator.prepareMocks(services);
             MockedStatic<ConfigurationUtils> utils = mockStatic(ConfigurationUtils.class))
        {
            // A fixed UUID keeps the static ConfigurationUtils lookup away from real
            // configuration.
            utils.when(ConfigurationUtils::getUuid).thenReturn("test-uuid");

            AnalyticsServiceImpl analytics = new AnalyticsServiceImpl();
            analytics.onEvent(AnalyticsEventType.APP_STARTED);
            analytics.onEvent(AnalyticsEventType.CALL_ENDED, "Duration", "12");
            // Both events leave as one post, whose events array keeps the order of the onEvent
            // calls.
            analytics.dumpImmediately(true);

            Assert.assertEquals(1, mPosts.size());
            JSONObject batch = (JSONObject) new JSONParser().parse(mPosts.get(0));
            JSONArray events = (JSONArray) batch.get("events");
            Assert.assertEquals(2, events.size());
            Assert.assertEquals("APP_STARTED", ((JSONObject) events.get(0)).get("name"));
            Assert.assertEquals("CALL_ENDED", ((JSONObject) events.get(1)).get("name"));
            Assert.assertNotNull(batch.get("environment"));

            // Switched off: nothing is kept, so nothing is posted
            when(user.getBoolean(eq(ENABLED), eq(true))).thenReturn(false);
            analytics.onEvent(AnalyticsEventType.APP_STARTED);
            analytics.dumpImmediately(true);
            Assert.assertEquals(1, mPosts.size());

            // stop is called inside the try, so the service shuts down while the static mocks are
            // still in place.
            analytics.stop();
        }
    }
}
