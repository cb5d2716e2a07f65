/*
 * JUnit 4 tests, run under JMockit, that check which files ErrorReportZipper gathers and what
 * report XML and zip it writes. The setup builds a fake application home inside a temporary
 * folder: a log directory full of empty files, and a users directory holding one subdirectory for
 * the active user and one for a logged-out user. It also records mocked configuration and
 * diagnostics services. setUp must run in this order: initDependencies registers the mocks, then
 * the expectations are recorded, then makeDirectories runs, then makeLogFiles. Each test builds a
 * zipper with a ReportReason and four boolean flags. It then compares the zipper's file map with
 * an expected TreeMap derived from standardIncludes, or parses the generated XML, or opens the
 * built zip.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mockit.Expectations;
import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOExceptionList;
import org.apache.commons.lang3.ArrayUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.util.Hasher;
import org.jitsi.util.OSUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// TODO break out this test into several separate tests.
@RunWith(JMockit.class)
public class TestErrorReportZipper {
    private static final String DUMMY_USER_MESSAGE = "";
    /**
     * The mocked configuration returns this value as the client UUID. The same literal is
     * hard-coded in the filename regex in createXmlAndCheckExpectedValues, so changing it here
     * means changing that regex too.
     */
    private static final String FAKE_CLIENT_UUID = "5deadbeef1";

    /**
     * Set by makeDirectories to the temporary root plus APP_DATA_DIRECTORY. findZipFile scans only
     * this directory for the built report zip.
     */
    File homeDir;
    /**
     * The mock returns this as the home directory name and the temporary root as its location, so
     * the zipper resolves its home to the same folder that makeDirectories creates.
     */
    private static final String APP_DATA_DIRECTORY = "APP_NAME";
    private static final String LOG_DIRECTORY = "log";
    private static final String USERS_DIRECTORY = "users";
    /**
     * Returned as the provisioning username, which makes this user the logged-in one. The other
     * user directory exists only on disk, so the zipper can find it only by listing the users
     * folder.
     */
    private static final String ACTIVE_USER_DN = "123456789";
    private static final String LOGGED_OUT_USER_DN = "987654321";
    /**
     * An empty file with this name is created in both user directories. testConfigFilenames
     * expects each copy in the zip under a name built from the hashed directory name.
     */
    private static final String CONFIG_FILE_NAME = "sip-communicator.properties";
    private static final String RANDOM_LOGFILE = "hello.log";
    /**
     * The two media captures are created in every test but expected only when the third
     * constructor argument is true. The file named with "media" at its start but with a different
     * extension is part of standardIncludes and is therefore always expected.
     */
    private static final String MEDIA_FILE_1 = "mediafile.pcap";
    private static final String MEDIA_FILE_2 = "mediasomething.pcap";
    private static final String NON_MEDIA_FILE_WITH_MEDIA_AT_START = "mediafile.cap";
    private static final String NON_MEDIA_FILE_WITH_MEDIA_IN_NAME = "digital_media.pcap";
    /**
     * The first two contact logs are created in every test but expected only when the fifth
     * constructor argument is true. The third name is checked only as a key of getContactListXml.
     */
    private static final String CONTACTS_FILE_1 = "jmsofficecomm_test.log";
    private static final String CONTACTS_FILE_2 = "msoutlookaddrbook_test.log";
    private static final String CONTACTS_FILE_3 = "contactlist.xml";
    private static final String PACKET_CAPTURE = "jitsi0.pcap";
    /**
     * Created in logDir, but no expected map in this file contains it. Every flag and reason
     * combination tested must therefore leave it out of getLogFiles.
     */
    private static final String LOCK_FILE = "blah.lck";
    private static final String SIP_LOG = "sip-log.csv";
    /**
     * Created in every test; expected only when the sixth constructor argument is true.
     */
    private static final String HEAP_DUMP = "heapdump1.hprof";
    /**
     * The rotated log names below all appear in standardIncludes. Some of them are also taken out
     * by removeOldLogFilesFromMap for the crash reasons, or are aged by
     * testGetNoLongerUsedLogFiles to check filtering by modification time.
     */
    private static final String ACCESSION_INFO_0_LOG_0 = "accession0.log.0";
    private static final String ACCESSION_CONFIG_0_LOG_0 = "accession-config0.log.0";
    private static final String ACCESSION_HTTP_HEADERS_LOG_0 = "accession-httpheaders0.log";
    private static final String OUTLOOK_CALENDAR_LOG_0 = "outlook-calendar0.log.0";
    private static final String SHUTDOWN_LOG_0 = "accession-contacts0.log.0.shutdown";
    private static final String SHUTDOWN_LOG_1 = "accession-contacts0.log.1.shutdown";
    private static final String STARTUP_LOG_0 = "accession-contacts0.log.0.startup";
    private static final String STARTUP_LOG_1 = "accession-contacts0.log.1.startup";
    private static final String ACCESSION_INFO_0_LOG_1 = "accession0.log.1";
    private static final String ACCESSION_INFO_0_LOG_10 = "accession0.log.10";
    private static final String ACCESSION_CONFIG_0_LOG_1 = "accession-config0.log.1";
    private static final String ACCESSION_CONTACTS_0_LOG_2 = "accession-contacts0.log.2";
    private static final String ACCESSION_FINEST_0_LOG_1 = "accession-FINEST0.log.1";
    private static final String ACCESSION_HTTP_HEADERS_LOG_10 = "accession-httpheaders10.log";
    private static final String ACCESSION_HTTP_HEADERS_LOG_12 = "accession-httpheaders12.log";
    private static final String ACCESSION_ERROR_0_LOG_0 = "accession-errors0-0.log";
    private static final String ACCESSION_ERROR_0_LOG_1 = "accession-errors0-1.log";
    private static final String ACCESSION_ERROR_0_LOG_2 = "accession-errors0-2.log";
    private static final String ACCESSION_ERROR_1_LOG_0 = "accession-errors1-0.log";
    private static final String ACCESSION_ERROR_1_LOG_1 = "accession-errors1-1.log";
    private static final String ACCESSION_ERROR_2_LOG_0 = "accession-errors2-0.log";
    private static final String ACCESSION_ERROR_9_LOG_0 = "accession-errors9-0.log";
    private static final String ACCESSION_FINEST_0_SHUTDOWN_LOG_0 = "accession-FINEST0.log.0.shutdown";
    private static final String ACCESSION_FINEST_0_SHUTDOWN_LOG_1 = "accession-FINEST0.log.1.shutdown";
    private static final String ACCESSION_FINEST_1_SHUTDOWN_LOG_0 = "accession-FINEST1.log.1.shutdown";
    private static final String ACCESSION_FINEST_0_LOG_0 = "accession-FINEST0.log.0";
    private static final String ACCESSION_INFO_1_LOG_0 = "accession1.log.0";
    /**
     * These two values are returned by the mocked StateDumper. Their expectations use minTimes =
     * 0, so a test passes whether or not the zipper reads them.
     */
    private static final String STATE_DUMPER_OUTPUT = "output of state dump";
    private static final String STATE_DUMPER_NAME = "test";

    @Mocked
    ConfigurationServiceImpl configurationService;
    @Mocked
    ScopedConfigurationService global;
    @Mocked
    ScopedConfigurationService user;
    @Mocked
    ResourceManagementServiceImpl resources;
    @Mocked
    UpdateService updateService;
    @Mocked
    ThreadDumpService threadDumpService;
    @Mocked
    ThreadingService threadingService;
    @Mocked
    DiagnosticsService diagsService;
    @Mocked
    StateDumper stateDumper;
    @Mocked
    HeadsetManagerService headsetManager;

    /**
     * Rebuilt in initDependencies before each test and handed to the two activator expectation
     * helpers.
     */
    ServiceMap serviceMap;

    // TODO make own TemporaryFolder
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * All four directories are set by makeDirectories under the TemporaryFolder root, so each test
     * starts from an empty tree that the rule creates.
     */
    private File logDir;
    private File usersDir;
    private File activeUserDir;
    private File loggedOutUserDir;

    /**
     * initDependencies must run before the configuration mocks are recorded. The directories must
     * exist before makeLogFiles writes files into logDir and into the two user directories.
     */
    @Before
    public void setUp() throws IOException {
        initDependencies();
        ConfigurationServiceExpectations.record(configurationService, global,
                user);

        // The first two recordings carry no minTimes, so JMockit requires each of them to be
        // called at least once per test. Every test in this file constructs a zipper, and that
        // construction is expected to resolve the home directory. The later recordings set
        // minTimes = 0 and are optional.
        new Expectations() {{
            global.getScHomeDirLocation();
            result = temporaryFolder.getRoot().getAbsolutePath();

            global.getScHomeDirName();
            result = APP_DATA_DIRECTORY;

            // Only calls with exactly these key strings are matched. A getString call on any other
            // key, such as the OOM thread count, needs its own recording, as in
            // testGeneratedXmlErrorReasons.
            global.getString("net.java.dalvinix.communicator.UUID");
            result = FAKE_CLIENT_UUID;
            minTimes = 0;

            global.getString("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
            result = ACTIVE_USER_DN;
            minTimes = 0;

            // A set holding the single mocked dumper, so the zipper sees exactly one state dump,
            // named STATE_DUMPER_NAME, with STATE_DUMPER_OUTPUT as its content.
            diagsService.getDumpers();
            result = new HashSet<>(Arrays.asList(stateDumper));
            minTimes = 0;

            stateDumper.getState();
            result = STATE_DUMPER_OUTPUT;
            minTimes = 0;

            stateDumper.getStateDumpName();
            result = STATE_DUMPER_NAME;
            minTimes = 0;
        }};
        // makeDirectories runs first because makeLogFiles writes into logDir, activeUserDir and
        // loggedOutUserDir.
        makeDirectories();
        makeLogFiles();
    }

    /**
     * Deletes the temporary folder, retrying up to 100 times with a short
     * pause between attempts if some files can't be deleted yet.
     *
     * @throws IOException if the temporary folder can't be deleted for any reason
     * @throws InterruptedException should never be thrown.
     */
    // TODO try to avoid using Thread.sleep
    @After
    public void tearDown() throws IOException, InterruptedException {
        // Only IOExceptionList triggers a retry; any other IOException propagates at once. Each
        // retry waits 100 ms, so the loop gives up after about 10 seconds of failures. At that
        // point the loop simply ends and tearDown returns without reporting anything.
        int i = 0;
        while (i < 100) {
            try {
                FileUtils.deleteDirectory(temporaryFolder.getRoot());
            } catch (IOExceptionList e) {
                TimeUnit.MILLISECONDS.sleep(100);
                i++;
                continue;
            }
            // Reached only when deleteDirectory returns normally, which ends the retry loop.
            break;
        }
    }

    /**
     * Sets up fake dependencies required for the tests
     */
    private void initDependencies() {
        // Registers the seven mocks in a new map, which both activator expectation helpers then
        // receive.
        serviceMap = new ServiceMap();
        serviceMap.put(resources);
        serviceMap.put(configurationService);
        serviceMap.put(updateService);
        serviceMap.put(threadDumpService);
        serviceMap.put(threadingService);
        serviceMap.put(diagsService);
        serviceMap.put(headsetManager);
        new ErrorReportActivatorExpectations(serviceMap);
        new UtilActivatorExpectations(serviceMap);
    }

    /**
     * With all flags false and the USER reason, every listed element must appear exactly once in
     * the report and fully match its pattern. For example, timestamp must be exactly ten digits.
     * localtimestamp needs a date, a "T", a time such as 12:34:56 with an optional fraction, and
     * either "Z" or an offset such as +01:00. The manufacturer, device and osversion elements only
     * need to be non-empty.
     */
    @Test
    public void testGeneratedXml() throws Exception {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                ReportReason.USER, false, false, false, false, null);
        Map<String, Pattern> expectedValues = new HashMap<>();
        expectedValues.put("timestamp", Pattern.compile("\\d{10}"));
        expectedValues.put("localtimestamp", Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?" +
                "(Z|[-\\+]\\d{2}:\\d{2})"));
        expectedValues.put("usermessage", Pattern.compile("No user text\\."));
        expectedValues.put("customer", Pattern.compile("Unknown"));
        expectedValues.put("platform", Pattern.compile("Desktop"));
        expectedValues.put("uncaughtexception", Pattern.compile("no"));
        expectedValues.put("outofmemory", Pattern.compile("no"));
        expectedValues.put("hangonshutdown", Pattern.compile("no"));
        expectedValues.put("uuid", Pattern.compile(FAKE_CLIENT_UUID));
        expectedValues.put("branding", Pattern.compile("Unknown"));
        expectedValues.put("mediacapture", Pattern.compile("no"));
        expectedValues.put("manufacturer", Pattern.compile(".+"));
        expectedValues.put("device", Pattern.compile(".+"));
        expectedValues.put("osversion", Pattern.compile(".+"));
        createXmlAndCheckExpectedValues(zipper, expectedValues);
    }

    /**
     * Each block uses a new zipper and a new expected map. Only the flag element for that reason
     * should read "yes". An empty pattern for exception means the element must exist with empty
     * text, because matches() has to consume the whole content.
     */
    @Test
    public void testGeneratedXmlErrorReasons() throws Exception {
        // Uncaught exception reason
        ErrorReportZipper zipper = new ErrorReportZipper("ArithmeticException",
                ReportReason.UNCAUGHT_EXCEPTION, false, false, false, false,
                null);
        Map<String, Pattern> expectedValues = new HashMap<>();
        expectedValues.put("exception", Pattern.compile("ArithmeticException"));
        expectedValues.put("uncaughtexception", Pattern.compile("yes"));
        expectedValues.put("outofmemory", Pattern.compile("no"));
        expectedValues.put("hangonshutdown", Pattern.compile("no"));
        createXmlAndCheckExpectedValues(zipper, expectedValues);

        // Out of memory reason
        new Expectations() {{
            global.getString("plugin.errorreport.OOM_NUM_THREADS", "");
            result = "123";
        }};
        zipper = new ErrorReportZipper("I hit a problem",
                ReportReason.OOM_CRASH_LAST_TIME, false, false, false, false,
                null);
        expectedValues = new HashMap<>();
        expectedValues.put("exception", Pattern.compile(""));
        expectedValues.put("uncaughtexception", Pattern.compile("no"));
        expectedValues.put("outofmemory", Pattern.compile("yes"));
        expectedValues.put("numthreads", Pattern.compile("123"));
        expectedValues.put("hangonshutdown", Pattern.compile("no"));
        createXmlAndCheckExpectedValues(zipper, expectedValues);

        // Hang on shutdown
        zipper = new ErrorReportZipper("I hit a problem",
                ReportReason.HANG_ON_SHUTDOWN, false, false, false, false, null);
        expectedValues = new HashMap<>();
        expectedValues.put("exception", Pattern.compile(""));
        expectedValues.put("uncaughtexception", Pattern.compile("no"));
        expectedValues.put("outofmemory", Pattern.compile("no"));
        expectedValues.put("hangonshutdown", Pattern.compile("yes"));
        createXmlAndCheckExpectedValues(zipper, expectedValues);

        // Manual reason
        zipper = new ErrorReportZipper("I hit a problem", ReportReason.USER,
                false, false, false, false, null);
        expectedValues = new HashMap<>();
        expectedValues.put("exception", Pattern.compile(""));
        expectedValues.put("uncaughtexception", Pattern.compile("no"));
        expectedValues.put("outofmemory", Pattern.compile("no"));
        expectedValues.put("hangonshutdown", Pattern.compile("no"));
        createXmlAndCheckExpectedValues(zipper, expectedValues);
    }

    /**
     * Does the work for several of the XML generation tests. Checks the
     * generated report XML contains the expected values.
     *
     * @param zipper the error report zipper to test
     * @param expectedValues a map of expected property name to pattern(s)
     * @throws Exception pretty much any Exception is a failure
     */
    private void createXmlAndCheckExpectedValues(ErrorReportZipper zipper,
            Map<String, Pattern> expectedValues) throws Exception {

        // setReportData runs before createXml; the XML is then expected at the report address with
        // ".tmp" appended rather than at the address itself.
        zipper.setReportData();
        zipper.createXml();

        String reportXmlPath = zipper.getReportXmlAddress();
        Path tmpGeneratedXmlPath = Paths.get(reportXmlPath + ".tmp");
        Assert.assertTrue(Files.exists(tmpGeneratedXmlPath));

        // Make sure the report name follows the expected pattern
        // report-dddddd-dddddd-UUID-report_id.xml.tmp
        // where UUID is the fake client UUID '5deadbeef1' and report_id is
        // 32 lower case hex digits

        String tmpGeneratedXmlFilename = tmpGeneratedXmlPath.getFileName().toString();
        // A match fixes the name layout: two groups of six digits, the fake UUID, then 32
        // lower-case hex digits captured as group 1. For example,
        // report-123456-654321-5deadbeef1-<32 hex>.xml.tmp yields the 32-digit id as group 1.
        Matcher xmlFilenameMatcher = Pattern.compile("report-\\d{6}-\\d{6}" +
                "-5deadbeef1-([0-9a-f]{32})\\.xml.tmp").matcher(tmpGeneratedXmlFilename);
        Assert.assertTrue(reportXmlPath + " is not in the correct format",
                xmlFilenameMatcher.matches());

        // Add expected report ID to our expected values so it is
        // included in the checks below
        expectedValues.put("reportid", Pattern.compile(xmlFilenameMatcher.group(1)));


        DocumentBuilder documentBuilder =
                DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document xmlDocument = documentBuilder.parse(tmpGeneratedXmlPath.toFile());
        Element documentElement = xmlDocument.getDocumentElement();
        // The root element must be named "accession". getElementsByTagName then searches every
        // descendant of the root, so an element nested at any depth counts toward the check below.
        Assert.assertEquals(documentElement.getNodeName(), "accession");

        for (Map.Entry<String, Pattern> expectedValue : expectedValues.entrySet()) {
            String nodeName = expectedValue.getKey();
            NodeList elementListWithTagName =
                    documentElement.getElementsByTagName(nodeName);
            // A count other than 1 fails. This catches both a missing element and the same tag
            // appearing twice anywhere in the document.
            Assert.assertEquals("Missing or duplicate " + nodeName +
                            " element in report XML",
                    1, elementListWithTagName.getLength());
            Pattern pattern = expectedValue.getValue();
            String textContent = elementListWithTagName.item(0).getTextContent();
            Assert.assertNotNull("Null text content for " + nodeName, textContent);
            Assert.assertTrue(String.format("Text content '%s' did not match " +
                    "pattern '%s' for node %s", textContent, pattern, nodeName),
                    pattern.matcher(textContent).matches());
        }
    }

    /**
     * An empty file map still has to produce report.zip, and the sibling report.zip.tmp must be
     * gone once buildZipFile returns.
     */
    @Test
    public void testBuildZipFile() throws IOException {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                ReportReason.USER, false, false, false, false, null);

        String outfileAddress = temporaryFolder.getRoot().getAbsolutePath() +
                File.separator + "report.zip";
        zipper.buildZipFile(Collections.emptyMap(), outfileAddress);
        Assert.assertTrue(Files.exists(Paths.get(outfileAddress)));
        Assert.assertTrue(Files.notExists(Paths.get(outfileAddress + ".tmp")));
    }

    /**
     * An empty report.zip already sits at the target path, and buildZipFile is expected to throw
     * IOException. The setup's own IOException is turned into Assert.fail, so a setup failure
     * cannot pass the test through expected = IOException.
     */
    @Test(expected = IOException.class)
    public void testBuildZipFileIOExceptionWhileRenamingTemporaryZIP()
            throws IOException {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                ReportReason.USER, false, false, false, false, null);

        String outfileAddress = temporaryFolder.getRoot().getAbsolutePath() +
                File.separator + "report.zip";
        try {
            Files.createFile(Paths.get(outfileAddress));
        } catch (IOException e) {
            Assert.fail("Setup failed with exception: " + e);
        }
        zipper.buildZipFile(Collections.emptyMap(), outfileAddress);
    }

    /**
     * With all flags false and the USER reason, keys are bare file names and values are full paths
     * under logFolderPath. Map.equals compares contents, so the order of the zipper's map does not
     * matter.
     */
    @Test
    public void testGetLogFiles() {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                ReportReason.USER, false, false, false, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();
        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();
        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * The third constructor argument adds exactly the two media captures to the standard set.
     */
    @Test
    public void testGetLogFilesIncludingMedia() {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                ReportReason.USER, true, false, false, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();
        Map<String, String> expectedFiles =
                getExpectedFilesWithExtras(MEDIA_FILE_1, MEDIA_FILE_2);
        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * Helper for tests which sets a file out of date
     *
     * @param logfileName The base name of the file - will always be created in
     * {@code logDir}
     */
    private void createWeekOldFile(String logfileName) {
        // Moves the file's modification time back seven days from now. The file must already exist
        // in logDir, which makeLogFiles ensures.
        new File(logDir, logfileName).setLastModified(
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7));
    }

    @Test
    public void testGetNoLongerUsedLogFiles() {
        // Create week old files for various scenarios
        createWeekOldFile(ACCESSION_ERROR_1_LOG_0);
        // Ten files are aged, but only six are expected to drop out. The aged SIP_LOG,
        // ACCESSION_INFO_0_LOG_10, ACCESSION_INFO_0_LOG_0 and SHUTDOWN_LOG_0 must still be
        // returned despite their age.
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
                ReportReason.USER, false, false, false, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();
        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();
        expectedFiles.remove(ACCESSION_ERROR_1_LOG_0);
        expectedFiles.remove(ACCESSION_ERROR_1_LOG_1);
        expectedFiles.remove(ACCESSION_ERROR_2_LOG_0);
        expectedFiles.remove(ACCESSION_FINEST_0_SHUTDOWN_LOG_0);
        expectedFiles.remove(ACCESSION_FINEST_0_SHUTDOWN_LOG_1);
        expectedFiles.remove(ACCESSION_INFO_1_LOG_0);
        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * The fifth argument adds the first two contact logs to getLogFiles. The third contact name
     * comes back separately, from getContactListXml.
     */
    @Test
    public void testIncludingContactInfo() {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                ReportReason.USER, false, false, true, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();
        Map<String, String> expectedFiles = getExpectedFilesWithExtras(CONTACTS_FILE_1,
                CONTACTS_FILE_2);
        assertLogFilesMapsEqual(actualFiles, expectedFiles);

        Map<String, String> contactsFile = zipper.getContactListXml();
        Assert.assertTrue(contactsFile.containsKey(CONTACTS_FILE_3));
    }

    /**
     * The sixth argument adds exactly the heap dump to the standard set.
     */
    @Test
    public void testIncludingHeapDumpFile() {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                ReportReason.USER, false, false, false, true, null);
        Map<String, String> actualFiles = zipper.getLogFiles();
        Map<String, String> expectedFiles = getExpectedFilesWithExtras(HEAP_DUMP);
        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * For UNCAUGHT_EXCEPTION, the files listed in removeOldLogFilesFromMap are dropped and the
     * rest of the standard set remains. The expected exception text has its carriage return
     * stripped, because XML parsing normalises "\r\n" to "\n". The stored text therefore matches
     * "Exception hit\nLine 123".
     */
    @Test
    public void testGetLogFilesForUncaughtException() throws Exception {
        String stackTrace = "Exception hit\r\nLine 123";
        System.out.println("stackTrace " + stackTrace);
        ErrorReportZipper zipper = new ErrorReportZipper(stackTrace,
                ReportReason.UNCAUGHT_EXCEPTION, false, false, false, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();
        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();
        removePcapFilesFromMap(expectedFiles);
        removeOldLogFilesFromMap(expectedFiles);
        assertLogFilesMapsEqual(actualFiles, expectedFiles);

        Map<String, Pattern> expectedValues = new HashMap<>();
        expectedValues.put("exception", Pattern.compile(stackTrace.replace("\r", "")));
        expectedValues.put("uncaughtexception", Pattern.compile("yes"));
        createXmlAndCheckExpectedValues(zipper, expectedValues);
    }

    /**
     * OOM_CRASH_LAST_TIME trims the same older log files as an uncaught exception.
     */
    @Test
    public void testGetLogFilesForOOMCrashLastTime() {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                ReportReason.OOM_CRASH_LAST_TIME, false, false, false, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();
        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();
        removePcapFilesFromMap(expectedFiles);
        removeOldLogFilesFromMap(expectedFiles);
        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * KNOWN_PROBLEM, like USER and HANG_ON_SHUTDOWN, keeps the full standard set.
     */
    @Test
    public void testGetLogFilesForAutoSent() {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                ReportReason.KNOWN_PROBLEM, false, false, false, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();
        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();
        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    @Test
    public void testGetLogFilesForShutdownHang() {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                ReportReason.HANG_ON_SHUTDOWN, false, false, false, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();
        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();
        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * Both crash reasons must yield an empty map from getZoomFiles.
     */
    @Test
    public void testGetZoomFilesWhenUncaughtException() {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                ReportReason.UNCAUGHT_EXCEPTION, false, false, false, false, null);
        Map<String, String> zoomFiles = zipper.getZoomFiles();

        MatcherAssert.assertThat(zoomFiles.size(), CoreMatchers.equalTo(0));
    }

    @Test
    public void testGetZoomFilesWhenOOMCrash() {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                ReportReason.OOM_CRASH_LAST_TIME, false, false, false, false, null);
        Map<String, String> zoomFiles = zipper.getZoomFiles();

        MatcherAssert.assertThat(zoomFiles.size(), CoreMatchers.equalTo(0));
    }

    /**
     * construct builds the whole zip inside homeDir. Each user's config file must appear in the
     * zip as "sip-communicator-" plus Hasher.logHasher of the user directory's name plus
     * ".properties". For the logged-in user, the whole entry name is expected in upper case, for
     * example "SIP-COMMUNICATOR-<HASH>.PROPERTIES".
     */
    @Test
    public void testConfigFilenames() throws ZipException, IOException {
        ErrorReportZipper zipper = new ErrorReportZipper(DUMMY_USER_MESSAGE,
                ReportReason.OOM_CRASH_LAST_TIME, false, false, false, false,
                null);
        zipper.construct();

        String loggedOutUserConfigFileName = "sip-communicator-" +
                Hasher.logHasher(LOGGED_OUT_USER_DN) + ".properties";
        String loggedInUserConfigFileName = "sip-communicator-" +
                Hasher.logHasher(ACTIVE_USER_DN) + ".properties";
        // TODO this upper case test is probably relic of previous code just
        // get rid of it?
        loggedInUserConfigFileName = loggedInUserConfigFileName.toUpperCase();

        // Make sure that both the logged out user's config file name and the
        // upper case version of the logged in user's config file name are in
        // the zip file.
        MatcherAssert.assertThat(getFileNamesInZip(), CoreMatchers.hasItem(loggedOutUserConfigFileName));
        // getFileNamesInZip is called once per assertion, so it opens and closes the zip twice.
        MatcherAssert.assertThat(getFileNamesInZip(), CoreMatchers.hasItem(loggedInUserConfigFileName));
    }

    /**
     * @return entry names from {@link #findZipFile()}
     * @throws IOException
     *             see {@link #findZipFile()} throws
     * @throws ZipException
     *             see {@link #findZipFile()} throws
     */
    private List<String> getFileNamesInZip() throws ZipException,
            IOException {
        // A null resource in try-with-resources is never closed. A missing zip therefore reaches
        // assertNotNull and fails there, not with a NullPointerException.
        try (ZipFile zipFile = findZipFile()) {
            Assert.assertNotNull(zipFile);
            return zipFile.stream().map(ZipEntry::getName)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Finds the first zip file in {@code homeDir}.
     * @return A {@code ZipFile} representation of the file, or null if none
     * @throws IOException if any IO error occurs
     * @throws ZipException if the zip file is corrupted
     */
    private ZipFile findZipFile() throws ZipException, IOException {
        // The order of listFiles is not specified, so if homeDir held more than one zip, any one
        // of them could be returned.
        for (File f : homeDir.listFiles()) {
            if (f.getName().endsWith(".zip")) {
                return new ZipFile(f);
            }
        }
        return null;
    }

    /**
     * Both maps hold file name to full path. Equality requires the same keys and the same path
     * strings, with no extra entries on either side.
     */
    private void assertLogFilesMapsEqual(Map<String, String> actualFiles,
                                         Map<String, String> expectedFiles) {
        MatcherAssert.assertThat(actualFiles, CoreMatchers.equalTo(expectedFiles));
    }

    /**
     * Creates a {@code Map<String, String>} of expected report zip contents based
     * on the standard list from {@link #standardIncludes()}
     *
     * @return The map
     * @see #makeExpectedFilesMap(String...)
     * @see #standardIncludes()
     */
    private Map<String, String> getExpectedFilesWithNoExtraIncludes() {
        // Each call builds a new map, so tests can remove entries without affecting one another.
        return makeExpectedFilesMap(standardIncludes());
    }

    /**
     * Creates a {@code Map<String, String>} of expected report zip contents based
     * on the standard list from {@link #standardIncludes()} and extra files from
     * the provided arguments
     * @param extraFiles The extra filenames, will usually be local to the
     * {@link #logDir}
     *
     * @return The map
     * @see #makeExpectedFilesMap(String...)
     * @see #standardIncludes()
     */
    private Map<String, String> getExpectedFilesWithExtras(String... extraFiles) {
        // ArrayUtils.addAll makes a new array, so the extras do not change what standardIncludes
        // returns to other callers.
        return makeExpectedFilesMap(ArrayUtils.addAll(standardIncludes(), extraFiles));
    }

    /**
     * The same list is used by makeLogFiles to create the files and by the expected maps, so
     * adding a name here both creates that file and expects it in the results.
     */
    private static String[] standardIncludes() {
        String[] standardIncludes = {
                SIP_LOG, RANDOM_LOGFILE, NON_MEDIA_FILE_WITH_MEDIA_AT_START,
                OUTLOOK_CALENDAR_LOG_0, ACCESSION_FINEST_0_LOG_0,
                ACCESSION_INFO_0_LOG_0,
                ACCESSION_INFO_1_LOG_0, ACCESSION_CONFIG_0_LOG_0,
                SHUTDOWN_LOG_0, SHUTDOWN_LOG_1,
                STARTUP_LOG_0, STARTUP_LOG_1, ACCESSION_ERROR_0_LOG_0,
                ACCESSION_ERROR_1_LOG_0,
                ACCESSION_ERROR_9_LOG_0, ACCESSION_FINEST_0_SHUTDOWN_LOG_0,
                ACCESSION_FINEST_0_SHUTDOWN_LOG_1,
                ACCESSION_FINEST_1_SHUTDOWN_LOG_0, ACCESSION_HTTP_HEADERS_LOG_0,
                ACCESSION_INFO_0_LOG_1,
                ACCESSION_INFO_0_LOG_10, ACCESSION_CONFIG_0_LOG_1,
                ACCESSION_CONTACTS_0_LOG_2,
                ACCESSION_FINEST_0_LOG_1, ACCESSION_HTTP_HEADERS_LOG_10,
                ACCESSION_HTTP_HEADERS_LOG_12,
                ACCESSION_ERROR_0_LOG_1, ACCESSION_ERROR_0_LOG_2,
                ACCESSION_ERROR_1_LOG_1,
                ACCESSION_ERROR_2_LOG_0
        };
        // On macOS, one more log name is added. Because makeLogFiles uses this same array, that
        // file is created and expected only on that platform.
        if (OSUtils.IS_MAC) {
            standardIncludes = ArrayUtils.add(standardIncludes,
                    "SparkleUpdateLog.log");
        }
        return standardIncludes;
    }

    /**
     * mkdir returns false if the directory exists or its parent is missing. The usersDir must
     * therefore be created before either user directory, and any failure stops setup through
     * Assert.fail.
     */
    private void makeDirectories() throws IOException {
        homeDir = temporaryFolder.newFolder(APP_DATA_DIRECTORY);
        logDir = new File(homeDir, LOG_DIRECTORY);
        if (!logDir.mkdir()) {
            Assert.fail("Couldn't make directory " + logDir);
        }
        usersDir = new File(homeDir, USERS_DIRECTORY);
        if (!usersDir.mkdir()) {
            Assert.fail("Couldn't make directory " + usersDir);
        }
        activeUserDir = new File(usersDir, ACTIVE_USER_DN);
        if (!activeUserDir.mkdir()) {
            Assert.fail("Couldn't make directory " + activeUserDir);
        }
        loggedOutUserDir = new File(usersDir, LOGGED_OUT_USER_DN);
        if (!loggedOutUserDir.mkdir()) {
            Assert.fail("Couldn't make directory " + loggedOutUserDir);
        }
    }

    /**
     * Every standard name and every optional extra is created in logDir, whatever flags the test
     * later uses. Expected maps decide which of them should be picked up. The config file goes
     * into both user directories.
     */
    private void makeLogFiles() throws IOException {
        String[] names = ArrayUtils.addAll(standardIncludes(),
                MEDIA_FILE_1, MEDIA_FILE_2, CONTACTS_FILE_1, CONTACTS_FILE_2,
                LOCK_FILE, HEAP_DUMP);
        for (String logFileName : names) {
            makeLogFile(logDir, logFileName);
        }
        makeLogFile(activeUserDir, CONFIG_FILE_NAME);
        makeLogFile(loggedOutUserDir, CONFIG_FILE_NAME);
    }

    /**
     * Helper for tests which creates standard format expectations provided
     * {@code logFileName}s.
     *
     * @param logFileNames The expect filenames, will usually be local to the
     * {@link #logDir}
     * @return A {@link TreeMap} mapping each file name to the value from
     * {@link #getMapValueForFilename(String)}
     */
    private Map<String, String> makeExpectedFilesMap(String... logFileNames) {
        // A TreeMap keeps the entries sorted by name, and a repeated name collapses into one
        // entry.
        Map<String, String> files = new TreeMap<>();
        for (String logFileName : logFileNames) {
            files.put(logFileName, getMapValueForFilename(logFileName));
        }
        return files;
    }

    /**
     * Returns the expected map value for a log file name
     * @param logFileName The filename, localised to {@link #logDir}
     * @return the full path of the file in the log folder
     */
    private String getMapValueForFilename(String logFileName) {
        // For example, "hello.log" maps to the temporary root, then APP_NAME, then log, then
        // hello.log, joined with the platform separator. This string has to equal the zipper's
        // value exactly.
        return logFolderPath() + File.separator + logFileName;
    }

    /**
     * Built from the TemporaryFolder root rather than from the logDir field, so it does not depend
     * on makeDirectories having run.
     */
    private String logFolderPath() {
        return temporaryFolder.getRoot()
                + File.separator
                + APP_DATA_DIRECTORY
                + File.separator + LOG_DIRECTORY;
    }

    /**
     * createNewFile returns false if the file already exists, so a name listed twice in
     * makeLogFiles fails setup.
     */
    private void makeLogFile(File directory, String logFileName)
            throws IOException {
        File logFile = new File(directory, logFileName);
        if (!logFile.createNewFile()) {
            Assert.fail("Couldn't make file " + logFile);
        }
    }

    /**
     * These are the names the crash reasons drop from the standard set. Others, such as
     * ACCESSION_INFO_0_LOG_0, ACCESSION_ERROR_0_LOG_1 and ACCESSION_FINEST_0_SHUTDOWN_LOG_0,
     * remain expected.
     */
    private void removeOldLogFilesFromMap(Map<String, String> expectedFiles) {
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
     * Used together with removeOldLogFilesFromMap to build the expected map for the two crash
     * reasons.
     */
    private void removePcapFilesFromMap(Map<String, String> expectedFiles) {
        expectedFiles.remove(NON_MEDIA_FILE_WITH_MEDIA_IN_NAME);
        expectedFiles.remove(PACKET_CAPTURE);
    }
}
