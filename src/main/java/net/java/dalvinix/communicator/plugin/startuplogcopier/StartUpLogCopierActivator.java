package net.java.dalvinix.communicator.plugin.startuplogcopier;

import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.plugin.shutdownlogcopier.AbstractLogCopierActivator;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleContext;

/**
 * Bundle Activator for the start up logs copier
 */
public class StartUpLogCopierActivator extends AbstractLogCopierActivator
{
    /**
     * Logger
     */
    private static final Logger sLog =
        Logger.getLogger(StartUpLogCopierActivator.class);

    /**
     * The number of milliseconds used to determine how long to wait
     * before copying the start up logs.
     */
    private static final int COPY_DELAY = 30000;

    /**
     * The number of start up logs to keep.
     */
    private static final int LOG_COUNT = 2;

    /**
     * The suffix of the start up log file name.
     */
    private static final String LOG_SUFFIX = ".startup";

    /**
     * Timer to delay start up log copying
     */
    private final Timer mTimer = new Timer("Start up copier", true);


    /**
     * Start the bundle
     */
    @Override
    public void start(BundleContext bundleContext)
    {
        sLog.debug("Starting log copier");

        // Runs copyLogs once, COPY_DELAY (30000 ms, 30 s) after start.
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                copyLogs();
                // Cancelling after the single copy ends the timer's thread. The copy never
                // repeats, and a cancelled Timer cannot take another schedule call.
                mTimer.cancel();
            }
        }, COPY_DELAY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLogCopyCount()
    {
        return LOG_COUNT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileNameSuffix()
    {
        return LOG_SUFFIX;
    }

    public void stop(BundleContext bundleContext)
    {
        // Stopping within 30 seconds of start drops the pending copy, so no start up logs are
        // copied for that run.
        mTimer.cancel();
    }
}
