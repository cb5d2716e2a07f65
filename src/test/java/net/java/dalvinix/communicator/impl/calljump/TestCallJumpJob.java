/*
 * Drives the call jump service end to end inside an embedded Felix framework whose system bundle
 * starts a test activator, which registers mocked configuration, CommPortal, class of service,
 * analytics and telephony services, alongside CallJumpActivator. The mocked CommPortal captures
 * the current-calls listener so the test can feed it a connected call. It also records each action
 * the service sends and answers asynchronously with a success or an error body. A mocked pull
 * component records, through setEnabled, what it is told into shared collections that the test
 * polls. The single test steps through pull, the call's arrival, a push from the call window's
 * button, and the call's end, while setUp and tearDown give each run its own temporary home and
 * username property.
 */
package net.java.dalvinix.communicator.impl.calljump;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.*;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.call.CallFrame;
import net.java.dalvinix.communicator.impl.gui.main.call.CallPushButton;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.service.calljump.CallJumpComponent;
import net.java.dalvinix.communicator.service.calljump.CallJumpService;
import net.java.dalvinix.communicator.service.commportal.*;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.json.JSONObject;
import org.junit.*;
import org.osgi.framework.*;

/**
 * The call jump job, in a framework started with call jump, a registered telephony account and a
 * CommPortal that reports the line's current calls and answers call jump actions as the server
 * does: with the class of service allowing it, a call connected on another device can be pulled
 * (a single step transfer to the own number), and once the call is here its window's push button
 * pushes it, until the window closes.
 */
public class TestCallJumpJob
{
    /**
     * Set as the provisioning username in setUp; the fake server accepts a transfer only when
     * transferredTo equals this, and both pull and push must name it.
     */
    private static final String OWN_NUMBER = "2345551234";

    /**
     * One CurrentCalls notification holding a single connected call c1 from 2345550111, handed
     * straight to the captured listener to produce the pull offer.
     */
    private static final String CALLS =
        "[{\"subscription\":\"CurrentCalls\",\"data\":{\"calls\":[{\"callID\":\"c1\","
        + "\"callState\":\"connected\",\"callerNumber\":\"2345550111\",\"callType\":\"normal\"}]}}]";

    /**
     * Filled from the fake server's async thread and read from the test thread, so a copy-on-write
     * list lets size and get run while it grows.
     */
    private final List<JSONObject> mActions = new CopyOnWriteArrayList<>();

    /**
     * Holds the data given with each setEnabled(true, ...) on a pull component; the test polls
     * with a timeout because the service may call from another thread.
     */
    private final BlockingQueue<CallData> mPullOffers = new LinkedBlockingQueue<>();

    /**
     * Last enabled flag given to each component, written from whichever thread the service uses.
     */
    private final Map<CallJumpComponent, Boolean> mEnabled = new ConcurrentHashMap<>();

    /**
     * Written when the service registers for CommPortal notifications during framework start, and
     * volatile so the test thread sees that write; it must be set before onDataChanged is called
     * on it.
     */
    private volatile CPDataRegistrationWithDataCallback mCallsListener;

    /**
     * Temporary directory that holds both the configuration home and the Felix bundle cache.
     */
    private File mHome;

    /**
     * Stays null if the test fails before starting the framework, which is why tearDown checks it.
     */
    private Felix mFramework;

