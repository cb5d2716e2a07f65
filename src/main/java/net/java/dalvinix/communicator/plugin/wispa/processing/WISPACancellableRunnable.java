package net.java.dalvinix.communicator.plugin.wispa.processing;

import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.util.Logger;

/**
 * A piece of WISPA work scheduled on the threading service to run later; it
 * does nothing if it was cancelled before it ran. An exception it throws is
 * logged.
 */
public class WISPACancellableRunnable
    extends CancellableRunnable
{
    private static final Logger sLog = Logger.getLogger(WISPACancellableRunnable.class);

    private final Runnable mWork;

    /**
     * @param work the work to run
     */
    public WISPACancellableRunnable(Runnable work)
    {
        mWork = work;
    }

    @Override
    public void run()
    {
        if (isCancelled())
        {
            return;
        }

        try
        {
            mWork.run();
        }
        catch (RuntimeException e)
        {
            sLog.error("Scheduled WISPA work failed", e);
        }
    }
}
