/*
 * Watches a monitored thread for hangs and, separately, logs threads that use most of a CPU. Each
 * check cycle waits mHangDelay, then arms a second mHangDelay timer and posts a task through
 * runUsingWorkerThread that cancels the timer and starts the next cycle. If the timer fires first,
 * a full thread dump is logged, a hang event is sent with the monitored thread's stack, and a task
 * is posted to the monitored thread that reports recovery when it finally runs. Subclasses decide
 * how tasks reach the monitored and the worker thread. The first instance also starts a sampling
 * thread that compares every thread's CPU time every five seconds.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Class to detect when the UI has hung and respond to the problem. It keeps track of events
 * being processed by the UI and sends a thread dump to the logs as soon as they are detected
 * to take too long.
 */
public abstract class UIHangDetector
{
    private static final Logger sLog = Logger.getLogger(UIHangDetector.class);
    /**
     * Configuration key for the hang delay in milliseconds; 5000 is used when it is not set.
     */
    private static final String PROPERTY_HANG_DELAY = "plugin.errorreport.HANG_DELAY_MS";

    // Executor to schedule tasks that will take affect after a certain delay. In practise, only
    // one task can run at once because multiple tasks delayed by the same amount of time must
    // execute sequentially.
    private final ScheduledExecutorService mHangDetectionScheduler =
            Executors.newSingleThreadScheduledExecutor();

    // Delay to wait before declaring UI to be unresponsive. This delay is used twice: once to
    // print out the thread dump and again to record how long the hang lasted. This means 
    // effectively the worst case will be 2 * mHangDelay
    private final long mHangDelay;

    // The thread being monitored for hangs.
    private Thread mThread;
    private final ThreadDumpService mThreadDumper;

    /**
     * Label used in log lines and in the stack field name of the hang event.
     */
    private final String mType;
    private final AnalyticsEventType mHangEvent;
    private final AnalyticsEventType mRecoverEvent;

    /**
     * Supplies per-thread CPU and user times, in nanoseconds, for busy detection.
     */
    private final ThreadMXBean threadBean = ManagementFactory
            .getThreadMXBean();

    /**
     * Percent of one CPU over a sample interval above which a thread is logged as busy.
     */
    private static final int BUSY_THREAD_THRESHOLD = 90;
    private static final int BUSY_THREAD_SAMPLE_RATE = 5000;
    /**
     * Static, so the sampling thread is started by the first instance only, not once per detector.
     */
    private static boolean sBusyThreadStarted = false;

    public UIHangDetector(String type, AnalyticsEventType hangEvent, AnalyticsEventType recoverEvent,
                          ThreadDumpService threadDumper)
    {
        mThreadDumper = threadDumper;
        mType = type;
        mHangEvent = hangEvent;
        mRecoverEvent = recoverEvent;
        // Read before detection starts, since both timers use it.
        mHangDelay = ErrorReportActivator.getConfigurationService().global()
                .getLong(PROPERTY_HANG_DELAY, 5000L);

        // Run a Runnable on the monitored thread in order to get hold of a reference to that thread
        runOnThread(new Runnable()
        {
            @Override
            public void run()
            {
                // mThread is set only when the monitored thread runs this task, so it can be null
                // until then.
                mThread = Thread.currentThread();
            }
        });

        startBusyThreadDetection();
        startUIHangDetection();
    }

    protected abstract void runOnThread(Runnable r);
    protected abstract void runUsingWorkerThread(Runnable r);

    private void startUIHangDetection()
    {
        // Schedules a single run; the cycle repeats only because the worker task calls this method
        // again.
        mHangDetectionScheduler.schedule(createTimeBomb(), mHangDelay, TimeUnit.MILLISECONDS);
    }

