/*
 * Tests the error report zipper: which log files it picks for each report reason and option flag,
 * how it writes the ZIP, and what its report XML contains. setUp runs before every test. It points
 * the mocked configuration at a fresh temporary home, creates APP_NAME/log there, routes both
 * activators' service getters to the mocks, and fills the log folder with empty files. Each test
 * constructs a zipper and compares getLogFiles() with a TreeMap of file name to absolute path,
 * built from the same name list minus the names that report reason should drop. XML tests call
 * setReportData() and then createXml(), parse the resulting ".tmp" file and check each named
 * element's text against a regex.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.regex.Pattern.compile;
import static org.apache.commons.lang3.ArrayUtils.add;
import static org.apache.commons.lang3.ArrayUtils.addAll;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Unit tests for the ErrorReportZipper class.
 *
 */
@RunWith(JMockit.class)
public class TestErrorReportZipper
{

    /**
     * Used for all constructions of {@link ErrorReportZipper} - the user
     * message is unknown to these tests because it is input by a dialog.
     */
    private final static String DUMMY_USER_MESSAGE = "";

    /**
     * The UUID to expect as well-known for this instance.
     */
    private final static String FAKE_CLIENT_UUID = "5deadbeef1";

    /**
     * Name used for the application data directory in these tests.
     */
    private static final String APP_DATA_DIRECTORY = "APP_NAME";

    /**
     * Sub-directory in the application files where we keep our logs.
     */
    private static final String LOG_DIRECTORY = "log";

    /**
     * A 'random' log file name.
     */
    private static final String RANDOM_LOGFILE = "hello.log";

    /**
     * MEDIA_FILE_1 and MEDIA_FILE_2 are expected only when the third constructor argument is true.
     * The two NON_MEDIA names are part of standardIncludes, so the tests expect two files to be
     * treated as ordinary logs: a name starting with "media" but ending ".cap", and a ".pcap" with
     * "media" only inside its name.
     */
    private static final String MEDIA_FILE_1 = "mediafile.pcap";
    private static final String MEDIA_FILE_2 = "mediasomething.pcap";
    private static final String NON_MEDIA_FILE_WITH_MEDIA_AT_START =
        "mediafile.cap";
    private static final String NON_MEDIA_FILE_WITH_MEDIA_IN_NAME =
        "digital_media.pcap";
    /**
     * Created in the log folder by makeLogFiles but not in standardIncludes, so they are expected
     * only when the fifth constructor argument is true.
     */
    private static final String CONTACTS_FILE_1 = "jmsofficecomm_test.log";
    private static final String CONTACTS_FILE_2 =
        "msoutlookaddrbook_test.log";
    /**
     * Never created in the log folder; testIncludingContactInfo only checks that it is a key of
     * getContactListXml().
     */
    private static final String CONTACTS_FILE_3 = "contactlist.xml";
    /**
     * Listed in standardIncludes, but removePcapFilesFromMap drops it for the uncaught-exception
     * and OOM reasons.
     */
    private static final String PACKET_CAPTURE = "jitsi0.pcap";
    /**
     * Created but never placed in any expected map, so every getLogFiles() test expects the zipper
     * to leave it out.
     */
    private static final String LOCK_FILE = "blah.lck";
    private static final String SIP_LOG = "sip-log.csv";
    /**
     * Expected only when the sixth constructor argument is true (testIncludingHeapDumpFile).
     */
    private static final String HEAP_DUMP = "heapdump1.hprof";
    /**
     * For the uncaught-exception and OOM reasons, the tests keep these ".0" and "-0" names but
     * drop the same stems with higher indexes (see removeOldLogFilesFromMap).
     */
    private static final String ACCESSION_INFO_0_LOG_0 =
        "accession0.log.0";
    private static final String ACCESSION_CONFIG_0_LOG_0 =
        "accession-config0.log.0";
    private static final String ACCESSION_HTTP_HEADERS_LOG_0 =
        "accession-httpheaders0.log";
    private static final String SHUTDOWN_LOG_0 =
        "accession-contacts0.log.0.shutdown";
    private static final String SHUTDOWN_LOG_1 =
        "accession-contacts0.log.1.shutdown";
    private static final String STARTUP_LOG_0 =
        "accession-contacts0.log.0.startup";
    private static final String STARTUP_LOG_1 =
        "accession-contacts0.log.1.startup";
    private static final String ACCESSION_INFO_0_LOG_1 =
        "accession0.log.1";
    private static final String ACCESSION_INFO_0_LOG_10 =
        "accession0.log.10";
    private static final String ACCESSION_CONFIG_0_LOG_1 =
        "accession-config0.log.1";
    private static final String ACCESSION_CONTACTS_0_LOG_2 =
        "accession-contacts0.log.2";
    private static final String ACCESSION_FINEST_0_LOG_1 =
        "accession-FINEST0.log.1";
    private static final String ACCESSION_HTTP_HEADERS_LOG_10 =
        "accession-httpheaders10.log";
    private static final String ACCESSION_HTTP_HEADERS_LOG_12 =
        "accession-httpheaders12.log";
    private static final String ACCESSION_ERROR_0_LOG_0 =
        "accession-errors0-0.log";
    private static final String ACCESSION_ERROR_0_LOG_1 =
        "accession-errors0-1.log";
    private static final String ACCESSION_ERROR_0_LOG_2 =
        "accession-errors0-2.log";
    private static final String ACCESSION_ERROR_1_LOG_0 =
        "accession-errors1-0.log";
    private static final String ACCESSION_ERROR_1_LOG_1 =
        "accession-errors1-1.log";
    private static final String ACCESSION_ERROR_2_LOG_0 =
        "accession-errors2-0.log";
    private static final String ACCESSION_ERROR_9_LOG_0 =
        "accession-errors9-0.log";
    private static final String ACCESSION_FINEST_0_SHUTDOWN_LOG_0 =
        "accession-FINEST0.log.0.shutdown";
    private static final String ACCESSION_FINEST_0_SHUTDOWN_LOG_1 =
        "accession-FINEST0.log.1.shutdown";
    private static final String ACCESSION_FINEST_1_SHUTDOWN_LOG_0 =
        "accession-FINEST1.log.1.shutdown";
    private static final String ACCESSION_FINEST_0_LOG_0 =
        "accession-FINEST0.log.0";
    private static final String ACCESSION_INFO_1_LOG_0 =
        "accession1.log.0";

