/*
 * Copies the logs as soon as the bundle starts. It selects rotation numbers 0 and 1 of the matched
 * logs and copies each one to a file with ".shutdown" appended to its name.
 */
package net.java.dalvinix.communicator.plugin.shutdownlogcopier;

import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleContext;

public class ShutdownLogCopierActivator extends AbstractLogCopierActivator {

    private static final Logger sLog =
            Logger.getLogger(ShutdownLogCopierActivator.class);

    private static final int LOG_COUNT = 2;
    private static final String LOG_SUFFIX = ".shutdown";

    @Override
    public void start(BundleContext aContext) {
        sLog.debug("Starting log copier");
        copyLogs();
    }

    public int getLogCopyCount() {
        return LOG_COUNT;
    }

    public String getFileNameSuffix() {
        return LOG_SUFFIX;
    }

    @Override
    public void stop(BundleContext aContext) {

    }
}
