package net.java.dalvinix.communicator.plugin.loggingutils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import com.google.common.annotations.VisibleForTesting;

import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Cleans up the log directory at start: of the garbage collector's logs
 * ({@code gc.<pid>.<n>.log}) it keeps those of the running process and the two
 * newest of other processes.
 */
public class LoggingUtilsActivator
    implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(LoggingUtilsActivator.class);

    /**
     * The number of gc logs of other processes that are kept.
     */
    private static final int GC_LOGS_KEPT = 2;

    @Override
    public void start(BundleContext bundleContext)
    {
        sLog.info("Logging utils starting");
        deleteGCLogs();
    }

    @Override
    public void stop(BundleContext bundleContext)
    {
    }

    /**
     * Deletes the gc logs of other processes but the newest two; those of the
     * running process and gc.log stay.
     */
    public static void deleteGCLogs()
    {
        File logFolder = new File(getGCLogDirectory());

        String currentPidPrefix = "gc." + ProcessHandle.current().pid() + ".";
        File[] gcLogList = logFolder.listFiles((File d, String name) ->
                                                   name.startsWith("gc.") &&
                                                   !name.startsWith(currentPidPrefix) &&
                                                   !name.startsWith("gc.log"));
        if (gcLogList == null)
            return;

        // Oldest first, so the newest ones are at the end and kept.
        Arrays.sort(gcLogList, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < gcLogList.length - GC_LOGS_KEPT; i++)
        {
            if (!gcLogList[i].delete())
                sLog.warn("Could not delete " + gcLogList[i].getName());
        }
    }

    /**
     * @return the log directory, {@code <SC_HOME_DIR_LOCATION>/<SC_HOME_DIR_NAME>/log}.
     */
    @VisibleForTesting
    protected static String getGCLogDirectory()
    {
        String homeLocation =
            System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION");
        String dirName =
            System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_NAME");

        return homeLocation + File.separator + dirName + File.separator + "log";
    }
}
