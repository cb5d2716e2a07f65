/*
 * Tests ErrorReportActivator against a real temporary directory tree and JMockit mocks. The static
 * block names four GC logs for the current process id, seven for random other ids, three local
 * gc.log variants and three other logs. setUp creates all of them under temp/APP_NAME/log in that
 * order, 10 ms apart, and points the activator's GC log directory there. Service lookups through
 * ServiceUtils return the mocked fields, and the global configuration scope reports the temporary
 * folder as the home directory. Each test then calls one activator entry point and checks the
 * resulting events, configuration writes or files on disk.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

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
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;

/**
 * Test class for ErrorReportActivator
 *
 */
public class TestErrorReportActivator
{
    /**
     * APP_DATA_DIRECTORY is opaque such that we don't actually care what it is
     * in this test, as long as it's non-empty
     */
    private static final String APP_DATA_DIRECTORY = "APP_NAME";
    private static final String LOG_DIRECTORY = "log";
    /**
     * Process id of the running JVM, built into the GC_LOG_MAIN names so they count as logs of the
     * current process.
     */
    private static long pid = ProcessHandle.current().pid();

    private static final String GC_LOG_MAIN_1 = "gc." + pid + ".0000000001.log";
    private static final String GC_LOG_MAIN_2 = "gc." + pid + ".0000000002.log";
    private static final String GC_LOG_MAIN_3 = "gc." + pid + ".0000000003.log";
    private static final String GC_LOG_MAIN_4 = "gc." + pid + ".0000000004.log";

    /**
     * Each call to getRandomPid draws a fresh id, so the seven temp logs normally carry different
     * ids, none equal to pid.
     */
    private static final String GC_LOG_TEMP_1 = "gc." + getRandomPid() + ".0000000001.log";
    private static final String GC_LOG_TEMP_2 = "gc." + getRandomPid() + ".0000000002.log";
    private static final String GC_LOG_TEMP_3 = "gc." + getRandomPid() + ".0000000003.log";
    private static final String GC_LOG_TEMP_4 = "gc." + getRandomPid() + ".0000000004.log";
    private static final String GC_LOG_TEMP_5 = "gc." + getRandomPid() + ".0000000005.log";
    private static final String GC_LOG_TEMP_6 = "gc." + getRandomPid() + ".0000000006.log";
    private static final String GC_LOG_TEMP_7 = "gc." + getRandomPid() + ".0000000007.log";

    private static final String GC_LOG_LOCAL = "gc.log";
    private static final String GC_LOG_LOCAL_0 = "gc.log.0";
    private static final String GC_LOG_LOCAL_1 = "gc.log.1";

    private static final String AD_LOG_1 = "accession-FINE0.log.0";
    private static final String AD_LOG_2 = "accession-FINE1.log.1";
    private static final String AD_LOG_3 = "accession-errors0-0.log";

    /**
     * Filled once by the static block below; allLogFiles keeps the order main, temp, local, then
     * other logs, and that order sets the creation order in setUp.
     */
    private static ArrayList<String> mainGCLogFiles = new ArrayList<>();
    private static ArrayList<String> tempGCLogFiles = new ArrayList<>();
    private static ArrayList<String> localGCLogFiles = new ArrayList<>();
    private static ArrayList<String> mainADLogFiles = new ArrayList<>();
    private static ArrayList<String> allLogFiles = new ArrayList<>();

    static
    {
        mainGCLogFiles.add(GC_LOG_MAIN_1);
        mainGCLogFiles.add(GC_LOG_MAIN_2);
        mainGCLogFiles.add(GC_LOG_MAIN_3);
        mainGCLogFiles.add(GC_LOG_MAIN_4);

        tempGCLogFiles.add(GC_LOG_TEMP_1);
        tempGCLogFiles.add(GC_LOG_TEMP_2);
        tempGCLogFiles.add(GC_LOG_TEMP_3);
        tempGCLogFiles.add(GC_LOG_TEMP_4);
        tempGCLogFiles.add(GC_LOG_TEMP_5);
        tempGCLogFiles.add(GC_LOG_TEMP_6);
        tempGCLogFiles.add(GC_LOG_TEMP_7);

        localGCLogFiles.add(GC_LOG_LOCAL);
        localGCLogFiles.add(GC_LOG_LOCAL_0);
        localGCLogFiles.add(GC_LOG_LOCAL_1);

        mainADLogFiles.add(AD_LOG_1);
        mainADLogFiles.add(AD_LOG_2);
        mainADLogFiles.add(AD_LOG_3);

        allLogFiles.addAll(mainGCLogFiles);
        allLogFiles.addAll(tempGCLogFiles);
        allLogFiles.addAll(localGCLogFiles);
        allLogFiles.addAll(mainADLogFiles);
    }

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own activator.
     */
    ErrorReportActivator activator = new ErrorReportActivator();

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private File logDir;

