package net.java.dalvinix.communicator.msw.impl.cpustatslogger;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.NumberFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Log the user's and process's CPU usage periodically at a given interval while
 * there are call(s) in progress.
 * <p>
 * If an excessively high total CPU usage value is recorded, a warning is
 * logged and thread info is logged as well.
 * </p>
 */
public class CPUStatsLogger implements CallListener
{
    private static final Logger sLog =
            Logger.getLogger(CPUStatsLogger.class);

    /**
     * Single threaded executor that runs the periodic CPU stats logging.
     */
    private final ScheduledExecutorService scheduledThreadPool =
            Executors.newScheduledThreadPool(1);

    /**
     * The cast to the com.sun.management interface exposes the CPU load methods.
     */
    private OperatingSystemMXBean osBean =
            (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();

    private ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

    /**
     * Keeps track of how many calls are in progress so that this probe
     * is only running whilst there are calls being made.
     */
    private int numberOfCalls = 0;

    /**
     * Allows the future to log CPU stats to be cancelled when the (last) call
     * is completed.
     */
    private ScheduledFuture<?> scheduledLogFuture;

    /**
     * Log the periodic CPU stats.
     */
    private final Runnable logCpuStats = () ->
    {
        //Force memory stats logging on every CPU log while there is at least
        // one call in progress.
        sLog.logMemoryStats(Level.FINE);

        // The load is a fraction from 0.0 to 1.0; the percent format multiplies by 100, so 0.12345
        // prints as "12.35%".
        NumberFormat formatter = NumberFormat.getPercentInstance();
        formatter.setMaximumFractionDigits(2);

        sLog.debug("CPU usage: User: " +
                formatter.format(osBean.getSystemCpuLoad()) + " Process: " +
                formatter.format(osBean.getProcessCpuLoad()));

        //If the CPU usage is higher than 50%, then get and log some thread info
        //as well.
        if (osBean.getSystemCpuLoad() > 0.5)
            {
            // The system load is read again here, so the value tested can differ from the one just
            // logged. A negative reading means the value is unavailable and never passes the test.
            sLog.warn("CPU usage above 50%");
            StringBuilder threadInfo = new StringBuilder();

            for ( ThreadInfo thread :
                    threadBean.getThreadInfo(threadBean.getAllThreadIds()) ) {
                //Get the thread info (as a string) so that any new lines can be
                //removed to make it more readable in the log file.
                String threadIdInfo =
                        thread.toString().replace("\n", " ").replace("\r", " ");
                //Get the CPU times for this thread so they can be added.
                long threadID = thread.getThreadId();
                // CPU times are in nanoseconds; -1 means the thread has ended or CPU time
                // measurement is disabled.
                threadInfo.append(threadIdInfo).
                        append(" /// CPU total time: ").
                        append(threadBean.getThreadCpuTime(threadID)).
                        append("ns /// CPU user time: ").
                        append(threadBean.getThreadUserTime(threadID)).
                        append("ns\n");
            }

            sLog.debug("Thread info for all the current threads: \n"
                    + threadInfo);

        }

    };

    /**
     * What to do when an incoming call is received for monitoring purposes.
     * @param callEvent the incoming call event.
     */
    @Override
    synchronized public void incomingCallReceived(CallEvent callEvent)
    {
        newCall();
    }

    /**
     * What to do when an outgoing call is made for monitoring purposes.
     * @param callEvent the outgoing call event.
     */
    @Override
    synchronized public void outgoingCallCreated(CallEvent callEvent)
    {
        newCall();
    }

    /**
     * Increment the number of current calls and if appropriate kick off the log
     * thread.
     */
    synchronized private void newCall()
    {
        // The post-increment tests the count before adding, so only the call taking it from 0 to 1
        // starts the task; later calls only raise the count.
        if (numberOfCalls++ == 0)
        {
            // The task runs at once (initial delay 0), then every 10 seconds until the last call
            // ends.
            scheduledLogFuture = scheduledThreadPool.scheduleAtFixedRate(
                    logCpuStats, 0, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * What to do when a call ends: decrement the number of current calls and
     * stop the logging once the last call has ended.
     * @param callEvent the call event.
     */
    @Override
    synchronized public void callEnded(CallEvent callEvent)
    {
        // The pre-decrement tests the count after subtracting, so only the end of the last call
        // stops the logging.
        if (--numberOfCalls == 0)

        {
            // cancel(true) also interrupts a run already in progress. The executor thread itself
            // stays alive, ready for the next first call.
            if (scheduledLogFuture != null)
                scheduledLogFuture.cancel(true);
            else
                sLog.error("scheduledFuture for logging CPU stats was null " +
                        "so can't cancel it.");
        }
    }
}
