/*
 * Tests the error-report zipper against a temporary app-data tree. setUp mocks configuration,
 * resources and both activators with JMockit, then creates an empty file for each name in
 * standardIncludes plus the media, contacts, lock and heap-dump names. Each test builds a zipper
 * from a message, a ReportReason, four boolean flags and null. It then either compares
 * getLogFiles' name-to-path map with an expected map, or parses the temporary report XML and
 * matches chosen elements against regexes. Expected maps start from standardIncludes, add extras
 * and remove names per scenario, so the name constants and helper lists must stay in step.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.commons.lang3.ArrayUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TestErrorReportZipper
{
    /**
     * Empty on purpose: testGeneratedXml expects the usermessage element to read "No user text."
     * when this is passed.
     */
    private static final String DUMMY_USER_MESSAGE = "";
    /**
     * Returned by the mocked configuration as the client UUID; the report filename regex in
     * createXmlAndCheckExpectedValues repeats this literal, so both must change together.
     */
    private static final String FAKE_CLIENT_UUID = "5deadbeef1";
    /**
     * Folder created under the temporary root and returned as the home dir name; logFolderPath
     * rebuilds root/APP_NAME/log from this and LOG_DIRECTORY to form expected paths.
     */
    private static final String APP_DATA_DIRECTORY = "APP_NAME";
    private static final String LOG_DIRECTORY = "log";
    private static final String RANDOM_LOGFILE = "hello.log";
    private static final String MEDIA_FILE_1 = "mediafile.pcap"; // media filename pattern
    private static final String MEDIA_FILE_2 = "mediasomething.pcap"; // media filename pattern
    /**
     * Starts with "media" but ends in .cap, and it is listed in standardIncludes, so it is
     * expected in every report rather than grouped with the media files.
     */
    private static final String NON_MEDIA_FILE_WITH_MEDIA_AT_START = "mediafile.cap";
    private static final String NON_MEDIA_FILE_WITH_MEDIA_IN_NAME = "digital_media.pcap";
    /**
     * With CONTACTS_FILE_2 it is created on disk in setUp but expected in getLogFiles only when
     * the third boolean flag is true.
     */
    private static final String CONTACTS_FILE_1 = "jmsofficecomm_test.log"; // office contacts filename pattern
    private static final String CONTACTS_FILE_2 = "msoutlookaddrbook_test.log"; // office contacts filename pattern
    private static final String CONTACTS_FILE_3 = "contactlist.xml"; // contact list filename pattern
    private static final String PACKET_CAPTURE = "jitsi0.pcap";
    /**
     * Created on disk in setUp but listed in no expected map, so every getLogFiles test requires
     * the zipper to skip it.
     */
    private static final String LOCK_FILE = "blah.lck";
    private static final String SIP_LOG = "sip-log.csv"; // sip debug filename pattern
    /**
     * Created on disk in setUp and expected only when the fourth boolean flag is true.
     */
    private static final String HEAP_DUMP = "heapdump1.hprof"; // heap dump filename pattern
    /**
     * Appended to both key and path of every expected name containing "httpheaders"; see
     * makeExpectedFilesMap.
     */
    private static final String DOT_SAFE = ".safe";

    private static final String ACCESSION_INFO_0_LOG_0 = "accession0.log.0";
    private static final String ACCESSION_CONFIG_0_LOG_0 = "accession-config0.log.0";
    private static final String ACCESSION_HTTP_HEADERS_LOG_0 = "accession-httpheaders0.log";
    /**
     * The four startup and shutdown names below are expected for user, known-problem and
     * shutdown-hang reports, but removed for uncaught-exception and OOM reports.
     */
    private static final String SHUTDOWN_LOG_0 = "accession-contacts0.log.0.shutdown";
    private static final String SHUTDOWN_LOG_1 = "accession-contacts0.log.1.shutdown";
    private static final String STARTUP_LOG_0 = "accession-contacts0.log.0.startup";
    private static final String STARTUP_LOG_1 = "accession-contacts0.log.1.startup";

    // old logs
    private static final String ACCESSION_INFO_0_LOG_1 = "accession0.log.1";
    /**
     * These names match the removals in removeOldLogFilesFromMap, except ACCESSION_ERROR_0_LOG_1,
     * ACCESSION_ERROR_1_LOG_1 and ACCESSION_ERROR_2_LOG_0, which stay expected in every reason
     * tested.
     */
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

    @Mocked ConfigurationServiceImpl configurationService;
    @Mocked ScopedConfigurationService global;
    @Mocked ScopedConfigurationService user;
    @Mocked ResourceManagementServiceImpl resources;
    @Mocked UpdateService updateService;

    /**
     * Filled by initDependencies before ErrorReportActivatorExpectations is constructed with it in
     * setUp.
     */
    ServiceMap serviceMap = new ServiceMap();

    /**
     * JUnit gives each test a new empty root and deletes it afterwards, so files made and aged in
     * one test never reach another.
     */
    @Rule public TemporaryFolder temporaryFolder = new TemporaryFolder();
    /**
     * Set in setUp to root/APP_NAME/log; makeLogFile and createWeekOldFile resolve names against
     * it.
     */
    private File logDir;

    /**
     * Order matters: services go into the map before the activator expectations read it,
     * configuration answers are recorded before any zipper is built, and the log folder exists
     * before makeLogFiles fills it.
     */
    @Before public void setUp() throws IOException
    {
        initDependencies();
        new ErrorReportActivatorExpectations(serviceMap);
        ConfigurationServiceExpectations.record(configurationService, global, user);

        new Expectations()
        {{
                // Points the zipper's home location at the temporary root, so with the dir name
                // below its log folder resolves to the one setUp creates.
                global.getScHomeDirLocation();
                result = temporaryFolder.getRoot().getAbsolutePath();
                global.getScHomeDirName();
                result = APP_DATA_DIRECTORY;
                // The minTimes = 0 that follows makes this UUID lookup optional, so tests that
                // never build XML do not fail on an unmet expectation.
                global.getString("net.java.dalvinix.communicator.UUID");
                result = FAKE_CLIENT_UUID;
                minTimes = 0;
                // Unset values give the caller's default.
                global.getString(anyString, anyString);
                result = new Delegate<String>()
                {
                    @SuppressWarnings("unused")
                    String getString(String name, String defaultValue)
                    {
                        return defaultValue;
                    }
                };
                minTimes = 0;
        }};

        // newFolder throws if the folder cannot be made; mkdir below only returns false, hence the
        // explicit fail.
        File homeDir = temporaryFolder.newFolder(APP_DATA_DIRECTORY);
        logDir = new File(homeDir, LOG_DIRECTORY);

        if (!logDir.mkdir())
            Assert.fail("Couldn't make directory " + logDir);

        // Replaces the static getter so the code under test gets the mocked configuration set up
        // above instead of a live service lookup.
        new MockUp<ErrorReportActivator>()
        {
            @Mock
            ConfigurationService getConfigurationService()
            {
                return configurationService;
            }
        };

        // UtilActivator gets the same configuration mock plus the mocked resources, so helper code
        // under it sees the same values as the zipper.
        new MockUp<UtilActivator>()
        {
            @Mock
            ConfigurationService getConfigurationService()
            {
                return configurationService;
            }

            @Mock
            ResourceManagementService getResources()
            {
                return resources;
            }
        };

        // Must run after logDir exists; makeLogFile fails the test if any file cannot be created.
        makeLogFiles();
    }

    /**
     * Registers the three mocks in serviceMap for ErrorReportActivatorExpectations.
     */
    private void initDependencies()
    {
        serviceMap.put(resources);
        serviceMap.put(configurationService);
        serviceMap.put(updateService);
    }

    @Test
    public void testGeneratedXml() throws Exception
    {
        // Shown by the tests here: the first flag adds media captures, the third contacts logs and
        // the fourth the heap dump; all false gives the standard set.
        ErrorReportZipper zipper
                = new ErrorReportZipper(DUMMY_USER_MESSAGE, ReportReason.USER,
                                        false, false, false, false, null);

        // Too many dependencies; just test that we have the right nodes.
        Map<String, Pattern> expectedValues = new HashMap<String, Pattern>();

        // Exactly ten digits, the width of a seconds-since-epoch count in the current era;
        // matches() rejects a millisecond value.
        expectedValues.put("timestamp", Pattern.compile("\\d{10}"));

        // ISO-8601 local date-time with optional fractional seconds and either Z or a signed hh:mm
        // offset such as +01:00.
        expectedValues.put("localtimestamp",
                Pattern.compile(
                        "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}" +
                        "(\\.\\d+)?(Z|[-\\+]\\d{2}:\\d{2})"));

        // The dot is escaped so only the literal sentence matches.
        expectedValues.put("usermessage", Pattern.compile("No user text\\."));
        expectedValues.put("customer", Pattern.compile("Unknown"));
        expectedValues.put("platform", Pattern.compile("Desktop"));
        expectedValues.put("uncaughtexception", Pattern.compile("no"));
        expectedValues.put("outofmemory", Pattern.compile("no"));
        expectedValues.put("hangonshutdown", Pattern.compile("no"));
        // Must equal the UUID the mocked configuration returns in setUp.
        expectedValues.put("uuid", Pattern.compile(FAKE_CLIENT_UUID));
        expectedValues.put("branding", Pattern.compile("Unknown"));
        expectedValues.put("mediacapture", Pattern.compile("no"));

        // these just should not be empty
        expectedValues.put("manufacturer", Pattern.compile(".+"));
        expectedValues.put("device", Pattern.compile(".+"));
        expectedValues.put("osversion", Pattern.compile(".+"));
        expectedValues.put("language", Pattern.compile(".+"));
        expectedValues.put("username", Pattern.compile(".+"));
        expectedValues.put("locale", Pattern.compile(".+"));

        createXmlAndCheckExpectedValues(zipper, expectedValues);
    }

    /**
     * For each reason, exactly one of uncaughtexception, outofmemory and hangonshutdown is
     * expected to read yes (none for USER); exception holds the message only for
     * UNCAUGHT_EXCEPTION.
     */
    @Test
    public void testGeneratedXmlErrorReasons() throws Exception
    {
        // UncaughtException
        ErrorReportZipper zipper
                = new ErrorReportZipper("ArithmeticException",
                                        ReportReason.UNCAUGHT_EXCEPTION,
                                        false, false, false, false, null);
        Map<String, Pattern> expectedValues = new HashMap<String, Pattern>();
        expectedValues.put("exception", Pattern.compile("ArithmeticException"));
        expectedValues.put("uncaughtexception", Pattern.compile("yes"));
        expectedValues.put("outofmemory", Pattern.compile("no"));
        expectedValues.put("hangonshutdown", Pattern.compile("no"));
        createXmlAndCheckExpectedValues(zipper, expectedValues);

        // OOM crash last time
        new Expectations()
        {{
            // Overrides the setUp delegate for this key so numthreads is expected to carry 123, a
            // value taken from configuration, not from the constructor arguments.
            global.getString("plugin.errorreport.OOM_NUM_THREADS", "");
            result = "123";
        }}; // must be in effect before we make the zipper

        zipper = new ErrorReportZipper("I hit a problem",
                                       ReportReason.OOM_CRASH_LAST_TIME,
                                       false, false, false, false, null);
        expectedValues = new HashMap<String, Pattern>();
        // An empty pattern matches only empty text, so the exception element must exist but be
        // blank when the reason is not an uncaught exception.
        expectedValues.put("exception", Pattern.compile(""));
        expectedValues.put("uncaughtexception", Pattern.compile("no"));
        expectedValues.put("outofmemory", Pattern.compile("yes"));
        expectedValues.put("numthreads", Pattern.compile("123"));
        expectedValues.put("hangonshutdown", Pattern.compile("no"));
        createXmlAndCheckExpectedValues(zipper, expectedValues);

        // hang on shutdown
        zipper = new ErrorReportZipper("I hit a problem",
                                       ReportReason.HANG_ON_SHUTDOWN,
                                       false, false, false, false, null);
        expectedValues = new HashMap<String, Pattern>();
        expectedValues.put("exception", Pattern.compile(""));
        expectedValues.put("uncaughtexception", Pattern.compile("no"));
        expectedValues.put("outofmemory", Pattern.compile("no"));
        expectedValues.put("hangonshutdown", Pattern.compile("yes"));
        createXmlAndCheckExpectedValues(zipper, expectedValues);

        // General by-user error report
        zipper = new ErrorReportZipper("I hit a problem", ReportReason.USER,
                false, false, false, false, null);
        expectedValues = new HashMap<String, Pattern>();
        expectedValues.put("exception", Pattern.compile(""));
        expectedValues.put("uncaughtexception", Pattern.compile("no"));
        expectedValues.put("outofmemory", Pattern.compile("no"));
        expectedValues.put("hangonshutdown", Pattern.compile("no"));
        createXmlAndCheckExpectedValues(zipper, expectedValues);
    }

    // Fetch the generated XML file from the zipper and analyze its contents.
    private void createXmlAndCheckExpectedValues(ErrorReportZipper zipper,
                                                 Map<String, Pattern> expectedValues)
            throws Exception
    {
        // Every XML check here calls setReportData and then createXml before reading the output.
        zipper.setReportData();
        zipper.createXml();

        // Get the temporary file generated by the zipper
        String reportXmlPath = zipper.getReportXmlAddress();
        // The report is read from the address plus ".tmp", so createXml is expected to leave its
        // output in that temporary file next to the final address.
        Path tmpGeneratedXmlPath = Paths.get(reportXmlPath + ".tmp");
        Assert.assertTrue(Files.exists(tmpGeneratedXmlPath));

        // Extract the report id expected for the generated report from the filename
        String tmpGeneratedXmlFilename = tmpGeneratedXmlPath.getFileName().toString();
        // Expected name: "report-", two six-digit groups, the fake UUID, then a 32-character
        // lowercase hex report id captured as group 1.
        Matcher xmlFilenameMatcher =
                Pattern.compile("report-\\d{6}-\\d{6}-5deadbeef1-([0-9a-f]{32})\\.xml.tmp")
                       .matcher(tmpGeneratedXmlFilename);
        Assert.assertTrue(reportXmlPath + " is not in the correct format",
                   xmlFilenameMatcher.matches());
        // Adds to the caller's map, so the XML's reportid element must equal the id in the
        // filename; lowercase hex holds no regex metacharacters, so the pattern matches literally.
        expectedValues.put("reportid", Pattern.compile(xmlFilenameMatcher.group(1)));

        // Parse the XML
        DocumentBuilder documentBuilder
                = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document xmlDocument = documentBuilder.parse(tmpGeneratedXmlPath.toFile());
        Element documentElement = xmlDocument.getDocumentElement();
        Assert.assertEquals(documentElement.getNodeName(), "accession");

        // Make sure the XML is as expected. We're making sure the expected nodes
        // are there and that they have the expected contents, not all the nodes
        // in the XML.
        for (Map.Entry<String, Pattern> expectedValue : expectedValues.entrySet())
        {
            String nodeName = expectedValue.getKey();
            NodeList elementListWithTagName
                    = documentElement.getElementsByTagName(nodeName);
            Assert.assertEquals("Missing or duplicate " + nodeName + " element in report XML",
                         1, elementListWithTagName.getLength());

            Pattern pattern = expectedValue.getValue();
            String textContent = elementListWithTagName.item(0).getTextContent();
            Assert.assertNotNull("Null text content for " + nodeName, textContent);
            Assert.assertTrue(String.format("Text content '%s' did not match pattern '%s' for node %s",
                                     textContent, pattern, nodeName),
                       pattern.matcher(textContent).matches());
        }
    }

    /**
     * Even with an empty file map, buildZipFile must produce the target and leave no ".tmp" beside
     * it, which shows it writes a temporary file and then moves it into place.
     */
    @Test
    public void testBuildZipFile() throws IOException
    {
        ErrorReportZipper zipper
                = new ErrorReportZipper("", ReportReason.USER,
                                        false, false, false, false, null);
        String outfileAddress = temporaryFolder.getRoot().getAbsolutePath()
                                + File.separator + "report.zip";

        zipper.buildZipFile(Collections.<String, String>emptyMap(), outfileAddress);

        Assert.assertTrue(Files.exists(Paths.get(outfileAddress)));
        Assert.assertTrue(Files.notExists(Paths.get(outfileAddress + ".tmp")));
    }

    /**
     * A file already at the target makes the final move fail, and that IOException must reach the
     * caller.
     */
    @Test(expected=IOException.class)
    public void testBuildZipFileIOExceptionWhileRenamingTemporaryZIP() throws IOException
    {
        ErrorReportZipper zipper
                = new ErrorReportZipper("", ReportReason.USER,
                                        false, false, false, false, null);
        String outfileAddress = temporaryFolder.getRoot().getAbsolutePath()
                                + File.separator + "report.zip";
        // Setup errors are turned into a failure here; otherwise an IOException from createFile
        // would satisfy expected=IOException and the test would pass wrongly.
        try {
            Files.createFile(Paths.get(outfileAddress));
        }
        catch (IOException e) {
            Assert.fail("Setup failed with exception: "+e);
        }

        zipper.buildZipFile(Collections.<String, String>emptyMap(), outfileAddress);
    }

    /**
     * Default flags and a USER reason yield the standard set, old logs included; keys are file
     * names (with .safe for httpheaders) and values are absolute paths.
     */
    @Test
    public void testGetLogFiles()
    {
        ErrorReportZipper zipper = new ErrorReportZipper("", ReportReason.USER,
                false, false, false, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();

        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();

        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    @Test
    public void testGetLogFilesIncludingMedia()
    {
        ErrorReportZipper zipper = new ErrorReportZipper("", ReportReason.USER,
                true, false, false, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();

        Map<String, String> expectedFiles =
                getExpectedFilesWithExtras(MEDIA_FILE_1, MEDIA_FILE_2);

        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * Backdates an existing file's modification time by seven days; the boolean from
     * setLastModified is ignored, so a missing file silently stays unchanged.
     */
    private void createWeekOldFile(String logfileName)
    {
        new File(logDir, logfileName).setLastModified(
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7));
    }

    /**
     * Ten files are aged but only six are dropped from the expectation: SIP_LOG,
     * ACCESSION_INFO_0_LOG_10, ACCESSION_INFO_0_LOG_0 and SHUTDOWN_LOG_0 stay. Age alone therefore
     * does not exclude a file; the zipper must combine age with the name pattern.
     */
    @Test
    public void testGetNoLongerUsedLogFiles()
    {
        // Make some logs a week old; only some of them are no longer sent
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


        ErrorReportZipper zipper =
                new ErrorReportZipper("", ReportReason.USER,
                                      false, false, false, false, null);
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
     * The third flag adds the two contacts logs to getLogFiles; the contact list XML comes from
     * getContactListXml instead, and only its key is checked.
     */
    @Test
    public void testIncludingContactInfo()
    {
        ErrorReportZipper zipper =
                new ErrorReportZipper("", ReportReason.USER,
                                      false, false, true, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();

        Map<String, String> expectedFiles =
                getExpectedFilesWithExtras(CONTACTS_FILE_1, CONTACTS_FILE_2);

        assertLogFilesMapsEqual(actualFiles, expectedFiles);

        // The contacts xml file is separate; check for it.
        Map<String, String> contactsFile = zipper.getContactListXml();
        Assert.assertTrue(contactsFile.containsKey(CONTACTS_FILE_3));
    }

    @Test
    public void testIncludingHeapDumpFile()
    {
        ErrorReportZipper zipper =
                new ErrorReportZipper("", ReportReason.USER,
                                      false, false, false, true, null);
        Map<String, String> actualFiles = zipper.getLogFiles();

        Map<String, String> expectedFiles =
                getExpectedFilesWithExtras(HEAP_DUMP);

        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * The trace uses CRLF line ends. The expected pattern strips the carriage returns, so the
     * check accepts the trace with LF line ends after XML parsing, which normalises CRLF to LF.
     */
    @Test
    public void testGetLogFilesForUncaughtException() throws Exception
    {
        String stackTrace = "Exception hit\r\nLine 123";
        System.out.println("stackTrace "+stackTrace);

        ErrorReportZipper zipper =
                new ErrorReportZipper(stackTrace, ReportReason.UNCAUGHT_EXCEPTION,
                                      false, false,
                                      false, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();

        // don't include old logs in uncaught exception
        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();
        // Uncaught-exception reports keep current logs only: old rotations, startup and shutdown
        // logs and the SIP log are all dropped from the expectation.
        removePcapFilesFromMap(expectedFiles);
        removeOldLogFilesFromMap(expectedFiles);

        assertLogFilesMapsEqual(actualFiles, expectedFiles);

        // Also check to see that the stack trace is added.
        Map<String, Pattern> expectedValues = new HashMap<String, Pattern>();
        expectedValues.put("exception", Pattern.compile(stackTrace.replace("\r","")));
        expectedValues.put("uncaughtexception", Pattern.compile("yes"));

        createXmlAndCheckExpectedValues(zipper, expectedValues);
    }

    /**
     * Same expected set as the uncaught-exception case, with an empty message.
     */
    @Test
    public void testGetLogFilesForOOMCrashLastTime()
    {
        ErrorReportZipper zipper =
                new ErrorReportZipper("", ReportReason.OOM_CRASH_LAST_TIME, false,
                                      false, false, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();

        // don't include old logs in OOM crash
        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();
        removePcapFilesFromMap(expectedFiles);
        removeOldLogFilesFromMap(expectedFiles);

        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * An automatically raised known-problem report expects the full standard set, the same as a
     * user report.
     */
    @Test
    public void testGetLogFilesForAutoSent()
    {
        ErrorReportZipper zipper =
                new ErrorReportZipper("", ReportReason.KNOWN_PROBLEM, false, false,
                                      false, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();

        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();

        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * Unlike the crash reasons, a shutdown hang keeps old, startup and shutdown logs in the
     * expected set.
     */
    @Test
    public void testGetLogFilesForShutdownHang()
    {
        ErrorReportZipper zipper =
                new ErrorReportZipper("", ReportReason.HANG_ON_SHUTDOWN,
                                      false, false, false, false, null);
        Map<String, String> actualFiles = zipper.getLogFiles();
        Map<String, String> expectedFiles = getExpectedFilesWithNoExtraIncludes();

        assertLogFilesMapsEqual(actualFiles, expectedFiles);
    }

    /**
     * The result must be a non-null empty map; a null would fail on size().
     */
    @Test
    public void testGetZoomFilesWhenUncaughtException()
    {
        ErrorReportZipper zipper =
                new ErrorReportZipper("", ReportReason.UNCAUGHT_EXCEPTION,
                                      false, false,
                                      false, false, null);
        Map<String, String> zoomFiles = zipper.getZoomFiles();

        MatcherAssert.assertThat(zoomFiles.size(), CoreMatchers.equalTo(0));
    }

    @Test
    public void testGetZoomFilesWhenOOMCrash()
    {
        ErrorReportZipper zipper =
                new ErrorReportZipper("", ReportReason.OOM_CRASH_LAST_TIME,
                                      false, false,
                                      false, false, null);
        Map<String, String> zoomFiles = zipper.getZoomFiles();

        MatcherAssert.assertThat(zoomFiles.size(), CoreMatchers.equalTo(0));
    }

    /**
     * Map.equals compares entries whatever the implementation, so the zipper's map may be any Map;
     * the TreeMap expectation gives a sorted listing when the assertion fails.
     */
    private void assertLogFilesMapsEqual(Map<String, String> actualFiles,
                                         Map<String, String> expectedFiles)
    {
        MatcherAssert.assertThat(actualFiles, CoreMatchers.equalTo(expectedFiles));
    }

    private Map<String, String> getExpectedFilesWithNoExtraIncludes()
    {
        return makeExpectedFilesMap(standardIncludes());
    }

    /**
     * ArrayUtils.addAll returns a new array, so the shared standard list is never changed.
     */
    private Map<String, String> getExpectedFilesWithExtras(String ... extraFiles)
    {
        return makeExpectedFilesMap(
                ArrayUtils.addAll(standardIncludes(), extraFiles));
    }

    /**
     * A new array is built on each call, so callers may add to it. On macOS the same extra name
     * goes into both created files and expected maps, because makeLogFiles uses this list too.
     */
    private static String[] standardIncludes()
    {
        String[] standardIncludes = new String[] {
                SIP_LOG,
                RANDOM_LOGFILE,
                NON_MEDIA_FILE_WITH_MEDIA_AT_START,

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

                // old logs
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
                ACCESSION_ERROR_2_LOG_0,
        };

        if (OSUtils.IS_MAC) {
            standardIncludes =
                    ArrayUtils.add(standardIncludes, "SparkleUpdateLog.log");
        }

        return standardIncludes;
    }

    /**
     * Extras are created on disk but expected only when a flag asks for them; the lock file is
     * never expected.
     */
    private void makeLogFiles() throws IOException
    {
        String[] names =
                ArrayUtils.addAll(standardIncludes(),
                                  MEDIA_FILE_1,
                                  MEDIA_FILE_2,
                                  CONTACTS_FILE_1,
                                  CONTACTS_FILE_2,
                                  LOCK_FILE,
                                  HEAP_DUMP
        );

        for (String logFileName : names)
        {
            makeLogFile(logFileName);
        }
    }

    /**
     * Example: "accession-httpheaders0.log" gives key "accession-httpheaders0.log.safe" and value
     * root/APP_NAME/log/accession-httpheaders0.log.safe, although the file on disk has no .safe
     * suffix.
     */
    private Map<String, String> makeExpectedFilesMap(String ... logFileNames)
    {
        Map<String, String> files = new TreeMap<String, String>();
        for (String logFileName : logFileNames)
        {
            // Some files are marked private; those files add .safe
            String optionalSuffix =
                    logFileName.contains("httpheaders") ? DOT_SAFE : "";
            files.put(logFileName + optionalSuffix,
                      getMapValueForFilename(logFileName) + optionalSuffix);
        }

        return files;
    }

    private String getMapValueForFilename(String logFileName)
    {
        return logFolderPath() + File.separator + logFileName;
    }

    /**
     * Built from the root File's string form, matching the path the mocked home location returns
     * in setUp.
     */
    private String logFolderPath()
    {
        return temporaryFolder.getRoot() + File.separator +
               APP_DATA_DIRECTORY + File.separator + LOG_DIRECTORY;
    }

    /**
     * createNewFile returns false for an existing file, so a name listed twice across the setup
     * lists fails setUp.
     */
    private void makeLogFile(String logFileName) throws IOException
    {
        File logFile = new File(logDir, logFileName);
        if (!logFile.createNewFile())
            Assert.fail("Couldn't make file " + logFile);
    }

    /**
     * Keys for httpheaders names carry DOT_SAFE, so they are removed with the suffix; removing the
     * plain name would leave the entry in place.
     */
    private void removeOldLogFilesFromMap(Map<String, String> expectedFiles)
    {
        expectedFiles.remove(ACCESSION_INFO_0_LOG_1);
        expectedFiles.remove(ACCESSION_INFO_0_LOG_10);
        expectedFiles.remove(ACCESSION_CONFIG_0_LOG_1);
        expectedFiles.remove(ACCESSION_CONTACTS_0_LOG_2);
        expectedFiles.remove(ACCESSION_FINEST_0_LOG_1);
        expectedFiles.remove(ACCESSION_HTTP_HEADERS_LOG_10 + DOT_SAFE);
        expectedFiles.remove(ACCESSION_HTTP_HEADERS_LOG_12 + DOT_SAFE);
        expectedFiles.remove(ACCESSION_ERROR_0_LOG_2);

        // New format logs
        expectedFiles.remove(SHUTDOWN_LOG_0);
        expectedFiles.remove(SHUTDOWN_LOG_1);
        expectedFiles.remove(STARTUP_LOG_0);
        expectedFiles.remove(STARTUP_LOG_1);
        expectedFiles.remove(ACCESSION_FINEST_0_SHUTDOWN_LOG_1);
        expectedFiles.remove(ACCESSION_FINEST_1_SHUTDOWN_LOG_0);

        expectedFiles.remove(SIP_LOG);
    }

    private void removePcapFilesFromMap(Map<String, String> expectedFiles)
    {
        expectedFiles.remove(NON_MEDIA_FILE_WITH_MEDIA_IN_NAME);
        expectedFiles.remove(PACKET_CAPTURE);
    }
}