    private Runnable createTimeBomb()
    {
        // Runs only when the second timer was not cancelled in time, meaning the worker task did
        // not run within mHangDelay.
        final Runnable logThreadDump = new Runnable()
        {
            @Override
            public void run()
            {
                sLog.warn("********* DETECTED " + mType + " HANG *********");
                sLog.warn(mThreadDumper.getThreads());

                // Record the start of the hang
                final long startTime = System.currentTimeMillis();

                StringBuilder stack = new StringBuilder();
                // Only the monitored thread's stack goes into the event; the full dump goes only
                // to the log.
                for (StackTraceElement ste : mThread.getStackTrace())
                {
                    stack.append(ste.toString());
                    stack.append("\n");
                }
                ErrorReportActivator.getAnalyticsService().onEvent(mHangEvent, "start time",
                        String.valueOf(startTime), mType + " stack", stack.toString());

                // Monitor for recovery.
                runOnThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sLog.warn(mType + " recovered");
                        // Measured from when the hang was detected, not from when it began; e.g.
                        // detected at 10000 ms and run at 17500 ms gives 7500.
                        long length = System.currentTimeMillis() - startTime;
                        ErrorReportActivator.getAnalyticsService().onEvent(mRecoverEvent, "start time",
                                String.valueOf(startTime), "l", String.valueOf(length));
                    }
                });
            }
        };

        return new Runnable()
        {
            @Override
            public void run()
            {
                // With a 5000 ms delay: the cycle starts at 0, this runs at 5000 and arms the dump
                // for 10000; the dump is logged only if the worker task has not run by then.
                final ScheduledFuture<?> boomHandle = mHangDetectionScheduler.schedule(logThreadDump,
                        mHangDelay, TimeUnit.MILLISECONDS);
                runUsingWorkerThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // We respawned, terminate the bomb, restart detection
                        boomHandle.cancel(false);
                        // cancel(false) does not interrupt a dump already running, and a new cycle
                        // starts either way once this task runs.
                        startUIHangDetection();
                    }
                });
            }
        };
    }

    private void startBusyThreadDetection()
    {
        if (sBusyThreadStarted)
        {
            return;
        }
        sBusyThreadStarted = true;
        new Thread("BusyThreadDetectionThread")
        {
            @Override
            public void run()
            {
                // Null on the first pass, so the first sample only records times and nothing is
                // compared.
                HashMap<Thread, Long> lastThreadTimes = null;
                long lastThreadTimesTimestamp = 0;
                sLog.debug("Start UI busy detection");
                while (true)
                {
                    HashMap<Thread, Long> newThreadTimes = new HashMap<>();
                    Map<Thread, StackTraceElement[]> threadMap = Thread
                            .getAllStackTraces();
                    Set<Thread> allThreads = threadMap.keySet();
                    for (Thread thread : allThreads)
                    {

                        long id = thread.getId();
                        // Keyed by Thread object, so a thread is compared only with its own
                        // earlier sample.
                        newThreadTimes.put(thread,
                                Long.valueOf(threadBean.getThreadCpuTime(id)));
                    }
                    long timeNow = System.currentTimeMillis();
                    if (lastThreadTimes != null)
                    {
                        for (Thread thread : allThreads)
                        {
                            // Threads that appeared since the previous sample have no earlier time
                            // and are skipped.
                            if (!lastThreadTimes.containsKey(thread))
                            {
                                continue;
                            }
                            long oldTime = lastThreadTimes.get(thread).longValue();
                            long newTime = newThreadTimes.get(thread).longValue();

                            // Nanoseconds over milliseconds times 10000 gives percent of one CPU;
                            // e.g. 4,600,000,000 ns over 5000 ms gives 4.6e9 / 5e7 = 92, above the
                            // 90 threshold. Integer division truncates toward zero.
                            long percent = (newTime - oldTime)
                                    / (10000L * (timeNow - lastThreadTimesTimestamp));
                            if (percent > BUSY_THREAD_THRESHOLD)
                            {
                                StringBuffer threadString = new StringBuffer();
                                long id = thread.getId();
                                threadString.append("Thread CPU usage ").append(percent).append("% :")
                                        .append(thread.getName())
                                        .append(", id: ").append(id).append("\tpriority: ")
                                        .append(thread.getPriority()).append("\t cpuTime: ")
                                        .append(newTime).append(" (of which ")
                                        .append((newTime - oldTime) / 1000000L)
                                        .append("ms was in the past ")
                                        .append(BUSY_THREAD_SAMPLE_RATE).append("ms )")
                                        .append("\t userTime: ")
                                        .append(threadBean.getThreadUserTime(id));

                                sLog.warn(threadString.toString());
                                // Prints the stack captured in the same getAllStackTraces snapshot
                                // as this sample, not a fresh one.
                                StackTraceElement[] stack = threadMap.get(thread);
                                StringBuffer stackString = new StringBuffer();
                                stackString.append("Stack:\n");
                                for (StackTraceElement stackTraceElement : stack)
                                {
                                    stackString.append(stackTraceElement.toString());
                                    stackString.append("\n");
                                }
                                sLog.warn(stackString.toString());
                            }

                        }
                    }
                    // This snapshot and its time become the baseline for the next comparison.
                    lastThreadTimes = newThreadTimes;
                    lastThreadTimesTimestamp = timeNow;
                    try
                    {
                        // The actual interval can be longer than the sleep, which is why the
                        // elapsed wall time, not this constant, is used in the percentage.
                        Thread.sleep(BUSY_THREAD_SAMPLE_RATE);
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        }.start();
    }
}
