/*
 * Builds a diagnostic report as a zip archive in the global home directory when run as a worker
 * task. construct calls the steps in a fixed order, and each step leaves its results in fields
 * that later steps read. setReportData fills names, paths and client details. setSysInfo and
 * writeTextFile turn these into the text report, createStateDumpFiles records the dump file paths,
 * and createXml writes the XML whose temporary file the zip takes. createZipFile then gathers
 * config files, contacts, screenshots, meeting logs and the log folder into one archive, written
 * under a temporary name and then renamed. A failure to write the text file, the XML or the zip
 * ends the run with false, while an individual missing or unreadable input file is only logged and
 * left out.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import net.java.dalvinix.communicator.plugin.desktoputil.SwingWorker;
import net.java.dalvinix.communicator.plugin.loggingutils.LogsCollector;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.OSUtils;
import org.jitsi.util.StringUtils;

/**
 * Constructs error reports.
 *
 * A zip file is created in the given home dir, containing:
 * - text file with user report and system information
 * - an XML file with report information
 * - the files in the logs directory, except .lck files
 * - state dumps and config files
 * - optionally screenshots
 * - optionally media capture files
 */
public class ErrorReportZipper extends SwingWorker
{
    /* Logger */
    private static final Logger sLogger = Logger.getLogger(ErrorReportZipper.class);

    /**
     * Most characters kept from a window title in a screenshot name; an 80-character sanitised
     * title keeps only its first 64.
     */
    private static final int MAX_FILENAME = 64;

    private final String mUserMessage;
    /**
     * Empty for every reason except UNCAUGHT_EXCEPTION, where it carries the text the caller
     * passed in.
     */
    private final String mExceptionMessage;
    private final ReportReason mReason;
    private final boolean mIncludesMedia;
    private final boolean mIncludesScreenshots;

    /* Filenames for sc home dir */
    private static final String LOG_FOLDER_NAME = "log";
    /**
     * Subfolder of the global home directory where each state dumper's output is written before it
     * is zipped.
     */
    private static final String STATE_DUMP_FOLDER_NAME = "statedump";
    private static final String CONFIG_FILE_NAME = "sip-communicator.properties";
    private static final String SCREENSHOT_FILE_STEM = "Screenshot";
    private static final String CONTACTS_FILE_NAME = "contactlist.xml";
    /**
     * Configuration key, not a file: it is read with a default of true, so an unset key keeps
     * sensitive data out of the report.
     */
    private static final String EXCLUDE_CONTACTS_FILE = "net.java.dalvinix.communicator.util.ContactLogger.LOG_DISABLED";
    /**
     * The sample path is built as <global home>/recordedSample/microphoneSample.wav, and the zip
     * entry name reuses the last two parts.
     */
    private static final String RECORDED_SAMPLE_DIRECTORY = "recordedSample";
    private static final String RECORDED_SAMPLE_FILENAME = "microphoneSample";
    private static final String RECORDED_SAMPLE_EXTENSION = "wav";
    /**
     * Configuration key for the provisioned username, read without a default, so mAuthUsername can
     * be null.
     */
    private static final String AUTH_USERNAME = "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";
    private static final String SERVICE_PROVIDER = "net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME";

    /**
     * Fixed entry name for the XML inside the zip, whatever the XML's own file name on disk is.
     */
    private static final String INFO_XML = "info.xml";

    private static final String BRANDING = "net.java.dalvinix.communicator.plugin.analytics.branding";

    /* Provides file title into zip */
    private static final String SYS_INFO_DIVIDER = "###SYSTEM INFORMATION###";
    /**
     * These dividers open the three sections of the text report, in the order user text,
     * exception, system information.
     */
    private static final String EXCEPTION_DIVIDER = "###UNCAUGHT EXCEPTION###";
    private static final String USER_TEXT_DIVIDER = "###USER TEXT###";
    private static final String AUTO_GENERATED_TEXT = "Auto-generated report.";
    private static final String NO_USER_TEXT = "No user text.";

    /**
     * Set to -1 by the shorter constructor; it is only written out (in the system info and as the
     * SFR XML field) when the reason is AUTO_SEND.
     */
    private final int mSfrNumber;

    /**
     * Decides whether private state dumpers and the contact list files go into the zip; it is
     * false whenever the exclude key is true or unset.
     */
    private final boolean mIncludeSensitiveInfo;

