/*
 * Copies chosen log files to suffixed names in the same directory so regular logging will not
 * overwrite them. copyLogs builds the directory from two system properties, filters its listing by
 * name using getLogCopyCount, and copies each match to its path plus getFileNameSuffix. Subclasses
 * override those two methods; the defaults of 0 and an empty suffix select nothing.
 */
package net.java.dalvinix.communicator.plugin.shutdownlogcopier;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Copy the initial startup and shutdown log files where they won't
 * get overwritten by the regular logging.
 */
public abstract class AbstractLogCopierActivator implements BundleActivator {

    private static final Logger sLog = Logger.getLogger(AbstractLogCopierActivator.class);

    /**
     * An anchored find is a prefix test: accession-FINE0.log.1 passes, but accession-FINEST0.log.1
     * and accession-FINE1.log.1 do not.
     */
    private static final Pattern ACCESSION_FINE_LOGFILE_PATTERN = Pattern.compile(
            "^accession-FINE0"
    );
    /**
     * Likewise, accession10.log.0 fails, since the 0 must follow accession directly.
     */
    private static final Pattern ACCESSION_INFO_LOGFILE_PATTERN = Pattern.compile(
            "^accession0"
    );

    @Override
    public void start(BundleContext bundleContext) {
    }

    /**
     * With 2, only names ending .0 or .1 are copied; 0 rejects every file.
     */
    public int getLogCopyCount() {
        return 0;
    }

    /**
     * Appended to the full source path, e.g. accession0.log.1 becomes accession0.log.1.suffix.
     */
    public String getFileNameSuffix() {
        return "";
    }

    /**
     * Copies the {@code accession0.log.#}, {@code accession-FINE0.log.#} and contacts
     * log files whose trailing number is below {@link #getLogCopyCount()}. Each copy is
     * written to the same directory, with {@link #getFileNameSuffix()} appended to its name.
     */
    public void copyLogs() {
        sLog.debug("About to copy the logs");
        String logDirectory = this.getLogDirectory();

        File f = new File(logDirectory);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                sLog.debug("Considering file name " + name);
                if (ACCESSION_FINE_LOGFILE_PATTERN.matcher(name).find() ||
                        ACCESSION_INFO_LOGFILE_PATTERN.matcher(name).find() ||
                        name.contains("contacts")) {

                    // The dot in each ending keeps name.log.11 from matching .1.
                    for (int i = 0; i < getLogCopyCount(); i++) {
                        String ending = "." + String.valueOf(i);
                        if (name.endsWith(ending)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };

        // listFiles returns null for a missing or unreadable directory; the check logs that and
        // stops.
        File[] logFiles = f.listFiles(filter);
        if (logFiles == null) {
            sLog.error("Could not list log directory " + logDirectory);
            return;
        }
        for (File logFile : logFiles) {
            sLog.debug("Copying file with name " + logFile.getName());

            // A failed copy is logged and the loop continues; REPLACE_EXISTING lets reruns
            // overwrite earlier copies.
            try {
                File dest = new File(logFile.getAbsolutePath() + this.getFileNameSuffix());
                Files.copy(logFile.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                sLog.error("Failed to copy finest log", e);
            }
        }
    }

    /**
     * @return the log directory
     */
    private String getLogDirectory() {
        String homeLocation = System.getProperty(
                "net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION");
        String dirName = System.getProperty(
                "net.java.dalvinix.communicator.SC_HOME_DIR_NAME");
        // Forms <home location>/<dir name>/log with the platform separator.
        String path = homeLocation + File.separator + dirName + File.separator + "log";
        sLog.debug("Log directory obtained");
        return path;
    }

    @Override
    public void stop(BundleContext bundleContext) {
    }
}
