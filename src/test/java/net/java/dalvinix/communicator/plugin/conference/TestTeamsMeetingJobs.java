/*
 * Runs the Teams meeting path end to end in one test. A local Python Graph server is started on a
 * free port and the Graph address setting points at it. An embedded Felix framework then runs a
 * service-registering activator followed by the util, desktop-util and conference activators.
 * Encoded meeting actions fed to a MeetingsNamespaceHandler act as the front end: first a Graph
 * token, later a create request. The captured class-of-service callback is fired by hand to run
 * the licence check, the invite window is confirmed on the Swing thread, and the conference ID,
 * join links and invite e-mail are checked against what the server recorded.
 */
package net.java.dalvinix.communicator.plugin.conference;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.metaswitch.max.wispa.Meetings;

import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.plugin.conference.impls.ConferenceInvitationEmail;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.processing.MeetingsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MockThreadingService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.*;
import org.osgi.framework.*;

/**
 * The Teams meeting jobs, through the program's ConferenceActivator and the
 * Microsoft Graph stand-in (stubs/graph), which the Graph address setting
 * points at, with the Graph token and the create request coming from the front
 * end through the meetings namespace: the licence check when the class of
 * service arrives, and making a meeting from the invite window (its join link,
 * meeting ID and passcode, and the invite e-mail).
 */
public class TestTeamsMeetingJobs
{
    /**
     * The Graph base address setting, put in global settings as the local server's /v1.0 path.
     */
    private static final String GRAPH_URL_PROPERTY =
        "net.java.dalvinix.communicator.plugin.conference.GRAPH_API_URL";

    /**
     * User-level flag that the licence check writes. Each read passes the default opposite to the
     * expected value, so a missing flag fails the assertion.
     */
    private static final String LICENCE_PROPERTY =
        "net.java.dalvinix.communicator.plugin.conference.IS_LICENCE_PROVISIONED";

    /**
     * The Python server process; null when it could not be started, in which case the test has
     * already been skipped.
     */
    private Process mGraph;

    /**
     * Chosen by freePort; the server listens on it, and both the Graph address setting and get()
     * use it.
     */
    private int mGraphPort;

    /**
     * Null until the framework is built, so tearDown skips stopping it when the test ended
     * earlier.
     */
    private Felix mFramework;

    /**
     * Value each changed system property had before setProperty, null meaning it was unset.
     */
    private final Map<String, String> mSavedProperties = new HashMap<>();

    /**
     * Undoes everything the test changes in the JVM, running even when the test failed or was
     * skipped.
     */
    @After
    public void tearDown() throws Exception
    {
        if (mFramework != null)
        {
            mFramework.stop();
            // Waits at most ten seconds for the framework and its activators to stop.
            mFramework.waitForStop(10000);
        }
        if (mGraph != null)
        {
            mGraph.destroy();
        }
        // These PreLoginUtils tokens are static and shared by the whole JVM, so they are reset for
        // any later test.
        PreLoginUtils.currentGraphAPIToken = null;
        PreLoginUtils.currentSSOToken = null;
        // A saved null means the property did not exist, so it is cleared rather than set.
        for (Map.Entry<String, String> saved : mSavedProperties.entrySet())
        {
            if (saved.getValue() == null)
                System.clearProperty(saved.getKey());
            else
                System.setProperty(saved.getKey(), saved.getValue());
        }
    }

    private void setProperty(String name, String value)
    {
        // Records the old value before overwriting it, so tearDown can restore it.
        mSavedProperties.put(name, System.getProperty(name));
        System.setProperty(name, value);
    }

