package net.java.dalvinix.communicator.plugin.wispa.connection;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.corundumstudio.socketio.transport.NamespaceClient;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.launcher.SIPCommunicator;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivatorExpectations;
import net.java.dalvinix.communicator.plugin.wispa.processing.ActiveCallsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.AnalyticsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.CallHistoryNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.ContactsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.CoreNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MeetingsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MessagingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.NamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.SettingsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.UserNamespaceHandler;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * Class to test the Electron API connector. Ensures namespaces handlers are
 * present, listeners are added, events are sent and a lost Electron
 * connection is handled.
 */
public class TestElectronAPIConnector
{
    /**
     * Electron API connector singleton
     */
    private ElectronAPIConnector mConnector;

    /**
     * Mocked namespace client, for interaction with the connector
     */
    @Mocked
    NamespaceClient mClient;

    /**
     * Mocked OSGI bundle context.
     */
    @Mocked
    BundleContext mBundleContext;

    /**
     * Mocked threading service.
     */
    @Mocked
    ThreadingService mThreadingService;

    /**
     * Mocked config service.
     */
    @Mocked
    ConfigurationService mConfigService;

    /**
     * Mocked analytics service.
     */
    @Mocked
    AnalyticsService mAnalyticsService;

    /**
     * Mocked provider service.
     */
    @Mocked
    ProtocolProviderService mProvider;

    /**
     * Mocked contact list service.
     */
    @Mocked
    MetaContactListService mContactListService;

    /**
     * Prevent static methods on the configuration utils being initialised.
     */
    @Mocked
    ConfigurationUtils mockConfigurationUtils;

    /**
     * Mocked socket IO server for the connector.
     */
    @Mocked
    SocketIOServer socketIOServer;

    /**
     * Socket IO namespace, for the client namespace.
     */
    @Mocked
    SocketIONamespace socketIONamespace;

    /**
     * Mocked dummy ProtoBuf message.
     */
    @Injectable
    MessageLite mDummyMessage;

    /**
     * Mocked data listener to test it is set in the Socket IO server.
     */
    @Injectable
    MultiTypeEventListener mDataListener;

    /**
     * Mocked acknowledgement request - from the Socket IO client.
     */
    @Injectable
    AckRequest mAckRequest;

    /**
     * Mocked certificate service.
     */
    @Mocked
    CertificateService mCertificateService;

    /**
     * Process builder to build mock process
     */
    @Mocked
    ProcessBuilder processBuilder;

    /**
     * Mocked timer for handling no Electron process running.
     */
    @Mocked
    Timer timer;

    /**
     * OSGi-style service map for the mock classes.
     */
    ServiceMap serviceMap;

    /**
     * Captured connect listener to the socketIOServer to use in the tests.
     */
    ConnectListener connectListener;

    /**
     * Captured disconnect listener to the socketIOServer.
     */
    DisconnectListener disconnectListener;

    /**
     * Sets up the expectations for the Mocked dependencies and captures the
     * listeners to be added to the Socket IO server, for use in invoking the
     * callbacks.
     * @throws IOException for building the process - which has been mocked
     * out so this should never happen.
     */
    @Before
    public void setUp() throws IOException
    {
        // The WISPAActivator expectations must be recorded before the connector is created,
        // because it reads its services through those getters.
        initDependencies();

        // The port property is set before setupWispaProperties() is called and before the
        // connector starts.
        System.setProperty("net.java.dalvinix.communicator.plugin.wispa.HOSTPORT",
                "9092");

        SIPCommunicator.setupWispaProperties();

        final List<ConnectListener> connectListeners = new ArrayList<>();
        final List<DisconnectListener> disconnectListeners = new ArrayList<>();
        // Recorded before getOrCreateInstance() and start(), so the connector builds the mocked
        // server and process builder. withCapture collects the listeners that start() registers.
        new Expectations()
        {{

            new SocketIOServer((Configuration) any);
            result = socketIOServer;

            socketIOServer.addConnectListener(
                    withCapture(connectListeners));
            socketIOServer.addDisconnectListener(
                    withCapture(disconnectListeners));

            WISPAActivator.getBundleContext();
            result = mBundleContext;
            // The bundle context lookup is optional.
            minTimes = 0;

            new ProcessBuilder((String[]) any);
            result = processBuilder;
            // Without minTimes this is expected at least once, so start() must launch the process.
            // This is also why setUp declares IOException.
            processBuilder.start();

        }};

        mConnector = ElectronAPIConnector.getOrCreateInstance();
        mConnector.start();

        // Binding mClient to CORE lets testSendEvent verify the message reaching the client.
        mConnector.setClient(WISPANamespace.CORE, mClient);

        // start() must register exactly one connect listener and one disconnect listener.
        Assert.assertEquals(1, connectListeners.size());
        Assert.assertEquals(1, disconnectListeners.size());

        connectListener = connectListeners.get(0);
        disconnectListener = disconnectListeners.get(0);

        // Simulates the client connecting, so every test starts from a connected state.
        connectListener.onConnect(mClient);
    }