    @Mocked ConfigurationServiceImpl configurationService;
    @Mocked AnalyticsService analyticsService;
    @Mocked ScopedConfigurationService global;
    @Mocked ScopedConfigurationService user;
    @Mocked ServiceUtils serviceUtils;
    @Mocked BundleContext bundleContext;
    @Mocked ConfigurationUtils configuratilUtils;
    @Mocked DiagnosticsServiceImpl diagsService;
    @Mocked UtilActivator utilActivator;
    @Mocked ResourceManagementService resourceService;

    @Before
    public void setUp()
        throws IOException, InterruptedException
    {
        // Each service lookup returns the mocked field that matches the requested class; any other
        // class throws, so a test fails if the activator asks for a service not listed here.
        new MockUp<ServiceUtils>() {
            @Mock
            public <T> T getService(BundleContext bundleContext, Class<T> serviceClass)
                throws Exception
            {
                if (serviceClass == ConfigurationService.class)
                {
                    return (T) TestErrorReportActivator.this.configurationService;
                }
                else if (serviceClass == AnalyticsService.class)
                {
                    return (T) TestErrorReportActivator.this.analyticsService;
                }
                else if (serviceClass == DiagnosticsService.class)
                {
                    return (T) TestErrorReportActivator.this.diagsService;

                }
                else
                {
                    throw new Exception("Don't support " + serviceClass);
                }
            }
        };

        // minTimes = 0 makes these recorded calls optional, so tests that never reach them still
        // pass.
        new Expectations() {{
                UtilActivator.getResources(); result = resourceService; minTimes = 0;
            }};

        ConfigurationServiceExpectations.record(configurationService, global, user);

        new Expectations() {{
                // Pointing the home directory at the temporary root makes the activator's paths
                // resolve to root/APP_NAME, the same place that logFolderPath builds.
                global.getScHomeDirLocation(); result = temporaryFolder.getRoot().getAbsolutePath(); minTimes = 0;
                global.getScHomeDirName(); result = APP_DATA_DIRECTORY; minTimes = 0;
            }};

        File homeDir = temporaryFolder.newFolder(APP_DATA_DIRECTORY);
        logDir = new File(homeDir, LOG_DIRECTORY);
        // mkdir returns false if the directory already exists or cannot be made; either case stops
        // the setup.
        if (!logDir.mkdir())
        {
            Assert.fail("Couldn't make directory " + logDir);
        }

        // Make log files with increasing modification time
        for (String fileName : allLogFiles)
        {
            new File(logDir.getAbsolutePath() + File.separator + fileName).createNewFile();
            // The 10 ms gap gives each file a later modification time than the one before; for
            // example GC_LOG_TEMP_1 is older than GC_LOG_TEMP_7, and testDeleteGCLogs relies on
            // this to decide which files survive.
            TimeUnit.MILLISECONDS.sleep(10);
        }

        // Redirects the activator's GC log lookup to logDir, so deleteGCLogs and getHeapDumpFiles
        // act only on files made in this temporary tree.
        new MockUp<ErrorReportActivator>() {
            @Mock protected String getGCLogDirectory()
            {
                return logDir.getAbsolutePath();
            }
        };
    }

