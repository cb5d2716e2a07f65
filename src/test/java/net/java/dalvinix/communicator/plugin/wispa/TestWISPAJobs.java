/*
 * Runs the WISPA connector for real on a local port and drives it from a raw WebSocket client that
 * speaks socket.io by hand, so each test sees the exact packets the server sends. setUp replaces
 * the activator and service lookups with mocks, sets the port as a system property and starts the
 * singleton connector. tearDown closes the client, stops the connector and drops the singleton, so
 * the next case builds a fresh one. Every text or binary frame the client receives goes into one
 * queue, which awaitText and awaitAttachment read in order, skipping what they are not looking
 * for.
 */
package net.java.dalvinix.communicator.plugin.wispa;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.metaswitch.max.wispa.Core;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.launcher.SIPCommunicator;
import net.java.dalvinix.communicator.plugin.branding.BrandingService;
import net.java.dalvinix.communicator.plugin.changepw.ChangePasswordService;
import net.java.dalvinix.communicator.plugin.helpmenulink.HelpService;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.processing.MockThreadingService;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The WISPA server listens on the configured port; a front end that registers on /core and asks
 * for the account gets it (here a signed-in user). The front end is a raw socket.io client (the
 * protocol the server's library speaks: engine.io 3, binary attachments after a 4 byte).
 */
public class TestWISPAJobs
{
    /**
     * Fixed port, passed to the connector through a system property in setUp; the clients below
     * build their URI from it, so both must agree.
     */
    private static final int PORT = 19092;

    private static final String ACTIVE_USER =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";

    /**
     * Filled on the client's WebSocket thread and drained on the test thread: text frames arrive
     * as String, binary frames as ByteBuffer, and errors as their toString text.
     */
    private final BlockingQueue<Object> mReceived = new LinkedBlockingQueue<>();

    private ElectronAPIConnector mConnector;

    private WebSocketClient mClient;

    /**
     * Kept as a field so testUIGoneOnlyWhenNoClientLeft can verify the ELECTRON_DOWN event the
     * connector reports through it.
     */
    private final AnalyticsService mAnalytics = mock(AnalyticsService.class);

    /**
     * Shared by the WISPAActivator mock here and by the DesktopUtilActivator mock in the error
     * dialog test.
     */
    private final ResourceManagementService mResources = mock(ResourceManagementService.class);

    @Before
    public void setUp()
    {
        ScopedConfigurationService global = mock(ScopedConfigurationService.class);
        // A non-empty active user in the global config; the account test expects the front end to
        // be told LOGGED_IN with it.
        when(global.getString(ACTIVE_USER)).thenReturn("2345551234");
        ScopedConfigurationService user = mock(ScopedConfigurationService.class);
        ConfigurationService config = mock(ConfigurationService.class);
        when(config.global()).thenReturn(global);
        when(config.user()).thenReturn(user);
        ResourceManagementService resources = mResources;
        // Any resource key gives an empty string rather than Mockito's default of null.
        when(resources.getI18NString(anyString())).thenReturn("");
        BundleContext context = mock(BundleContext.class);

        // JMockit replaces these getters for the rest of the test. The threading service runs
        // every task inline on the calling thread, and some getters hand out a new mock on each
        // call, so nothing is shared between those calls.
        new MockUp<WISPAActivator>()
        {
            @Mock ThreadingService getThreadingService() { return new MockThreadingService(); }
            @Mock CertificateService getCertificateService()
            {
                return mock(CertificateService.class);
            }
            @Mock ConfigurationService getConfigurationService() { return config; }
            @Mock ShutdownService getShutdownService() { return mock(ShutdownService.class); }
            @Mock BrandingService getBrandingService() { return mock(BrandingService.class); }
            @Mock UpdateService getUpdateService() { return mock(UpdateService.class); }
            @Mock ChangePasswordService getChangePasswordService()
            {
                return mock(ChangePasswordService.class);
            }
            @Mock HelpService getHelpService() { return mock(HelpService.class); }
            @Mock CommPortalService getCommPortalService()
            {
                return mock(CommPortalService.class);
            }
            @Mock ResourceManagementService getResourceService() { return resources; }
            @Mock BundleContext getBundleContext() { return context; }
            @Mock AnalyticsService getAnalyticsService() { return mAnalytics; }
        };
        // GuiActivator gets the same configuration, so both activators see the same active user.
        new MockUp<GuiActivator>()
        {
            @Mock ConfigurationService getConfigurationService() { return config; }
        };
        // Only the core handler's services are there.
        new MockUp<ServiceUtils>()
        {
            @Mock
            void getServices(BundleContext bundleContext,
                             Class<?>[] serviceClasses,
                             ServiceUtils.MultiServiceCallback callback)
            {
                // The callback fires only for a request that includes ShutdownService; any other
                // multi-service wait never completes.
                if (Arrays.asList(serviceClasses).contains(ShutdownService.class))
                {
                    callback.onServicesRegistered();
                }
            }

            // Single-service lookups never call back at all.
            @Mock
            <T> void getService(BundleContext bundleContext,
                                Class<T> serviceClass,
                                ServiceUtils.ServiceCallback<T> callback)
            {
            }
        };

        // Set before getOrCreateInstance so that the connector listens on PORT. The UI command
        // property is cleared so that no value left in the JVM is read.
        System.setProperty(SIPCommunicator.PNAME_WISPA_HOSTPORT, String.valueOf(PORT));
        System.clearProperty(ElectronAPIConnector.PNAME_UI_COMMAND);
        mConnector = ElectronAPIConnector.getOrCreateInstance();
        mConnector.start();
    }

    @After
    public void tearDown() throws InterruptedException
    {
        if (mClient != null)
        {
            mClient.closeBlocking();
            // The server sees the disconnect (and starts its UI-gone timer) before it stops,
            // so no timer of this case outlives it into the next.
            Thread.sleep(500);
        }
        // Stopping frees the port, and dropping the singleton makes the next setUp build a new
        // connector instead of reusing this stopped one.
        mConnector.stop();
        ElectronAPIConnector.tearDownSingleton();
    }

    @Test
    public void testFrontEndRegistersOnCoreAndGetsTheAccount() throws Exception
    {
        connectAndRegister();

        // Ack id 1 and correlator 2 keep this request apart from the register request, which was
        // sent with 0 and 1.
        emit("get", 1, 2);
        // The reply is a binary event named data on /core, with one attachment and no ack id; its
        // protobuf bytes follow in the next binary frame.
        awaitText("451-/core,[\"data\"");
        Core.Account account = Core.Account.parseFrom(awaitAttachment());
        Assert.assertEquals(Core.LoginState.LOGGED_IN, account.getLoginState());
    }

    /**
     * The UI is taken as gone only when its last client has left for 30 s.
     */
    @Test
    public void testUIGoneOnlyWhenNoClientLeft() throws Exception
    {
        connectAndRegister();
        WebSocketClient other = new WebSocketClient(
            new URI("ws://127.0.0.1:" + PORT + "/socket.io/?EIO=3&transport=websocket"))
        {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception ex) { }
        };
        Assert.assertTrue(other.connectBlocking(10, TimeUnit.SECONDS));
        other.closeBlocking();
        // The second client only opens the engine.io transport and never joins /core. after(35000)
        // waits the whole 35 s, longer than the 30 s UI-gone delay, and fails if the event comes
        // at any point in that span.
        verify(mAnalytics, after(35000).never()).onEvent(AnalyticsEventType.ELECTRON_DOWN);

        // Now no client is left, so the event must come within 60 s of this close.
        mClient.closeBlocking();
        verify(mAnalytics, timeout(60000)).onEvent(AnalyticsEventType.ELECTRON_DOWN);
    }

    /**
     * With the front end registered on /core only, an error dialog reaches no
     * UI client on /events, so it is shown in its own window.
     */
    @Test
    public void testErrorDialogShownHereWithoutAnEventsClient() throws Exception
    {
        connectAndRegister();
        // A second service view over the same running connector; it sees the /core client that was
        // just registered.
        WISPAServiceImpl wispa = new WISPAServiceImpl(mConnector);
        Assert.assertFalse(wispa.hasNoClient(WISPANamespace.CORE));
        // The dialog reaches the WISPA service and resources through DesktopUtilActivator;
        // getImage returns null, so no image is loaded.
        new MockUp<DesktopUtilActivator>()
        {
            @Mock WISPAService getWISPAService() { return wispa; }
            @Mock ResourceManagementService getResources() { return mResources; }
            @Mock BufferedImageFuture getImage(String key) { return null; }
        };

        ErrorDialog dialog = new ErrorDialog("Password required", "Enter your password");
        dialog.showDialog();
        // Waits until the events already queued on the EDT, such as any queued by showDialog, have
        // run, and only then checks that the window is up.
        SwingUtilities.invokeAndWait(() -> { });
        Assert.assertTrue(dialog.isShowing());
        // Disposed on the EDT so that the window does not outlive the test.
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    /**
     * Connects the front end's client and registers it on the core namespace.
     */
    private void connectAndRegister() throws Exception
    {
        // The query string asks for engine.io protocol 3 directly over WebSocket, with no polling
        // step first.
        mClient = new WebSocketClient(
            new URI("ws://127.0.0.1:" + PORT + "/socket.io/?EIO=3&transport=websocket"))
        {
            @Override
            public void onOpen(ServerHandshake handshake)
            {
            }

            @Override
            public void onMessage(String message)
            {
                mReceived.add(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes)
            {
                mReceived.add(bytes);
            }

            @Override
            public void onClose(int code, String reason, boolean remote)
            {
            }

            @Override
            public void onError(Exception ex)
            {
                // Errors go into the same queue as strings; a waiting awaitText skips them unless
                // they match its prefix.
                mReceived.add(ex.toString());
            }
        };
        // Fails the test if the socket is not open within 10 s.
        Assert.assertTrue(mClient.connectBlocking(10, TimeUnit.SECONDS));

        // Packet type 4 (engine.io message) followed by 0 (socket.io connect) for the /core
        // namespace; the server confirms with the same packet.
        mClient.send("40/core,");
        awaitText("40/core");

        // Register carries ack id 0 and correlator 1. The acknowledgement is therefore 43/core,0:
        // engine.io message, socket.io ack, namespace and ack id, followed by the ack's arguments.
        emit("register", 0, 1);
        Assert.assertEquals("43/core,0[\"REGISTERED CORE\"]", awaitText("43/core,0"));
    }

    /**
     * Sends an event with an empty message and a correlator, asking for an acknowledgement.
     */
    private void emit(String event, int ackId, int correlator)
    {
        // 451- marks an engine.io message that holds a socket.io binary event with one attachment.
        // The placeholder with num 0 takes that attachment's place in the argument list, which is
        // event name, message, correlator. For example, emit("get", 1, 2) sends
        // 451-/core,1["get",{placeholder},2].
        mClient.send("451-/core," + ackId + "[\"" + event +
                     "\",{\"_placeholder\":true,\"num\":0}," + correlator + "]");
        // The attachment frame holds only the engine.io message type 4 and no payload, so the
        // message sent is empty.
        mClient.send(new byte[] {4});
    }

    /**
     * @return the first text message received that starts with the prefix
     */
    private String awaitText(String prefix) throws InterruptedException
    {
        while (true)
        {
            // Each poll waits up to 10 s, and every frame that does not match, binary ones
            // included, is thrown away; while other frames keep arriving, the overall wait can
            // therefore run past 10 s.
            Object message = mReceived.poll(10, TimeUnit.SECONDS);
            Assert.assertNotNull("Nothing starting " + prefix, message);
            if (message instanceof String && ((String) message).startsWith(prefix))
            {
                return (String) message;
            }
        }
    }

    /**
     * @return the next binary attachment received, without its leading 4
     */
    private byte[] awaitAttachment() throws InterruptedException
    {
        while (true)
        {
            // Text frames that come before the attachment, such as the event that announces it,
            // are dropped here.
            Object message = mReceived.poll(10, TimeUnit.SECONDS);
            Assert.assertNotNull("No attachment", message);
            if (message instanceof ByteBuffer)
            {
                ByteBuffer bytes = (ByteBuffer) message;
                // Drops the leading engine.io type byte; a frame of 4, a, b gives the attachment
                // a, b.
                bytes.get();
                byte[] attachment = new byte[bytes.remaining()];
                bytes.get(attachment);
                return attachment;
            }
        }
    }
}
