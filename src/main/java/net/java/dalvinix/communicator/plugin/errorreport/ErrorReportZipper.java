package net.java.dalvinix.communicator.plugin.errorreport;

import com.google.common.annotations.VisibleForTesting;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import net.java.dalvinix.communicator.plugin.desktoputil.SwingWorker;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.util.ConfigFileSanitiser;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.LogFileSanitiser;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.OSUtils;
import org.jitsi.util.StringUtils;

/**
 * The backend that does most of the work of the error report process.  Creates a text file with
 * the user's report text, and bundles this and all the user's currently available log files into
 * a .zip file. It then creates an XML file with basic information about the report.
 *
 * Note that a report will not necessarily be in the same thread as the ErrorReportDialog that
 * created it.
 */
public class ErrorReportZipper
    extends SwingWorker
{

    private static final Logger sLogger = Logger.getLogger(ErrorReportZipper.class);

    // Pattern for info logs of auxiliary processes
    private static final Pattern ACCESSION_INFO_LOG_FILE_AUX_PROCESS_PATTERN =
            Pattern.compile("^accession[1-9][0-9]?\\.log");

    // Pattern for error logs of auxiliary processes
    private static final Pattern ACCESSION_ERROR_LOG_FILE_AUX_PROCESS_PATTERN =
            Pattern.compile("^accession-errors[1-9][0-9]?-\\d+\\.log");

    // Pattern for FINE logs of auxiliary processes
    private static final Pattern ACCESSION_FINE_LOG_FILE_AUX_PROCESS_PATTERN =
            Pattern.compile("^accession-FINE[1-9][0-9]?\\.log");

    // Pattern to identify a rotated piece of log that is not the most recent for any log
    private static final Pattern ACCESSION_LOG_NOT_MOST_RECENT_FILE_PATTERN =
            Pattern.compile("^accession.*((\\.log\\.[1-9][0-9]?)|([1-9][0-9]?\\.log))$");

    // Pattern to identify a rotated piece of log that is not the most recent for main log files
    private static final Pattern ACCESSION_LOG_FILE_NOT_MOST_RECENT_TWO_PATTERN =
            Pattern.compile("^accession.*[2-9]\\.log$");

    private static final String PASSWORD = "PASSWORD";
    private static final String CUSTOMSTATUS = "CUSTOM_STATUS";
    private static final String CHATSUBJECT = "chatRoomSubject";
    private static final String MYPHONES_1_VALUE = "ctd.myphones.1.value";
    private static final String MYPHONES_2_VALUE = "ctd.myphones.2.value";
    private static final String MYPHONES_3_VALUE = "ctd.myphones.3.value";
    private static final String MYPHONES_4_VALUE = "ctd.myphones.4.value";
    private static final String MYPHONES_5_VALUE = "ctd.myphones.5.value";
    private static final String MYPHONES_1_NAME = "ctd.myphones.1.name";
    private static final String MYPHONES_2_NAME = "ctd.myphones.2.name";
    private static final String MYPHONES_3_NAME = "ctd.myphones.3.name";
    private static final String MYPHONES_4_NAME = "ctd.myphones.4.name";
    private static final String MYPHONES_5_NAME = "ctd.myphones.5.name";

    /**
     * Passed to ConfigFileSanitiser for every user's config copy.
     */
    private static final String[] LINES_TO_REMOVE = {PASSWORD, CUSTOMSTATUS, CHATSUBJECT, MYPHONES_1_VALUE,
            MYPHONES_2_VALUE, MYPHONES_3_VALUE, MYPHONES_4_VALUE, MYPHONES_5_VALUE, MYPHONES_1_NAME,
        MYPHONES_2_NAME, MYPHONES_3_NAME, MYPHONES_4_NAME, MYPHONES_5_NAME};

    private static final String JAVA_ERROR_LOG_PREFIX = "hs_err_pid";

    private static final String PROPERTY_OOM_NUM_THREADS = "plugin.errorreport.OOM_NUM_THREADS";

    /**
     * Pattern.quote makes the dot literal, so only the exact text "sip.communicator" matches, in
     * any case.
     */
    private static Pattern JAVA_ERROR_LOG_PATTERN = Pattern.compile(
            Pattern.quote("sip.communicator"), Pattern.CASE_INSENSITIVE);

    /**
     * The user provided message, or an auto-generation message if it is a
     * background exception report.
     */
    private final String mUserMessage;

    /**
     * The exception message. Only non-empty for background exceptions.
     */
    private final String mExceptionMessage;

    private final ReportReason mReason;

    /**
     * Whether the user is okay with the inclusion of media files with the
     * report.
     */
    private final boolean mIncludesMedia;

    /**
     * Whether the report includes screenshots.
     */
    private final boolean mIncludesScreenshots;

    /**
     * Whether the report includes contact lists.
     */
    private final boolean mIncludesContacts;

    /**
     * Whether this report includes a heap dump.
     */
    private final boolean mIncludesHeapDump;

    private static final String LOG_FOLDER_NAME = "log";
    private static final String STATE_DUMP_FOLDER_NAME = "statedump";
    private static final String CONFIG_FILE_NAME = "sip-communicator.properties";
    private static final String USERS_FOLDER_NAME = "users";
    private static final String SAFE_CONFIG_FILE_NAME = "sip-communicator-safe.properties";
    private static final String SCREENSHOT_FILE_STEM = "Screenshot";
    private static final String SAFE_FILE_SUFFIX = ".safe";
    private static final String DMP_FILE_SUFFIX = ".dmp";
    private static final String HTTP_HEADERS_FILE_PART = "httpheaders";
    private static final String CONTACTS_FILE_NAME = "contactlist.xml";
    private static final String RECORDED_SAMPLE_DIRECTORY = "recordedSample";
    private static final String RECORDED_SAMPLE_FILENAME = "microphoneSample";
    private static final String RECORDED_SAMPLE_EXTENSION = "wav";
    private static final String AUTH_USERNAME = "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";
    private static final String SERVICE_PROVIDER = "net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME";
    private static final String INFO_XML = "info.xml";
    private static final String BRANDING = "net.java.dalvinix.communicator.plugin.analytics.branding";
    private static final String SYS_INFO_DIVIDER = "###SYSTEM INFORMATION###";
    private static final String EXCEPTION_DIVIDER = "###UNCAUGHT EXCEPTION###";
    private static final String USER_TEXT_DIVIDER = "###USER TEXT###";
    /**
     * Byte caps on the newest files that getMostRecentFiles takes from one directory: 10,000,000
     * for each Headset API log directory and 50,000,000 for the meeting logs.
     */
    private static final long HEADSET_API_LOGS_MAX_SIZE = 10000000L;
    private static final long ZOOM_LOGS_MAX_SIZE = 50000000L;
    private static final String AUTO_GENERATED_TEXT = "Auto-generated report.";

    private static final String NO_USER_TEXT = "No user text.";

    private final String mGlobalHomeDir;
    private final String mUserHomeDir;
    private String mClientVersionNumber;
    private String mUserOS;
    private String mUserOSVersion;
    private String mUsername;
    private String mUserLocale;
    private String mUserLanguage;
    private String mUserIP;
    private String mReportName;
    private String mReportFileName;
    private String mReportFileAddress;
    private String mReportXmlAddress;
    private String mReportZipAddress;
    private String mSysInfo;
    private String mReportUUID;
    private String mClientUUID;
    private String mServiceProvider;
    private String mAuthUsername;
    private String mBrandName;
    private String mUncaughtException;
    private String mOutOfMemoryCrash;
    private String mHangOnShutdown;
    private HashMap<String, String> mStateDumpFiles;
    private ErrorReportXml mReportXml;

    /**
     * Private exception to be thrown when we run into a non-recoverable error.
     */
    private static class AbortedException extends Exception {
        private static final long serialVersionUID = -4439785137432806928L;

        AbortedException(String reason) {
          super(reason);
        }
    }

    public ErrorReportZipper(String userMessage, ReportReason reason, boolean includesMedia,
        boolean includesScreenshots, boolean includesContacts, boolean includesHeapDump,
        Map<String, String> screenshots)
    {
        // Only the first line of the message is logged.
        sLogger.error("Creating error report: [" + reason + "]: \""
                + (userMessage == null ? null : userMessage.split("\n")[0]) + "\"");
        mReason = reason;
        ConfigurationService cfg = ErrorReportActivator.getConfigurationService();
        mGlobalHomeDir =  cfg.global().getScHomeDirLocation() + File.separator + cfg.global().getScHomeDirName();
        mUserHomeDir =  cfg.user().getScHomeDirLocation() + File.separator +cfg.user().getScHomeDirName();

        if (mReason == ReportReason.UNCAUGHT_EXCEPTION) {
            mUserMessage = AUTO_GENERATED_TEXT;
            mExceptionMessage = userMessage;
        } else {
            mExceptionMessage = "";
            if (StringUtils.isNullOrEmpty(userMessage)) {
                mUserMessage = NO_USER_TEXT;
            } else {
                // Messages over 10000 characters are cut to 10000 and "..." is appended, so at
                // most 10003 characters are stored.
                if (userMessage.length() > 10000) {
                    sLogger.info("Truncating error message as too long");
                    userMessage = userMessage.substring(0, 10000) + "...";
                }
                mUserMessage = userMessage;
            }
        }

        mIncludesMedia = includesMedia;
        mIncludesScreenshots = includesScreenshots;
        mIncludesContacts = includesContacts;
        mIncludesHeapDump = includesHeapDump;
        // With the hyphens removed, the ID is 32 hex characters. It appears in the file names and
        // in the XML.
        mReportUUID = UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * @return The unique ID of the report.
     */

    public String getReportId() {
        return mReportUUID;
    }

    /**
     * Handles the creation of a report in a thread created by the SwingWorker
     * class. Flow of control dictates that SwingWorker will first create a new
     * thread and call this method in it, and then will run the methods defined
     * in ErrorReportDialog.
     *
     * @return Flag indicating whether or not the report was successfully
     *         created.
     */
    @Override
    public Object construct() {
        if (mGlobalHomeDir == null) {
            sLogger.error("No home directory set");
            return false;
        }

        try {
            // As soon as we can, dump useful information that might be needed - thread information
            // (including deadlocks), scheduled tasks and registry values.

            dumpInformation();

            sLogger.info("Beginning report creation process.");
            // Fills in the report names and file paths that every later step uses.
            setReportData();

            sLogger.error("Generating report: " + mReportName);

            // Must run before setSysInfo, which copies the IP address into the system information
            // text.
            setIpAddress();
            setSysInfo();
            // The text file, the state dump files and the XML must all exist before createZipFile,
            // which reads their paths. The XML's temporary file goes into the zip as info.xml.
            writeTextFile();
            createStateDumpFiles();
            createXml();
            createZipFile();
            calculateZipChecksum();
            mReportXml.finish();
            // Runs last because the zip reads the report text file and the sanitised ".safe"
            // copies that are deleted here.
            deleteTempFiles();

            sLogger.info("Report created successfully.");
            return true;
        }
        catch (AbortedException e) {
            // We should have still thrown or logged the specific error that
            // caused the report to fail, so we just generate a generic one
            // here.
            sLogger.error("Report was not created successfully", e);
            // Every AbortedException ends here. Because deleteTempFiles is skipped, the report
            // text file and any sanitised copies made so far stay on disk.
            return false;
        }
    }

    private void setIpAddress() {
        try {
            mUserIP = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e) {
            mUserIP = "Unknown";
        }
    }

    @VisibleForTesting
    void setReportData() {
        ConfigurationService configService =
            ErrorReportActivator.getConfigurationService();

        mClientUUID = ConfigurationUtils.getUuid();

        // Two-digit year and 24-hour time. The base name is "report-yyMMdd-HHmmss-<client
        // UUID>-<report UUID>", shared by the .txt, .xml and .zip files in the global home
        // directory.
        DateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss");

        // Set up names for various files associated with the report.
        Date date = new Date();
        String dateStamp = dateFormat.format(date);
        mReportName = "report-" + dateStamp + "-" +
            mClientUUID + "-" + mReportUUID;
        mReportFileName = mReportName + ".txt";
        mReportFileAddress = mGlobalHomeDir + File.separator +
                mReportFileName;
        mReportXmlAddress = mGlobalHomeDir + File.separator +
                mReportName + ".xml";
        mReportZipAddress = mGlobalHomeDir + File.separator +
                mReportName + ".zip";

        mClientVersionNumber = System.getProperty("sip-communicator.version");
        mUserOS = ErrorReportActivator.getConfigurationService().global().getString(
                "plugin.errorreport.OS_NAME", "Unknown");
        mUserOSVersion = ErrorReportActivator.getConfigurationService().global().getString(
                "plugin.errorreport.OS_VERSION", "Unknown");
        mUsername = System.getProperty("user.name");
        mUserLanguage = System.getProperty("user.language");
        mUserLocale = Locale.getDefault().toString();
        mServiceProvider = configService.global().getString(SERVICE_PROVIDER, "Unknown");
        mAuthUsername = configService.global().getString(AUTH_USERNAME);
        mBrandName = configService.global().getString(BRANDING, "Unknown");
        // These flags are written into the XML as "yes" or "no" strings.
        mUncaughtException = (mReason == ReportReason.UNCAUGHT_EXCEPTION) ? "yes" : "no";
        mOutOfMemoryCrash = (mReason == ReportReason.OOM_CRASH_LAST_TIME) ? "yes" : "no";
        mHangOnShutdown = (mReason == ReportReason.HANG_ON_SHUTDOWN) ? "yes" : "no";
    }

    private void setSysInfo() {
        // Written into the text file after the system information divider. If setIpAddress has not
        // run, the IP line reads "null".
        mSysInfo = "Client Version Number: " + mClientVersionNumber + "\n" +
            "User OS: " + mUserOS + "\n" +
            "Username: " + mUsername + "\n" +
            "User language: " + mUserLanguage + "\n" +
            "User locale: " + mUserLocale + "\n" +
            "IP Address: " + mUserIP + "\n" +
            "Media capture provided: " + mIncludesMedia + "\n" +
            "Analytics ID: " + mClientUUID + "\n" +
            "Report ID: " + mReportUUID + "\n" +
            "Report Reason: " + mReason;
    }

    /**
     * Writes the user-created report text to a file.
     */
    private void writeTextFile() throws AbortedException {
        // Create the file for the report and write the report text to it.
        String reportText = USER_TEXT_DIVIDER + "\n";
        reportText = reportText + mUserMessage + "\n\n";

        reportText = reportText + EXCEPTION_DIVIDER + "\n";
        reportText = reportText + mExceptionMessage + "\n\n";

        reportText = reportText + SYS_INFO_DIVIDER + "\n";
        reportText = reportText + mSysInfo;
        try {

            // FileWriter uses the platform default charset.
            try (FileWriter fw = new FileWriter(mReportFileAddress)) {
                try (PrintWriter pw = new PrintWriter(fw)) {
                    pw.println(reportText);
                }
            }

        }
        catch (IOException ioex) {
            // No file, no report
            sLogger.error("Failed to create user report text file.", ioex);
            throw new AbortedException("Could not create user report text file");
        }
    }

    /**
     * Writes the state of every registered state dumper to its own file.
     */
    private void createStateDumpFiles() {
        // Each dumper gets its own file, statedump-<name>.txt, in the statedump folder. The file
        // starts with the current time and the default time zone ID.
        String stateDumpFile = mGlobalHomeDir + File.separator +
                STATE_DUMP_FOLDER_NAME;
        new File(stateDumpFile).mkdirs();
        Set<StateDumper> dumpers =
                ErrorReportActivator.getDiagnosticsService().getDumpers();
        // hh is the 12-hour clock, so the aaa AM/PM marker is needed to tell morning from
        // afternoon.
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy, hh:mm:ss:SSS aaa");
        String now = format.format(new Date()) + " " + TimeZone.getDefault().getID() + "\n\n";
        mStateDumpFiles = new HashMap<>();
        for (StateDumper stateDumper : dumpers) {
            String name = "statedump-" + stateDumper.getStateDumpName();
            sLogger.debug("Examining dumper " + name);
            String fileName = name + ".txt";
            String filePath = stateDumpFile + File.separator + fileName;
            // PrintWriter does not throw on write errors. Only a failure to open the file or an
            // exception from getState reaches the catch. A dumper that throws gets no map entry
            // and is not zipped. Two dumpers with the same name write the same file, and the later
            // one wins.
            try (PrintWriter out = new PrintWriter(filePath)) {
                out.write(now);
                out.write(stateDumper.getState());
                mStateDumpFiles.put(fileName, filePath);
            }
            catch (Exception e) {
                sLogger.error("Unable to get state for " + name, e);
            }
        }
    }

    /**
     * The output goes only to the logger, so it reaches the report through the log files that are
     * zipped later. Registry values are read only on Windows. A failure on one key is logged with
     * a marker value, and the loop goes on to the next key.
     */
    private void dumpInformation() {
        sLogger.info("Dumping thread info");
        sLogger.info(ErrorReportActivator.getThreadDumpService().getThreads());

        String scheduledTasksInfo = ErrorReportActivator.getThreadingService().getScheduledTasksInfo();

        sLogger.info("Dumping scheduled tasks info:\n" + scheduledTasksInfo);

        // Each key is "root:subkey:value name"; an empty value name reads the default value
        if ((OSUtils.isWindows())) {
            sLogger.info("Dumping registry info");
            String appName = ErrorReportActivator.getResources().getI18NString("service.gui.APPLICATION_NAME_ASCII");
            List<String> keys = new ArrayList<>();
            keys.add("HKCU:Software\\Classes\\" + ConfigurationUtils.getMeetingUriScheme() + "\\shell\\open\\command:");
            keys.add("HKCU:Software\\IM Providers:DefaultIMApp");
            keys.add("HKCU:Software\\" + appName + ":app-path");
            keys.add("HKCU:Software\\" + appName + ":icon-path");
            keys.add("HKCU:Software\\" + appName + "\\Capabilities:ApplicationDescription");
            keys.add("HKCU:Software\\" + appName + "\\Capabilities\\UrlAssociations:callto");
            keys.add("HKCU:Software\\" + appName + "\\Capabilities\\UrlAssociations:sip");
            keys.add("HKCU:Software\\" + appName + "\\Capabilities\\UrlAssociations:tel");
            keys.add("HKLM:Software\\Microsoft\\Office\\Outlook\\Call Integration:IMApplication");
            keys.add("HKLM:Software\\Classes\\sip\\shell\\open\\command:");
            keys.add("HKLM:Software\\Classes\\tel\\shell\\open\\command:");
            keys.add("HKLM:Software\\Classes\\callto\\shell\\open\\command:");
            keys.add("HKLM:Software\\Classes\\" + appName + ".Url.tel:");

            for (String key : keys) {
                // String.split drops trailing empty strings, so a key ending in ":" gives two
                // parts and valueName becomes null, which reads the key's default value. A ':'
                // inside the application name or the meeting URI scheme would shift the parts.
                String parts[] = key.split(":");
                // Any root other than "HKCU" is read from HKEY_LOCAL_MACHINE.
                WinReg.HKEY rootKey = parts[0].equals("HKCU") ? WinReg.HKEY_CURRENT_USER : WinReg.HKEY_LOCAL_MACHINE;
                String subKey = parts[1];
                String valueName = parts.length > 2? parts[2]: null;
                String value = "";
                try {
                    if (Advapi32Util.registryKeyExists(rootKey, subKey)) {
                        if (Advapi32Util.registryValueExists(rootKey, subKey, valueName)) {
                            value = Advapi32Util.registryGetStringValue(rootKey, subKey, valueName);
                        } else {
                            value = "registry_value_missing";
                        }
                    } else {
                        value = "registry_key_missing";
                    }
                } catch (Win32Exception e) {
                    sLogger.debug("Caught error while reading registry key " + key + ": " + e.getHR());
                    value = "win32_exception_reading_registry";
                } catch (Exception e) {
                    sLogger.debug("Caught error while reading registry key" + key + ": " + e.getMessage());
                    value = "error_reading_registry";
                }
                sLogger.info("Registry key: " + key + " = " + value);
            }
        }
    }

    /**
     * Once everything is complete, remove unnecessary files from the base temp directory.
     */
    private void deleteTempFiles() {
        File file = new File(mReportFileAddress);
        if (file.exists()) {
            deleteTempFile(file);
        }

        // Screenshots and .dmp files in the log folder are deleted whether or not they went into
        // the zip. The .safe files are the sanitised copies made by getLogFiles.
        String logFolderAddress = mGlobalHomeDir + File.separator +
                LOG_FOLDER_NAME;
        File logFolder = new File(logFolderAddress);
        for (File logFile : logFolder.listFiles()) {
            String logFilename = logFile.getName();
            if (logFilename.endsWith(DMP_FILE_SUFFIX) || logFilename.startsWith(SCREENSHOT_FILE_STEM)
                    || logFilename.endsWith(SAFE_FILE_SUFFIX)) {
                deleteTempFile(logFile);
            }
        }

        File userDir = new File(mGlobalHomeDir, USERS_FOLDER_NAME);
        if (userDir.exists() && userDir.isDirectory()) {
            File[] subDirs = userDir.listFiles();
            for (File subDir : subDirs) {
                if (subDir.isDirectory()) {
                    // Remove the sanitised copy of the user's config file.
                    File configFile = new File(subDir, SAFE_CONFIG_FILE_NAME);
                    configFile.delete();
                }
            }
        }
    }

    private void deleteTempFile(File file) {
        boolean success = file.delete();
        if (!success) {
            sLogger.error("Failed to delete temporary file " + file.getName());
        }
    }

     @VisibleForTesting
     void createXml() throws AbortedException {
        try {
            mReportXml = new ErrorReportXml(getReportXmlAddress());

            // Seconds since the epoch, written next to the local time with its UTC offset.
            mReportXml.add("timestamp", Long.toString((System.currentTimeMillis() / 1000L)));
            mReportXml.add("localtimestamp", Instant.now().
                    atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            mReportXml.add("customer", mServiceProvider);
            mReportXml.add("platform", "Desktop");
            mReportXml.add("manufacturer", mUserOS);
            // Both manufacturer and device carry the configured OS name.
            mReportXml.add("device", mUserOS);
            mReportXml.add("osversion", mUserOSVersion);
            mReportXml.add("language", mUserLanguage);
            mReportXml.add("appversion", mClientVersionNumber);
            mReportXml.add("uncaughtexception", mUncaughtException);
            mReportXml.add("outofmemory", mOutOfMemoryCrash);
            // The thread count is only reported when the reason is an out-of-memory crash last
            // time. It is empty if the property is unset.
            if (mReason == ReportReason.OOM_CRASH_LAST_TIME) {
                String numThreads = ErrorReportActivator.getConfigurationService()
                        .global().getString(PROPERTY_OOM_NUM_THREADS, "");
                mReportXml.add("numthreads", numThreads);
            }
            mReportXml.add("hangonshutdown", mHangOnShutdown);
            mReportXml.add("reportid", mReportUUID);
            mReportXml.add("clientid", mAuthUsername);
            mReportXml.add("branding", mBrandName);
            mReportXml.add("username", mUsername);
            mReportXml.add("locale", mUserLocale);
            mReportXml.add("uuid", mClientUUID);
            mReportXml.add("ip", mUserIP);
            mReportXml.add("mediacapture", mIncludesMedia ? "yes" : "no");
            mReportXml.add("usermessage", mUserMessage);
            // Carriage returns are stripped, so Windows line endings become plain newlines.
            mReportXml.add("exception", mExceptionMessage.replace("\r",""));

            // If the update check throws, the latestversion element is left out and the report
            // carries on.
            try {
                if (ErrorReportActivator.getUpdateService() != null) {
                    mReportXml.add("latestversion", ErrorReportActivator.getUpdateService().isLatestVersion()
                            ? "yes" : "no");
                }
            } catch (IOException e) {
                sLogger.error("Failed to query latest version");
                // just ignore
            }

            // A failed save aborts the report, because info.xml is a required zip entry.
            if (!mReportXml.save()) {
                throw new AbortedException("Failed to create xml file");
            }
        } catch (ParserConfigurationException e) {
            sLogger.error("Failed to create XML file: ", e);
            throw new AbortedException("Failed to create XML file");
        }

    }

    /**
     * @throws AbortedException
     */
    private void createZipFile() throws AbortedException {
        // Copying mStateDumpFiles means createStateDumpFiles must have run first. Entries are
        // keyed by their name inside the zip, so a later put or putAll with the same name replaces
        // the earlier path. Log files are added last and win any clash.
        Map<String,String> inputFiles = new HashMap<>(mStateDumpFiles);
        inputFiles.put(mReportFileName, mReportFileAddress);
        inputFiles.put(INFO_XML, mReportXml.getTemporaryName());
        String configFileAddress = (new File(mGlobalHomeDir, CONFIG_FILE_NAME)).getAbsolutePath();
        inputFiles.put(CONFIG_FILE_NAME, configFileAddress);
        inputFiles.putAll(getUserConfigFiles());
        inputFiles.putAll(getContactListXml());
        inputFiles.putAll(getJavaCrashLogs());
        if (mIncludesHeapDump)
        {
            inputFiles.putAll(ErrorReportActivator.getHeapDumpFiles());
        }
        inputFiles.put(RECORDED_SAMPLE_FILENAME + "." + RECORDED_SAMPLE_EXTENSION, getRecordedSample());
        inputFiles.putAll(getZoomFiles());
        if (OSUtils.IS_MAC) {
            inputFiles.putAll(getSparkleLogfile());
        }
        inputFiles.putAll(getHeadsetFiles());
        inputFiles.putAll(getLogFiles());

        try
        {
            buildZipFile(inputFiles, mReportZipAddress);
        }
        catch (IOException ioex) {
            sLogger.error("Failed to create zip file", ioex);
            throw new AbortedException("Could not create report zip file");
        }
    }

    /**
     * @throws AbortedException
     */
    @VisibleForTesting
    void calculateZipChecksum() throws AbortedException {

        //Load the file and create the checksum
        try {
            String checksum;
            try (FileInputStream zipStream = new FileInputStream(mReportZipAddress)) {
                // md5Hex streams the whole file and returns 32 lowercase hex characters.
                checksum = DigestUtils.md5Hex(zipStream);
            }
            sLogger.info(".zip file checksum is " + checksum);
            // The checksum covers the finished zip, so it can only be added after the zip exists,
            // and the XML has to be saved a second time. A read failure is only logged, and the
            // report still completes with no zipChecksum entry.
            mReportXml.add("zipChecksum", checksum);

            if (!mReportXml.save()) {
                throw new AbortedException("Failed to create xml file");
            }
        }
        catch (FileNotFoundException e) {
            sLogger.error("Error calculating checksum", e);
        }catch (IOException e){
            sLogger.error("Error calculating checksum", e);
        }
    }

    /**
     * Get Log Files and filter unnecessary files
     * @return Mapping of filename to filename,path of log files
     */
    @VisibleForTesting
    Map<String, String> getLogFiles() {

        // map of files in order of name
        Map<String, String> logFiles = new TreeMap<>();

        String logFolderAddress = mGlobalHomeDir + File.separator +
                LOG_FOLDER_NAME;
        File logFolder = new File(logFolderAddress);
        for (File logFile : logFolder.listFiles()) {
            if (shouldIncludeLogFile(logFile)) {

                // HTTP header logs are replaced by a sanitised copy named <original>.safe, which
                // deleteTempFiles removes afterwards. The raw file itself is never added.
                if (logFile.getName().contains(HTTP_HEADERS_FILE_PART)) {
                    File sanitisedFile = new File(logFile.getAbsolutePath() + SAFE_FILE_SUFFIX);
                    LogFileSanitiser.sanitiseFile(logFile, sanitisedFile);
                    logFiles.put(sanitisedFile.getName(), sanitisedFile.getAbsolutePath());
                } else {
                    logFiles.put(logFile.getName(), logFile.getAbsolutePath());
                }
            }
        }

        return logFiles;
    }


    private static void addCrashFiles(File[] files, String filterStartsWith, Map<String, String> filenames) {
        // listFiles returns null for a missing or unreadable directory, so null means there is
        // nothing to add. A null prefix accepts any name, but the content check still applies.
        // Keys are bare file names, so a log with the same name in a later location replaces the
        // earlier one.
        if (files != null) {
            for (File f : files) {
                if ((filterStartsWith == null || f.getName().startsWith(filterStartsWith)) &&
                        isCrashLogOurs(f)) {
                    filenames.put(f.getName(), f.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Checks whether a crash log refers to this application.
     *
     * @param file
     */
    private static boolean isCrashLogOurs(File file) {
        // Reads line by line and stops at the first line that contains "sip.communicator" in any
        // case. Any error, including an unreadable file, counts as not ours.
        try {

            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

                String line;
                while ((line = reader.readLine()) != null) {
                    if (JAVA_ERROR_LOG_PATTERN.matcher(line).find()) {
                        return true;
                    }
                }
            }

        } catch (Throwable e) {
            //ignored if we cant scan
            return false;
        }

        return false;
    }


    /**
     * Checks whether any given log file should be included in the report.
     * @param logFile The log file in question.
     * @return true if the file should be included, and false if not.
     */
    private boolean shouldIncludeLogFile(File logFile) {

        // Don't include the heavy screenshot files in the zip file unless the user has opted
        // to include them.
        if (logFile.getName().startsWith(SCREENSHOT_FILE_STEM) && !mIncludesScreenshots) {
            return false;
        }

        String logFileName = logFile.getName();

        // Ignore lock files
        if (logFileName.endsWith(".lck")) {
            return false;
        }

        // Only include pcap files if media files are included
        if (logFileName.endsWith(".pcap")) {
            // pcap files return here, so they never reach the cut-down or age checks. Only those
            // starting with "media" are kept, and only when media files are included.
            return logFileName.startsWith("media") && mIncludesMedia;
        }

        // Only include outlook contact files if requested
        if ((logFileName.startsWith("jmsofficecomm") || logFileName.startsWith("msoutlookaddrbook")) &&
                !mIncludesContacts) {
            return false;
        }

        // Don't include any heap dumps if we don't want them
        if (logFileName.endsWith(".hprof") && !mIncludesHeapDump) {
            return false;
        }

        // Include only permitted files if we're in a cut down mode
        if (mReason.onlyInterestedInStackTraces() && !shouldIncludeInCutDownDiags(logFileName)) {
            return false;
        }
        
        // If there's nothing explicitly ruling it out, include the log file unless it's no longer in active use
        return !logfileNoLongerUsed(logFile);
    }


    /**
     * Based on filename, should this include this in a cut down diags set.
     * These are filtered according to filetype and name.
     *
     * @param logFileName
     * @return
     */
    private boolean shouldIncludeInCutDownDiags(String logFileName) {
        // Exclude all pcap files
        if (logFileName.endsWith(".pcap")){
            return false;
        }
        // Exclude all Contacts files
        if (logFileName.contains("msoutlookaddrbook")) {
            return false;
        }
        // Exclude startup files
        if (logFileName.endsWith(".startup")) {
            return false;
        }
        // Exclude shutdown files unless they include threads
        if (logFileName.endsWith(".shutdown") &&
                !logFileName.equals("accession-FINEST0.log.0.shutdown")) {
            return false;
        }
        // Exclude CSV log file for cut down diags
        if (logFileName.equals("sip-log.csv")){
            return false;
        }
        // Only keep the most recent error log files
        if (logFileName.contains("error") && ACCESSION_LOG_FILE_NOT_MOST_RECENT_TWO_PATTERN.matcher(logFileName).find()) {
            return false;
        }
        // Only keep the most recent single log for non-error logs
        if (!logFileName.contains("error") &&
                ACCESSION_LOG_NOT_MOST_RECENT_FILE_PATTERN.matcher(logFileName).find()) {
            return false;
        }

        // Otherwise everything else is included
        return true;
    }
    
    
    /**
     * Returns true if the logfile has not been modified in the past seven days
     * and matches one of the FINEST or auxiliary process log naming schemes.
     * @param logFile
     * @return 
     */
    private boolean logfileNoLongerUsed(File logFile) {

        // See if the log has been modified in the last seven days, anything older can be ignored
        if (TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - logFile.lastModified()) >= 7) {
            // toDays truncates, so a file last modified 6 days and 23 hours ago counts as 6 days
            // and is kept. A missing file has lastModified 0 and counts as old.
            String logFileName = logFile.getName();

            // Omitting finest log, to be captured only during server side profiling.
            // Also remove reports on other running tasks other than the current
            if (logFileName.contains("accession-FINEST") ||
                    ACCESSION_ERROR_LOG_FILE_AUX_PROCESS_PATTERN.matcher(logFileName).find() ||
                    ACCESSION_INFO_LOG_FILE_AUX_PROCESS_PATTERN.matcher(logFileName).find() ||
                    ACCESSION_FINE_LOG_FILE_AUX_PROCESS_PATTERN.matcher(logFileName).find()) {
                // Only FINEST logs and auxiliary logs numbered 1 to 99 after "accession" are
                // dropped for age, for example "accession1.log" or "accession-FINE12.log". Any
                // other old log is still included.
                return true;
            }
        }
        
        return false;
    }

    /**
     * The user-associated configuration files have their own subdirectory in the users directory.
     * Each is sanitised into a safe copy before being added.
     * @return A Map of the user configuration file names mapped to their absolute addresses.
     */
    private Map<String, String> getUserConfigFiles() {
        Map<String, String> configFilesMap = new HashMap<>();
        File userDir = new File(mGlobalHomeDir, USERS_FOLDER_NAME);
        if (userDir.exists() && userDir.isDirectory()) {
            File[] subDirs = userDir.listFiles();
            for (File subDir : subDirs) {
                if (subDir.isDirectory()) {
                    String filename;
                    filename = "sip-communicator-" + subDir.getName() + ".properties";
                    // When the configured provisioning username appears anywhere in the entry
                    // name, the whole name is upper-cased, ".properties" included.
                    if (mAuthUsername != null && filename.contains(mAuthUsername)) {
                        filename = filename.toUpperCase();
                    }
                    File configFile = new File(subDir, CONFIG_FILE_NAME);
                    // Every user's sanitised copy has the same file name, but each lives in that
                    // user's own subdirectory. deleteTempFiles removes these copies after zipping.
                    File sanitisedFile = new File(configFile.getParent(), SAFE_CONFIG_FILE_NAME);
                    ConfigFileSanitiser.sanitiseFile(configFile, sanitisedFile, LINES_TO_REMOVE);
                    configFilesMap.put(filename, sanitisedFile.getAbsolutePath());
                }
            }
        }
        return configFilesMap;
    }

    /**
     * Mac platform allows for auto updating.  Add this log, which is helpful for support to see how the last auto
     *   update transpired.
     *
     * @return
     */
    Map<String, String> getSparkleLogfile(){
        Map<String, String> inputFiles = new HashMap<>();

        // Cut-down reports leave out the Sparkle update log.
        if (mReason.onlyInterestedInStackTraces()) {
            return inputFiles;
        }

        String homeLocation = System.getProperty("user.home");
        String sparkleLogFile = homeLocation + File.separator + "Library" + File.separator + "Logs" + File.separator + "SparkleUpdateLog.log";
        sLogger.debug("Copying Sparkle log file " + sparkleLogFile);
        // The path is added without checking that the file exists. addFilesToZip logs a missing
        // file and skips it.
        inputFiles.put("SparkleUpdateLog.log", sparkleLogFile);

        return inputFiles;
    }

    /**
     * Get any crash logs and add them to the list of files. These are "hs_err_pid" log files from the CWD and the temp
     * directory on Windows and Linux, and in the user/Library/Logs/ Directory on OSX.
     * @return Map of Java error ".log"s
     */
    public static Map<String, String> getJavaCrashLogs() {

        Map<String, String> inputFiles = new HashMap<>();


        // First check the CWD for any java error logs
        addCrashFiles(new File(".").listFiles(), JAVA_ERROR_LOG_PREFIX, inputFiles);

        String homeDir = System.getProperty("user.home");

        // Windows - check the desktop for any java error logs
        if (OSUtils.IS_WINDOWS) {
            File[] desktopFiles = new File(homeDir, "Desktop").listFiles();
            addCrashFiles(desktopFiles, JAVA_ERROR_LOG_PREFIX, inputFiles);
        }

    
        if (OSUtils.IS_MAC) {

            // On macOS the system-wide CrashReporter folder and the user's own CrashReporter and
            // DiagnosticReports folders are scanned with no name prefix. Only the content check
            // filters them.
            String logDir = "/Library/Logs/";
            String locations[] = {logDir + "CrashReporter", homeDir + logDir + "CrashReporter",
                homeDir + logDir + "DiagnosticReports"};

            for (String location : locations) {
                File[] crashLogs = new File(location).listFiles();
                addCrashFiles(crashLogs, null, inputFiles);
            }

        }
        else {
            // Linux/Windows crash logs are known to live in java.io.tmpdir
            File[] tempFiles = new File(System.getProperty("java.io.tmpdir")).listFiles();
            addCrashFiles(tempFiles, JAVA_ERROR_LOG_PREFIX, inputFiles);
        }

        return inputFiles;
    }

    public String getReportXmlAddress(){
        return mReportXmlAddress;
    }

    /**
     * Retrieve the latest log files from the zoom folder to include in the error report.
     *
     * @return Map of log files found, filtered according to size.
     */
    @VisibleForTesting
    Map<String, String> getZoomFiles(){
        Map<String, String> inputFiles = new HashMap<>();

        // Cut-down reports leave out the meeting logs.
        if (mReason.onlyInterestedInStackTraces()) {
            return inputFiles;
        }

        String zoomDirName;
        String homeLocation;
        ConfigurationService cfg = ErrorReportActivator.getConfigurationService();

        // Location of the accession meetings logs.
        String applicationName = cfg.global().getString(
                "plugin.conference.accessionmeeting.APPLICATION_NAME");

        // Without a configured application name, no meeting logs are collected.
        if(applicationName != null) {
            if (OSUtils.IS_MAC) {
                // On macOS the name loses its spaces and is lower-cased, and the logs are read
                // under ~/Library/Logs. Elsewhere they are read from <name>/logs under the home
                // directory location system property.
                applicationName = applicationName.replaceAll(" ", "").toLowerCase(Locale.ENGLISH);
                homeLocation = System.getProperty("user.home");
                zoomDirName = homeLocation + File.separator + "Library" + File.separator + "Logs"
                        + File.separator + applicationName;
            } else {
                applicationName = applicationName.replaceAll(" ", "\\ ");
                homeLocation = System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION");
                zoomDirName = homeLocation + File.separator + applicationName + File.separator + "logs";
            }
            sLogger.info("Copying Accession Meeting files from " + zoomDirName);

            inputFiles = getMostRecentFiles(zoomDirName, ZOOM_LOGS_MAX_SIZE);
        }

        return inputFiles;
    }

    private Map<String, String> getHeadsetFiles() {
        sLogger.info("Copying Headset API log files.");

        Map<String, String> allFiles = new HashMap<>();

        if (ErrorReportActivator.getHeadsetManager() == null) {
            sLogger.info("No headset manager, so no headset API logs.");
            return allFiles;
        }
        List<String> headsetAPILogDirs = ErrorReportActivator.getHeadsetManager().getLogDirs();

        sLogger.debug(headsetAPILogDirs.size() + " Headset API log directories to copy.");

        for (String logDir : headsetAPILogDirs) {
            // Each directory gets its own 10,000,000-byte cap. Files are keyed by name, so when
            // two directories hold files with the same name, only the later directory's file is
            // kept.
            allFiles.putAll(getMostRecentFiles(logDir, HEADSET_API_LOGS_MAX_SIZE));
        }

        return allFiles;
    }

    private Map<String, String> getMostRecentFiles(String directory, long maxSize) {
        Map<String, String> inputFiles = new HashMap<>();
        //
        // We only want the most recent log files in the directory we are adding.
        //
        sLogger.debug("Copying files from " + directory);

        File file = new File(directory);
        if (file.exists()) {
            File files[] = file.listFiles();
            // Sorts newest first by last-modified time, so the size cap keeps the most recent
            // files. Equal times compare as 0, which leaves those files in whatever order
            // listFiles returned them.
            Arrays.sort( files, new Comparator<File>()
            {
                @Override
                public int compare(File o1, File o2)
                {

                    long o1LastModified = o1.lastModified();
                    long o2LastModified = o2.lastModified();
                    if (o1LastModified == o2LastModified) {
                        return 0;
                    }
                    else if (o1LastModified < o2LastModified) {
                        return 1;
                    }
                    else if (o1LastModified > o2LastModified) {
                        return -1;
                    }
                    else {
                        throw new IllegalArgumentException("Invalid files!");
                    }
                }
            });

            long sizeAdded = 0;

            for (File curFile : files)
            {
                // The running total also counts files that were left out, so once the cap is
                // crossed every older file is left out too. With a 10,000,000-byte cap and files
                // of 4, 5 and 3 MB, newest first, the totals are 4, 9 and 12 MB, and only the
                // first two are added. The test is strict, so a total exactly equal to the cap is
                // also left out.
                sizeAdded += curFile.length();
                if (sizeAdded < maxSize) {
                    inputFiles.put(curFile.getName(), curFile.getAbsolutePath());
                }
            }
        }

        return inputFiles;
    }

    @VisibleForTesting
    Map<String, String> getContactListXml() {
        Map<String, String> inputFile = new HashMap<>();

        if (mIncludesContacts) {
            // Read from the per-user home directory rather than the global one, and only when the
            // user agreed to include contacts.
            String contactsFileAddress = (new File(mUserHomeDir, CONTACTS_FILE_NAME)).getAbsolutePath();
            inputFile.put(CONTACTS_FILE_NAME, contactsFileAddress);
        }
        return inputFile;
    }

    /**
     * @return The file address of the recorded voice sample.
     */
    private String getRecordedSample(){
        // The path is returned whether or not a sample was recorded. A missing file is skipped by
        // addFilesToZip.
        File samplePath = new File(mGlobalHomeDir, RECORDED_SAMPLE_DIRECTORY);
        return samplePath.getAbsolutePath() + File.separator + RECORDED_SAMPLE_FILENAME +
            "." + RECORDED_SAMPLE_EXTENSION;
    }

    /**
     * Build a zip file in the filesystem from the stated input files.
     *
     * @throws IOException Will be thrown if there is a problem reading or
     *         writing files.
     *
     * @param filenames Map of filenames (inside the zip archive) to file paths
     * @param outFileAddress
     * @throws IOException
     */
    @VisibleForTesting
    void buildZipFile(Map<String, String> filenames, String outFileAddress) throws IOException {
        sLogger.debug("Creating zip archive " + outFileAddress + ".tmp");
        FileOutputStream fout = new FileOutputStream(outFileAddress + ".tmp");
        ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(fout));

        // Errors on a single file are handled inside addFilesToZip. An IOException that reaches
        // this level closes the stream and aborts the whole archive.
        try {
            addFilesToZip(zout, filenames);
        }
        catch (IOException ioex) {
            // If there is an error at this level, we abort
            // the report completely and don't bother archiving the log files.
            zout.close();
            throw ioex;
        }

        zout.close();
        Path zipTmpFile = Paths.get(outFileAddress + ".tmp");
        Path zipFile = Paths.get(outFileAddress);
        // The archive is written under a ".tmp" name and moved to the final name only after every
        // entry is written, so a file at mReportZipAddress is never half-built. Files.move without
        // options fails if the target already exists; the report UUID in the name keeps each name
        // distinct.
        Files.move(zipTmpFile, zipFile);
    }

    /**
     * Add individual files into the zip file.
     *
     * @param zout The output (zip) file.
     * @param filenames Mapping of zip file filenames to the original file
     * @throws IOException Will be thrown if there is a problem reading or
     *         writing files.
     */
    private void addFilesToZip(ZipOutputStream zout, Map<String, String> filenames)
        throws IOException {

        // One 1 KB buffer is reused for every file.
        int BUFFER_SIZE = 1024;
        byte[] data = new byte[BUFFER_SIZE];

        for (Map.Entry<String, String> file : filenames.entrySet() ) {
            sLogger.debug("Attempting to zip file " + file.getKey());
            FileInputStream fin;
            try {
                // A missing input file only skips that one entry.
                fin = new FileInputStream(file.getValue());
            }
            catch (FileNotFoundException e) {
                sLogger.error("Failed to add file " + file.getValue() +
                    " to zip file - file not found.");
                // Not a big problem - just try adding another file.
                continue;
            }

            // Log-file filenames are kept as they are in the zip file.
            ZipEntry zipEntry = new ZipEntry(file.getKey());

            // Give the zip entry the last modified time
            zipEntry.setTime(new File(file.getValue()).lastModified());

            try {
                // A read or write failure is logged and the loop moves on. The finally block
                // closes the entry and the input file either way.
                zout.putNextEntry(zipEntry);
                // Add the contents of the log file to the new zip entry.
                int count;
                while ((count = fin.read(data)) > 0) {
                    zout.write(data, 0, count);
                }
            }
            catch (IOException e) {
                // If we had trouble setting up a new zip entry, move to the
                // next log file.
                sLogger.error("Failed to add file " + file.getValue() +
                    " to zip file.");
            }
            finally {
                try {
                    zout.closeEntry();
                }
                finally {
                    fin.close();
                }
            }
        }
    }
}
