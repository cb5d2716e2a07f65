/*
 * Tests ErrorReportActivator under JMockit, with every service the activator looks up replaced by
 * a mocked field. setUp routes ServiceUtils.getService to those mocks by requested class. It also
 * points the global config's home-directory calls at a temporary folder and creates its log
 * subdirectory on disk. Each test then records extra expectations and either starts the activator
 * and verifies the resulting calls, or calls the static heap-dump lookup against real files.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.DiagnosticsServiceImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

@RunWith(JMockit.class)
public class TestErrorReportActivator
{

    ErrorReportActivator activator = new ErrorReportActivator();

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    private File logDir;

    @Mocked
    ConfigurationServiceImpl configurationService;

    @Mocked
    AnalyticsService analyticsService;


    @Mocked
    ScopedConfigurationService global;

    @Mocked
    ScopedConfigurationService user;

    @Mocked
    ServiceUtils serviceUtils;

    @Mocked
    BundleContext bundleContext;

    /**
     * Stubbing class initialization keeps the static initializer from running, so static calls
     * such as isQaMode can be recorded without real setup.
     */
    @Mocked(stubOutClassInitialization=true)
    ConfigurationUtils configuratilUtils;

    @Mocked
    DiagnosticsServiceImpl diagsService;

    @Mocked(stubOutClassInitialization=true)
    UtilActivator utilActivator;

    @Mocked
    ResourceManagementService resourceService;

    private static final String APP_DATA_DIRECTORY = "APP_NAME";
    private static final String LOG_DIRECTORY = "log";

    @Before
    public void setUp() throws IOException
    {
        // Any getService call returns the matching mock for the three supported classes.
        new MockUp<ServiceUtils>()
        {
            @Mock
            public <T> T getService(BundleContext bundleContext, Class<T> serviceClass)
                    throws Exception
            {
                if (serviceClass == ConfigurationService.class) {
                    return (T) configurationService;
                } else if (serviceClass == AnalyticsService.class) {
                    return (T) analyticsService;
                } else if (serviceClass == DiagnosticsService.class) {
                    return (T) diagsService;
                } else {
                    // An unsupported class throws, so an unexpected lookup surfaces as an
                    // exception instead of silently returning null.
                    throw new Exception("Don't support " + serviceClass);
                }

            }
        };
        new Expectations(UtilActivator.class)
        {{
            UtilActivator.getResources();
            result = resourceService;
            // minTimes = 0 lets a test pass whether or not the resource service is ever requested.
            minTimes = 0;
        }};

        ConfigurationServiceExpectations.record(configurationService, global, user);

        // The activator's home directory resolves to <temp root>/APP_NAME, so the log folder it
        // reads is the one created below.
        new Expectations()
        {{
            global.getScHomeDirLocation();
            result = temporaryFolder.getRoot().getAbsolutePath();

            global.getScHomeDirName();
            result = APP_DATA_DIRECTORY;
        }};

        File homeDir = temporaryFolder.newFolder(APP_DATA_DIRECTORY);
        logDir = new File(homeDir, LOG_DIRECTORY);
        // The log folder must exist before the heap-dump test drops files into it.
        if (!logDir.mkdir())
            fail("Couldn't make directory " + logDir);
    }


    @Test
    public void testOOMReportOnStartup()
    {
        // QA mode and the uncaught-exception flag are both on, and the max-errors limit is 10. The
        // recorded constructor call expects exactly (true, 10, true). The OOM flag is set with a
        // thread count of "123", which drives the startup out-of-memory path.
        new Expectations()
        {{
            ConfigurationUtils.isQaMode();
            result = true;
            ConfigurationUtils.isShowingUncaughtExceptions();
            result = true;
            global.getInt("plugin.errorreport.BRANDING_MAX_ERRORS", 0);
            result = 10;
            new DiagnosticsServiceImpl(true, 10, true);
            result = diagsService;
            global.getBoolean("plugin.errorreport.OUT_OF_MEMORY", false);
            result = true;
            global.getString("plugin.errorreport.OOM_NUM_THREADS", "");
            result = "123";

        }};

        activator.start(bundleContext);

        // Starting with the OOM flag set must send the thread count to analytics, clear the flag
        // so the report isn't repeated next start, and open the error report frame.
        new Verifications()
        {{
            analyticsService.onEvent(AnalyticsEventType.OOM_LAST_TIME, "numThreads", "123");
            global.setProperty("plugin.errorreport.OUT_OF_MEMORY", false);
            diagsService.openErrorReportFrame(ReportReason.OOM_CRASH_LAST_TIME);

        }};
    }

    private void makeLogFile(String logFileName) throws IOException
    {
        File logFile = new File(logDir, logFileName);
        if (!logFile.createNewFile())
            fail("Couldn't make file " + logFile);
    }

    private String logFolderPath()
    {
        // Rebuilds the expected log path as a string in the same way setUp resolved it, for
        // comparing against the map's values.
        return temporaryFolder.getRoot() + File.separator + APP_DATA_DIRECTORY + File.separator + LOG_DIRECTORY;
    }

    @Test
    public void testGettingHeapDumpFiles() throws IOException
    {
        makeLogFile("not a heap dump");
        makeLogFile("heapdump1.hprof");
        makeLogFile("heapdump2.hprof");
        makeLogFile("also not an .hprof file");

        // The .hprof file inside a subdirectory must not be picked up, so only the two top-level
        // .hprof files count, giving size 2.
        File subdir = new File(logDir, "subdir");
        subdir.mkdir();
        File subfile = new File(subdir, "subheapdump.hprof");
        subfile.createNewFile();

        // The map is keyed by bare file name and holds the full path under the log folder.
        Map<String, String> heapDumpFiles = ErrorReportActivator.getHeapDumpFiles();
        assertEquals(2, heapDumpFiles.size());
        assertEquals(logFolderPath() + File.separator + "heapdump1.hprof", heapDumpFiles.get("heapdump1.hprof"));
        assertEquals(logFolderPath() + File.separator + "heapdump2.hprof", heapDumpFiles.get("heapdump2.hprof"));
    }

}