    /**
     * Most inputs and all outputs live under the global home, while the contact list is read from
     * the per-user home.
     */
    private final String mGlobalHomeDir;
    private final String mUserHomeDir;

    /**
     * These fields stay null until construct runs setReportData, setIpAddress and setSysInfo, in
     * that order.
     */
    private String mClientVersionNumber;
    private String mUserOS;
    private String mUserOSVersion;
    private String mUsername;
    private String mUserLocale;
    private String mUserLanguage;
    private String mUserIP;
    /**
     * Shared base name, without extension, for the text report, the XML and the zip.
     */
    private String mReportName;
    private String mReportFileName;
    /**
     * The text report and the XML are both written to the global home directory under the same
     * base name.
     */
    private String mReportFileAddress;
    private String mReportXmlAddress;
    private String mSysInfo;
    private String mReportUUID;
    private String mClientUUID;
    private String mServiceProvider;
    private String mAuthUsername;
    private String mBrandName;
    private String mCrashReport;
    private String mSentOnRestartAfterCrash;
    /**
     * Maps zip entry names to file paths for each dump written successfully; createZipFile copies
     * it, so createStateDumpFiles has to run first.
     */
    private HashMap<String, String> mStateDumpFiles;

    /**
     * Created in createXml; createZipFile reads its temporary file name and construct calls finish
     * on it after zipping.
     */
    private ErrorReportXml mReportXml;

    public ErrorReportZipper(String userMessage, ReportReason reason,
                             boolean includesMedia, boolean includesScreenshots)
    {
        // Uses -1 as the SFR number, which is only reported for AUTO_SEND reports.
        this(userMessage, reason, includesMedia, includesScreenshots, -1);
    }

    public ErrorReportZipper(String userMessage, ReportReason reason,
                             boolean includesMedia, boolean includesScreenshots,
                             int sfrNumber)
    {
        // Logs only the first line of the message; a null message is logged as the text "null".
        sLogger.error("Creating error report: [" + reason + "]: \"" +
                      (userMessage == null ? null : userMessage.split("\n")[0]) + "\"");

        mReason = reason;
        mSfrNumber = sfrNumber;
        ConfigurationService cfg = ErrorReportActivator.getConfigurationService();
        mGlobalHomeDir = cfg.global().getScHomeDirLocation() +
                         File.separator + cfg.global().getScHomeDirName();
        mUserHomeDir = cfg.user().getScHomeDirLocation() +
                       File.separator + cfg.user().getScHomeDirName();

        // For an uncaught exception the incoming text is the exception detail and there is no user
        // text.
        if (mReason == ReportReason.UNCAUGHT_EXCEPTION)
        {
            mUserMessage = AUTO_GENERATED_TEXT;
            mExceptionMessage = userMessage;
        }
        else
        {
            mExceptionMessage = "";
            if (StringUtils.isNullOrEmpty(userMessage))
            {
                mUserMessage = NO_USER_TEXT;
            }
            else
            {
                // Long texts are cut so the report stays bounded: a 12000-character message
                // becomes its first 10000 characters plus "...", 10003 in all.
                if (userMessage.length() > 10000)
                {
                    sLogger.info("Truncating error message as too long");
                    userMessage = userMessage.substring(0, 10000) + "...";
                }
                mUserMessage = userMessage;
            }
        }
        mIncludesMedia = includesMedia;
        mIncludesScreenshots = includesScreenshots;

        // Don't include personal info if contact logging is disabled.
        mIncludeSensitiveInfo = !cfg.global().getBoolean(EXCLUDE_CONTACTS_FILE, true);
    }

    @Override
    public Object construct()
    {
        if (mGlobalHomeDir == null)
        {
            sLogger.error("No home directory set");
            return false;   // Complete the worker
        }

        try
        {
            // The thread dump goes to the log before any report work starts, so it reflects the
            // threads at the moment the report was requested.
            dumpInformation();

            sLogger.info("Beginning report creation process.");

            setReportData();
            sLogger.debug("Generating report: " + mReportName);
            setIpAddress();
            // Reads fields set by setReportData and setIpAddress, so it must follow both;
            // writeTextFile then writes the string it builds.
            setSysInfo();                                   // --|
            writeTextFile();                                //   V
            // Must come before createZipFile, which copies the dump map this fills.
            createStateDumpFiles();
            createXml();                                    // <-|
            createZipFile();                                //   V
            // Finishing happens only after zipping, because the zip reads the XML from its
            // temporary file.
            mReportXml.finish();                            // <-|
            // The text report is already inside the zip at this point, so its loose copy is
            // removed.
            deleteTempFiles();

            sLogger.info("Report created successfully.");
            return true;    // Complete the worker
        }
        catch (AbortedException e)
        {
            // Reached when any step throws AbortedException; the worker still completes, but with
            // false as its result.
            sLogger.error("Report was not created successfully", e);
            return false;   // Complete the worker
        }
    }