    /**
     * JMockit mocks every instance of these types for each test, so unrecorded calls return
     * default values. global and user are the scoped services passed to
     * ConfigurationServiceExpectations.record in setUp.
     */
    @Mocked ConfigurationServiceImpl configurationService;
    @Mocked ScopedConfigurationService global;
    @Mocked ScopedConfigurationService user;
    @Mocked ResourceManagementServiceImpl resources;

    /**
     * JUnit creates a new root before each test and deletes it afterwards. Log files, report XML
     * and ZIP output therefore never carry over between tests.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Folder containing log files.
     */
    private File logDir;

    /**
     * Order matters: expectations are recorded and the directories created before the activators
     * are redirected and makeLogFiles fills logDir.
     */
    @Before
    public void setUp()
        throws IOException
    {
        // Mock the configuration file with the three functions called in the
        // ErrorReportZipper constructor.
        ConfigurationServiceExpectations.record(configurationService, global, user);
        // Home location = temporary root and home name = APP_NAME, so the zipper is expected to
        // look in root/APP_NAME/log, the same path logFolderPath() builds. The first two recorded
        // calls must happen at least once per test. minTimes = 0 lets tests that never build XML
        // skip the UUID lookup.
        new Expectations() {{
            global.getScHomeDirLocation();
            result = temporaryFolder.getRoot().getAbsolutePath();

            global.getScHomeDirName();
            result = APP_DATA_DIRECTORY;

            global.getString("net.java.dalvinix.communicator.UUID");
            result = FAKE_CLIENT_UUID;
            minTimes = 0;
        }};

        // newFolder creates the APP_NAME directory under the root; mkdir then adds the log folder,
        // and a false result fails setup instead of leaving a test to run against a missing
        // folder.
        File homeDir = temporaryFolder.newFolder(APP_DATA_DIRECTORY);
        logDir = new File(homeDir, LOG_DIRECTORY);

        if(!logDir.mkdir())
        {
            fail("Couldn't make directory " + logDir);
        }

        // Code under test that fetches the configuration service through either activator gets the
        // same mocked configurationService; UtilActivator also hands out the mocked resources.
        new MockUp<ErrorReportActivator>() {
            @Mock
            ConfigurationService getConfigurationService() {
                return configurationService;
            }
        };

        new MockUp<UtilActivator>() {
            @Mock
            ConfigurationService getConfigurationService() {
                return configurationService;
            }

            @Mock
            ResourceManagementService getResources() {
                return resources;
            }
        };

        // Must run after logDir exists, because makeLogFile creates each file inside it.
        makeLogFiles();
    }