    /**
     * Initialises all of the dependencies required to be mocked and sets up
     * the Wispa activator (the most immediate dependency) expectations.
     */
    private void initDependencies()
    {
        // A new map is built for each test, so the mocks of one test never leak into the next.
        serviceMap = new ServiceMap();
        serviceMap.put(mCertificateService);
        serviceMap.put(mThreadingService);
        serviceMap.put(mConfigService);
        serviceMap.put(mAnalyticsService);

        // Call this last, once all services are in the map
        new WISPAActivatorExpectations(serviceMap);
    }

    /**
     * Shuts down the connectors.
     */
    @After
    public void tearDown()
    {
        mConnector.stop();
        // Clears the singleton so the next test's getOrCreateInstance() builds a new connector
        // against its own mocks.
        mConnector.tearDownSingleton();
    }

    /**
     * Ensures all correct handlers are present in the handler map.
     */
    @Test
    public void testGetHandlers()
    {
        NamespaceHandler activeCallsHandler
                = mConnector.getHandler(WISPANamespace.ACTIVE_CALLS);
        NamespaceHandler AnalyticsHandler
                = mConnector.getHandler(WISPANamespace.ANALYTICS);
        NamespaceHandler callHistoryHandler
                = mConnector.getHandler(WISPANamespace.CALL_HISTORY);
        NamespaceHandler contactsHandler
                = mConnector.getHandler(WISPANamespace.CONTACTS);
        NamespaceHandler coreHandler
                = mConnector.getHandler(WISPANamespace.CORE);
        NamespaceHandler meetingsHandler
                = mConnector.getHandler(WISPANamespace.MEETINGS);
        NamespaceHandler messagingHandler
                = mConnector.getHandler(WISPANamespace.MESSAGING);
        NamespaceHandler settingsHandler
                = mConnector.getHandler(WISPANamespace.SETTINGS);
        NamespaceHandler userHandler
                = mConnector.getHandler(WISPANamespace.USER);

        Assert.assertTrue(activeCallsHandler instanceof ActiveCallsNamespaceHandler);
        Assert.assertTrue(AnalyticsHandler instanceof AnalyticsNamespaceHandler);
        Assert.assertTrue(callHistoryHandler instanceof CallHistoryNamespaceHandler);
        Assert.assertTrue(contactsHandler instanceof ContactsNamespaceHandler);
        Assert.assertTrue(coreHandler instanceof CoreNamespaceHandler);
        Assert.assertTrue(messagingHandler instanceof MessagingNamespaceHandler);
        Assert.assertTrue(meetingsHandler instanceof MeetingsNamespaceHandler);
        Assert.assertTrue(settingsHandler instanceof SettingsNamespaceHandler);
        Assert.assertTrue(userHandler instanceof UserNamespaceHandler);
    }

    /**
     * Ensures events can be sent through the connector.
     */
    @Test
    public void testSendEvent()
    {
        mConnector.sendEvent(WISPANamespace.CORE,
                WISPAAction.DUMMY_ACTION, mDummyMessage);
        new Verifications()
        {{
            // The event name is the action's string form and the payload is the message's byte
            // array. The third argument is left unconstrained.
            mClient.sendEvent(WISPAAction.DUMMY_ACTION.toString(),
                    mDummyMessage.toByteArray(), any);
            times = 1;
        }};
    }

    /**
     * Ensures the listeners are added to the connector's server.
     */
    @Test
    public void testAddEventListener() throws Exception
    {
        new Expectations()
        {{
            // getNamespace for CORE returns the mocked namespace, so the registration can be
            // verified on it.
            socketIOServer.getNamespace(WISPANamespace.CORE.toString());
            result = socketIONamespace;

        }};

        mConnector.addEventListener(
                WISPANamespace.CORE, WISPAAction.DUMMY_ACTION, mDataListener);

        new Verifications()
        {{
            // The listener must be registered with a byte[] payload type and an int type.
            socketIONamespace.addMultiTypeEventListener(
                    WISPAAction.DUMMY_ACTION.toString(),
                    mDataListener,
                    byte[].class,
                    int.class);
        }};
    }

    /**
     * Tests spawning of a no-communication timer when the electron API
     * namespaces are disconnected
     */
    @Test
    public void testHandleNoElectronCommunication()
    {
        final List<TimerTask> timerTasks = new ArrayList<>();
        new Expectations()
        {{

            // times = 1 requires that two disconnects create only one Timer.
            new Timer();
            result = timer;
            times = 1;

            // The delay is 30000 ms, i.e. 30 seconds. The task is captured so the test can run it
            // directly.
            timer.schedule(withCapture(timerTasks), 30000);

        }};
        // simulate a disconnection twice - only one timer should be scheduled
        disconnectListener.onDisconnect(mClient);
        disconnectListener.onDisconnect(mClient);


        Assert.assertEquals(1, timerTasks.size());
        final TimerTask timerTask = timerTasks.get(0);

        // task shouldn't have been run yet
        new Verifications()
        {{
            mAnalyticsService.onEvent(AnalyticsEventType.ELECTRON_DOWN);
            times = 0;
        }};

        new Expectations()
        {{
            // The task runs with the channel reported open. The test still expects exactly one
            // ELECTRON_DOWN event.
            mClient.isChannelOpen();
            result = true;
        }};

        timerTask.run();

        new Verifications()
        {{
            mAnalyticsService.onEvent(AnalyticsEventType.ELECTRON_DOWN);
            times = 1;
        }};

    }


    @After
    public void stopConnection()
    {
        mConnector.stop();
    }
}
