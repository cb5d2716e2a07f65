package net.java.dalvinix.communicator.plugin.errorreport;

import com.google.common.annotations.VisibleForTesting;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import net.java.dalvinix.communicator.plugin.desktoputil.SwingWorker;
import net.java.dalvinix.communicator.plugin.loggingutils.LogsCollector;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.util.ConfigFileUtils;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.OSUtils;
import org.jitsi.util.StringUtils;

/**
 * Builds an error report: gathers log files, sanitised config files, state
 * dumps and other diagnostics into a zip file, together with an XML file
 * describing the report.
 */
public class ErrorReportZipper extends SwingWorker
{
	/**
	 * The <code>Logger</code> used by the <code>ErrorReportZipper</code> class
	 * and its instances to print debug information.
	 */
	private static final Logger sLogger = Logger.getLogger(ErrorReportZipper.class);

	/**
	 * Matches accession1.log to accession99.log, but not accession.log or accession0.log. Together
	 * with the two patterns below, it picks out auxiliary-process logs that may be old enough to
	 * skip.
	 */
	private static final Pattern ACCESSION_INFO_LOG_FILE_AUX_PROCESS_PATTERN
		= Pattern.compile("^accession[1-9][0-9]?\\.log");
	/**
	 * For example, "accession-errors3-0.log". The process number must be 1 to 99.
	 */
	private static final Pattern ACCESSION_ERROR_LOG_FILE_AUX_PROCESS_PATTERN
		= Pattern.compile("^accession-errors[1-9][0-9]?-\\d+\\.log");
	private static final Pattern ACCESSION_FINE_LOG_FILE_AUX_PROCESS_PATTERN
		= Pattern.compile("^accession-FINE[1-9][0-9]?\\.log");
	/**
	 * Matches rotated accession logs, either ".log.N" or "N.log" with N from 1 to 99, such as
	 * "accession.log.3" or "accession-FINE2.log". Suffix 0 never matches, so the ".log.0" and
	 * "0.log" files are treated as the most recent.
	 */
	private static final Pattern ACCESSION_LOG_NOT_MOST_RECENT_FILE_PATTERN
		= Pattern.compile("^accession.*((\\.log\\.[1-9][0-9]?)|([1-9][0-9]?\\.log))$");
	/**
	 * Matches accession names whose last digit before ".log" is 2 to 9. Used with error logs, this
	 * keeps the ones ending in 0 or 1 and drops "...-2.log" and later. "...-12.log" also matches,
	 * because it ends in 2.
	 */
	private static final Pattern ACCESSION_LOG_FILE_NOT_MOST_RECENT_TWO_PATTERN
		= Pattern.compile("^accession.*[2-9]\\.log$");

	private static final String PROPERTY_OOM_NUM_THREADS =
		"plugin.errorreport.OOM_NUM_THREADS";

	private static final int MAX_FILENAME = 64;

	private final String mUserMessage;
	private final String mExceptionMessage;
	/** Some reasons have extra requirements. */
	private final ReportReason mReason;
	private final boolean mIncludesMedia;
	private final boolean mIncludesScreenshots;
	private final boolean mIncludesContacts;
	private final boolean mIncludesHeapDump;

	private static final String LOG_FOLDER_NAME = "log";
	private static final String STATE_DUMP_FOLDER_NAME = "statedump";
	private static final String CONFIG_FILE_NAME = "sip-communicator.properties";
	private static final String USERS_FOLDER_NAME = "users";
	private static final String SAFE_CONFIG_FILE_NAME = "sip-communicator-safe.properties";
	private static final String SCREENSHOT_FILE_STEM = "Screenshot";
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

	/** only add up to 10MB of logs */
	private static final long HEADSET_API_LOGS_MAX_SIZE = 10000000;

	/** only add up to 50MB of logs */
	private static final long ZOOM_LOGS_MAX_SIZE = 50000000;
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

	/** Map of filenames to filepaths for state dump files */
	private HashMap<String, String> mStateDumpFiles;

	/** object used to capture data for xml file */
	private ErrorReportXml mReportXml;

	public ErrorReportZipper(String userMessage, ReportReason reason,
		boolean includesMedia, boolean includesScreenshots,
		boolean includesContacts, boolean includesHeapDump)
	{
		// Log the first line of the message.
		sLogger.error("Creating error report: [" + reason + "]: \""
					  + (userMessage == null ? null : userMessage.split("\n")[0]) + "\"");
		mReason = reason;

		ConfigurationService cfg =
			ErrorReportActivator.getConfigurationService();

		mGlobalHomeDir = cfg.global().getScHomeDirLocation()
			+ File.separator + cfg.global().getScHomeDirName();
		mUserHomeDir = cfg.user().getScHomeDirLocation()
			+ File.separator + cfg.user().getScHomeDirName();

		// When we generate automatic reports do not require the user to enter
		// text; the message passed in is the exception instead.
		if (mReason == ReportReason.UNCAUGHT_EXCEPTION)
		{
			// For automatic reports, the text passed in goes into the exception section, and the
			// user section gets fixed text.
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
				// Truncate overly long messages.
				if (userMessage.length() > 10_000)
				{
					sLogger.info("Truncating error message as too long");
					userMessage = userMessage.substring(0, 10_000) + "...";
				}

				mUserMessage = userMessage;
			}
		}