    @Test
    public void testLicenceCheckAndCreateMeeting() throws Exception
    {
        // The port is picked first because it is passed to the server on its command line.
        mGraphPort = freePort();
        try
        {
            // The script path is relative, so the test must run with the project root as its
            // working directory.
            mGraph = new ProcessBuilder("python3", "stubs/graph/graph_standin.py",
                                        String.valueOf(mGraphPort))
                .inheritIO().start();
        }
        catch (Exception e)
        {
            // Any failure to launch the process marks the test as skipped rather than failed.
            Assume.assumeNoException("python3 is needed for the Graph stand-in", e);
        }
        // Polls up to 100 times, 100 ms apart, so the server gets about ten seconds to accept
        // connections.
        waitForPort(mGraphPort);

        // A fresh temporary directory serves as the home, so the configuration and the Felix cache
        // start empty.
        File home = Files.createTempDirectory("teams").toFile();
        setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, home.getPath());
        setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "communicator");
        // The active user and the Graph address go in global settings; the conferencing flag below
        // goes in the user's settings.
        ConfigurationService config = new ConfigurationServiceImpl();
        config.global().setProperty(ConfigurationService.PROPERTY_ACTIVE_USER, "2345551234");
        config.global().setProperty(GRAPH_URL_PROPERTY, "http://127.0.0.1:" + mGraphPort + "/v1.0");
        // The class of service allows meetings; the user signed in with single sign-on.
        config.user().setProperty("provisioning.cos.CONFERENCING_ENABLED", true);
        // Marks the sign-in as single sign-on through the static field; tearDown clears it.
        PreLoginUtils.currentSSOToken = "sso";

        // Thread-safe list, since the framework may call the mock on a thread other than the
        // test's.
        List<CPCosGetterCallback> cosCallbacks = new CopyOnWriteArrayList<>();
        ClassOfServiceService cosService = mock(ClassOfServiceService.class);
        // The mock never answers. It only keeps each callback, so the test decides when the class
        // of service arrives by calling onCosReceived itself.
        doAnswer(invocation ->
        {
            cosCallbacks.add(invocation.getArgument(0));
            return null;
        }).when(cosService).getClassOfService(any());
        GlobalDisplayDetailsService displayDetails = mock(GlobalDisplayDetailsService.class);
        // This name is the inviter that the e-mail body is later expected to start with.
        when(displayDetails.getGlobalDisplayNameOrNumber()).thenReturn("Alice");

        List<BundleActivator> activators = new ArrayList<>();
        // Listed first so its services exist before the activators after it start.
        activators.add(new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ConfigurationService.class.getName(), config, null);
                context.registerService(ResourceManagementService.class.getName(),
                                        new ResourceManagementServiceImpl(), null);
                context.registerService(ClassOfServiceService.class.getName(), cosService, null);
                context.registerService(WISPAService.class.getName(), mock(WISPAService.class), null);
                context.registerService(InsightsService.class.getName(),
                                        mock(InsightsService.class), null);
                context.registerService(GlobalDisplayDetailsService.class.getName(),
                                        displayDetails, null);
                context.registerService(ThreadingService.class.getName(),
                                        new MockThreadingService(), null);
                context.registerService(MetaContactListService.class.getName(),
                                        mock(MetaContactListService.class), null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        });
        // The program's activators follow in this order; the conference activator comes last,
        // after the utilities it depends on.
        activators.add(new UtilActivator());
        activators.add(new DesktopUtilActivator());
        activators.add(new ConferenceActivator());
        Map<String, Object> felixConfig = new HashMap<>();
        // The Felix cache lives inside the temporary home, and cleaning on first init keeps
        // earlier runs from leaving bundle state.
        felixConfig.put(org.osgi.framework.Constants.FRAMEWORK_STORAGE, new File(home, "felix-cache").getPath());
        felixConfig.put(org.osgi.framework.Constants.FRAMEWORK_STORAGE_CLEAN,
                        org.osgi.framework.Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Felix runs these activators as part of its system bundle, so no bundle jars are needed.
        felixConfig.put("felix.systembundle.activators", activators);
        mFramework = new Felix(felixConfig);
        mFramework.start();
        BundleContext context = mFramework.getBundleContext();
        // Cast to the implementation for the getConfId, isFullServiceEnabled and join-URL checks
        // below.
        ConferenceServiceImpl service =
            (ConferenceServiceImpl) ServiceUtils.getService(context, ConferenceService.class);

        // The front end fetched a Graph token for the user and hands it over.
        WISPAActivator.setBundleContext(context);
        // The handler gets a mocked connector and is used only after WISPAActivator holds the
        // running framework's context.
        MeetingsNamespaceHandler frontEnd =
            new MeetingsNamespaceHandler(mock(ElectronAPIConnector.class));
        // This action carries only the Graph access token, which the later licence check and
        // meeting creation use.
        sendAction(frontEnd, Meetings.MeetingAction.newBuilder()
            .setGraphApiAccessToken("graph-token-alice").build());

        // The class of service arrives: the licence is checked with Graph.
        assertEquals(1, cosCallbacks.size());
        // Fires the stored callback with a bare mocked CPCos; the licence result is read back from
        // the user flag, not from the callback.
        cosCallbacks.get(0).onCosReceived(mock(CPCos.class));
        assertTrue(config.user().getBoolean(LICENCE_PROPERTY, false));
        // Full service is expected only once the flag is set and conferencing is enabled in the
        // user settings.
        assertTrue(service.isFullServiceEnabled());

        // The front end asks for a meeting; with nobody chosen in the invite window, the meeting
        // is made through Graph and started. The join path carries the meeting ID and passcode.
        sendAction(frontEnd, Meetings.MeetingAction.newBuilder().setCreateMeetingWithOptions(
            Meetings.CreateWithOptionsAction.getDefaultInstance()).build());
        // Polls Window.getWindows every 100 ms for up to 30 seconds for a showing invite dialog;
        // if several show, the last one found is kept.
        InviteToConferenceDialog invite = null;
        for (long end = System.currentTimeMillis() + 30000;
             invite == null && System.currentTimeMillis() < end; Thread.sleep(100))
        {
            for (Window window : Window.getWindows())
                if (window instanceof InviteToConferenceDialog && window.isShowing())
                    invite = (InviteToConferenceDialog) window;
        }
        assertNotNull("invite window", invite);
        // An effectively final copy, which the lambda below needs.
        InviteToConferenceDialog shown = invite;
        // Acts as Enter with nobody chosen, on the Swing thread; invokeAndWait blocks until the
        // handler returns.
        javax.swing.SwingUtilities.invokeAndWait(() -> shown.enterKeyTyped(null));
        // Waits up to 30 seconds for a conference ID. A timeout is not failed here; the assertions
        // below then report it.
        for (long end = System.currentTimeMillis() + 30000;
             service.getConfId().isEmpty() && System.currentTimeMillis() < end; )
            Thread.sleep(100);
        // The server's admin state must include the ID of the meeting the program holds as
        // current, which shows it was created through the server.
        String state = get("/admin/state");
        GraphAPIUtils.MeetingDetails meeting = GraphAPIUtils.getCurrentMeetingDetails();
        assertTrue(state.contains(meeting.getId()));
        String meetingId = meeting.getJoinMeetingIdSettings().getJoinMeetingId();
        String passcode = meeting.getJoinMeetingIdSettings().getPasscode();
        assertEquals(meetingId, service.getConfId());
        assertNotNull(passcode);
        // Worked example: meeting ID 123 and passcode abc give "/meet/123?p=abc" for the "/meet/"
        // prefix.
        assertEquals("/meet/" + meetingId + "?p=" + passcode,
                     service.prepareStringForJoiningConference("/meet/", meetingId));
        assertEquals("https://teams.microsoft.com/meet/" + meetingId + "?p=" + passcode,
                     service.getJoinConferenceShortUrl());
        assertEquals("https://teams.microsoft.com/l/meetup-join/" + meeting.getId(),
                     service.getJoinConferenceUrl());

        // The invite e-mail gives the link, the dial-in numbers and the meeting ID.
        String body = new ConferenceInvitationEmail().getInviteEmailBody();
        // The body is passed as the failure message, so a mismatch prints the whole e-mail.
        assertTrue(body, body.startsWith("Alice is inviting you to a meeting."));
        assertTrue(body, body.contains("Join the meeting: " + meeting.getJoinUrl()));
        assertTrue(body, body.contains("Join by phone: +1 800 555 0100 or +1 555 0100"));
        assertTrue(body, body.contains("Meeting ID: " + meetingId + ", passcode: " + passcode));

        // Without a provisioned Teams licence the service is off.
        PreLoginUtils.currentGraphAPIToken = "graph-token-bob";
        cosCallbacks.get(0).onCosReceived(mock(CPCos.class));
        assertFalse(config.user().getBoolean(LICENCE_PROPERTY, true));
        assertFalse(service.isFullServiceEnabled());
    }

    /**
     * Serialises the protobuf action to bytes and passes it with the number 1 in MultiTypeArgs.
     * The client and the ack are mocks, so any reply goes nowhere.
     */
    private static void sendAction(MeetingsNamespaceHandler handler, Meetings.MeetingAction action)
    {
        handler.handleAction(mock(SocketIOClient.class),
                             new MultiTypeArgs(List.of(action.toByteArray(), 1)),
                             mock(AckRequest.class));
    }

    private String get(String path) throws Exception
    {
        // openStream throws on a connection failure or an HTTP error status, which fails the test.
        try (InputStream in = new URL("http://127.0.0.1:" + mGraphPort + path).openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int freePort() throws Exception
    {
        // Binding port 0 lets the OS pick a free port. The socket is closed on return, leaving the
        // port for the server to bind.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private static void waitForPort(int port) throws InterruptedException
    {
        // Retries a connect 100 times, 100 ms apart, and fails the test if none succeeds.
        for (int i = 0; i < 100; i++)
        {
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                return;
            }
            catch (Exception e)
            {
                Thread.sleep(100);
            }
        }
        fail("Stand-in did not start");
    }
}
