/*
 * Runs the error report plugin inside an embedded Felix framework against a local Python HTTP
 * server started for each test, with the configuration home in a temporary directory. setUp clears
 * the activator's static caches, picks a free port, starts the server and waits for it, writes a
 * log file, sets the upload URL and a branded maximum of 2 errors, and starts the system bundle.
 * The activators start in order: one that registers the configuration and resource services, then
 * the util, threading and error report activators. The tests drive reports, the uncaught-exception
 * frame, the call quality frame and thread dumps through these bundles, and poll the server's
 * /admin/reports page for what arrived. tearDown stops the framework and the server and restores
 * the system properties that setUp changed.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.main.call.CallManager;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.launcher.SIPCommunicator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.felix.framework.Felix;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * The error report jobs in the running bundles: a report is written and sent
 * to the upload stand-in, an uncaught exception opens the report frame until
 * it has been seen the branded number of times, the thread dump is
 * written, and a report made after a login holds no plain password.
 */
public class TestErrorReportJobs
{
    /**
     * Holds each system property's value from before setProperty replaced it; a null value means
     * the property was unset, and tearDown clears it instead of restoring it.
     */
    private final Map<String, String> mSavedProperties = new HashMap<>();

    /**
     * The Python server process; tearDown destroys it.
     */
    private Process mStandIn;

    private Felix mFramework;

    private ConfigurationService mConfig;

    private File mHome;

    /**
     * The free port chosen in setUp and passed to the server; every URL in the tests is built from
     * it.
     */
    private int mPort;

    @Before
    public void setUp() throws Exception
    {
        // MouseEvent is initialised before any window shows: its first use on the event thread
        // while the X toolkit's thread handles a pointer crossing a new window deadlocks the JDK
        // (each waits for what the other holds: the toolkit lock and the class's initialisation).
        Class.forName(MouseEvent.class.getName());
        // Other tests leave faked services in the activator's caches.
        for (Field field : ErrorReportActivator.class.getDeclaredFields())
        {
            // Only static, non-final, reference-typed fields are reset, because static finals
            // cannot be set reflectively and primitives cannot hold null.
            if (Modifier.isStatic(field.getModifiers()) &&
                !Modifier.isFinal(field.getModifiers()) &&
                !field.getType().isPrimitive())
            {
                field.setAccessible(true);
                field.set(null, null);
            }
        }

        // Port 0 lets the OS pick a free port, and the socket is closed at once so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            mPort = socket.getLocalPort();
        }
        mHome = Files.createTempDirectory("errorreport").toFile();
        try
        {
            mStandIn = new ProcessBuilder("python3",
                "stubs/errorreport/errorreport_standin.py", String.valueOf(mPort),
                "--store", new File(mHome, "received").getPath()).inheritIO().start();
        }
        catch (Exception e)
        {
            // Marks the test as skipped, not failed, when python3 cannot be started.
            Assume.assumeNoException("python3 is needed for the stand-in", e);
        }
        // Polls up to 100 times, 100 ms apart (about 10 seconds), and fails the test if the server
        // never accepts a connection.
        waitForPort(mPort);