    /**
     * Checked exception thrown by steps whose failure leaves no usable report; construct catches
     * it and returns false.
     */
    private static class AbortedException extends Exception
    {
        private static final long serialVersionUID = -4439785137432806928L;

        public AbortedException(String reason)
        {
            super(reason);
        }
    }

    /**
     * Resolves the local host's address; if the host cannot be resolved, "Unknown" is recorded
     * instead of leaving the field null.
     */
    private void setIpAddress()
    {
        try
        {
            mUserIP = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e)
        {
            mUserIP = "Unknown";
        }
    }

    private void setReportData()
    {
        ConfigurationService configService = ErrorReportActivator.getConfigurationService();
        mClientUUID = ConfigurationUtils.getUuid();
        // A random UUID with its dashes stripped, giving 32 hex characters that tell this report
        // apart from others by the same client.
        mReportUUID = UUID.randomUUID().toString().replaceAll("-", "");

        // The pattern gives a two-digit year, month and day, a hyphen, then 24-hour hours, minutes
        // and seconds, all in the default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss");
        Date date = new Date();
        String dateStamp = dateFormat.format(date);
        // e.g. report-130916-084848-49992ecd5c8a4a02b6f8fbc19dc431cd-e37e6a7dce2a4da795dcd07dc8e14a1c.zip
        mReportName = "report" +
                      "-" + dateStamp +
                      "-" + mClientUUID +
                      "-" + mReportUUID;
        mReportFileName = mReportName + ".txt";
        mReportFileAddress = mGlobalHomeDir + File.separator + mReportFileName;
        mReportXmlAddress = mGlobalHomeDir + File.separator + mReportName + ".xml";

        // No default is given here, so a missing property shows as "null" in the system info text.
        mClientVersionNumber = System.getProperty("sip-communicator.version");
        mUserOS = System.getProperty("os.name");
        mUserOSVersion = System.getProperty("os.version", "Unknown");
        mUsername = System.getProperty("user.name");
        mUserLanguage = System.getProperty("user.language");
        mUserLocale = Locale.getDefault().toString();
        mServiceProvider = configService.global().getString(SERVICE_PROVIDER, "Unknown");
        // May be null; getUserConfigFiles checks for that before using it.
        mAuthUsername = configService.global().getString(AUTH_USERNAME);
        mBrandName = configService.global().getString(BRANDING, "Unknown");
        // Stored as "yes"/"no" strings because they are written directly as XML values.
        mCrashReport = (mReason == ReportReason.UNCAUGHT_EXCEPTION) ? "yes" : "no";
        mSentOnRestartAfterCrash = (mReason == ReportReason.CRASH_LAST_TIME ||
                                    mReason == ReportReason.HANG_ON_SHUTDOWN) ? "yes" : "no";
    }

    private void setSysInfo()
    {
        // The ternary is wrapped in parentheses so it only picks the SFR line; for any reason
        // other than AUTO_SEND an empty string is appended.
        mSysInfo = "Client Version Number: " + mClientVersionNumber +
                   "\nUser OS: " + mUserOS +
                   "\nUsername: " + mUsername +
                   "\nUser language: " + mUserLanguage +
                   "\nUser locale: " + mUserLocale +
                   "\nIP Address: " + mUserIP +
                   "\nMedia capture provided: " + mIncludesMedia +
                   "\nAnalytics ID: " + mClientUUID +
                   "\nReport ID: " + mReportUUID +
                   "\nReport Reason: " + mReason + ((mReason == ReportReason.AUTO_SEND  ) ?
                   "\nSFR number: " + mSfrNumber : "");
    }