		mIncludesMedia = includesMedia;
		mIncludesScreenshots = includesScreenshots;
		mIncludesContacts = includesContacts;
		mIncludesHeapDump = includesHeapDump;
	}

	/** {@inheritDoc} */
	@Override
	public Object construct()
	{
		// If we can't find our home directory then there's nothing we can do.
		if (mGlobalHomeDir == null)
		{
			sLogger.error("No home directory set");
			return false;
		}

		try
		{
			// Dump some useful information that isn't fetched elsewhere.
			dumpInformation();

			sLogger.info("Beginning report creation process.");
			setReportData();

			sLogger.error("Generating report: " + mReportName);

			setIpAddress();
			setSysInfo();
			writeTextFile();
			createStateDumpFiles();
			createXml();
			createZipFile();
			calculateZipChecksum();

			mReportXml.finish();

			deleteTempFiles();
			sLogger.info("Report created successfully.");
		}
		catch (AbortedException e)
		{
			sLogger.error("Report was not created successfully", e);
			return false;
		}

		return true;
	}

	/**
	 * Raise this when report generation is aborted.
	 */
	private static class AbortedException extends Exception
	{
		/**
		 * Fixed so the serialised form stays stable.
		 */
		private static final long serialVersionUID = -4439785137432806928L;

		AbortedException(String reason)
		{
			super(reason);
		}
	}

	/**
	 * Set the IP address field, handling unknown hosts gracefully.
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

	/**
	 * Fill in the instance variables that give information about the report and
	 * where to store it, including the name, id and filenames.
	 */
	@VisibleForTesting
	void setReportData()
	{
		ConfigurationService configService =
			ErrorReportActivator.getConfigurationService();

		// Get the unique client identifier.
		mClientUUID = ConfigurationUtils.getUuid();

		// Get a uuid for the report
		mReportUUID = UUID.randomUUID().toString().replaceAll("-", "");

		// Get the current date and time.
		DateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss");
		Date date = new Date();
		String dateStamp = dateFormat.format(date);

		// Generate the report name based on date, time and uuid
		mReportName = "report-" + dateStamp + "-" + mClientUUID + "-"
			+ mReportUUID;
		mReportFileName = mReportName + ".txt";
		mReportFileAddress =
			mGlobalHomeDir + File.separator + mReportFileName;
		mReportXmlAddress = mGlobalHomeDir + File.separator + mReportName + ".xml";
		mReportZipAddress = mGlobalHomeDir + File.separator + mReportName + ".zip";

		// Set information about the user system and client
		mClientVersionNumber = System.getProperty("sip-communicator.version");
		mUserOS = System.getProperty("os.name");
		mUserOSVersion = System.getProperty("os.version", "Unknown");
		mUsername = System.getProperty("user.name");
		mUserLanguage = System.getProperty("user.language");
		mUserLocale = Locale.getDefault().toString();
		mServiceProvider =
			configService.global().getString(SERVICE_PROVIDER, "Unknown");
		// Has no default, unlike the neighbouring settings.
		mAuthUsername = configService.global().getString(AUTH_USERNAME);
		mBrandName =
			configService.global().getString(BRANDING, "Unknown");
		mUncaughtException =
			(mReason == ReportReason.UNCAUGHT_EXCEPTION ? "yes": "no");
		mOutOfMemoryCrash =
			(mReason == ReportReason.OOM_CRASH_LAST_TIME ? "yes" : "no");
		mHangOnShutdown =
			(mReason == ReportReason.HANG_ON_SHUTDOWN ? "yes" : "no");
	}

	/**
	 * Creates a string containing the client information.
	 */
	private void setSysInfo()
	{
		// There is no trailing newline. writeTextFile's println ends the file.
		mSysInfo = "Client Version Number: " + mClientVersionNumber + "\n"
			+ "User OS: " + mUserOS + "\n"
			+ "Username: " + mUsername + "\n"
			+ "User language: " + mUserLanguage + "\n"
			+ "User locale: " + mUserLocale + "\n"
			+ "IP Address: " + mUserIP + "\n"
			+ "Media capture provided: " + mIncludesMedia + "\n"
			+ "Analytics ID: " + mClientUUID + "\n"
			+ "Report ID: " + mReportUUID + "\n"
			+ "Report Reason: " + mReason;
	}

	/**
	 * Generates error report text file.
	 *
	 * @throws AbortedException if the report can't be created
	 */
	private void writeTextFile() throws AbortedException
	{
		// The text file has three sections, in this order: user text, exception, system
		// information. Each starts with its divider line.
		String reportText =
			USER_TEXT_DIVIDER + "\n" + mUserMessage + "\n\n"
			+ EXCEPTION_DIVIDER + "\n" + mExceptionMessage + "\n\n"
			+ SYS_INFO_DIVIDER + "\n" + mSysInfo;
		try (FileWriter fw = new FileWriter(mReportFileAddress);
			 PrintWriter pw = new PrintWriter(fw))
		{
			pw.println(reportText);
		}
		catch (IOException ioex)
		{
			sLogger.error("Failed to create user report text file.", ioex);
			throw new AbortedException("Could not create user report text file");
		}
	}

	/**
	 * Writes the state dumps to a directory then adds the file paths to a map.
	 */
	private void createStateDumpFiles()
	{
		// Create the state dump folder if it doesn't exist
		String stateDumpFile =
			mGlobalHomeDir + File.separator + STATE_DUMP_FOLDER_NAME;
		new File(stateDumpFile).mkdirs();

		Set<StateDumper> dumpers = ErrorReportActivator.getDiagnosticService()
			.getDumpers();

		// Add header to each file
		SimpleDateFormat format = new SimpleDateFormat(
			"EEE, d MMM yyyy, hh:mm:ss:SSS aaa");
		// Every state dump file starts with the same capture time and time zone, followed by a
		// blank line.
		String now = format.format(new Date()) + " "
			+ TimeZone.getDefault().getID() + "\n\n";

		mStateDumpFiles = new HashMap<String, String>();

		// Write state dumps to file and add to hashmap
		for (StateDumper stateDumper : dumpers)
		{
			// Files are keyed by name, so two dumpers that report the same name keep only the last
			// one written. A dumper that throws is logged and left out of the map, so it never
			// reaches the zip.
			String name = "statedump-" + stateDumper.getStateDumpName();
			sLogger.debug("Examining dumper " + name);

			String fileName = name + ".txt";
			String filePath = stateDumpFile + File.separator + fileName;

			try (PrintWriter out = new PrintWriter(filePath))
			{
				out.write(now);
				out.write(stateDumper.getState());

				mStateDumpFiles.put(fileName, filePath);
			}
			catch (Exception e)
			{
				sLogger.error("Unable to get state for " + name, e);
			}
		}
	}

	/**
	 * Logs diagnostic information that isn't captured elsewhere: thread
	 * info, scheduled tasks and, on Windows, relevant registry values.
	 */
	private void dumpInformation()
	{
		sLogger.info("Dumping thread info");
		sLogger.info(ErrorReportActivator.getThreadDumpService().
					 getThreads());

		String scheduledTasksInfo =
			ErrorReportActivator.getThreadingService().getScheduledTasksInfo();
		sLogger.info("Dumping scheduled tasks info:\n" + scheduledTasksInfo);

		if (OSUtils.isWindows())
		{
			sLogger.info("Dumping registry info");
			String appName =
				ErrorReportActivator.getResources().getI18NString(
					"service.gui.APPLICATION_NAME_ASCII");

			List<String> keys = new ArrayList<String>();
			keys.add("HKCU:Software\\Classes\\" +
					 ConfigurationUtils.getMeetingUriScheme() +
					 "\\shell\\open\\command:");
			keys.add("HKCU:Software\\IM Providers:DefaultIMApp");
			keys.add("HKCU:Software\\" + appName + ":app-path");
			keys.add("HKCU:Software\\" + appName + ":icon-path");
			keys.add("HKCU:Software\\" + appName +
					 "\\Capabilities:ApplicationDescription");
			keys.add("HKCU:Software\\" + appName +
					 "\\Capabilities\\UrlAssociations:callto");
			keys.add("HKCU:Software\\" + appName +
					 "\\Capabilities\\UrlAssociations:sip");
			keys.add("HKCU:Software\\" + appName +
					 "\\Capabilities\\UrlAssociations:tel");

			keys.add("HKLM:Software\\Microsoft\\Office\\Outlook\\" +
					 "Call Integration:IMApplication");

			keys.add("HKLM:Software\\Classes\\sip\\shell\\open\\command:");
			keys.add("HKLM:Software\\Classes\\tel\\shell\\open\\command:");
			keys.add("HKLM:Software\\Classes\\callto\\shell\\open\\command:");
			keys.add("HKLM:Software\\Classes\\" + appName + ".Url.tel:");

			for (String key : keys)
			{
				// split drops trailing empty strings, so a key ending in ":" gives two parts and a
				// null value name, which reads the key's default value. Each entry is
				// "ROOT:subKey:valueName"; sub keys must not contain ":", and any root other than
				// "HKCU" is read from HKLM.
				String[] parts = key.split(":");

				WinReg.HKEY rootKey =
					parts[0].equals("HKCU") ? WinReg.HKEY_CURRENT_USER :
						WinReg.HKEY_LOCAL_MACHINE;
				String subKey = parts[1];
				String valueName = parts.length > 2 ? parts[2] : null;

				String value;
				try
				{
					if (Advapi32Util.registryKeyExists(rootKey, subKey))
					{
						if (Advapi32Util.registryValueExists(rootKey, subKey,
															 valueName))
						{
							value = Advapi32Util.registryGetStringValue(
								rootKey, subKey, valueName);
						}
						else
						{
							value = "registry_value_missing";
						}
					}
					else
					{
						value = "registry_key_missing";
					}
				}
				catch (Win32Exception e)
				{
					sLogger.debug("Caught error while reading registry key " +
								  key + ": " + e.getHR());
					value = "win32_exception_reading_registry";
				}
				catch (Exception e)
				{
					sLogger.debug("Caught error while reading registry key" +
								  key + ": " + e.getMessage());
					value = "error_reading_registry";
				}

				sLogger.info("Registry key: " + key + " = " + value);
			}

		}
	}

	/**
	 * Cleans up all of the temporary files we created.
	 */
	private void deleteTempFiles()
	{
		// Delete report file
		File file = new File(mReportFileAddress);
		if (file.exists())
		{
			deleteTempFile(file);
		}

		// Delete minidumps from this crash
		String logFolderAddress =
			mGlobalHomeDir + File.separator + LOG_FOLDER_NAME;
		File logFolder = new File(logFolderAddress);

		for (File logFile : logFolder.listFiles())
		{
			// Minidumps are removed only here, after they have gone into the zip through
			// getLogFiles.
			if (logFile.getName().endsWith(".dmp"))
			{
				deleteTempFile(logFile);
			}
		}

		// Delete sanitised config files
		File userDir = new File(mGlobalHomeDir, USERS_FOLDER_NAME);
		if (userDir.exists() && userDir.isDirectory())
		{
			File[] subDirs = userDir.listFiles();
			for (File subDir : subDirs)
			{
				if (subDir.isDirectory())
				{
					File configFile = new File(subDir, SAFE_CONFIG_FILE_NAME);
					configFile.delete();
				}
			}
		}
	}

	/**
	 * Attempts to delete the specified file.  If it can't, it logs an error.
	 * The file should exist.
	 *
	 * @param file File to delete
	 */
	private void deleteTempFile(File file)
	{
		boolean success = file.delete();
		if(!success) {
			sLogger.error("Failed to delete temporary file " + file.getName());
		}
	}

	/**
	 * Creates an XML file to aid with the analysis of the report.
	 * @throws AbortedException if it cannot be created.
	 */
	@VisibleForTesting
	void createXml() throws AbortedException
	{
		try
		{
			mReportXml = new ErrorReportXml(mReportXmlAddress);

			// The timestamp is in whole seconds since the epoch.
			mReportXml.add("timestamp",
						   Long.toString(System.currentTimeMillis() / 1000));
			mReportXml.add("customer", mServiceProvider);
			mReportXml.add("platform", "Desktop");
			mReportXml.add("manufacturer", mUserOS);
			mReportXml.add("device", mUserOS);
			mReportXml.add("osversion", mUserOSVersion);
			mReportXml.add("language", mUserLanguage);
			mReportXml.add("appversion", mClientVersionNumber);
			mReportXml.add("uncaughtexception", mUncaughtException);
			mReportXml.add("outofmemory", mOutOfMemoryCrash);

			if (mReason == ReportReason.OOM_CRASH_LAST_TIME)
			{
				// The value is an empty string when the setting is absent.
				String numThreads =
					ErrorReportActivator.getConfigurationService().global()
										.getString(PROPERTY_OOM_NUM_THREADS,"");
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
			mReportXml.add("exception",
						   mExceptionMessage.replace("\r", ""));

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

	/**
	 * Adds selected files to a Map that maps an archive filename to its
	 * location on disk, then builds the zip file from it.
	 * @throws AbortedException if it can't be created.
	 */
	private void createZipFile() throws AbortedException
	{
		// Later puts replace earlier ones with the same archive name, so this order decides which
		// file wins a name clash. Log files go in last and override everything before them.
		// Entries whose file doesn't exist, such as the recorded sample or the Sparkle log, are
		// skipped when the zip is built.
		Map<String, String> inputFiles = new HashMap<String, String>(mStateDumpFiles);
		inputFiles.put(mReportFileName, mReportFileAddress);
		inputFiles.put(INFO_XML, mReportXml.getTemporaryName());

		String configFileAddress = new File(mGlobalHomeDir,CONFIG_FILE_NAME).getAbsolutePath();
		inputFiles.put(CONFIG_FILE_NAME, configFileAddress);
		inputFiles.putAll(getUserConfigFiles());
		inputFiles.putAll(getScreenshots());
		inputFiles.putAll(getContactListXml());
		if (mIncludesHeapDump)
		{
			inputFiles.putAll(ErrorReportActivator.getHeapDumpFiles());
		}

		inputFiles.put(RECORDED_SAMPLE_FILENAME + "." + RECORDED_SAMPLE_EXTENSION,
					   getRecordedSample());
		inputFiles.putAll(getZoomFiles());

		if (OSUtils.IS_MAC)
		{
			inputFiles.putAll(getSparkleLogfile());
		}

		inputFiles.putAll(getHeadsetFiles());
		inputFiles.putAll(getLogFiles());

		try
		{
			buildZipFile(inputFiles, mReportZipAddress);
		}
		catch (IOException ioex)
		{
			sLogger.error("Failed to create zip file", ioex);
			throw new AbortedException("Could not create report zip file");
		}
	}

	/**
	 * Generate an MD5 checksum on the contents of the zip file and add it to the metadata file.
	 */
	@VisibleForTesting
	void calculateZipChecksum() throws AbortedException
	{
		// Must run after the zip is complete. The checksum goes only into the XML outside the zip,
		// so the info.xml inside the archive never carries it. Read failures are only logged: the
		// report still counts as created, just without a zipChecksum.
		try (FileInputStream zipStream = new FileInputStream(mReportZipAddress))
		{
			String checksum =
				DigestUtils.md5Hex(zipStream);
			sLogger.info(".zip file checksum is " + checksum);
			mReportXml.add("zipChecksum", checksum);
			if (!mReportXml.save())
			{
				throw new AbortedException("Failed to create xml file");
			}
		}
		catch (FileNotFoundException e)
		{
			sLogger.error("Error calculating checksum", e);
		}
		catch (IOException e)
		{
			sLogger.error("Error calculating checksum", e);
		}
	}

	/**
	 * Retrieves the log files from the log folder that should be included in
	 * the report.
	 *
	 * This is used to build a map which maps the filename with its filepath.
	 * @return A map of log files
	 */
	@VisibleForTesting
	Map<String,String> getLogFiles()
	{
		// A TreeMap keeps the log files ordered by name.
		Map<String, String> logFiles =
			new TreeMap<String, String>();
		String logFolderAddress =
			mGlobalHomeDir + File.separator + LOG_FOLDER_NAME;
		File logFolder = new File(logFolderAddress);

		for (File logFile : logFolder.listFiles())
		{
			if (shouldIncludeLogFile(logFile))
			{
				logFiles.put(logFile.getName(), logFile.getAbsolutePath());
			}
		}

		return logFiles;
	}

	/**
	 * Path to the report XML.
	 */
	public String getReportXmlAddress()
	{
		return mReportXmlAddress;
	}

	/**
	 * Whether to include this log file in the report.
	 *
	 * @param logFile File to consider
	 * @return true if we wish to include it
	 */
	private boolean shouldIncludeLogFile(File logFile)
	{
		String logFileName = logFile.getName();

		// Always exclude lock files.
		if (logFileName.endsWith(".lck"))
		{
			return false;
		}

		// Exclude packet captures unless the user agrees because they're big.
		if (logFileName.startsWith("media")
			&& logFileName.endsWith(".pcap")
			&& !mIncludesMedia)
		{
     		return false;
		}

		// Exclude contacts logs when the user doesn't want contacts included.
		if ((logFileName.startsWith("jmsofficecomm")
			 || logFileName.startsWith("msoutlookaddrbook"))
			&& !mIncludesContacts)
		{
			return false;
		}

		// Exclude heap dumps unless the user requests they are added.
		if (logFileName.endsWith(".hprof") && !mIncludesHeapDump)
		{
			return false;
		}

		// For certain reports we only want the cut-down set of logs rather
		// than the bulky logs that tell the story of how the error occurred.
		if (mReason.onlyInterestedInStackTraces()
			&& !shouldIncludeInCutDownDiags(logFileName))
		{
			return false;
		}

		// Exclude accession logs that are no longer in use (ie more than a
		// week old).
		if (logfileNoLongerUsed(logFile))
		{
			return false;
		}

		return true;
	}

	/**
	 * Whether to include a log file in the cut-down diagnostics used when
	 * we are only interested in stack traces.  Packet captures, contacts
	 * logs, startup and most shutdown logs and the SIP csv log are excluded,
	 * as are accession log files that aren't the most recent ones.
	 *
	 * @param logFileName Name of the file to consider
	 * @return true if it should be included
	 */
	private boolean shouldIncludeInCutDownDiags(String logFileName)
	{
		if (logFileName.endsWith(".pcap"))
		{
			return false;
		}

		if (logFileName.contains("msoutlookaddrbook"))
		{
			return false;
		}

		if (logFileName.endsWith(".startup"))
		{
			return false;
		}

		// The latest FINEST shutdown log file is kept even in the cut-down
		// logs.
		if (logFileName.endsWith(".shutdown")
			&& !logFileName.equals("accession-FINEST0.log.0.shutdown"))
		{
			return false;
		}

		if (logFileName.equals("sip-log.csv"))
		{
			return false;
		}

		// Error logs keep only their two most recent files. The other accession logs keep only
		// their unrotated files.
		if (logFileName.contains("error") &&
			ACCESSION_LOG_FILE_NOT_MOST_RECENT_TWO_PATTERN
				.matcher(logFileName).find())
		{
			return false;
		}

		if (!logFileName.contains("error") &&
			ACCESSION_LOG_NOT_MOST_RECENT_FILE_PATTERN
				.matcher(logFileName).find())
		{
			return false;
		}
		// Otherwise, include it.
		return true;
	}

	/**
	 * We may have old logs on the user's machine that are no longer
	 * relevant.  If the file hasn't been modified in the last 7 days and is
	 * a FINEST log or a log of an auxiliary accession process, we treat it
	 * as no longer in use.
	 *
	 * @param logFile File to consider
	 * @return true if it hasn't been modified in the last 7 days and is
	 * one of those accession logs.
	 */
	private boolean logfileNoLongerUsed(File logFile)
	{
		final long DAYS_IN_WEEK = 7;

		// toDays truncates, so a file needs a full 7 × 24 hours since its last change to count as
		// old. Any FINEST log qualifies. For the other accession logs, only the numbered
		// auxiliary-process ones qualify, so the main process's accession.log is always kept.
		if (TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()
										 - logFile.lastModified())
			>= DAYS_IN_WEEK)
		{
			String logFileName = logFile.getName();
			if (logFileName.contains("accession-FINEST"))
			{
				return true;
			}

			return (ACCESSION_ERROR_LOG_FILE_AUX_PROCESS_PATTERN
						.matcher(logFileName).find() ||
					ACCESSION_INFO_LOG_FILE_AUX_PROCESS_PATTERN
						.matcher(logFileName).find() ||
					ACCESSION_FINE_LOG_FILE_AUX_PROCESS_PATTERN
						.matcher(logFileName).find());
		}

		return false;
	}

	/**
	 * Sanitises config files for the current user and any signed-in sub
	 * accounts and returns them in a map.
	 *
	 * @return A map of config files
	 */
	private Map<String, String> getUserConfigFiles()
	{
		Map<String, String> configFilesMap = new HashMap<String, String>();
		File userDir = new File(mGlobalHomeDir, USERS_FOLDER_NAME);

		if (userDir.exists() && userDir.isDirectory())
		{
			File[] subDirs = userDir.listFiles();
			for (File subDir : subDirs)
			{
				if (subDir.isDirectory())
				{
					// Generate filename
					String filename =
						"sip-communicator-" +
						subDir.getName() +
						".properties";

					// The file of the provisioned user is marked by an upper-case name. Each
					// sanitised copy is written into that user's folder, and deleteTempFiles
					// removes it after zipping.
					if (mAuthUsername != null && filename.contains(mAuthUsername))
					{
						filename = filename.toUpperCase();
					}

					// Sanitise the file
					File configFile = new File(subDir, CONFIG_FILE_NAME);
					File sanitisedFile = new File(
						configFile.getParent(), SAFE_CONFIG_FILE_NAME);
					ConfigFileUtils.sanitiseFile(configFile, sanitisedFile);

					configFilesMap.put(filename,
									   sanitisedFile.getAbsolutePath());
				}
			}
		}

		return configFilesMap;
	}

	/**
	 * Map the Sparkle update log file into the archive.
	 */
	Map<String, String> getSparkleLogfile()
	{
		Map<String, String> inputFiles = new HashMap<String, String>();

		// Stack-trace-only reports leave out this log.
		if (mReason.onlyInterestedInStackTraces())
		{
			return inputFiles;
		}

		String homeLocation = System.getProperty("user.home");
		String sparkleLogFile = homeLocation +
					File.separator + "Library" +
					File.separator + "Logs" +
					File.separator + "SparkleUpdateLog.log";
		sLogger.debug("Copying Sparkle log file " + sparkleLogFile);
		inputFiles.put("SparkleUpdateLog.log", sparkleLogFile);

		return inputFiles;
	}

	/**
	 * Map a list of zoom files into the archive.
	 */
	@VisibleForTesting
	Map<String, String> getZoomFiles()
	{
		Map<String, String> inputFiles = new HashMap<String, String>();

		// Stack-trace-only reports leave out these logs.
		if (mReason.onlyInterestedInStackTraces())
		{
			return inputFiles;
		}

		ConfigurationService cfg =
			ErrorReportActivator.getConfigurationService();
		String applicationName = cfg.global().getString(
			"plugin.conference.accessionmeeting.APPLICATION_NAME");

		if (applicationName != null)
		{
			String zoomDirName;
			if (OSUtils.IS_MAC)
			{
				// On macOS the folder name drops spaces and is lower-cased, so "My App" becomes
				// "myapp".
				applicationName = applicationName
					.replaceAll(" ", "").toLowerCase(Locale.ENGLISH);
				String homeLocation = System.getProperty("user.home");
				zoomDirName = homeLocation + File.separator + "Library"
					+ File.separator + "Logs"+ File.separator + applicationName;
			}
			else
			{
				// todo: protect space character for windows and linux
				applicationName = applicationName.replaceAll(" ", "\\ ");
				String homeLocation = System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION");
				zoomDirName = homeLocation + File.separator + applicationName + File.separator + "logs";
			}

			sLogger.info("Copying Accession Meeting files from " + zoomDirName);
			inputFiles = getMostRecentFiles(zoomDirName, ZOOM_LOGS_MAX_SIZE);
		}
		return inputFiles;
	}

	/**
	 * gets the log files for all headset API service providers
	 * @return the most recent files from each headset API log directory,
	 * up to max log size in bytes per directory
	 */
	private Map<String, String> getHeadsetFiles()
	{
		sLogger.info("Copying Headset API log files.");
		Map<String, String> allFiles = new HashMap<String, String>();
		List<String> headsetAPILogDirs =
			ErrorReportActivator.getHeadsetManager().getLogDirs();
		sLogger.debug(headsetAPILogDirs.size() + " Headset API log directories to copy.");

		for (String logDir : headsetAPILogDirs)
		{
			// Files from different directories that share a name overwrite each other here.
			allFiles.putAll(getMostRecentFiles(logDir, HEADSET_API_LOGS_MAX_SIZE));
		}
		return allFiles;
	}

	/**
	 * Adds the most recent filenames from the given directory, up to a total
	 * size, to a Map which maps the filename with its filepath.
	 * If the directory doesn't exist, then an empty map is returned.
	 * We need a Map since it also needs to be used to build the zip file.
	 * @param directory The directory to inspect.
	 * @param maxSize The maximum total size of the files in bytes.
	 * @return A map of the most recent filenames to their locations.
	 */
	private Map<String, String> getMostRecentFiles(String directory, long maxSize)
	{
		Map<String, String> inputFiles = new HashMap<String, String>();
		sLogger.debug("Copying files from " +  directory);
		long sizeAdded = 0;

		File file = new File(directory);
		if (file.exists())
		{
			File[] files = file.listFiles();

			// Newest first
			Arrays.sort(files, new Comparator<File>(){
				public int compare(File o1, File o2)
				{
					long o1LastModified = o1.lastModified();
					long o2LastModified = o2.lastModified();

					if (o1LastModified == o2LastModified)
					{
						return 0;
					}
					else if (o1LastModified < o2LastModified)
					{
						return 1;
					}
					else if (o1LastModified > o2LastModified)
					{
						return -1;
					}

					// Should never reach here
					throw new IllegalArgumentException("Invalid files!");

				}});

			for (File curFile : files)
			{
				// The total grows even for files that are left out, and files come newest first,
				// so once the limit is passed every older file is skipped too. With a 10MB limit
				// and files of 6MB, 3MB and 2MB, the first two are added (9MB) and the third is
				// not (11MB). A file that would bring the total to exactly maxSize is also left
				// out.
				sizeAdded  += curFile.length();
				if (sizeAdded < maxSize)
				{
					inputFiles.put(curFile.getName(), curFile.getAbsolutePath());
				}
			}
		}
		return inputFiles;
	}

	/**
	 * Retrieves the contact list xml from the current user config directory.
	 *
	 * The user can select whether they want to include this in their report.
	 * Adds the file name and its location to a map which maps the name
	 * with its file path. We need a Map since it also needs to be used to build
	 * the zip file. Returns an empty map if the user does not request it.
	 *
	 * @return A map of the contact list xml filename to its location.
	 */
	@VisibleForTesting
	Map<String, String> getContactListXml()
	{
		Map<String, String> inputFile = new HashMap<String, String>();

		if (mIncludesContacts)
		{
			// Read from the per-user home folder, not the global one.
			String contactsFileAddress =
				new File(mUserHomeDir, CONTACTS_FILE_NAME).getAbsolutePath();
			inputFile.put(CONTACTS_FILE_NAME, contactsFileAddress);
		}

		return inputFile;
	}

	/**
	 * Take a snapshot of all visible windows and return their filenames to
	 * their locations in a map.
	 *
	 * @return A map of the windows names to their location
	 */
	private Map<String, String> getScreenshots()
	{
		Map<String, String> screenshots;

		if (mIncludesScreenshots)
		{
			// Screenshots from earlier reports are only removed here. deleteTempFiles never
			// deletes them, so they stay in the home folder until the next report that includes
			// screenshots.
			removeOldScreenshots();
			screenshots = grabNewScreenshots();
		}
		else
		{
			// An immutable empty map. Callers only read it.
			screenshots = Collections.emptyMap();
		}

		return screenshots;
	}

	/**
	 * Get the path to the recorded sample.
	 * @return The path to the recorded sample.
	 */
	private String getRecordedSample()
	{
		File samplePath =
			new File(mGlobalHomeDir, RECORDED_SAMPLE_DIRECTORY);
		String sampleFile = samplePath.getAbsolutePath() + File.separator +
			RECORDED_SAMPLE_FILENAME + "." + RECORDED_SAMPLE_EXTENSION;

		return sampleFile;
	}

	/**
	 * Locates all items in the directory that begin with "Screenshot" and
	 * deletes them.
	 */
	private void removeOldScreenshots()
	{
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
	 * Takes a screenshots for each distinct window.
	 *
	 * Filename is "Screenshot-<ClassName or Frame Name>-i.jpg", e.g. "Screenshot-GenericFrame-0.jpg".
	 *
	 * @return A map of the filename of the screenshot to the file path
	 */
	private Map<String, String> grabNewScreenshots()
	{

		Map<String, String> inputFiles =
			new HashMap<String, String>();

		sLogger.debug("Taking screenshots");
		Window[] windows = Window.getWindows();
		sLogger.debug("Number of windows=" + windows.length);
		int imageNum = 0;

		for (Window window : windows)
		{
			// Only windows that are visible and actually on screen are captured.
			if (window.isVisible() && window.isShowing())
			{
				File file = null;
				String name = null;
				String title = window.getClass().getSimpleName();
				if (window instanceof JFrame)
				{
					// Frame titles make names more specific, for example "GenericFrame-Main".
					title = title + "-" + ((JFrame)window).getTitle();
				}
				sLogger.debug("Adding screenshot: " + title);

				// Create an image of the window
				final BufferedImage screenshot = new BufferedImage(
					window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);

				try
				{
					// Painting runs on the Swing event thread and this method waits for it, so the
					// image is complete before it is written. imageNum only advances after a
					// successful paint, so names stay unique within one report.
					SwingUtilities.invokeAndWait(new Runnable()
					{
						public void run()
						{
							window.paint(screenshot.getGraphics());
						}
					});

					// Creates filename: "Screenshot-<ClassName or Frame Name>-i.jpg"
					name = SCREENSHOT_FILE_STEM + "-" + sanitiseTitle(title) +
						   "-" + imageNum + ".jpg";
					imageNum++;

					file = new File(mGlobalHomeDir, name);
					ImageIO.write(screenshot, "JPG", file);
					inputFiles.put(name, file.getAbsolutePath());
				}
				catch (InvocationTargetException e)
				{
					sLogger.error("Invocation Exception", e);
				}
				catch (InterruptedException e)
				{
					sLogger.error("Interupted", e);
				}
				catch (IOException e)
				{
					String path = (file == null) ? null : file.getAbsolutePath();
					sLogger.error("Failed to write file " + path + ", name " + name, e);
				}
				catch (Exception e)
				{
					sLogger.error("Unable to write screen shot for " + name, e);
				}
			}
		}

		return inputFiles;
	}

	private String sanitiseTitle(String title)
	{
		// Remove other non-alpha and non-numeric characters
		String sanitisedTitle = title.replaceAll("[^a-zA-Z\\d\\.\\-]", "");
		if (sanitisedTitle.length() > MAX_FILENAME)
		{
			// Avoid a very long file name so we don't throw a
			// FileNotFoundException
			sanitisedTitle = sanitisedTitle.substring(0, MAX_FILENAME);
		}

		sLogger.debug("Sanitised " + title + " to " + sanitisedTitle);

		return sanitisedTitle;
	}

	/**
	 * Zips files into a single zip file.
	 *
	 * Adds files from filenames to the final zip file specified by outFileAddress.
	 * filenames is a Map, where the zip file name is the key (e.g. "MyFile.txt")
	 * and the file location is the value (e.g "/home/user/MyFile.txt").
	 *
	 * @param filenames Map of the files to zip
	 * @param outFileAddress Output file name
	 * @throws IOException If a file can't be read, or the zip file created
	 */
	@VisibleForTesting
	void buildZipFile(Map<String, String> filenames, String outFileAddress)
		throws IOException
	{
		// Output stream to be used to write to the file.
		sLogger.debug("Creating zip archive " + outFileAddress + ".tmp");
		FileOutputStream fout = new FileOutputStream(outFileAddress + ".tmp");
		ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(fout));

		try
		{
			addFilesToZip(zout, filenames);
			// Java crash logs are added after the mapped files, on the same stream.
			LogsCollector.collectJavaCrashLogs(zout);
		}
		catch (IOException ioex)
		{
			zout.close();
			throw ioex;
		}

		zout.close();

		// Rename temporary file to actual name
		Path zipTmpFile = Paths.get(outFileAddress + ".tmp");
		Path zipFile = Paths.get(outFileAddress);
		// Writing to ".tmp" and then moving means the final zip name only appears once the archive
		// is complete. The move doesn't replace an existing file; the random report UUID in the
		// name keeps the target new. If adding files fails, the ".tmp" file is left behind.
		Files.move(zipTmpFile, zipFile);
	}

	private void addFilesToZip(ZipOutputStream zout, Map<String, String> filenames)
		throws IOException
	{
		// Size of the read buffer.
		int BUFFER_SIZE = 1024;

		// Reusable data buffer
		byte[] data = new byte[BUFFER_SIZE];

		// Cycle through each file and add it to zip output stream
		for (Map.Entry<String, String> file : filenames.entrySet())
		{
			sLogger.debug("Attempting to zip file " + file.getKey());
			int count;
			FileInputStream fin;

			try
			{
				fin = new FileInputStream(file.getValue());
			}
			catch (FileNotFoundException e)
			{
				// A missing file is skipped rather than aborting the whole report.
				sLogger.error("Failed to add file " + file.getValue() +
							  " to zip file - file not found.");
				continue;
			}

			ZipEntry zipEntry = new ZipEntry(file.getKey());
			// The entry keeps the source file's modification time rather than the time the zip was
			// built.
			zipEntry.setTime(new File(file.getValue()).lastModified());

			try
			{
				zout.putNextEntry(zipEntry);
				// If a read fails part way, the entry keeps whatever was written so far. The error
				// is logged and the loop goes on to the next file.
				while ((count = fin.read(data)) > 0)
				{
					zout.write(data, 0, count);
				}
			}
			catch (IOException e)
			{
				sLogger.error("Failed to add file " + file.getValue() +
							  " to zip file.");
			}
			finally
			{
				zout.closeEntry();
				// The input stream is closed even when copying fails.
				fin.close();
			}

		}
	}
}
