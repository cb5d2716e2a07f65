package net.java.dalvinix.communicator.plugin.shutdownlogcopier;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import net.java.dalvinix.communicator.util.FileUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Subclasses supply the copy count and file suffix. Nothing happens on start or stop.
 */
public abstract class AbstractLogCopierActivator implements BundleActivator {

    private static final Logger sLog = Logger.getLogger(AbstractLogCopierActivator.class);

    @Override
    public void start(BundleContext bundleContext) {
        //no need to do anything
    }

    /**
     * Get the number of log copies - eg log.0, log.1 would return 2
     * @return The number of files to copy
     */
    public int getLogCopyCount() {
        return 0;
    }

    /**
     * String to append to the end of the file to be able to identify them later
     * @return The suffix
     */
    public String getFileNameSuffix() {
        return "";
    }

    /**
     * Copy all FINE and contacts logs ending in .0 up to .(count - 1) to a file
     * of the same path with the file name suffix appended
     */
    public void copyLogs() {
        sLog.debug("About to copy the logs");
        String logDirectory = getLogDirectory();
        File folder = new File(logDirectory);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File parentDir, String fileName) {
                sLog.debug("Considering file name " + fileName);
                // Both matches are case-sensitive and may occur anywhere in the name.
                if (fileName.contains("FINE") || fileName.contains("contacts")) {
                    // The copy count is re-read for every candidate number of every file, and with
                    // the default of 0 no file is accepted, so nothing is copied. Only rotation
                    // numbers from 0 to count - 1 match.
                    for (int count = 0; count < getLogCopyCount(); count++) {
                        String ending = "." + String.valueOf(count);
                        if (fileName.endsWith(ending)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        File[] logFiles = folder.listFiles(filter);
        // The log directory may not exist or be unreadable
        if (logFiles == null) {
            return;
        }
        for (File logFile : logFiles) {
            sLog.debug("Copying file with name " + logFile.getAbsolutePath());
            try {
                File dest = new File(logFile.getAbsolutePath() + getFileNameSuffix());
                FileUtils.copyFile(logFile, dest);
            }
            catch (IOException e) {
               sLog.error("Failed to copy finest log", e);
            }
        }
    }

    private String getLogDirectory() {
        String homeLocation = System
                .getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION");
        String dirName = System
                .getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_NAME");
        // If either property is unset, concatenation yields the text "null" in its place, so the
        // folder is unlikely to exist and copyLogs returns without copying.
        String path = homeLocation + File.separator + dirName + File.separator + "log";
        sLog.debug("Log directory is " + path);
        return path;
    }

    @Override
    public void stop(BundleContext bundleContext) {
    }
}
