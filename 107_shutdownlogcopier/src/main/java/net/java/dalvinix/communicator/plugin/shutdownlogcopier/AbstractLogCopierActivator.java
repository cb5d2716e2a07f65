/*
 * Copies selected rotated log files inside the application's log directory to sibling files with a
 * suffix appended to their names. copyLogs builds the directory path from two system properties
 * and lists it through a filter. The filter keeps a file only if its name starts with one of two
 * log prefixes or contains "contacts", and also ends in "." followed by a number below
 * getLogCopyCount(). Each kept file is then copied to its own path plus getFileNameSuffix().
 * Subclasses choose when to call copyLogs and override the count and suffix.
 */
package net.java.dalvinix.communicator.plugin.shutdownlogcopier;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.util.FileUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class AbstractLogCopierActivator implements BundleActivator
{
    private static final Logger sLog =
            Logger.getLogger(AbstractLogCopierActivator.class);

    private static final Pattern ACCESSION_FINE_LOGFILE_PATTERN =
            Pattern.compile("^accession-FINE0");
    private static final Pattern ACCESSION_INFO_LOGFILE_PATTERN =
            Pattern.compile("^accession0");

    /**
     * With the default of zero, the filter loop never runs, so copyLogs copies nothing unless a
     * subclass overrides this.
     */
    public int getLogCopyCount()
    {
        return 0;
    }

    public String getFileNameSuffix()
    {
        return "";
    }

    public void start(BundleContext aContext)
    {
        // do nothing
    }

    public void copyLogs()
    {
        sLog.debug("About to copy the logs");

        String logDirectory = getLogDirectory();

        File folder = new File(logDirectory);
        // With a count of 2, "accession0.log.1" is accepted but "accession0.log.2" is not.
        // "accession-FINEST0.log.0" is rejected because "FINEST0" does not start with the "FINE0"
        // prefix.
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File aParentDir, String aFileName) {
                sLog.debug("Considering file name " + aFileName);
                if (ACCESSION_FINE_LOGFILE_PATTERN.matcher(aFileName).find() ||
                        ACCESSION_INFO_LOGFILE_PATTERN.matcher(aFileName).find() ||
                        aFileName.contains("contacts") ) {
                    for (int count = 0; count < getLogCopyCount(); count++) {
                        String ending = "." + String.valueOf(count);
                        if (aFileName.endsWith(ending)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        File[] logFiles = folder.listFiles(filter);
        // listFiles returns null when the path is not a readable directory, for example when it
        // does not exist.
        if (logFiles == null) {
            sLog.error("Could not list log directory " + logDirectory);
            return;
        }
        for (File logFile : logFiles) {
            sLog.debug(
                    "Copying file with name " + logFile.getAbsolutePath());
            // copy this bugger over
            try {
                File dest = new File(
                        logFile.getAbsolutePath() + getFileNameSuffix());
                FileUtils.copyFile(logFile, dest);
            } catch (IOException aE) {
                sLog.error("Failed to copy finest log", aE);
            }
        }
    }

    private String getLogDirectory()
    {
        String homeLocation =
                System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION");
        String dirName =
                System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_NAME");

        // For example, a location of "/home/u" and a name of "app" give "/home/u/app/log". A
        // property that is not set appears as the text "null" in the path.
        String path = homeLocation + File.separator + dirName + File.separator + "log";
        sLog.debug("Log directory is " + path);
        return path;
    }

    public void stop(BundleContext aContext)
    {

    }
}
