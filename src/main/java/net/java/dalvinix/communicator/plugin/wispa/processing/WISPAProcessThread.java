package net.java.dalvinix.communicator.plugin.wispa.processing;

import net.java.dalvinix.communicator.util.Logger;

/**
 * A piece of WISPA work (handling a request from the front end, or sending it
 * a message) run on the threading service. An exception it throws is logged,
 * so one failed message does not stop the others.
 */
public class WISPAProcessThread
    implements Runnable
{
    private static final Logger sLog = Logger.getLogger(WISPAProcessThread.class);

    private final Runnable mWork;

    /**
     * @param work the work to run
     */
    public WISPAProcessThread(Runnable work)
    {
        mWork = work;
    }

    @Override
    public void run()
    {
        try
        {
            mWork.run();
        }
        catch (RuntimeException e)
        {
            sLog.error("WISPA work failed", e);
        }
    }
}