    private void writeTextFile() throws AbortedException
    {
        // The sections always appear in the same order; the exception section is present even when
        // its text is empty.
        String reportText = USER_TEXT_DIVIDER +
                            "\n" + mUserMessage + "\n\n" +
                            EXCEPTION_DIVIDER +
                            "\n" + mExceptionMessage + "\n\n" +
                            SYS_INFO_DIVIDER +
                            "\n" + mSysInfo;

        PrintWriter out = null;

        try
        {
            // Overwrites any existing file at the report path; an I/O failure here aborts the
            // whole report.
            out = new PrintWriter(new FileWriter(mReportFileAddress));
            out.println(reportText);
            out.close();
        }
        catch (IOException ioex)
        {
            sLogger.error("Failed to create user report text file.", ioex);
            throw new AbortedException("Could not create user report text file");
        }
    }

    /**
     * Writes one text file per state dumper into the statedump folder and records each in
     * mStateDumpFiles under its entry name.
     */
    private void createStateDumpFiles()
    {
        String stateDumpFile = mGlobalHomeDir + File.separator + STATE_DUMP_FOLDER_NAME;
        // The mkdirs result is not checked; if the folder is missing, the PrintWriter constructor
        // throws and that dumper is logged and skipped.
        new File(stateDumpFile).mkdirs();

        Set<StateDumper> dumpers = ErrorReportActivator.getDiagnosticService().getDumpers();

        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy, hh:mm:ss:SSS aaa");
        // Every dump file starts with the same timestamp line plus the time zone ID and a blank
        // line, so dumps from one report can be matched.
        String now = format.format(new Date()) + " " + TimeZone.getDefault().getID() + "\n\n";

        mStateDumpFiles = new HashMap<String, String>();
        for (StateDumper stateDumper : dumpers)
        {
            String name = "statedump-" + stateDumper.getStateDumpName();
            sLogger.debug("Examining dumper " + name);

            // Private dumpers are only included when sensitive info is allowed.
            if (stateDumper.isPrivate() && !mIncludeSensitiveInfo)
            {
                sLogger.info("Skipping sensitive data " + name);
                continue;
            }

            PrintWriter out = null;
            try
            {
                String fileName = name + ".txt";
                String filePath = stateDumpFile + File.separator + fileName;
                // Creates or truncates the file; the same dumper name in two reports reuses the
                // same path.
                out = new PrintWriter(filePath);
                out.write(now);
                out.write(stateDumper.getState());
                // Recorded only when getState did not throw; a dumper that shares a name with an
                // earlier one replaces its map entry.
                mStateDumpFiles.put(fileName, filePath);
            }
            catch(Exception e)
            {
                // Catches every exception so that one failing dumper does not stop the others from
                // being written.
                sLogger.error("Unable to get state for " + name, e);
            }
            finally
            {
                if (out != null)
                {
                    out.close();
                }
            }
        }
    }

    private void dumpInformation()
    {
        sLogger.info("Dumping thread info");
        // Writes the whole thread listing as one log message.
        sLogger.info(ErrorReportActivator.getThreadDumpService().getThreads());
    }

    /**
     * Removes the text report and any .dmp files in the log folder once the zip has been built.
     */
    private void deleteTempFiles()
    {
        File file = new File(mReportFileAddress);
        if (file.exists())
        {
            deleteTempFile(file);
        }

        // Delete any old crash dumps that we may have missed.
        // The latest files (if present) have either just been uploaded,
        // or refused by the user, so it's safe to remove them.
        String logFolderAddress = mGlobalHomeDir + File.separator + LOG_FOLDER_NAME;

        File logFolder = new File(logFolderAddress);
        for (File logFile : logFolder.listFiles())
        {
            // Only files ending in .dmp are removed; all other log files are kept.
            if (logFile.getName().endsWith(".dmp"))
            {
                deleteTempFile(logFile);
            }
        }
    }

    private void deleteTempFile(File file)
    {
        // A failed delete is only logged, so report creation still counts as successful.
        boolean success = file.delete();
        if (!success)
        {
            sLogger.error("Failed to delete temporary file " + file.getName());
        }
    }

