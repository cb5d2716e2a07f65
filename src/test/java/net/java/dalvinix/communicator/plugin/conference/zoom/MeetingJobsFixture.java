/*
 * Shared setup for the meeting job tests. start() launches a Python CommPortal server and a
 * MeetingClientStandIn, then writes settings that point the program at both and turn on the
 * meeting test hook. It boots an embedded Felix framework whose system bundle runs, in order, a
 * service-registering activator, the program's activators with a password-storing step among them,
 * and a final activator that registers an ArgDelegationPeer. openUri passes each incoming URI to
 * the UriHandler registered for its scheme. The mocked WISPA service records notify calls into
 * mNotified and mMotions. stop() must run after each test to shut everything down and restore
 * system properties.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.impl.neomedia.NeomediaActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.plugin.conference.zoom.impls.AbstractConferenceServiceZoomImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorInfo;
import net.java.dalvinix.communicator.plugin.headsetmanager.HeadsetManagerActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.argdelegation.UriHandler;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsSkeleton;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.wispaservice.*;
import net.java.dalvinix.communicator.stubs.meeting.MeetingClientStandIn;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.*;
import org.osgi.framework.*;

/**
 * Runs the program's meeting activators for the meeting job tests: the CommPortal
 * stand-in (stubs/commportal) gives the class of service, the meeting IDs and
 * the tokens; the meeting-client stand-in answers the program's meeting URIs
 * through the program's test hook (ADFV_AMEET), the replies coming back
 * through the ArgDelegationPeer to the URI handler the ZoomActivator
 * registered. The front end is a recording WISPA service.
 *
 * Under the test hook the meeting URIs go to http://&lt;meeting scheme&gt;:port,
 * so the meeting scheme is "localhost" here.
 */
class MeetingJobsFixture
{
    /**
     * Used as the active user, as the provisioning username and as the dn query parameter sent to
     * the CommPortal server.
     */
    static final String DN = "2345551234";

    /**
     * Given to the meeting client and set as the desktop URI scheme, so URIs the client sends back
     * use this scheme and openUri finds the handler by it.
     */
    private static final String DESKTOP_SCHEME = "accession";

    /**
     * Null when python3 could not be started; the test has then been skipped.
     */
    Process mCommPortal;

    int mCommPortalPort;

    /**
     * Constructed with port 0; the port it actually listens on is read back through getPort for
     * the hook setting.
     */
    MeetingClientStandIn mMeetingClient;

    Felix mFramework;

    /**
     * Set only once the framework has started; openUri depends on it, so no URI may be delivered
     * before start returns.
     */
    BundleContext mContext;

    ConfigurationService mConfig;

    /**
     * Each WISPAMotion passed as the third argument of the three-argument notify, in call order.
     */
    final List<WISPAMotion> mMotions = new CopyOnWriteArrayList<>();

    /**
     * The first argument of each two-argument notify call, in call order.
     */
    final List<WISPANamespace> mNotified = new CopyOnWriteArrayList<>();

    /**
     * The contact list the program looks IM contacts up in.
     */
    final MetaContactListService mContactList = mock(MetaContactListService.class);

    /**
     * A chat (XMPP) account's provider to register before the meeting
     * activator starts; none if null.
     */
    ProtocolProviderService mImProvider;

    /**
     * Value each changed system property had before setProperty, null meaning it was unset.
     */
    private final Map<String, String> mSavedProperties = new HashMap<>();

    /**
     * Stops the program and the stand-ins.
     */
    void stop() throws Exception
    {
        // The framework is stopped, waiting up to ten seconds, before both servers are shut down.
        if (mFramework != null)
        {
            mFramework.stop();
            mFramework.waitForStop(10000);
        }
        if (mMeetingClient != null)
        {
            mMeetingClient.stop();
        }
        if (mCommPortal != null)
        {
            mCommPortal.destroy();
        }
        // A saved null means the property was absent, so it is cleared rather than set.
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
        // Records the old value before overwriting it, so stop can restore it.
        mSavedProperties.put(name, System.getProperty(name));
        System.setProperty(name, value);
    }