    @Before
    public void setUp() throws Exception
    {
        // A fresh directory per run, so the configuration and the bundle cache start empty.
        mHome = Files.createTempDirectory("calljump").toFile();
        // Set before the framework starts, because the configuration service is created during
        // start.
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, mHome.getPath());
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "home");
        System.setProperty("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME",
                           OWN_NUMBER);
    }

    @After
    public void tearDown() throws Exception
    {
        // The static context is set by the test itself; clearing it stops a later test from
        // reaching a stopped framework.
        GuiActivator.bundleContext = null;
        if (mFramework != null)
        {
            mFramework.stop();
            // Waits up to 10 seconds, so bundles are stopped before the properties below are
            // cleared.
            mFramework.waitForStop(10000);
        }
        System.clearProperty("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION);
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME);
    }

    @Test
    public void testCallJumpJob() throws Exception
    {
        // The registered telephony account, whose call listener hears of calls here.
        ProtocolProviderService sip = mock(ProtocolProviderService.class);
        OperationSetBasicTelephony<?> telephony = mock(OperationSetBasicTelephony.class);
        CallListener[] callListener = {null};
        // Captures the listener the service adds, so the test can fire call events directly on it.
        doAnswer(i -> callListener[0] = i.getArgument(0)).when(telephony).addCallListener(any());
        when(sip.getOperationSet(OperationSetBasicTelephony.class)).thenAnswer(i -> telephony);
        when(sip.isRegistered()).thenReturn(true);

        CPCos cos = mock(CPCos.class, RETURNS_DEEP_STUBS);
        // Deep stubs let the chained getSubscribedMashups().isCallJumpAllowed() be stubbed in one
        // line.
        when(cos.getSubscribedMashups().isCallJumpAllowed()).thenReturn(true);
        ClassOfServiceService cosService = mock(ClassOfServiceService.class);
        // Answers synchronously, on the caller's thread, by invoking the callback with the class
        // of service that allows call jump.
        doAnswer(i -> { ((CPCosGetterCallback) i.getArgument(0)).onCosReceived(cos); return null; })
            .when(cosService).getClassOfService(any());

        // Runs as part of the system bundle and publishes the fakes under their interface names,
        // with no service properties.
        BundleActivator services = new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ConfigurationService.class.getName(),
                                        new ConfigurationServiceImpl(), null);
                context.registerService(CommPortalService.class.getName(), commPortal(), null);
                context.registerService(ClassOfServiceService.class.getName(), cosService, null);
                context.registerService(AnalyticsService.class.getName(),
                                        mock(AnalyticsService.class), null);
                context.registerService(ProtocolProviderService.class.getName(), sip, null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        };
        Map<String, Object> config = new HashMap<>();
        // The bundle cache lives under the temporary home and is cleaned on first init.
        config.put(Constants.FRAMEWORK_STORAGE, new File(mHome, "felix").getPath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Both activators are started with the system bundle; the services one is listed first,
        // before CallJumpActivator.
        config.put("felix.systembundle.activators", Arrays.asList(services, new CallJumpActivator()));
        mFramework = new Felix(config);
        mFramework.start();
        BundleContext context = mFramework.getBundleContext();
        // Relies on CallJumpActivator having registered the service by the time start returns.
        CallJumpService callJump = (CallJumpService) context.getService(
            context.getServiceReference(CallJumpService.class.getName()));

        // A call connects on the desk phone, and is offered for pulling.
        CallJumpComponent pullButton = component(mPullOffers);
        // Registered before the calls are fed in, so the resulting offer reaches this component.
        callJump.registerForCallPullUpdates(pullButton);
        // Simulates the server's notification; mCallsListener must already have been captured
        // during start.
        mCallsListener.onDataChanged(CALLS);
        // poll returns null after 5 seconds, so the next line would then fail with a
        // NullPointerException.
        CallData remote = mPullOffers.poll(5, TimeUnit.SECONDS);
        assertEquals("c1", remote.getCallID());
        assertEquals("2345550111", remote.getCallerNumber());

        // Pulling asks the server to transfer the call to the own number, as a pull.
        callJump.pull(remote, pullButton);
        JSONObject pull = waitForAction(1);
        assertEquals("SingleStepTransferCall", pull.getString("objectType"));
        assertEquals("c1", pull.getJSONObject("activeCall").getString("callID"));
        assertEquals(OWN_NUMBER, pull.getString("transferredTo"));
        // Flags (false, true) mark a pull; the push below expects (true, true).
        assertEquals(CallJumpService.getCallJumpAlertInfoHeader(false, true),
                     pull.getJSONObject("extensions").getJSONObject("privateData")
                         .getJSONObject("private").getString("targetAlertInfo"));
        // The fake server replied with success because the action named c1 and the own number.
        verify(pullButton, never()).onDataError(any());

        // The server's call arrives here, and its window opens: now the call is offered for
        // pushing there, not for pulling.
        Call call = mock(Call.class);
        when(call.getCallPeers()).thenAnswer(i -> Collections.emptyIterator());
        // Set before the frame is built, since the call window reaches services through this
        // static context.
        GuiActivator.bundleContext = context;
        CallFrame[] frame = {null};
        // Swing components are built on the event thread, and the one-element array lets the
        // lambda hand the frame back.
        SwingUtilities.invokeAndWait(() -> frame[0] = new CallFrame(call, false));
        CallPushButton pushButton = find(frame[0].getContentPane());
        // The button starts disabled until the service learns of the call.
        SwingUtilities.invokeAndWait(() -> assertFalse(pushButton.isEnabled()));
        callListener[0].incomingCallReceived(new CallEvent(call, CallEvent.CALL_RECEIVED));
        // Polls up to 100 times at 50 ms, about 5 seconds, for the service to enable the button.
        for (int i = 0; i < 100 && !pushButton.isEnabled(); i++)
        {
            Thread.sleep(50);
        }
        // The pull component was enabled earlier, so the map has an entry; once the call is here
        // it must have been told false.
        assertFalse(mEnabled.get(pullButton));

        // Pressing the button pushes the call: the same transfer, as a push.
        SwingUtilities.invokeAndWait(pushButton::doClick);
        // The push is the second recorded action, after the pull.
        JSONObject push = waitForAction(2);
        assertEquals("c1", push.getJSONObject("activeCall").getString("callID"));
        assertEquals(CallJumpService.getCallJumpAlertInfoHeader(true, true),
                     push.getJSONObject("extensions").getJSONObject("privateData")
                         .getJSONObject("private").getString("targetAlertInfo"));

        // Once the window has closed its button is told no more: the end of the call offers the
        // pull again, and the button keeps what it was last told.
        SwingUtilities.invokeAndWait(frame[0]::dispose);
        // Cleared so that only an offer made after the call ends counts.
        mPullOffers.clear();
        callListener[0].callEnded(new CallEvent(call, CallEvent.CALL_ENDED));
        assertNotNull(mPullOffers.poll(5, TimeUnit.SECONDS));
        // The closed window's button is no longer updated, so it stays enabled as it was last
        // told.
        SwingUtilities.invokeAndWait(() -> assertTrue(pushButton.isEnabled()));
    }

    /**
     * Searches the component tree depth first and returns the first CallPushButton, or null if
     * none is found.
     */
    private static CallPushButton find(java.awt.Container container)
    {
        for (java.awt.Component component : container.getComponents())
        {
            // Containers that hold no such button yield null, and the search moves on to the next
            // sibling.
            CallPushButton found = component instanceof CallPushButton ? (CallPushButton) component
                : component instanceof java.awt.Container ? find((java.awt.Container) component)
                : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * A CommPortal that reports the current calls of the line and answers call jump actions: the
     * transfer works for a connected call to the own number.
     */
    private CommPortalService commPortal()
    {
        CommPortalService commPortal = mock(CommPortalService.class);
        // Captures the listener the service registers, for the test to drive.
        doAnswer(i -> mCallsListener = i.getArgument(0))
            .when(commPortal).registerForNotificationsWithData(any(), any());
        doAnswer(i ->
        {
            CPDataSenderCallback sender = i.getArgument(0);
            // Replies on another thread, as a real server reply would arrive, so the service's
            // callback handling runs off the caller's thread.
            CompletableFuture.runAsync(() ->
            {
                // The sender supplies URL-encoded JSON, which is decoded as UTF-8 before parsing.
                JSONObject action = new JSONObject(URLDecoder.decode(
                    sender.getData(sender.getSIName()), StandardCharsets.UTF_8));
                boolean valid = "c1".equals(action.getJSONObject("activeCall").getString("callID"))
                                && OWN_NUMBER.equals(action.getString("transferredTo"));
                // Recorded before the reply is sent, so any reaction to the reply can only follow
                // the record.
                mActions.add(action);
                // A valid action gets a transfer response; any other call ID or target gets an
                // ErrorValue body.
                sender.onDataSent(valid ? "{\"objectType\":\"SingleStepTransferCallResponse\"}"
                    : "{\"objectType\":\"ErrorValue\",\"operation\":\"noSuchCall\"}");
            });
            return null;
        }).when(commPortal).getAction(any(), any(), anyBoolean());
        return commPortal;
    }

    /**
     * Polls up to 5 seconds until count actions exist, then waits 100 ms more so that an extra
     * action fails the size check; returns the count-th action, for example waitForAction(2)
     * returns index 1.
     */
    private JSONObject waitForAction(int count) throws InterruptedException
    {
        for (int i = 0; i < 100 && mActions.size() < count; i++)
        {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        assertEquals(count, mActions.size());
        return mActions.get(count - 1);
    }

    private CallJumpComponent component(BlockingQueue<CallData> offers)
    {
        // A mock whose setEnabled records the flag and queues the data only when the flag is true:
        // setEnabled(true, d) stores true and adds d, while setEnabled(false, x) stores false and
        // adds nothing.
        CallJumpComponent component = mock(CallJumpComponent.class);
        doAnswer(i ->
        {
            mEnabled.put(component, i.getArgument(0));
            if ((Boolean) i.getArgument(0))
            {
                offers.add(i.getArgument(1));
            }
            return null;
        }).when(component).setEnabled(anyBoolean(), any());
        return component;
    }
}