        // Set through setProperty so that tearDown can restore the previous values.
        setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, mHome.getPath());
        setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "communicator");
        new File(mHome, "communicator/log").mkdirs();
        // testReportWrittenAndSent expects this file's name to appear in the sent report.
        Files.writeString(new File(mHome, "communicator/log/accession0.log.0").toPath(),
                          "a log line\n");
        mConfig = new ConfigurationServiceImpl();
        // With a maximum of 2, the third identical uncaught exception in
        // testUncaughtExceptionFrameUntilSuppressed opens no frame.
        mConfig.global().setProperty("plugin.errorreport.BRANDING_MAX_ERRORS", 2);
        mConfig.global().setProperty(
            "net.java.dalvinix.communicator.plugin.errorreport.UPLOAD_URL",
            "http://127.0.0.1:" + mPort + "/reports");

        List<BundleActivator> activators = new ArrayList<>();
        // This activator comes first, so the configuration and resource services are registered
        // before the other three activators start.
        activators.add(new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ConfigurationService.class.getName(), mConfig, null);
                context.registerService(ResourceManagementService.class.getName(),
                                        new ResourceManagementServiceImpl(), null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        });
        activators.add(new UtilActivator());
        activators.add(new ThreadingActivator());
        activators.add(new ErrorReportActivator());
        Map<String, Object> felixConfig = new HashMap<>();
        felixConfig.put(Constants.FRAMEWORK_STORAGE, new File(mHome, "felix-cache").getPath());
        // Cleans the cache on first init, so the framework starts with no bundles left from an
        // earlier run.
        felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN,
                        Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        felixConfig.put("felix.systembundle.activators", activators);
        mFramework = new Felix(felixConfig);
        mFramework.start();
    }

    @After
    public void tearDown() throws Exception
    {
        // Null when setUp stopped early, for example when python3 was missing.
        if (mFramework != null)
        {
            mFramework.stop();
            mFramework.waitForStop(10000);
        }
        if (mStandIn != null)
        {
            mStandIn.destroy();
        }
        for (Map.Entry<String, String> saved : mSavedProperties.entrySet())
        {
            if (saved.getValue() == null)
                System.clearProperty(saved.getKey());
            else
                System.setProperty(saved.getKey(), saved.getValue());
        }
    }

    @Test
    public void testReportWrittenAndSent() throws Exception
    {
        ErrorReportZipper zipper = new ErrorReportZipper("Calls drop after a minute",
            ReportReason.USER, false, false, false, false, new HashMap<>());
        Assert.assertEquals(Boolean.TRUE, zipper.construct());

        // The sender sends it within its 10 second round.
        String reports = "";
        // Polls up to 150 times, 100 ms apart (about 15 seconds), which leaves room over the
        // sender's 10-second round; it stops as soon as the page mentions checksumOk.
        for (int i = 0; i < 150 && !reports.contains("checksumOk"); i++)
        {
            Thread.sleep(100);
            reports = get("/admin/reports");
        }
        // Each assertion passes the whole page as its message, so a failure shows what the server
        // received.
        Assert.assertTrue(reports, reports.contains(zipper.getReportId()));
        Assert.assertTrue(reports, reports.contains("\"checksumOk\": true"));
        Assert.assertTrue(reports, reports.contains("Calls drop after a minute"));
        Assert.assertTrue(reports, reports.contains("accession0.log.0"));
        Assert.assertTrue(reports, reports.contains("sip-communicator.properties"));
        Assert.assertTrue(reports, reports.contains("UncaughtException"));
        // After sending, the local report- files are expected to go away; this waits up to 5
        // seconds (50 × 100 ms) for none to remain.
        for (int i = 0; i < 50 && new File(mHome, "communicator").list(
            (dir, name) -> name.startsWith("report-")).length > 0; i++)
        {
            Thread.sleep(100);
        }
        Assert.assertEquals(0, new File(mHome, "communicator").list(
            (dir, name) -> name.startsWith("report-")).length);
    }

    /**
     * With the launcher's logs, the JDK's HTTP header lines (a provisioning login) and the HTTP
     * client's wire log (a CommPortal login) go to the httpheaders log alone, which the report
     * holds sanitised.
     */
    @Test
    public void testReportHoldsNoPassword() throws Exception
    {
        // In the finally block, each of these loggers loses all its handlers and is routed back to
        // the root's handlers.
        String[] headerLoggers = {"sun.net.www.protocol.http.HttpURLConnection",
                                  "org.apache.http.wire", "org.apache.http.headers"};
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        // The root handlers and their levels are recorded before setupLogging runs, so the finally
        // block can tell handlers it added (removed and closed) from existing ones (levels
        // restored).
        List<Handler> handlers = Arrays.asList(root.getHandlers());
        Map<Handler, Level> levels = new HashMap<>();
        for (Handler handler : handlers)
            levels.put(handler, handler.getLevel());
        Level level = root.getLevel();
        // setupLogging is a private static method of the launcher, so it is called by reflection
        // with a null receiver.
        Method setupLogging = SIPCommunicator.class.getDeclaredMethod("setupLogging");
        setupLogging.setAccessible(true);
        setupLogging.invoke(null);
        // The password is percent-encoded ("!" as %21); no entry in the received zip may contain
        // the text "Passw0rd".
        String login = "DirectoryNumber=2345551234&Password=Passw0rd%21";
        try
        {
            // A GET through the JDK's HTTP connection with the login in the query string, which
            // gives a request line for the header log to mask.
            new URL("http://127.0.0.1:" + mPort + "/admin/reports?" + login).openStream().close();
            try (DefaultHttpClient client = new DefaultHttpClient())
            {
                // A POST through the Apache client with the login as its body, which is expected
                // to appear in the wire log as a quoted string.
                HttpPost post = new HttpPost("http://127.0.0.1:" + mPort + "/login");
                post.setEntity(new StringEntity(login));
                EntityUtils.consume(client.execute(post).getEntity());
            }
        }
        finally
        {
            for (Handler handler : root.getHandlers())
            {
                if (!handlers.contains(handler))
                {
                    root.removeHandler(handler);
                    handler.close();
                }
                else
                {
                    handler.setLevel(levels.get(handler));
                }
            }
            root.setLevel(level);
            for (String name : headerLoggers)
            {
                java.util.logging.Logger logger = java.util.logging.Logger.getLogger(name);
                for (Handler handler : logger.getHandlers())
                {
                    logger.removeHandler(handler);
                    handler.close();
                }
                logger.setUseParentHandlers(true);
            }
        }

        // Built only after logging has been restored, so the report picks up the log files written
        // above.
        ErrorReportZipper zipper = new ErrorReportZipper("Logged in",
            ReportReason.USER, false, false, false, false, new HashMap<>());
        Assert.assertEquals(Boolean.TRUE, zipper.construct());
        // Sent now rather than at the sender's next round.
        new ErrorReportSender().sendReports();
        String reports = get("/admin/reports");
        // The server stores each received zip in the directory given as its --store argument;
        // exactly one is expected because only this report was sent.
        File[] zips = new File(mHome, "received").listFiles((dir, name) -> name.endsWith(".zip"));
        Assert.assertEquals(1, zips.length);
        String headers = null;
        try (ZipFile zip = new ZipFile(zips[0]))
        {
            for (ZipEntry entry : java.util.Collections.list(zip.entries()))
            {
                // ISO-8859-1 maps every byte to one char, so binary entries decode without error
                // and ASCII text can still be searched.
                String text = new String(zip.getInputStream(entry).readAllBytes(),
                                         StandardCharsets.ISO_8859_1);
                Assert.assertFalse(entry.getName(), text.contains("Passw0rd"));
                if (entry.getName().equals("accession-httpheaders0.log.0.safe"))
                    headers = text;
            }
        }
        // A null value here means the zip held no sanitised header log at all.
        Assert.assertNotNull(reports, headers);
        // The DirectoryNumber value is kept and only the Password value is replaced by ****, both
        // in the GET request line and in the POST body.
        Assert.assertTrue(headers, headers.contains("GET /admin/reports?DirectoryNumber=2345551234&Password=****"));
        Assert.assertTrue(headers, headers.contains("\"DirectoryNumber=2345551234&Password=****\""));
    }

    @Test
    public void testUncaughtExceptionFrameUntilSuppressed() throws Exception
    {
        // Skipped on a headless JVM, since the frame cannot be created there.
        Assume.assumeFalse("a display is needed", GraphicsEnvironment.isHeadless());
        BundleContext context = mFramework.getBundleContext();
        DiagnosticsService diagnostics =
            ServiceUtils.getService(context, DiagnosticsService.class);

        // Branded maximum 2: the same error opens the frame twice, then is suppressed.
        for (int i = 0; i < 3; i++)
        {
            // All three exceptions are thrown from the same lambda with the same message, so they
            // share one error ID.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("broken");
            });
            thread.start();
            thread.join();
            // Running an empty task and waiting for it lets events already queued on the event
            // thread finish, so a frame opened through them shows up in reportFrames.
            SwingUtilities.invokeAndWait(() -> { });
            List<Frame> frames = reportFrames();
            if (i < 2)
            {
                // Iterations 0 and 1 each open one frame and hold one active error; iteration 2 is
                // suppressed and opens none.
                Assert.assertEquals(1, frames.size());
                Assert.assertEquals(1, diagnostics.getActiveErrors().size());
                frames.get(0).dispose();
            }
            else
            {
                Assert.assertEquals(0, frames.size());
            }
            // Holds in both branches: after a dispose, and when no frame was opened.
            Assert.assertTrue(diagnostics.getActiveErrors().isEmpty());
        }
        String counts = mConfig.user().getString(
            "net.java.dalvinix.communicator.plugin.errorreport.SYSTEM_SUPPRESSED_ERRORS");
        // Keyed by the exception and where it was thrown, seen 3 times.
        Assert.assertTrue(counts, counts.matches(
            "\\[\\[IllegalStateException: broken at TestErrorReportJobs\\.lambda\\S+, 3]]"));
    }

    @Test
    public void testErrorWithCommaCounted() throws Exception
    {
        Assume.assumeFalse("a display is needed", GraphicsEnvironment.isHeadless());
        DiagnosticsService diagnostics =
            ServiceUtils.getService(mFramework.getBundleContext(), DiagnosticsService.class);

        // An error ID holding ", " (as an exception's message may) is counted as any other.
        for (int i = 0; i < 2; i++)
        {
            // The frame is opened directly with an ID containing ", "; the stored form "[[Bad: a,
            // b, 2]]" keeps the whole ID, followed by the count.
            diagnostics.openErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION, "trace", "Bad: a, b");
            SwingUtilities.invokeAndWait(() -> reportFrames().forEach(Frame::dispose));
        }
        Assert.assertEquals("[[Bad: a, b, 2]]", mConfig.user().getString(
            "net.java.dalvinix.communicator.plugin.errorreport.SYSTEM_SUPPRESSED_ERRORS"));
    }

    @Test
    public void testCallEndRatingRecorded() throws Exception
    {
        Assume.assumeFalse("a display is needed", GraphicsEnvironment.isHeadless());
        AnalyticsService analytics = Mockito.mock(AnalyticsService.class);
        // Registered in the running framework, so the plugin finds this mock when the rating is
        // sent.
        mFramework.getBundleContext().registerService(AnalyticsService.class, analytics, null);

        // The GUI hears that a call ended: the call quality window opens.
        new CallManager.GuiCallListener().callEnded(
            new CallEvent(Mockito.mock(Call.class), CallEvent.CALL_ENDED));
        List<Frame> frames = new ArrayList<>();
        // Polls up to 100 times, 100 ms apart, for a visible call quality frame, and lets queued
        // events run before each check.
        for (int i = 0; i < 100 && frames.isEmpty(); i++)
        {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
            for (Frame frame : reportFrames())
            {
                if (frame instanceof ErrorReportCallQualityFrame && frame.isVisible())
                    frames.add(frame);
            }
        }
        Assert.assertEquals(1, frames.size());

        // The user clicks the third star and sends.
        SwingUtilities.invokeAndWait(() -> {
            Component widget =
                find(frames.get(0), ErrorReportCallQualityFrame.RatingWidget.class, null);
            // Integer arithmetic: for a preferred width of 100, 100 / 5 * 2 + 1 = 41, the first
            // pixel of the third of five equal slots.
            int x = widget.getPreferredSize().width / 5 * 2 + 1;
            widget.dispatchEvent(new MouseEvent(widget, MouseEvent.MOUSE_MOVED,
                System.currentTimeMillis(), 0, x, 1, 0, false));
            widget.dispatchEvent(new MouseEvent(widget, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, x, 1, 1, false));
            ((AbstractButton) find(frames.get(0), AbstractButton.class,
                UtilActivator.getResources().getI18NString("service.gui.SEND"))).doClick();
        });
        // Waits up to five seconds for the rating event, with the rating passed as the string "3".
        Mockito.verify(analytics, Mockito.timeout(5000))
            .onEvent(AnalyticsEventType.CALL_RATING, "Rating", "3");
        // Sending is expected to dispose the frame.
        Assert.assertFalse(frames.get(0).isDisplayable());
    }

    /**
     * @return the first component of the type (with the text, if given)
     * within the container, or null
     */
    private static Component find(Component parent, Class<?> type, String text)
    {
        if (type.isInstance(parent) && (text == null ||
            text.equals(((AbstractButton) parent).getText())))
            return parent;
        if (parent instanceof java.awt.Container)
        {
            for (Component child : ((java.awt.Container) parent).getComponents())
            {
                Component found = find(child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void testThreadDumpWritten() throws Exception
    {
        ThreadDumpService threadDumps = ServiceUtils.getService(
            mFramework.getBundleContext(), ThreadDumpService.class);
        // The dump is read from threadDump.txt in the log directory and is expected to name the
        // sender thread started with the framework in setUp.
        threadDumps.dumpThreads();
        String dump = Files.readString(
            new File(mHome, "communicator/log/threadDump.txt").toPath());
        Assert.assertTrue(dump, dump.contains("Number of threads: "));
        Assert.assertTrue(dump, dump.contains("Error report sender"));
    }

    /**
     * Keeps displayable ErrorReportFrame instances, including ones not yet visible; disposed
     * frames are excluded because dispose makes them undisplayable.
     */
    private static List<Frame> reportFrames()
    {
        List<Frame> frames = new ArrayList<>();
        for (Frame frame : Frame.getFrames())
        {
            if (frame instanceof ErrorReportFrame && frame.isDisplayable())
            {
                frames.add(frame);
            }
        }
        return frames;
    }

    /**
     * Fetches a path from the local server and decodes the response body as UTF-8.
     */
    private String get(String path) throws Exception
    {
        try (InputStream in = new URL("http://127.0.0.1:" + mPort + path).openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void setProperty(String name, String value)
    {
        // Saves the previous value, or null if the property was unset, for tearDown to restore.
        mSavedProperties.put(name, System.getProperty(name));
        System.setProperty(name, value);
    }

    private static void waitForPort(int port) throws InterruptedException
    {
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
        Assert.fail("Stand-in did not start");
    }
}