    /**
     * Passes an empty map of extra entries. The test checks that the final ZIP exists and that no
     * "report.zip.tmp" remains beside it.
     */
    @Test
    public void testBuildZipFile() throws IOException {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
            ReportReason.USER, false, false, false, false);
        String outfileAddress = temporaryFolder.getRoot().getAbsolutePath() +
            File.separator + "report.zip";
        zipper.buildZipFile(Collections.emptyMap(), outfileAddress);
        assertTrue(Files.exists(Paths.get(outfileAddress)));
        // The temporary file should've been renamed to the final name.
        assertTrue(Files.notExists(Paths.get(outfileAddress + ".tmp")));
    }

    /**
     * Creating report.zip in advance makes the target already exist, and the test expects
     * buildZipFile to throw IOException. The try/catch turns a setup IOException into a failure;
     * otherwise expected=IOException would let a failed setup pass as a success.
     */
    @Test(expected=IOException.class)
    public void testBuildZipFileIOExceptionWhileRenamingTemporaryZIP() throws IOException {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
            ReportReason.USER, false, false, false, false);
        String outfileAddress = temporaryFolder.getRoot().getAbsolutePath() +
            File.separator + "report.zip";
        try {
            Files.createFile(Paths.get(outfileAddress));
        } catch (IOException e) {
            fail("Setup failed with exception: " + e);
        }
        zipper.buildZipFile(Collections.emptyMap(), outfileAddress);
    }

    /**
     * USER reason with all four flags false: the result must equal standardIncludes exactly, so
     * the media files, contacts logs, lock file and heap dump must be absent.
     */
    @Test
    public void testGetLogFiles()
    {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
            ReportReason.USER, false, false, false, false);
        Map<String, String> actualFiles = zipper.getLogFiles();

        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();
        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * The third argument set to true adds exactly the two MEDIA files. The two NON_MEDIA names
     * stay in both maps without change.
     */
    @Test
    public void testGetLogFilesIncludingMedia()
    {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
            ReportReason.USER, true, false, false, false);
        Map<String, String> actualFiles = zipper.getLogFiles();

        Map<String, String> expectedFiles =
            getExpectedFilesWithExtras(MEDIA_FILE_1, MEDIA_FILE_2);
        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * Sets the last modified timestamp for the specified log file to
     * one week ago.
     * @param logfileName name of the file in the log directory
     */
    private void createWeekOldFile(String logfileName) {
        File file = new File(logDir, logfileName);
        final long oneWeekInMilliseconds = DAYS.toMillis(7);
        file.setLastModified(System.currentTimeMillis() - oneWeekInMilliseconds);
    }

    /**
     * Ten files are aged by a week, but only six are expected to drop out. SIP_LOG,
     * ACCESSION_INFO_0_LOG_0, ACCESSION_INFO_0_LOG_10 and SHUTDOWN_LOG_0 are aged too and must
     * still be reported.
     */
    @Test
    public void testGetNoLongerUsedLogFiles()
    {
        createWeekOldFile(ACCESSION_ERROR_1_LOG_0);
        createWeekOldFile(ACCESSION_ERROR_1_LOG_1);
        createWeekOldFile(ACCESSION_ERROR_2_LOG_0);
        createWeekOldFile(ACCESSION_FINEST_0_SHUTDOWN_LOG_0);
        createWeekOldFile(ACCESSION_FINEST_0_SHUTDOWN_LOG_1);
        createWeekOldFile(ACCESSION_INFO_1_LOG_0);
        createWeekOldFile(SIP_LOG);
        createWeekOldFile(ACCESSION_INFO_0_LOG_10);
        createWeekOldFile(ACCESSION_INFO_0_LOG_0);
        createWeekOldFile(SHUTDOWN_LOG_0);
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
            ReportReason.USER, false, false, false, false);
        Map<String, String> actualFiles = zipper.getLogFiles();

        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();
        // These week-old files are expected to be excluded.
        expectedFiles.remove(ACCESSION_ERROR_1_LOG_0);
        expectedFiles.remove(ACCESSION_ERROR_1_LOG_1);
        expectedFiles.remove(ACCESSION_ERROR_2_LOG_0);
        expectedFiles.remove(ACCESSION_FINEST_0_SHUTDOWN_LOG_0);
        expectedFiles.remove(ACCESSION_FINEST_0_SHUTDOWN_LOG_1);
        expectedFiles.remove(ACCESSION_INFO_1_LOG_0);
        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * The fifth argument set to true adds the two contacts log files. The contact list XML is
     * checked separately through getContactListXml().
     */
    @Test
    public void testIncludingContactInfo()
    {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
            ReportReason.USER, false, false,
            true, false);
        Map<String, String> actualFiles = zipper.getLogFiles();

        Map<String, String> expectedFiles =
            getExpectedFilesWithExtras(CONTACTS_FILE_1,CONTACTS_FILE_2);
        assertLogFilesMapsEqual(actualFiles, expectedFiles);
        Map<String, String> contactsFile = zipper.getContactListXml();
        assertTrue(contactsFile.containsKey(CONTACTS_FILE_3));
    }

    /**
     * The sixth argument set to true adds HEAP_DUMP and nothing else.
     */
    @Test
    public void testIncludingHeapDumpFile()
    {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
            ReportReason.USER, false, false,
            false, true);
        Map<String, String> actualFiles = zipper.getLogFiles();

        Map<String, String> expectedFiles =
            getExpectedFilesWithExtras(HEAP_DUMP);
        assertLogFilesMapsEqual(actualFiles, expectedFiles);

    }

    /**
     * The stack trace goes in as the message. Its expected pattern is built with the "\r" removed,
     * so the exception element must read "Exception hit\nLine 123". That text has no regex
     * metacharacters, so the pattern matches it literally.
     */
    @Test
    public void testGetLogFilesForUncaughtException() throws Exception
    {
        String stackTrace = "Exception hit\r\nLine 123";
        System.out.println("stackTrace " + stackTrace);
        ErrorReportZipper zipper = new ErrorReportZipper(stackTrace,
                ReportReason.UNCAUGHT_EXCEPTION, false, false, false, false);
        Map<String, String> actualFiles = zipper.getLogFiles();

        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();
        // pcap files and older log files are expected to be excluded
        removePcapFilesFromMap(expectedFiles);
        removeOldLogFilesFromMap(expectedFiles);
        assertLogFilesMapsEqual(actualFiles, expectedFiles);

        Map<String,Pattern> expectedValues = new HashMap<>();
        expectedValues.put("exception", Pattern.compile(stackTrace.replace("\r","")));
        expectedValues.put("uncaughtexception", Pattern.compile("yes"));
        createXmlAndCheckExpectedValues(zipper, expectedValues);
    }

    /**
     * The OOM reason trims files the same way as an uncaught exception: the .pcap files and the
     * higher-index logs are dropped.
     */
    @Test
    public void testGetLogFilesForOOMCrashLastTime()
    {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
            ReportReason.OOM_CRASH_LAST_TIME, false, false, false, false);
        Map<String, String> actualFiles = zipper.getLogFiles();

        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();
        // pcap files and older log files are expected to be excluded
        removePcapFilesFromMap(expectedFiles);
        removeOldLogFilesFromMap(expectedFiles);
        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * KNOWN_PROBLEM keeps the full standard set, unlike the two crash reasons above.
     */
    @Test
    public void testGetLogFilesForAutoSent()
    {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
            ReportReason.KNOWN_PROBLEM, false, false, false, false);
        Map<String, String> actualFiles = zipper.getLogFiles();

        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();
        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * Shutdown hangs are expected to show lots of files - the point is that we
     * get all the information we possibly can.
     */
    @Test
    public void testGetLogFilesForShutdownHang()
    {
        // HANG_ON_SHUTDOWN is expected to return exactly standardIncludes, including the
        // shutdown/startup logs and .pcap files that the crash reasons drop.
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
            ReportReason.HANG_ON_SHUTDOWN, false, false, false, false);
        Map<String, String> actualFiles = zipper.getLogFiles();

        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();
        // All files are expected to be present.
        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }


    /**
     * Only the size is asserted, so any non-empty result for this reason fails the test.
     */
    @Test
    public void testGetZoomFilesWhenUncaughtException() {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
            ReportReason.UNCAUGHT_EXCEPTION, false, false, false, false);
        Map<String, String> zoomFiles = zipper.getZoomFiles();
        // Zoom logs are not included for this report reason.
        assertThat(zoomFiles.size(), equalTo(0));
    }

    @Test
    public void testGetZoomFilesWhenOOMCrash() {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
            ReportReason.OOM_CRASH_LAST_TIME, false, false, false, false);
        Map<String, String> zoomFiles = zipper.getZoomFiles();
        // Zoom logs are not included for this report reason.
        assertThat(zoomFiles.size(), equalTo(0));
    }

    /**
     * Map.equals compares entries regardless of map class, so the sorted TreeMap can be compared
     * with whatever map getLogFiles() returns; values must match the path strings exactly.
     */
    private void assertLogFilesMapsEqual(Map<String, String> actualFiles,
        Map<String, String> expectedFiles)
    {
        assertThat(actualFiles, equalTo(expectedFiles));
    }

    /**
     * These are the files expected in vanilla tests with no media or crash
     * included
     * @return map of expected file names to their paths
     */
    private Map<String, String> getExpectedFilesWithNoExtraIncludes()
    {
        return makeExpectedFilesMap(standardIncludes());
    }

    /**
     * ArrayUtils.addAll returns a new array. The one from standardIncludes() is fresh on every
     * call, so appending extras never changes another test's list.
     */
    private Map<String, String> getExpectedFilesWithExtras(
        String... extraFiles)
    {
        return makeExpectedFilesMap(addAll(standardIncludes(), extraFiles));
    }

    /**
     * The single source of names for both the files created in setUp and the expected maps, so
     * those two always agree. There are 31 names, or 32 on macOS.
     */
    private static String[] standardIncludes() {
        String[] standardIncludes = {
            SIP_LOG,
            RANDOM_LOGFILE,
            NON_MEDIA_FILE_WITH_MEDIA_AT_START,
            NON_MEDIA_FILE_WITH_MEDIA_IN_NAME,
            PACKET_CAPTURE,
            ACCESSION_FINEST_0_LOG_0,
            ACCESSION_INFO_0_LOG_0,
            ACCESSION_INFO_1_LOG_0,
            ACCESSION_CONFIG_0_LOG_0,
            SHUTDOWN_LOG_0,
            SHUTDOWN_LOG_1,
            STARTUP_LOG_0,
            STARTUP_LOG_1,
            ACCESSION_ERROR_0_LOG_0,
            ACCESSION_ERROR_1_LOG_0,
            ACCESSION_ERROR_9_LOG_0,
            ACCESSION_FINEST_0_SHUTDOWN_LOG_0,
            ACCESSION_FINEST_0_SHUTDOWN_LOG_1,
            ACCESSION_FINEST_1_SHUTDOWN_LOG_0,
            ACCESSION_HTTP_HEADERS_LOG_0,
            ACCESSION_INFO_0_LOG_1,
            ACCESSION_INFO_0_LOG_10,
            ACCESSION_CONFIG_0_LOG_1,
            ACCESSION_CONTACTS_0_LOG_2,
            ACCESSION_FINEST_0_LOG_1,
            ACCESSION_HTTP_HEADERS_LOG_10,
            ACCESSION_HTTP_HEADERS_LOG_12,
            ACCESSION_ERROR_0_LOG_1,
            ACCESSION_ERROR_0_LOG_2,
            ACCESSION_ERROR_1_LOG_1,
            ACCESSION_ERROR_2_LOG_0
        };

        if (OSUtils.IS_MAC)
        {
            // ArrayUtils.add returns a copy one element longer. The macOS name is therefore both
            // created by makeLogFiles and expected by every test.
            standardIncludes = add(standardIncludes, "SparkleUpdateLog.log");
        }

        return standardIncludes;
    }

    private void makeLogFiles() throws IOException
    {
        // Creates the 31 standard files plus 6 more (37 in all, 38 on macOS). The extra six are
        // expected only behind their flags (media, contacts, heap dump) or never (the lock file).
        String[] names = addAll(standardIncludes(),
            new String[]
            {
                MEDIA_FILE_1,
                MEDIA_FILE_2,
                CONTACTS_FILE_1,
                CONTACTS_FILE_2,
                LOCK_FILE,
                HEAP_DUMP
            });
        for (String logFileName : names)
        {
            makeLogFile(logFileName);
        }
    }

    /**
     * TreeMap keeps names sorted, so assertion failures list files in order. A repeated name would
     * collapse into one entry.
     */
    private Map<String, String> makeExpectedFilesMap(String... logFileNames)
    {
        Map<String, String> files = new TreeMap<>();
        for (String logFileName : logFileNames)
        {
            files.put(logFileName, getMapValueForFilename(logFileName));
        }
        return files;
    }

    /**
     * Builds the path by joining strings with File.separator, so the zipper's values must use the
     * same separators and no trailing separator to compare equal.
     */
    private String getMapValueForFilename(String logFileName)
    {
        return logFolderPath() + File.separator + logFileName;
    }

    private String logFolderPath()
    {
        return temporaryFolder.getRoot() + File.separator +
            APP_DATA_DIRECTORY + File.separator + LOG_DIRECTORY;
    }

    /**
     * createNewFile returns false if the file already exists. A name listed twice between
     * standardIncludes and the extras would therefore fail setUp.
     */
    private void makeLogFile(String logFileName) throws IOException
    {
        File logFile = new File(logDir, logFileName);
        if (!logFile.createNewFile())
        {
            fail("Couldn't make file " + logFile);
        }
    }

    /**
     * Applied for the uncaught-exception and OOM reasons. These are the higher-index or
     * shutdown/startup variants of each log stem, plus SIP_LOG. Their ".0" or "-0" counterparts
     * stay expected.
     */
    private void removeOldLogFilesFromMap(Map<String, String> expectedFiles)
    {
        // these are all files we expect to be excluded even though they aren't *.pcap
        expectedFiles.remove(ACCESSION_INFO_0_LOG_1);
        expectedFiles.remove(ACCESSION_INFO_0_LOG_10);
        expectedFiles.remove(ACCESSION_CONFIG_0_LOG_1);
        expectedFiles.remove(ACCESSION_CONTACTS_0_LOG_2);
        expectedFiles.remove(ACCESSION_FINEST_0_LOG_1);
        expectedFiles.remove(ACCESSION_HTTP_HEADERS_LOG_10);
        expectedFiles.remove(ACCESSION_HTTP_HEADERS_LOG_12);
        expectedFiles.remove(ACCESSION_ERROR_0_LOG_2);
        expectedFiles.remove(SHUTDOWN_LOG_0);
        expectedFiles.remove(SHUTDOWN_LOG_1);
        expectedFiles.remove(STARTUP_LOG_0);
        expectedFiles.remove(STARTUP_LOG_1);
        expectedFiles.remove(ACCESSION_FINEST_0_SHUTDOWN_LOG_1);
        expectedFiles.remove(ACCESSION_FINEST_1_SHUTDOWN_LOG_0);
        expectedFiles.remove(SIP_LOG);
    }

    /**
     * MEDIA_FILE_1 and MEDIA_FILE_2 are already absent when the media flag is false, and
     * NON_MEDIA_FILE_WITH_MEDIA_AT_START ends in ".cap", so these two are the only .pcap entries
     * left to remove.
     */
    private void removePcapFilesFromMap(Map<String, String> expectedFiles)
    {
        // these are the *.pcap files we expect to be excluded
        expectedFiles.remove(NON_MEDIA_FILE_WITH_MEDIA_IN_NAME);
        expectedFiles.remove(PACKET_CAPTURE);
    }

    /**
     * The empty user message is expected to appear as the literal "No user text." (the dot is
     * escaped). The ".+" patterns only require non-empty text for values that depend on the
     * machine running the test.
     */
    @Test
    public void testGeneratedXml() throws Exception
    {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
            ReportReason.USER, false, false, false, false);

        Map<String,Pattern> expectedValues = new HashMap<>();
        expectedValues.put("usermessage",       compile("No user text\\."));
        expectedValues.put("customer",          compile("Unknown"));
        expectedValues.put("platform",          compile("Desktop"));
        expectedValues.put("uncaughtexception", compile("no"));
        expectedValues.put("outofmemory",       compile("no"));
        expectedValues.put("hangonshutdown",    compile("no"));
        // Checks that the UUID comes from the mocked "net.java.dalvinix.communicator.UUID" setting.
        expectedValues.put("uuid",              compile(FAKE_CLIENT_UUID));
        expectedValues.put("branding",          compile("Unknown"));
        expectedValues.put("mediacapture",      compile("no"));
        expectedValues.put("manufacturer",      compile(".+"));
        expectedValues.put("device",            compile(".+"));
        expectedValues.put("osversion",         compile(".+"));
        expectedValues.put("language",          compile(".+"));
        expectedValues.put("username",          compile(".+"));
        expectedValues.put("locale",            compile(".+"));

        createXmlAndCheckExpectedValues(zipper, expectedValues);
    }

    /**
     * Tests that the XML file shows the correct details for each particular
     * type of error.
     *
     * @throws Exception if the report XML can't be created or parsed.
     */
    @Test
    public void testGeneratedXmlErrorReasons() throws Exception
    {
        // One zipper per reason: each reason must set exactly one of uncaughtexception,
        // outofmemory and hangonshutdown to "yes", or none for USER.
        ErrorReportZipper zipper = new ErrorReportZipper("ArithmeticException",
            ReportReason.UNCAUGHT_EXCEPTION, false, false, false, false);
        Map<String, Pattern> expectedValues = new HashMap<>();
        expectedValues.put("exception", Pattern.compile("ArithmeticException"));
        expectedValues.put("uncaughtexception", Pattern.compile("yes"));
        expectedValues.put("outofmemory", Pattern.compile("no"));
        expectedValues.put("hangonshutdown", Pattern.compile("no"));

        createXmlAndCheckExpectedValues(zipper, expectedValues);

        // Recorded before the OOM zipper is constructed, so the numthreads element checked below
        // is expected to carry the "123" from this setting.
        new Expectations() {{
            global.getString("plugin.errorreport.OOM_NUM_THREADS", "");
            result = "123";
        }};

        zipper = new ErrorReportZipper("I hit a problem",
            ReportReason.OOM_CRASH_LAST_TIME, false, false, false, false);

        expectedValues = new HashMap<>();
        expectedValues.put("exception", Pattern.compile(""));
        expectedValues.put("uncaughtexception", Pattern.compile("no"));
        expectedValues.put("outofmemory", Pattern.compile("yes"));
        expectedValues.put("numthreads", Pattern.compile("123"));
        expectedValues.put("hangonshutdown", Pattern.compile("no"));

        createXmlAndCheckExpectedValues(zipper, expectedValues);

        zipper = new ErrorReportZipper("I hit a problem",
            ReportReason.HANG_ON_SHUTDOWN, false, false, false, false);

        expectedValues = new HashMap<>();
        expectedValues.put("exception", Pattern.compile(""));
        expectedValues.put("uncaughtexception", Pattern.compile("no"));
        expectedValues.put("outofmemory", Pattern.compile("no"));
        expectedValues.put("hangonshutdown", Pattern.compile("yes"));

        createXmlAndCheckExpectedValues(zipper, expectedValues);

        zipper = new ErrorReportZipper("I hit a problem",
            ReportReason.USER, false, false, false, false);

        expectedValues = new HashMap<>();
        expectedValues.put("exception", Pattern.compile(""));
        expectedValues.put("uncaughtexception", Pattern.compile("no"));
        expectedValues.put("outofmemory", Pattern.compile("no"));
        expectedValues.put("hangonshutdown", Pattern.compile("no"));

        createXmlAndCheckExpectedValues(zipper, expectedValues);
    }

    /**
     * Tests the {@link ErrorReportZipper#createXml()} method.
     * Doesn't test buildZipFile.
     * @param zipper The zipper we are manipulating.
     * @param expectedValues The expected values in the report XML.
     * @throws Exception Declared so that the JUnit test can throw this
     * without having to catch.
     */
    private void createXmlAndCheckExpectedValues(
        ErrorReportZipper zipper, Map<String, Pattern> expectedValues)
        throws Exception
    {
        // setReportData() runs before createXml(). The XML is then read from its ".tmp" name,
        // because buildZipFile, which would rename temporary files, is never called here.
        zipper.setReportData();
        zipper.createXml();

        String reportXmlPath = zipper.getReportXmlAddress();
        Path tmpGeneratedXmlPath = Paths.get(reportXmlPath + ".tmp");
        assertTrue(Files.exists(tmpGeneratedXmlPath));
        String tmpGeneratedXmlFilename =
            tmpGeneratedXmlPath.getFileName().toString();
        // The whole name must be "report-", six digits, "-", six digits, "-", the mocked client
        // UUID, "-", then 32 lowercase hex characters captured as group 1, then the ".xml.tmp"
        // suffix.
        Matcher xmlFilenameMatcher =
            Pattern.compile("report-\\d{6}-\\d{6}-5deadbeef1-([0-9a-f]{32})\\.xml.tmp")
                .matcher(tmpGeneratedXmlFilename);
        assertTrue(reportXmlPath + " is not in the correct format", xmlFilenameMatcher.matches());
        // Add the reportid to the list of expected values.
        // If this value isn't a UUID, we should have failed above.
        expectedValues.put("reportid", Pattern.compile(xmlFilenameMatcher.group(1)));

        // The root element must be named "accession"; every other check searches beneath it.
        DocumentBuilder documentBuilder =
            DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document xmlDocument =
            documentBuilder.parse(tmpGeneratedXmlPath.toFile());
        Element documentElement = xmlDocument.getDocumentElement();
        assertEquals(documentElement.getNodeName(), "accession");

        // getElementsByTagName searches all descendants, so each expected tag must occur exactly
        // once anywhere in the tree. Its text must then match the whole pattern, because matches()
        // does not accept "no" inside "not".
        for (Map.Entry<String, Pattern> expectedValue
            : expectedValues.entrySet())
        {
            String nodeName = expectedValue.getKey();
            NodeList elementListWithTagName =
                documentElement.getElementsByTagName(nodeName);
            assertEquals("Missing or duplicate " + nodeName + " element in " +
                    "report XML",
                1, elementListWithTagName.getLength());

            Pattern pattern = expectedValue.getValue();
            final String textContent =
                elementListWithTagName.item(0).getTextContent();
            assertNotNull("Null text content for " + nodeName, textContent);
            assertTrue(
                format(
                    "Text content '%s' did not match pattern '%s' for node %s",
                    textContent, pattern, nodeName),
                pattern.matcher(textContent).matches());
        }
    }
}
