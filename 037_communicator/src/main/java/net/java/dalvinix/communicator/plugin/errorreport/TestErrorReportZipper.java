/*
 * Tests ErrorReportZipper, run under JMockit, against a real log folder built in a JUnit temporary
 * directory. setUp makes the mocked global configuration report the temporary root as home
 * location and APP_NAME as home name, so the zipper sees root/APP_NAME/log; it then fills that
 * folder with empty files. Each test builds a zipper from a ReportReason and three flags and
 * compares getLogFiles against a TreeMap of file name to path. The map is built from
 * standardIncludes plus any extras, minus the entries that the crash and exception reasons leave
 * out. setUp must finish before each test body, because the mocks and files it makes are what the
 * zipper reads.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.commons.lang3.ArrayUtils;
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

@RunWith(JMockit.class)
public class TestErrorReportZipper
{
    private static final String DUMMY_USER_MESSAGE = "";

    /**
     * Directory name returned by the mocked getScHomeDirName; setUp creates it directly under the
     * temporary root, with LOG_DIRECTORY inside it.
     */
    private static final String APP_DATA_DIRECTORY = "APP_NAME";
    private static final String LOG_DIRECTORY = "log";
    private static final String RANDOM_LOGFILE = "hello.log";
    /**
     * The two media captures are expected only when the third constructor argument is true; they
     * are created by makeStandardLogFiles but kept out of standardIncludes.
     */
    private static final String MEDIA_FILE_1 = "mediafile.pcap";
    private static final String MEDIA_FILE_2 = "mediasomething.pcap";
    /**
     * These two decoys are in standardIncludes, so they are expected with media turned off: one
     * starts with "media" but lacks the .pcap ending, the other ends in .pcap but does not start
     * with "media".
     */
    private static final String NON_MEDIA_FILE_WITH_MEDIA_AT_START = "mediafile.cap";
    private static final String NON_MEDIA_FILE_WITH_MEDIA_IN_NAME = "digital_media.pcap";
    /**
     * The first two are expected only when the fifth constructor argument is true; the third is
     * never created in the log folder and is only looked up as a key of getContactListXml.
     */
    private static final String CONTACTS_FILE_1 = "jmsofficecomm_test.log";
    private static final String CONTACTS_FILE_2 = "msoutlookaddrbook_test.log";
    private static final String CONTACTS_FILE_3 = "contactlist.xml";
    private static final String PACKET_CAPTURE = "jitsi0.pcap";
    /**
     * Created in the log folder but never placed in any expected map, so every getLogFiles test
     * requires the zipper to leave it out.
     */
    private static final String LOCK_FILE = "blah.lck";
    private static final String SIP_LOG = "sip-log.csv";
    private static final String ACCESSION_FINEST_0_LOG_0 = "accession-FINEST0.log.0";
    private static final String ACCESSION_INFO_0_LOG_0 = "accession0.log.0";
    private static final String ACCESSION_INFO_1_LOG_0 = "accession1.log.0";
    private static final String ACCESSION_CONFIG_0_LOG_0 = "accession-config0.log.0";
    private static final String ACCESSION_HTTP_HEADERS_LOG_0 = "accession-httpheaders0.log";
    private static final String SHUTDOWN_LOG_0 = "accession-contacts0.log.0.shutdown";
    private static final String SHUTDOWN_LOG_1 = "accession-contacts0.log.1.shutdown";
    private static final String STARTUP_LOG_0 = "accession-contacts0.log.0.startup";
    private static final String STARTUP_LOG_1 = "accession-contacts0.log.1.startup";
    private static final String ACCESSION_FINEST_0_SHUTDOWN_LOG_0 = "accession-FINEST0.log.0.shutdown";
    private static final String ACCESSION_FINEST_0_SHUTDOWN_LOG_1 = "accession-FINEST0.log.1.shutdown";
    private static final String ACCESSION_FINEST_1_SHUTDOWN_LOG_0 = "accession-FINEST1.log.1.shutdown";

    /**
     * Names from here down to the HTTP header logs are treated as older rotations;
     * removeOldLogFilesFromMap drops them for crash and uncaught-exception reports.
     */
    private static final String ACCESSION_INFO_0_LOG_1 = "accession0.log.1";
    private static final String ACCESSION_INFO_0_LOG_10 = "accession0.log.10";
    private static final String ACCESSION_CONFIG_0_LOG_1 = "accession-config0.log.1";
    private static final String ACCESSION_CONTACTS_0_LOG_2 = "accession-contacts0.log.2";
    private static final String ACCESSION_FINEST_0_LOG_1 = "accession-FINEST0.log.1";
    private static final String ACCESSION_HTTP_HEADERS_LOG_10 = "accession-httpheaders10.log";
    private static final String ACCESSION_HTTP_HEADERS_LOG_12 = "accession-httpheaders12.log";

    /**
     * Only errors0-2 is removed for crash and exception reports; the other six error logs stay
     * expected under every reason tested.
     */
    private static final String ACCESSION_ERROR_0_LOG_0 = "accession-errors0-0.log";
    private static final String ACCESSION_ERROR_0_LOG_1 = "accession-errors0-1.log";
    private static final String ACCESSION_ERROR_0_LOG_2 = "accession-errors0-2.log";
    private static final String ACCESSION_ERROR_1_LOG_0 = "accession-errors1-0.log";
    private static final String ACCESSION_ERROR_1_LOG_1 = "accession-errors1-1.log";
    private static final String ACCESSION_ERROR_2_LOG_0 = "accession-errors2-0.log";
    private static final String ACCESSION_ERROR_9_LOG_0 = "accession-errors9-0.log";

    /**
     * JMockit supplies fresh mocks of these four fields for each test; setUp and the two MockUps
     * wire them into the code under test.
     */
    @Mocked
    ConfigurationServiceImpl configurationService;
    @Mocked
    ScopedConfigurationService global;
    @Mocked
    ScopedConfigurationService user;
    @Mocked
    ResourceManagementServiceImpl resources;

    /**
     * Gives each test a new empty root folder and deletes it afterwards, so files made in one test
     * never leak into another.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    private File logDir;

    @Before
    public void setUp() throws IOException
    {
        new ConfigurationServiceExpectations(configurationService,
                                             global,
                                             user);

        new Expectations()
        {{
            // The home location and home name together resolve to root/APP_NAME, which is the
            // folder created just below and the base of logFolderPath.
            global.getScHomeDirLocation();
            result = temporaryFolder.getRoot().getAbsolutePath();
            global.getScHomeDirName();
            result = APP_DATA_DIRECTORY;
        }};

        final File homeDir = temporaryFolder.newFolder(APP_DATA_DIRECTORY);
        logDir = new File(homeDir, LOG_DIRECTORY);
        // mkdir returns false if the folder already exists or cannot be made; either case would
        // leave the file set unreliable, so setup stops here.
        if (!logDir.mkdir())
        {
            fail("Couldn't make directory " + logDir);
        }

        //noinspection AnonymousInnerClassMayBeStatic
        new MockUp<ErrorReportActivator>()
        {
            // Routes the activator's configuration lookup to the mocked service, so the zipper
            // sees the home-directory expectations recorded above.
            @Mock
            ConfigurationService getConfigurationService()
            {
                return configurationService;
            }
        };

        //noinspection AnonymousInnerClassMayBeStatic
        new MockUp<UtilActivator>()
        {
            // Resource lookups through UtilActivator get the mocked resource service instead of a
            // live one.
            @Mock
            ResourceManagementService getResources()
            {
                return resources;
            }
        };

        // Must run after logDir is created, since makeLogFile writes into it.
        makeStandardLogFiles();    // populate the temp folder with some files
    }

    @Test
    public void testBuildZipFile() throws IOException
    {
        // setup
        ErrorReportZipper zipper = new ErrorReportZipper(
                DUMMY_USER_MESSAGE,
                ReportReason.USER,
                false,
                false,
                false);
        // The report goes in the temporary root, outside the log folder, so it does not join the
        // set of files being collected. The two checks expect the final name to exist and no
        // ".tmp" sibling to remain afterwards.
        String outfileAddress =
            temporaryFolder.getRoot().getAbsolutePath()
            + File.separator
            + "report.zip";

        // execute
        zipper.buildZipFile(Collections.<String, String>emptyMap(),
                            outfileAddress);

        // verify
        // exists
        assertTrue(Files.exists(Paths.get(outfileAddress)));
        // temp file doesn't exist
        assertTrue(Files.notExists(Paths.get(outfileAddress + ".tmp")));
    }

    /**
     * <p>Note that the IOException docs say that the exception is thrown if
     * "an I/O errors occurs, or the temporary file cannot be renamed", so an
     * IOException is correct, but we are testing for the case where the
     * renaming failed.</p>
     */
    @Test(expected=IOException.class)
    public void testBuildZipFileIOExceptionWhileRenamingTemporaryZIP()
            throws IOException
    {
        // setup
        ErrorReportZipper zipper = new ErrorReportZipper(
                DUMMY_USER_MESSAGE,
                ReportReason.USER,
                false,
                false,
                false);

        // Creating the target file in advance is what makes the zipper's rename of its temporary
        // archive fail.
        String outfileAddress =
            temporaryFolder.getRoot().getAbsolutePath()
                + File.separator
                + "report.zip";
        try
        {
            Files.createFile(Paths.get(outfileAddress));
        }
        catch (IOException e)
        {
            // An IOException here is turned into a failure; if it escaped, it would meet
            // expected=IOException and the test would pass without running the zipper.
            fail("Setup failed with exception: " + e);
        }

        // execute
        zipper.buildZipFile(Collections.<String, String>emptyMap(), outfileAddress);
    }

    /**
     * With USER and all flags false, the result must be exactly standardIncludes: no media
     * captures, no contact logs and no lock file.
     */
    @Test
    public void testGetLogFiles()
    {
        // setup
        ErrorReportZipper zipper = new ErrorReportZipper(
                DUMMY_USER_MESSAGE,
                ReportReason.USER,
                false,
                false,
                false);

        // execute
        Map<String, String> actualFiles = zipper.getLogFiles();

        // verify
        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();

        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * Setting only the third argument adds exactly the two media captures; the decoy names stay as
     * in the default set.
     */
    @Test
    public void testGetLogFilesIncludingMedia()
    {
        // setup
        ErrorReportZipper zipper = new ErrorReportZipper(
                DUMMY_USER_MESSAGE,
                ReportReason.USER,
                true,
                false,
                false);

        // execute
        Map<String, String> actualFiles = zipper.getLogFiles();

        // verify
        Map<String, String> expectedFiles =
                getExpectedFilesWithExtras(MEDIA_FILE_1, MEDIA_FILE_2);

        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * Setting only the fifth argument adds the two contact logs to the standard set.
     */
    @Test
    public void testIncludingContactInfo()
    {
        // setup
        ErrorReportZipper zipper = new ErrorReportZipper(
                DUMMY_USER_MESSAGE,
                ReportReason.USER,
                false,
                false,
                true);

        // execute
        Map<String, String> actualFiles = zipper.getLogFiles();

        // verify
        Map<String, String> expectedFiles =
                getExpectedFilesWithExtras(CONTACTS_FILE_1, CONTACTS_FILE_2);

        assertLogFilesMapsEqual(actualFiles, expectedFiles);

        // The contact list XML is returned by a separate method, not by getLogFiles.
        Map<String, String> contactsFile = zipper.getContactListXml();
        assertTrue(contactsFile.containsKey(CONTACTS_FILE_3));
    }

    /**
     * Expects the standard set minus two .pcap names and the older, startup/shutdown and SIP logs.
     * Example: 31 standard names, less 2 and less 15, leaves 14 expected entries.
     */
    @Test
    public void testGetLogFilesForUncaughtException()
    {
        // setup
        ErrorReportZipper zipper = new ErrorReportZipper(
                DUMMY_USER_MESSAGE,
                ReportReason.UNCAUGHT_EXCEPTION,
                false,
                false,
                false);

        // execute
        Map<String, String> actualFiles = zipper.getLogFiles();

        // verify
        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();

        removePcapFilesFromMap(expectedFiles);
        removeOldLogFilesFromMap(expectedFiles);

        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * Same expected set as the uncaught-exception case.
     */
    @Test
    public void testGetLogFilesForCrashLastTime()
    {
        // setup
        ErrorReportZipper zipper = new ErrorReportZipper(
                DUMMY_USER_MESSAGE,
                ReportReason.CRASH_LAST_TIME,
                false,
                false,
                false);

        // execute
        Map<String, String> actualFiles = zipper.getLogFiles();

        // verify
        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();

        // these files aren't included in a report made after a crash
        removePcapFilesFromMap(expectedFiles);
        removeOldLogFilesFromMap(expectedFiles);

        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * KNOWN_PROBLEM is expected to collect exactly what a USER report collects.
     */
    @Test
    public void testGetLogFilesForAutoSent()
    {
        // setup
        ErrorReportZipper zipper = new ErrorReportZipper(
                DUMMY_USER_MESSAGE,
                ReportReason.KNOWN_PROBLEM,
                false,
                false,
                false);

        // execute
        Map<String, String> actualFiles = zipper.getLogFiles();

        // verify
        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();

        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * HANG_ON_SHUTDOWN keeps every standard file, including the startup and shutdown logs that
     * crash reports drop.
     */
    @Test
    public void testGetLogFilesForShutdownHang()
    {
        // setup
        ErrorReportZipper zipper = new ErrorReportZipper(
                DUMMY_USER_MESSAGE,
                ReportReason.HANG_ON_SHUTDOWN,
                false,
                false,
                false);

        // execute
        Map<String, String> actualFiles = zipper.getLogFiles();

        // verify
        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();

        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * Both tested failure reasons expect an empty zoom file map.
     */
    @Test
    public void testGetZoomFilesWhenUncaughtException()
    {
        // setup
        ErrorReportZipper zipper = new ErrorReportZipper(
                DUMMY_USER_MESSAGE,
                ReportReason.UNCAUGHT_EXCEPTION,
                false,
                false,
                false);

        // execute
        Map<String, String> zoomFiles = zipper.getZoomFiles();

        // verify
        assertThat(zoomFiles.size(), equalTo(0));
    }

    @Test
    public void testGetZoomFilesWhenCrash()
    {
        // setup
        ErrorReportZipper zipper = new ErrorReportZipper(
                DUMMY_USER_MESSAGE,
                ReportReason.CRASH_LAST_TIME,
                false,
                false,
                false);

        // execute
        Map<String, String> zoomFiles = zipper.getZoomFiles();

        // verify
        assertThat(zoomFiles.size(), equalTo(0));
    }

    // helper methods

    private void assertLogFilesMapsEqual(Map<String, String> actualFiles,
                                         Map<String, String> expectedFiles)
    {
        // Map equality compares entries whatever the map class, so a TreeMap of expected files can
        // be compared with any Map the zipper returns.
        assertThat(actualFiles, equalTo(expectedFiles));
    }

    private Map<String, String> getExpectedFilesWithNoExtraIncludes()
    {
        // Default expectation for reports with all three flags false.
        return makeExpectedFilesMap(standardIncludes());
    }

    private Map<String, String> getExpectedFilesWithExtras(String... extraFiles)
    {
        // Joins the extras onto a new copy of the standard names; duplicates would simply
        // overwrite the same map key.
        return makeExpectedFilesMap(ArrayUtils.addAll(standardIncludes(), extraFiles));
    }

    /**
     * Names both created on disk and expected in a default report; each call returns a new array,
     * so callers can change it without affecting later calls.
     */
    private static String[] standardIncludes()
    {
        return new String[] {SIP_LOG,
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
                             ACCESSION_ERROR_2_LOG_0};
    }

    private void makeStandardLogFiles() throws IOException
    {
        // Adds the five names that appear only under a flag, or never, so every file the tests
        // mention exists on disk.
        String[] names = (String[]) ArrayUtils.addAll(
            standardIncludes(), new String[] {
                MEDIA_FILE_1, MEDIA_FILE_2,
                CONTACTS_FILE_1, CONTACTS_FILE_2,
                LOCK_FILE
        });

        for (String logFileName : names)
        {
            makeLogFile(logFileName);
        }
    }

    /**
     * Keys are bare file names and values full paths; a TreeMap keeps the entries ordered, which
     * makes assertion failure messages easier to compare.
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

    private String getMapValueForFilename(String logFileName)
    {
        // Built by string concatenation, so the zipper's values must match this exact text, not
        // just point to the same file.
        return logFolderPath() + File.separator + logFileName;
    }

    private String logFolderPath()
    {
        // Mirrors the mocked home location plus home name plus LOG_DIRECTORY.
        return temporaryFolder.getRoot() + File.separator + APP_DATA_DIRECTORY + File.separator + LOG_DIRECTORY;
    }

    private void makeLogFile(String logFileName) throws IOException
    {
        final File logFile = new File(logDir, logFileName);
        // createNewFile returns false when the file already exists, so a name repeated in the
        // creation list makes setUp fail.
        if (!logFile.createNewFile())
        {
            fail("Couldn't make file " + logFile);
        }
    }

    /**
     * Removes eight rotated logs, four startup/shutdown logs, two FINEST shutdown logs and the SIP
     * log, 15 in all. accession-FINEST0.log.0.shutdown is not removed and stays expected.
     */
    private void removeOldLogFilesFromMap(Map<String, String> expectedFiles)
    {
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

        // files that aren't included at all in a report made after an
        // exception or crash
        expectedFiles.remove(SIP_LOG);
    }

    /**
     * Drops digital_media.pcap and jitsi0.pcap; mediafile.cap stays because it is not a .pcap
     * file.
     */
    private void removePcapFilesFromMap(Map<String, String> expectedFiles)
    {
        expectedFiles.remove(NON_MEDIA_FILE_WITH_MEDIA_IN_NAME);
        expectedFiles.remove(PACKET_CAPTURE);
    }
}