    /**
     * Starts the stand-ins and the program's activators, with the meeting
     * branding set.
     *
     * @param meetingsInClassOfService whether the subscriber's class of
     * service has meetings (as in the stand-in's data)
     */
    ConferenceService start(boolean meetingsInClassOfService) throws Exception
    {
        // The port is picked first because it is passed to the server on its command line.
        mCommPortalPort = freePort();
        try
        {
            mCommPortal = new ProcessBuilder("python3", "stubs/commportal/commportal_standin.py",
                                             String.valueOf(mCommPortalPort))
                .inheritIO().start();
        }
        catch (Exception e)
        {
            // Any failure to launch the process skips the test rather than failing it.
            Assume.assumeNoException("python3 is needed for the CommPortal stand-in", e);
        }
        waitForPort(mCommPortalPort);
        // Replaces the subscriber's stored ClassOfService on the server before the framework
        // starts, so the program only ever reads the edited copy.
        if (!meetingsInClassOfService)
        {
            post("/admin/data?dn=" + DN + "&si=ClassOfService", classOfServiceWithoutMeetings());
        }

        // The client's callback is openUri, so its replies enter the program as URIs handed over
        // by the launcher.
        mMeetingClient = new MeetingClientStandIn(0, DESKTOP_SCHEME, 3, this::openUri);
        mMeetingClient.start();

        // A fresh temporary home keeps configuration, credentials and the Felix cache apart from
        // other runs.
        File home = Files.createTempDirectory("meetings").toFile();
        setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, home.getPath());
        setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "communicator");
        mConfig = new ConfigurationServiceImpl();
        mConfig.global().setProperty(ConfigurationService.PROPERTY_ACTIVE_USER, DN);
        mConfig.global().setProperty(
            "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME", DN);
        mConfig.global().setProperty("net.java.dalvinix.communicator.ADFV_AMEET", true);
        mConfig.global().setProperty("net.java.dalvinix.communicator.ADFV_AMEET.PORT",
                                     mMeetingClient.getPort());
        String branding = "plugin.conference.accessionmeeting.";
        mConfig.global().setProperty(branding + "URI_SCHEME", "localhost");
        mConfig.global().setProperty(branding + "DESKTOP_URI_SCHEME", DESKTOP_SCHEME);
        mConfig.global().setProperty(branding + "APPLICATION_NAME", "Meetings");
        mConfig.global().setProperty(branding + "VANITY_URL", "https://meet.example.test");
        mConfig.global().setProperty(branding + "WINDOWS_VERSION", "1.0.0.0");
        mConfig.global().setProperty(branding + "MAC_VERSION", "1.0.0");
        // The CommPortal address goes in the user's settings and points at the local server.
        mConfig.user().setProperty("net.java.dalvinix.communicator.impl.commportal.URL",
                                   "http://127.0.0.1:" + mCommPortalPort);

        WISPAService wispa = mock(WISPAService.class);
        doAnswer(invocation ->
        {
            mNotified.add(invocation.getArgument(0));
            return null;
        }).when(wispa).notify(any(), any());
        doAnswer(invocation ->
        {
            // Only WISPAMotion third arguments are kept; any other three-argument notify is
            // ignored.
            if (invocation.getArgument(2) instanceof WISPAMotion)
                mMotions.add(invocation.getArgument(2));
            return null;
        }).when(wispa).notify(any(), any(), any());

        List<BundleActivator> activators = new ArrayList<>();
        // Registers the shared services before any program activator starts. mImProvider is read
        // here, so a test must set it before calling start.
        activators.add(new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ConfigurationService.class.getName(), mConfig, null);
                context.registerService(ResourceManagementService.class.getName(),
                                        new ResourceManagementServiceImpl(), null);
                context.registerService(WISPAService.class.getName(), wispa, null);
                context.registerService(UIService.class.getName(), mock(UIService.class), null);
                context.registerService(MetaContactListService.class.getName(),
                                        mContactList, null);
                if (mImProvider != null)
                {
                    context.registerService(ProtocolProviderService.class.getName(),
                                            mImProvider, null);
                }
                context.registerService(PhoneNumberUtilsService.class.getName(),
                                        new PhoneNumberUtilsSkeleton(), null);
                context.registerService(AnalyticsService.class.getName(),
                                        mock(AnalyticsService.class), null);
                context.registerService(InsightsService.class.getName(),
                                        mock(InsightsService.class), null);
                GlobalDisplayDetailsService displayDetails = mock(GlobalDisplayDetailsService.class);
                when(displayDetails.getGlobalDisplayName()).thenReturn("Alice");
                // The avatar comes from the real resource service under the conference avatar key.
                when(displayDetails.getGlobalDisplayAvatar()).thenReturn(
                    new ResourceManagementServiceImpl().getBufferedImage("service.gui.conf.AVATAR"));
                context.registerService(GlobalDisplayDetailsService.class.getName(),
                                        displayDetails, null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        });
        activators.add(new UtilActivator());
        activators.add(new ThreadingActivator());
        activators.add(new CredentialsStorageActivator());
        // Placed after CredentialsStorageActivator, whose service it needs, and before
        // CommPortalActivator, so the provisioning password is already stored when CommPortal
        // starts.
        activators.add(new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                ServiceUtils.getService(context, CredentialsStorageService.class).user()
                    .storePassword("net.java.dalvinix.communicator.plugin.provisioning.auth",
                                   "Passw0rd!");
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        });
        activators.add(new DesktopUtilActivator());
        activators.add(new NeomediaActivator());
        activators.add(new CommPortalActivator());
        activators.add(new HeadsetManagerActivator());
        activators.add(new ZoomActivator());
        // Placed last so the peer is registered only after ZoomActivator has registered its URI
        // handler. The cast adapts openUri to the peer interface.
        activators.add(new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                // As the launcher does once the bundles have started.
                context.registerService(ArgDelegationPeer.class.getName(),
                                        (ArgDelegationPeer) MeetingJobsFixture.this::openUri, null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        });

        Map<String, Object> felixConfig = new HashMap<>();
        felixConfig.put(Constants.FRAMEWORK_STORAGE, new File(home, "felix-cache").getPath());
        felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN,
                        Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        felixConfig.put("felix.systembundle.activators", activators);
        mFramework = new Felix(felixConfig);
        mFramework.start();
        mContext = mFramework.getBundleContext();
        // Looked up straight after start, so any service the activators register later is not
        // returned here.
        return ServiceUtils.getService(mContext, ConferenceService.class);
    }

    /**
     * Hands a URI to the UriHandler registered for its scheme, as the
     * launcher's ArgDelegationPeer does.
     */
    private void openUri(String uri)
    {
        try
        {
            // The scheme is everything before the first ':', so "accession:join" gives
            // "accession". A URI with no ':' makes substring throw, and a scheme with no
            // registered handler leaves refs null, so the call fails.
            String scheme = uri.substring(0, uri.indexOf(':'));
            ServiceReference<?>[] refs = mContext.getServiceReferences(
                UriHandler.class.getName(), "(" + UriHandler.PROTOCOL_PROPERTY + "=" + scheme + ")");
            ((UriHandler) mContext.getService(refs[0])).handleUri(uri);
        }
        catch (InvalidSyntaxException e)
        {
            // A scheme containing LDAP filter special characters makes the filter invalid; the
            // checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the position of the first request starting with prefix, or -1 if none does; for
     * ["GET /a", "POST /b"] and "POST" it returns 1.
     */
    static int indexOf(List<String> requests, String prefix)
    {
        for (int i = 0; i < requests.size(); i++)
        {
            if (requests.get(i).startsWith(prefix))
                return i;
        }
        return -1;
    }

    String classOfServiceWithoutMeetings() throws Exception
    {
        // Reads the server's current data for DN and keeps only its ClassOfService object.
        org.json.JSONObject state = new org.json.JSONObject(get("/admin/state?dn=" + DN));
        org.json.JSONObject cos = state.getJSONObject("data").getJSONObject("ClassOfService");
        org.json.JSONArray mashups = cos.getJSONArray("SubscribedMashups");
        org.json.JSONArray kept = new org.json.JSONArray();
        for (int i = 0; i < mashups.length(); i++)
        {
            // Drops every mashup whose "_" field is "AccessionMeeting" and keeps the rest in their
            // order.
            if (!"AccessionMeeting".equals(mashups.getJSONObject(i).getString("_")))
                kept.put(mashups.getJSONObject(i));
        }
        cos.put("SubscribedMashups", kept);
        // Returns only the edited ClassOfService object, the form the admin data POST expects in
        // start.
        return cos.toString();
    }

    /**
     * Depth-first search that returns the first JButton whose text matches exactly, or null. A
     * JButton is itself a Container, so its children are searched too when its own text does not
     * match.
     */
    static JButton findButton(Container container, String text)
    {
        for (Component component : container.getComponents())
        {
            if (component instanceof JButton && text.equals(((JButton) component).getText()))
                return (JButton) component;
            if (component instanceof Container)
            {
                JButton button = findButton((Container) component, text);
                if (button != null)
                    return button;
            }
        }
        return null;
    }

    static <T extends Window> T waitForWindow(Class<T> type) throws Exception
    {
        // A list, because the lambda cannot assign a local; it holds the window found.
        List<T> found = new ArrayList<>();
        waitFor(() ->
        {
            for (Window window : Window.getWindows())
            {
                // Only visible windows count; the first match in Window.getWindows order is
                // returned.
                if (type.isInstance(window) && window.isVisible())
                {
                    found.add(type.cast(window));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private static void waitForPort(int port) throws Exception
    {
        // Polls connect attempts until one succeeds, within waitFor's one-minute limit.
        waitFor(() ->
        {
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        });
    }

    String get(String path) throws Exception
    {
        // openStream throws on an HTTP error status or a refused connection, which fails the
        // caller.
        try (InputStream in = new URL("http://127.0.0.1:" + mCommPortalPort + path).openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    String post(String path, String body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)
            new URL("http://127.0.0.1:" + mCommPortalPort + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Writing the body before reading the input stream sends the POST; getInputStream throws
        // on an error status.
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Unlike Supplier, this lets a check throw checked exceptions such as IOException.
     */
    interface Condition
    {
        boolean holds() throws Exception;
    }

    /**
     * Waits until the condition holds, for at most a minute of the clock (the
     * program, the stand-ins and the tests share a loaded machine in CI).
     */
    static void waitFor(Condition condition) throws Exception
    {
        // The condition is checked before any sleep, so one that already holds returns at once;
        // otherwise it is retried every 100 ms until a minute has passed, then fails.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > deadline)
                fail("Timed out");
            Thread.sleep(100);
        }
    }
}
