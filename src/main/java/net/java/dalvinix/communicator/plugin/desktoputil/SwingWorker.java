package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.SwingUtilities;

/**
 * Does work on its own thread: {@link #construct()} runs on that thread, then
 * {@link #finished()} runs on the Swing thread.
 */
public abstract class SwingWorker
{
    private final Thread mThread;

    private volatile Object mValue;

    public SwingWorker()
    {
        mThread = new Thread(() -> {
            try
            {
                mValue = construct();
            }
            finally
            {
                SwingUtilities.invokeLater(this::finished);
            }
        }, getClass().getSimpleName());
    }

    /**
     * The work, run on the worker's thread.
     *
     * @return the result of the work
     */
    public abstract Object construct();

    /**
     * Run on the Swing thread once the work is done. Does nothing by default.
     */
    public void finished()
    {
    }

    /**
     * Starts the work.
     */
    public void start()
    {
        mThread.start();
    }

    /**
     * Interrupts the worker's thread.
     */
    public void interrupt()
    {
        mThread.interrupt();
    }

    /**
     * Waits for the work to end.
     *
     * @return the result of the work, or null if the wait was interrupted
     */
    public Object get()
    {
        try
        {
            mThread.join();
            return mValue;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
