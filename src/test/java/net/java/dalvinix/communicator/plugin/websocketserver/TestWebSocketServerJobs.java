/*
 * Starts the WebSocketApiConnector server on a fixed port with its dependencies mocked: Mockito
 * mocks for config, provisioning and resources, and JMockit MockUps for the static UtilActivator
 * and ConfigurationUtils calls, which turn the server on. Each test connects a java_websocket
 * client, sends a configInit with a user id, and reads the JSON reply from a queue that the
 * client's onMessage fills. The provisioning number mocked in setUp is the signed-in user, so the
 * same id is accepted and a different one is refused with authError. tearDown closes the client,
 * then stops the server.
 */
package net.java.dalvinix.communicator.plugin.websocketserver;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.service.provisioning.ProvisioningService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * With the setting on, the local WebSocket server accepts a CRM application's configInit from a
 * trusted application for the signed-in user, and refuses one for another user.
 */
public class TestWebSocketServerJobs
{
    /**
     * Fixed port; setUp makes every getInt on the global config return it, so the server listens
     * here.
     */
    private static final int PORT = 19099;

    /**
     * Filled on the client's thread and polled on the test thread; the blocking queue hands
     * replies between them.
     */
    private final BlockingQueue<JSONObject> mReceived = new LinkedBlockingQueue<>();

    private WebSocketClient mClient;

    @Before
    public void setUp()
    {
        ScopedConfigurationService global = mock(ScopedConfigurationService.class);
        // anyString and anyInt mean every int setting read from the global config returns PORT,
        // not just the port setting.
        when(global.getInt(anyString(), anyInt())).thenReturn(PORT);
        ConfigurationService config = mock(ConfigurationService.class);
        when(config.global()).thenReturn(global);
        // MockUp replaces the static lookup so the server gets the mocked config.
        new MockUp<UtilActivator>()
        {
            @Mock
            ConfigurationService getConfigurationService()
            {
                return config;
            }
        };
        new MockUp<ConfigurationUtils>()
        {
            @Mock
            boolean isWebSocketServerEnabled()
            {
                return true;
            }

            @Mock
            boolean isVoIPEnabled()
            {
                return true;
            }

            // Notifications stay off, and the two setters below are empty so settings writes are
            // ignored.
            @Mock
            boolean getWebSocketNotificationEnabled()
            {
                return false;
            }

            @Mock
            void setWebSocketConnectedApplications(String applicationName)
            {
            }

            @Mock
            void setWebSocketNotificationEnabled(boolean enabled)
            {
            }
        };

        ProvisioningService provisioning = mock(ProvisioningService.class);
        // Signed-in user's number; configInit's userId is compared with it.
        when(provisioning.getProvisioningNumber()).thenReturn("01234567890");
        ResourceManagementService resources = mock(ResourceManagementService.class);
        when(resources.getI18NString(eq("service.websocketserver.WEBSOCKET_SERVER_CONNECTED_APPLICATION_UNKNOWN")))
            .thenReturn("Unknown application");

        ServiceMap services = new ServiceMap();
        services.put("ProvisioningService", provisioning);
        services.put("ResourceManagementService", resources);
        // The one real implementation in the map; the other services are mocks.
        services.put("WebSocketApiErrorService", new WebSocketApiErrorServiceImpl());
        // Installed before startServer so the services are in place when the server starts.
        WebSocketServerActivatorExpectations.getExpectations(services);

        WebSocketApiConnector.getInstance().startServer();
    }

    @After
    public void tearDown() throws Exception
    {
        if (mClient != null)
        {
            // closeBlocking waits until the connection has closed before the server is stopped.
            mClient.closeBlocking();
        }
        WebSocketApiConnector.getInstance().stopServer(false);
    }

    /**
     * Up to 20 tries, each waiting up to 5 seconds to connect, with 250 ms between them.
     */
    private void connect() throws Exception
    {
        // The server binds its port on its own thread: try until it listens.
        for (int attempt = 0; attempt < 20; attempt++)
        {
            if (tryConnect())
            {
                return;
            }
            Thread.sleep(250);
        }
        Assert.fail("The WebSocket server did not accept a connection");
    }

    /**
     * Builds a new client for each attempt and reports whether it connected; mClient holds the
     * latest one for sending and for tearDown.
     */
    private boolean tryConnect() throws Exception
    {
        mClient = new WebSocketClient(new URI("ws://127.0.0.1:" + PORT))
        {
            @Override
            public void onOpen(ServerHandshake handshake)
            {
            }

            @Override
            public void onMessage(String message)
            {
                // Each text frame is parsed as JSON and queued.
                mReceived.add(new JSONObject(message));
            }

            @Override
            public void onClose(int code, String reason, boolean remote)
            {
            }

            @Override
            public void onError(Exception ex)
            {
            }
        };
        return mClient.connectBlocking(5, TimeUnit.SECONDS);
    }

    private void sendConfigInit(String userId)
    {
        // The request offers only API version 1.0 and the dnLookup operation, with id "1" that the
        // reply must echo.
        mClient.send("{\"type\":\"configInit\",\"id\":\"1\",\"message\":\"request\",\"data\":{"
                     + "\"applicationId\":\"crm-connector\",\"applicationName\":\"CRM\","
                     + "\"userId\":\"" + userId + "\",\"apiVersions\":[\"1.0\"],"
                     + "\"supportedOperations\":[\"dnLookup\"]}}");
    }

    @Test
    public void testConfigInitAccepted() throws Exception
    {
        connect();
        sendConfigInit("01234567890");

        // Waits up to 5 seconds; null means no reply came.
        JSONObject reply = mReceived.poll(5, TimeUnit.SECONDS);
        Assert.assertNotNull(reply);
        Assert.assertEquals("requestResponse", reply.getString("message"));
        Assert.assertEquals("1", reply.getString("id"));
        Assert.assertTrue(reply.getJSONObject("data").getBoolean("success"));
        // The server settles on the one API version offered.
        Assert.assertEquals("1.0", reply.getJSONObject("data").getString("apiVersion"));
        // A successful configInit leaves the server reported as available.
        Assert.assertTrue(WebSocketApiConnector.getInstance().serverAvailable());
    }

    @Test
    public void testConfigInitOfAnotherUserRefused() throws Exception
    {
        connect();
        // Differs from the provisioning number 01234567890, so the user check fails.
        sendConfigInit("09999999999");

        JSONObject reply = mReceived.poll(5, TimeUnit.SECONDS);
        Assert.assertNotNull(reply);
        // The refusal comes as an error message of type authError rather than a requestResponse.
        Assert.assertEquals("error", reply.getString("message"));
        Assert.assertEquals("authError", reply.getString("type"));
    }
}
