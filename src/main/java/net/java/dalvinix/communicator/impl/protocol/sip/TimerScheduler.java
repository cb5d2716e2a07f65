package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs tasks later on one daemon timer, made on first use and dropped on cancel.
 */
public class TimerScheduler
{
    private Timer timer;

    private synchronized Timer getTimer()
    {
        if (timer == null)
            timer = new Timer("SIP timer", true);
        return timer;
    }

    /**
     * @param task the task
     * @param delay the delay in milliseconds
     */
    public synchronized void schedule(TimerTask task, long delay)
    {
        getTimer().schedule(task, delay);
    }

    /**
     * Cancels every task.
     */
    public synchronized void cancel()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }
}