    /**
     * Builds the XML metadata from fields set earlier; a parser setup failure or a false return
     * from save aborts the report.
     */
    private void createXml() throws AbortedException
    {
        try
        {
            mReportXml = new ErrorReportXml(mReportXmlAddress);

            // Seconds since the epoch, using integer division: 12345 ms becomes 12.
            mReportXml.add("timestamp", Long.toString(System.currentTimeMillis() / 1000L));
            mReportXml.add("customer", mServiceProvider);
            mReportXml.add("platform", "Desktop");
            // The OS name goes into both manufacturer and device, as no other source for them is
            // read here.
            mReportXml.add("manufacturer", mUserOS);
            mReportXml.add("device", mUserOS);
            mReportXml.add("osversion", mUserOSVersion);
            mReportXml.add("language", mUserLanguage);
            mReportXml.add("appversion", mClientVersionNumber);
            mReportXml.add("crashreport", mCrashReport);
            mReportXml.add("sentonrestartaftercrash", mSentOnRestartAfterCrash);
            mReportXml.add("reportid", mReportUUID);
            // Filled from the provisioned username, which can be null.
            mReportXml.add("clientid", mAuthUsername);
            mReportXml.add("branding", mBrandName);
            mReportXml.add("username", mUsername);
            mReportXml.add("locale", mUserLocale);
            mReportXml.add("uuid", mClientUUID);
            mReportXml.add("ip", mUserIP);
            mReportXml.add("mediacapture", mIncludesMedia ? "yes" : "no");
            mReportXml.add("usermessage", mUserMessage);
            mReportXml.add("exception", mExceptionMessage);

            if (mReason == ReportReason.AUTO_SEND)
            {
                // The SFR number is added only for AUTO_SEND, matching the text report.
                mReportXml.add("SFR", Integer.toString(mSfrNumber));
            }

            if (!mReportXml.save())
            {
                throw new AbortedException("Failed to create xml file");
            }
        }
        catch (ParserConfigurationException e)
        {
            sLogger.error("Failed to create XML file: ", e);
            throw new AbortedException("Failed to create XML file");
        }
    }

    private void createZipFile() throws AbortedException
    {
        // Starts from a copy of the dump map; later puts with an equal name replace earlier
        // entries, so the meeting logs merged last win any name clash.
        Map<String, String> inputFiles = new HashMap<String, String>(mStateDumpFiles);

        inputFiles.put(mReportFileName, mReportFileAddress);
        // The entry is named info.xml but its data is read from the XML's temporary file, which is
        // not finished yet.
        inputFiles.put(INFO_XML, mReportXml.getTemporaryName());
        String configFileAddress = new File(mGlobalHomeDir, CONFIG_FILE_NAME).getAbsolutePath();
        inputFiles.put(CONFIG_FILE_NAME, configFileAddress);
        inputFiles.putAll(getUserConfigFiles());
        inputFiles.putAll(getSensitiveContactFiles());
        inputFiles.putAll(getScreenshots());
        // Added even if no sample was recorded; addFilesToZip logs and skips a path that does not
        // exist.
        inputFiles.put(RECORDED_SAMPLE_FILENAME + "." + RECORDED_SAMPLE_EXTENSION, getRecordedSample());
        inputFiles.putAll(getZoomFiles());

        String outFileName = mReportName + ".zip";

        try
        {
            // The log folder is also added inside buildZipFile; an I/O failure there aborts the
            // report.
            buildZipFile(outFileName, inputFiles, LOG_FOLDER_NAME, mGlobalHomeDir);
        }
        catch (IOException ioex)
        {
            sLogger.error("Failed to create zip file", ioex);
            throw new AbortedException("Could not create report zip file");
        }
    }

    /**
     * Collects the properties file from each subfolder of <global home>/users, naming it in the
     * zip after its folder.
     */
    private Map<String, String> getUserConfigFiles()
    {
        Map<String, String> configFilesMap = new HashMap<String, String>();

        File userDir = new File(mGlobalHomeDir + File.separator + "users");
        if (!(userDir.exists() && userDir.isDirectory()))
        {
            return configFilesMap;
        }

        File[] subDirs = userDir.listFiles();

        for (File subDir : subDirs)
        {
            if (subDir.exists() && subDir.isDirectory())
            {
                // The filter takes only the exact config file name, so each folder yields at most
                // one match and the else branch covers folders without one.
                File[] configFiles = subDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        return (CONFIG_FILE_NAME.equals(name));
                    }
                });