    /**
     * ErrorReportActivator should call analyticsService.onEvent for OOM_LAST_TIME with the number
     * of threads from last time on startup when OUT_OF_MEMORY is true
     */
    @Test
    public void testOOMReportOnStartup()
    {
        new Expectations() {{
                ConfigurationUtils.isQaMode(); result = true;
                ConfigurationUtils.isShowingUncaughtExceptions(); result = true;
                global.getInt("plugin.errorreport.BRANDING_MAX_ERRORS", 0); result = 10;
                // The activator builds its own DiagnosticsServiceImpl, with these arguments; the
                // class is mocked, so the verifications below see its calls.
                new DiagnosticsServiceImpl(true, 10, true);
                // With OUT_OF_MEMORY true and a stored thread count of "123", startup is expected
                // to report that count, clear the flag and open the report frame, as the
                // verifications below check.
                global.getBoolean("plugin.errorreport.OUT_OF_MEMORY", false); result = true;
                global.getString("plugin.errorreport.OOM_NUM_THREADS", ""); result = "123";

            }};

        activator.start(bundleContext);
        // Each of these calls must have happened at least once during start, with exactly these
        // arguments, or the test fails.
        new Verifications() {{
                analyticsService.onEvent(AnalyticsEventType.OOM_LAST_TIME,
                                         new String[]{ "numThreads", "123" });
                global.setProperty("plugin.errorreport.OUT_OF_MEMORY", false);
                diagsService.openErrorReportFrame(ReportReason.OOM_CRASH_LAST_TIME);
            }};
    }

    private void makeLogFile(String logFileName)
        throws IOException
    {
        File logFile = new File(logDir, logFileName);
        if (!logFile.createNewFile())
        {
            Assert.fail("Couldn't make file " + logFile);
        }
    }

    /**
     * Rebuilds the expected log path from the same parts setUp used, rather than reading logDir,
     * so the assertions compare against an independently built string.
     */
    private String logFolderPath()
    {
        return temporaryFolder.getRoot() + File.separator +
            APP_DATA_DIRECTORY + File.separator + LOG_DIRECTORY;
    }


    private static int getRandomPid()
    {
        // Draws from 0 to 99999 and retries only when the draw equals the current pid; if pid is
        // outside that range, the first draw always ends the loop.
        int randomPid;
        do
        {
            randomPid = new Random().nextInt(100000);
        } while (randomPid == pid);
        return randomPid;
    }

    /**
     * Test that deleteGCLogs is properly deleting old GC logs with different
     * pids from the current process
     */
    @Test
    public void testDeleteGCLogs()
    {
        ErrorReportActivator.deleteGCLogs();
        // Expected survivors are all current-pid logs, the two newest temp logs (TEMP_6 and
        // TEMP_7), the local gc.log files and the other logs; only TEMP_1 to TEMP_5 should be
        // deleted.
        Set<String> expectedFileSet = new HashSet<>(allLogFiles);
        expectedFileSet.remove(GC_LOG_TEMP_1);
        expectedFileSet.remove(GC_LOG_TEMP_2);
        expectedFileSet.remove(GC_LOG_TEMP_3);
        expectedFileSet.remove(GC_LOG_TEMP_4);
        expectedFileSet.remove(GC_LOG_TEMP_5);

        // Comparing as sets makes the test ignore the order in which the directory is listed.
        Set<String> actualFileSet = Set.of(logDir.list());

        assert(expectedFileSet.equals(actualFileSet));
    }

    @Test
    public void testGettingHeapDumpFiles()
        throws IOException
    {
        // A mix of files without the .hprof extension, two top-level .hprof files and one .hprof
        // file inside a subdirectory.
        makeLogFile("not a heap dump");
        makeLogFile("heapdump1.hprof");
        makeLogFile("heapdump2.hprof");
        makeLogFile("also not an .hprof file");
        File subdir = new File(logDir, "subdir");
        subdir.mkdir();
        File subfile = new File(subdir, "subheapdump.hprof");
        subfile.createNewFile();
        Map<String, String> heapDumpFiles = ErrorReportActivator.getHeapDumpFiles();
        // Only the two top-level files are expected, so the subdirectory is not searched; the map
        // is keyed by file name, with the full path as the value.
        Assert.assertEquals(2, heapDumpFiles.size());

        Assert.assertEquals(logFolderPath() + File.separator + "heapdump1.hprof",
            heapDumpFiles.get("heapdump1.hprof"));
        Assert.assertEquals(logFolderPath() + File.separator + "heapdump2.hprof",
            heapDumpFiles.get("heapdump2.hprof"));
    }
}