                if (configFiles.length == 1)
                {
                    String filename = "sip-communicator-" + subDir.getName() + ".properties";
                    // For example, with auth username "u1", folder "u1" gives
                    // "sip-communicator-u1.properties", which contains "u1" and so becomes upper
                    // case.
                    if (mAuthUsername != null && filename.contains(mAuthUsername))
                    {
                        // Do this for better sorting of archive contents
                        filename = filename.toUpperCase();
                    }
                    configFilesMap.put(filename, configFiles[0].getAbsolutePath());
                }
                else
                {
                    sLogger.warn("Wrong number files: " + configFiles);
                }
            }
            else
            {
                sLogger.warn("Subdir isn't a directory: " + subDir);
            }
        }

        return configFilesMap;
    }

    /**
     * Adds the newest log files of the meeting application named in configuration, up to a size
     * cap; an unset name returns an empty map.
     */
    private Map<String, String> getZoomFiles()
    {
        Map<String, String> inputFiles = new HashMap<String, String>();

        ConfigurationService cfg = ErrorReportActivator.getConfigurationService();
        String applicationName =
            cfg.global().getString("plugin.conference.accessionmeeting.APPLICATION_NAME");

        if (applicationName == null)
        {
            return inputFiles;
        }

        String zoomDirName;
        if (OSUtils.IS_MAC)
        {
            // On Mac, we expect the Accession Meeting log files in
            // $HOME/Library/Logs/<accession meeting>.
            applicationName = applicationName.replaceAll(" ", "").toLowerCase(Locale.ENGLISH);

            String homeLocation = System.getProperty("user.home");
            zoomDirName = homeLocation + File.separator + "Library" + File.separator
                + "Logs" + File.separator + applicationName;
        }
        else
        {
            // On non-Mac, we expect the Accession Meeting log files in
            // <SC home dir location>/<application name>/logs
            applicationName = applicationName.replaceAll(" ", "\\ ");

            // Read from a system property rather than the configuration service used elsewhere in
            // this class.
            String homeLocation =
                System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION");
            zoomDirName = homeLocation + File.separator
                + applicationName + File.separator + "logs";
        }

        sLogger.info("Copying Accession Meeting files from " + zoomDirName);
        File zoomLogsFile = new File(zoomDirName);

        // Include a maximum of 50MB of Zoom logs
        long maxSize = 50 * 1000 * 1000;

        if (zoomLogsFile.exists())
        {
            File[] logFiles = zoomLogsFile.listFiles();

            // Sort in descending order of last modified time
            Arrays.sort(logFiles, new Comparator<File>() {

                @Override
                public int compare(File o1, File o2)
                {
                    long o1LastModified = o1.lastModified();
                    long o2LastModified = o2.lastModified();

                    if (o1LastModified == o2LastModified)
                        return 0;
                    if (o1LastModified < o2LastModified)
                        return 1;
                    if (o1LastModified > o2LastModified)
                        return -1;
                    throw new IllegalArgumentException("Invalid files!");
                }
            });

            // Running total over the sorted files: with sizes 30 MB, 25 MB and 10 MB, the first is
            // added (30 < 50), and the total then reaches 55 and 65, so the rest are left out.
            long sizeAdded = 0;

            for (File file : logFiles)
            {
                sizeAdded += file.length();

                if (sizeAdded < maxSize)
                {
                    inputFiles.put(file.getName(), file.getAbsolutePath());
                }
            }
        }

        return inputFiles;
    }

    /**
     * When sensitive info is allowed, adds the contact list from the user home and its ".copy"
     * file if that exists; otherwise the map is empty.
     */
    private Map<String, String> getSensitiveContactFiles()
    {
        Map<String, String> inputFiles = new HashMap<String, String>();

        if (mIncludeSensitiveInfo)
        {
            // TODO Can combine this code with getUserConfigFiles()
            String contactsFileAddress = new File(mUserHomeDir, CONTACTS_FILE_NAME).getAbsolutePath();
            // Added without checking the file exists; addFilesToZip skips it if it is missing.
            inputFiles.put(CONTACTS_FILE_NAME, contactsFileAddress);
            File contactsCopy = new File(mUserHomeDir, CONTACTS_FILE_NAME + ".copy");
            if (contactsCopy.exists())
            {
                String contactsCopyName = CONTACTS_FILE_NAME + ".copy";
                inputFiles.put(contactsCopyName, contactsCopy.getAbsolutePath());
            }
        }

        return inputFiles;
    }

    private Map<String, String> getScreenshots()
    {
        Map<String, String> screenshots;

        // Old screenshots are deleted first so the folder only holds this report's captures.
        if (mIncludesScreenshots)
        {
            removeOldScreenshots();
            screenshots = grabNewScreenshots();
        }
        else
        {
            // An immutable empty map is enough here, since callers only copy from it with putAll.
            screenshots = Collections.emptyMap();
        }
        return screenshots;
    }

    private String getRecordedSample()
    {
        File samplePath = new File(mGlobalHomeDir, RECORDED_SAMPLE_DIRECTORY);
        String sampleFile = samplePath.getAbsolutePath() + File.separator + RECORDED_SAMPLE_FILENAME +
                            "." + RECORDED_SAMPLE_EXTENSION;
        return sampleFile;
    }

    private void removeOldScreenshots()
    {
        // Any file in the global home whose name starts with "Screenshot" is deleted, whichever
        // report made it; the delete result is ignored.
        File directory = new File(mGlobalHomeDir);
        for (File file : directory.listFiles())
        {
            if (file.getName().startsWith(SCREENSHOT_FILE_STEM))
            {
                sLogger.debug("Deleting:" + file.getAbsolutePath());
                file.delete();
            }
        }
    }

    /**
     * Paints each visible, showing window into an image and saves it as a JPEG in the global home,
     * returning entry names mapped to file paths.
     */
    private Map<String, String> grabNewScreenshots()
    {
        //TODO Refactor this to allow re using window size dialog
        //Add arg to window size dialog like for log collector

        Map<String,String> inputFiles = new HashMap<String, String>();
        sLogger.debug("Taking screenshots");

        Window[] windows = Window.getWindows();

        sLogger.debug("Number of windows=" + windows.length);
        int imageNum = 0;

        for (final Window window : windows)
        {
            // Only windows that are both visible and currently showing are captured.
            if (window.isVisible() && window.isShowing())
            {
                File file = null;
                String name = null;
                String title = window.getClass().getSimpleName();

                if (window instanceof JFrame)
                {
                    title = title + "-" + ((JFrame)window).getTitle();
                }

                sLogger.debug("Adding screenshot: " + title);

                final BufferedImage screenshot = new BufferedImage(window.getWidth(), window.getHeight(),
                                                                   BufferedImage.TYPE_INT_RGB);

                try
                {
                    // Painting runs on the event dispatch thread and this thread waits for it;
                    // invokeAndWait must not be called from the dispatch thread itself.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run()
                        {
                            window.paint(screenshot.getGraphics());
                        }
                    });
                    // The counter goes up only after a paint succeeds, so two windows with the
                    // same title still get distinct names, such as "...-Chat-0.jpg" and
                    // "...-Chat-1.jpg".
                    name = SCREENSHOT_FILE_STEM + "-" + sanitiseTitle(title) + "-" + imageNum + ".jpg";
                    imageNum++;
                    file = new File(mGlobalHomeDir, name);
                    ImageIO.write(screenshot, "JPG", file);
                    // Recorded only after the image is written; any exception before this leaves
                    // the window out of the zip.
                    inputFiles.put(name, file.getAbsolutePath());
                }
                catch (InvocationTargetException e)
                {
                    sLogger.error("Invocation Exception", e);  //Window dialog will not get updated for all screens
                }                                              //Do not need absolutely all the screens
                catch (InterruptedException e)
                {
                    sLogger.error("Interupted", e);
                }
                catch (IOException e)
                {
                    String path = file == null ? null : file.getAbsolutePath();
                    sLogger.error("Failed to write file " + path + ", name " + name, e);
                }
                catch (Exception e)
                {
                    // Always catch exceptions, so a single failure doesn't derail the whole process
                    sLogger.error("Unable to write screen shot for " + name, e);
                }
            }
        }

        return inputFiles;
    }

    /**
     * Keeps only ASCII letters, digits, dots and hyphens, then cuts to 64 characters: "JFrame-My
     * Chat!" becomes "JFrame-MyChat".
     */
    private String sanitiseTitle(String title)
    {
        // This is fairly naive, but it seems unlikely to have a problem in practice
        String sanitisedTitle = title.replaceAll("[^a-zA-Z\\d\\.\\-]", "");
        if (sanitisedTitle.length() > MAX_FILENAME)
        {
            sanitisedTitle = sanitisedTitle.substring(0, MAX_FILENAME);
        }

        sLogger.debug("Sanitised " + title + " to " + sanitisedTitle);
        return sanitisedTitle;
    }

    /**
     * Creates a zip file with the given outFileName. files is a map of file names
     * to file addresses.
     * @param outFileName the name of the output zip file
     * @param filenames String containing addresses of the
     * files to add with filenames as the key
     * @param logFolderName the name of the log folder to add
     * @param path the directory the log folder is in
     * @throws IOException if the zip file cannot be written or renamed.
     */
    private void buildZipFile(String outFileName,
                              Map<String, String> filenames,
                              String logFolderName,
                              String path)
                              throws IOException
    {
        sLogger.debug("Creating zip archive " + outFileName + ".tmp");
        // init the zip file
        String outFileAddress = path + File.separator + outFileName;
        // The archive is written under a ".tmp" name and only renamed once complete, so a partial
        // archive never carries the final name.
        FileOutputStream fout = new FileOutputStream(outFileAddress + ".tmp" );
        ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(fout));

        try
        {
            // add the log files to the zip output stream
            String logFolderAddress = path + File.separator + logFolderName;
            File logFolder = new File(logFolderAddress);

            // Log files are put into the caller's map itself, so a log file name equal to an
            // earlier entry name replaces that entry.
            for (File logFile : logFolder.listFiles())
            {
                String logFileName = logFile.getName();

                // Don't include lock files, and don't include media captures unless so instructed
                boolean isLock = logFileName.endsWith(".lck");
                // Media captures are names starting "media" and ending ".pcap": "media-1.pcap" is
                // skipped unless media was requested, while "media.log" is always kept.
                boolean isMedia = (logFileName.startsWith("media") &&
                                  (logFileName.endsWith(".pcap")));
                if (!isLock && (!isMedia || mIncludesMedia))
                {
                    filenames.put(logFileName, logFile.getAbsolutePath());
                }
            }

            addFilesToZip(zout, filenames);
            // Crash logs are appended to the same open stream after the mapped files.
            LogsCollector.collectJavaCrashLogs(zout);
        }
        catch (IOException ioex)
        {
            // The stream is closed before the exception is rethrown, so the file handle is
            // released on failure too.
            zout.close();
            throw ioex;
        }
        catch (RuntimeException rex)
        {
            zout.close();
            throw rex;
        }

        // close the zip outputstream
        zout.close();

        // remove the tmp addition
        File zipTmpFile = new File(outFileAddress + ".tmp");
        File zipFile = new File(outFileAddress);
        // The rename is the last step; a false return becomes an IOException, which createZipFile
        // turns into an abort.
        boolean success = zipTmpFile.renameTo(zipFile);
        if (!success)
        {
            throw new IOException("Could not rename the temp zip file " + zipTmpFile.getName() + " to " +
                                  zipFile.getName() + ".");
        }
    }

    /**
     * Adds the files in filenames to the zout. Leaves zout open on return.
     * @param zout the stream to add to.
     * @param filenames the files to add, with the entry names as the key.
     * @throws IOException if closing an entry or a file fails.
     */
    private void addFilesToZip(ZipOutputStream zout,
                               Map<String, String> filenames)
                               throws IOException
    {
        // A single 1 KB buffer is reused to copy every file.
        final int BUFFER_SIZE = 1024;
        byte[] data = new byte[BUFFER_SIZE];

        for (Map.Entry<String, String> file : filenames.entrySet())
        {

            sLogger.debug("Attempting to zip file " + file.getKey());

            // get a FileInputStream on this file
            FileInputStream fin;
            try
            {
                // A file that cannot be opened, such as an absent sample or contact list, is
                // logged and skipped, and the other files are still added.
                fin = new FileInputStream(file.getValue());
            }
            catch (FileNotFoundException e)
            {
                sLogger.error("Failed to add file " + file.getValue() + " to zip file - file not found.");
                continue;
            }

            // Setup ZipEntry and name
            ZipEntry zipEntry = new ZipEntry(file.getKey());

            // Set the time of zip entry to the last modified time of the file
            zipEntry.setTime(new File(file.getValue()).lastModified());

            try
            {
                zout.putNextEntry(zipEntry);

                // Transfer bytes from the file to the ZIP file
                int count;
                // Copies until read returns -1 at end of file; a read or write error is logged and
                // the loop goes on to the next file.
                while ((count = fin.read(data)) > 0)
                {
                    zout.write(data, 0, count);
                }
            }
            catch (IOException e)
            {
                // Just log and try to carry on attempting to add more files.
                sLogger.error("Failed to add file " + file.getValue() + " to zip file.");
            }
            finally
            {
                // Complete the entry
                zout.closeEntry();
                // The entry was closed just above and the input is closed here for every opened
                // file, even after a copy error.
                fin.close();
            }
        }
    }
}
