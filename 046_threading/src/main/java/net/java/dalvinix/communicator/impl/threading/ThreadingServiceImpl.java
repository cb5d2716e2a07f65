/*
 * Runs named work on a pool of ten daemon threads, and runs delayed work through a single-threaded
 * ScheduledThreadPoolExecutor that hands each due task to the pool or to the Swing event thread.
 * Every scheduled task is tracked in mScheduledTasks with its future. Each schedule call first
 * checks whether a tracked task is more than a second overdue; if one is, it replaces the
 * scheduled executor and moves still-queued tasks to the new one. Completed entries are pruned
 * whenever a scheduled wrapper fires. After stop, submit and schedule log an error and return, and
 * the Callable form of submit returns null.
 */
package net.java.dalvinix.communicator.impl.threading;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;

public class ThreadingServiceImpl
    implements ThreadingService, ThreadFactory
{
    private static final Logger sLog = Logger.getLogger(ThreadingServiceImpl.class);
    /**
     * Fixed pool size; the pool creates its threads through newThread as tasks arrive.
     */
    private static final int NB_THREADS = 10;
    /**
     * Incremented once per created thread, so names are unique: the first is
     * ThreadingServiceImpl-pool-0, the next ends in -1.
     */
    private final AtomicInteger mThreadCount = new AtomicInteger();
    private final ExecutorService mThreadPool;
    /**
     * Not final because repairScheduledExecutor swaps it; schedule, the repair and
     * getScheduledTasksInfo all reach it while holding the mScheduledTasks lock.
     */
    private ScheduledThreadPoolExecutor mScheduledExecutor;

    /**
     * Guarded by its own monitor. Entries are added by schedule, removed once their future is
     * done, and given new futures during a repair.
     */
    private final Set<ScheduledTask> mScheduledTasks =
        new HashSet<ScheduledTask>();

    /** For analytics */
    private int numScheduledExecutorRepairs = 0;
    /**
     * Starts at construction time, so the first repair reports the interval since the service was
     * created.
     */
    private long timeOfLastScheduledExecutorRepair = System.currentTimeMillis();

    /**
     * Read and written only under the instance lock, in submit, stop and the public schedule
     * methods.
     */
    private boolean mStopped;

    public ThreadingServiceImpl()
    {
        sLog.info("Creating ThreadingServiceImpl");
        mThreadPool = Executors.newFixedThreadPool(NB_THREADS, this);
        // One core thread, so scheduled tasks fire one at a time and a task that blocks this
        // thread delays every later one.
        mScheduledExecutor = new ScheduledThreadPoolExecutor(1);
        mStopped = false;
    }

    @Override
    public Thread newThread(Runnable r)
    {
        int threadCount = mThreadCount.getAndIncrement();
        String name = "ThreadingServiceImpl-pool-" + threadCount;
        Thread thread = new Thread(r, name);
        // Daemon threads, so pending pool work does not keep the JVM alive.
        thread.setDaemon(true);
        sLog.info("Created new thread with name " + name + ", id " + thread.getId());
        return thread;
    }

    @Override
    public synchronized <T> Future<T> submit(final String name, final Callable<T> callable)
    {
        if (mStopped)
        {
            sLog.error("Callable called after stop '" + name + "' " + callable);
            return null;
        }
        sLog.debug("Submit callable '" + name + "' " + callable);
        // The Callable is not wrapped, so its exceptions reach the caller through the returned
        // Future instead of the log.
        return mThreadPool.submit(callable);
    }

    @Override
    public synchronized void submit(final String name, final Runnable runnable)
    {
        if (mStopped)
        {
            sLog.error("Runnable called after stop " + runnable);
            return;
        }
        sLog.debug("Submit runnable '" + name + "' " + runnable);
        // The wrapper logs any Exception together with the task name; Errors are not caught.
        mThreadPool.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    runnable.run();
                }
                catch (Exception e)
                {
                    sLog.error("Exception from runnable " + name, e);
                }
            }
        });
    }

    @Override
    public synchronized void schedule(String name, CancellableRunnable runnable, long delay)
    {
        schedule(name, runnable, delay, false);
    }

    @Override
    public synchronized void scheduleOnEDT(String name, CancellableRunnable runnable, long delay) {
        schedule(name, runnable, delay, true);
    }

    /**
     * Callers hold the instance lock, so the stopped check and any repair are serialised with stop
     * and other schedule calls. Because the stopped check comes first, a null runnable after stop
     * returns quietly instead of throwing.
     */
    private void schedule(final String name, final CancellableRunnable runnable, long delay, final boolean runOnEdt)
    {
        if (mStopped)
        {
            sLog.error("Schedule called after stop '" + name + "' " + runnable);
            return;
        }
        if (runnable == null)
        {
            sLog.error("Runnable for name '" + name + "' was null");
            throw new NullPointerException("runnable is null " + name);
        }
        // The check runs only here, so a stuck executor is noticed only when new work is
        // scheduled.
        if (isScheduledExecutorInBadState()) {
            sLog.error("Scheduled Executor is in a bad state - attempt to repair it");
            repairScheduledExecutor();
        }
        sLog.debug("schedule '" + name + "' " + runnable + " after " + delay +
                    "ms on EDT? " + runOnEdt);
        synchronized (mScheduledTasks)
        {
            // Runs on the scheduler thread and only hands work off, so slow tasks occupy the pool
            // or the EDT rather than the single scheduler thread. Cancellation is read when the
            // task fires, so cancelling before the delay ends suppresses the run.
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        boolean cancelled = runnable.isCancelled();
                        sLog.debug("Scheduled task pop '" + name + "' " + runnable +
                                   ", isCancelled? " + cancelled +
                                   ", onEDT? " + runOnEdt);
                        if (!cancelled)
                        {
                            if (runOnEdt) {
                                SwingUtilities.invokeLater(runnable);
                            } else {
                                // Going through submit means the task is dropped with an error if
                                // stop has run by now, and its exceptions are logged under the
                                // TSI-timer- name.
                                submit("TSI-timer-" + name, (Runnable) runnable);
                            }
                        }
                        // This wrapper's own future is still running at this point, so its entry
                        // is not done yet and is removed by a later wrapper.
                        stopTrackingCompletedScheduledTasks();
                    }
                    catch (Exception e)
                    {
                        sLog.error("Error running " + name, e);
                    }
                }
            };
            // Scheduling and tracking happen under one lock, so a repair cannot swap the executor
            // between the two steps.
            ScheduledFuture<?> future = mScheduledExecutor.schedule(r, delay, TimeUnit.MILLISECONDS);
            mScheduledTasks.add(new ScheduledTask(name, r, future));
        }
    }

    private boolean isScheduledExecutorInBadState() {
        // The executor is considered stuck if any tracked task is more than
        // a second overdue and still hasn't run.
        boolean badState = false;
        synchronized(mScheduledTasks) {
            for (ScheduledTask task : mScheduledTasks) {
                // getDelay turns negative once the trigger time passes. For example, a 500 ms task
                // still not done 1600 ms after scheduling has a delay of -1100 and trips this
                // check.
                if (!task.future.isDone() && task.future.getDelay(MILLISECONDS) < -1000) {
                    sLog.error("Scheduled task " + task + " should have been run but hasn't");
                    badState = true;
                }
            }
        }
        return badState;
    }

    private void repairScheduledExecutor() {
        String info = getScheduledTasksInfo();
        sLog.info("Current state of Scheduled tasks:\n" + info);
        raiseRepairScheduledExecutorAnalytic();
        synchronized (mScheduledTasks) {
            ScheduledThreadPoolExecutor oldExecutor = mScheduledExecutor;
            // The new executor is installed before the loop, so every rescheduled task lands on
            // it.
            mScheduledExecutor = new ScheduledThreadPoolExecutor(1);
            sLog.info("Replaced " + oldExecutor + " with " + mScheduledExecutor);

            for (ScheduledTask task : mScheduledTasks) {
                if (task.future.isDone()) {
                    sLog.info("Skip " + task + " which is done");
                    continue;
                }

                // The future is the element queued in the executor, hence the cast. remove
                // succeeds only while the task is still queued; false means the old thread has
                // already taken it.
                if (!oldExecutor.remove((Runnable) task.future)) {
                    sLog.info("Skip " + task + " which is already running");
                    continue;
                }

                // Overdue tasks get a negative delay here, which ScheduledThreadPoolExecutor
                // treats as a request to run at once.
                long delay = task.future.getDelay(MILLISECONDS);
                sLog.info("Re-schedule " + task + " with delay " + delay + "ms");
                // The same ScheduledTask entry is kept with its new future, so the set still holds
                // one entry per task.
                task.future = mScheduledExecutor.schedule(task.runnable, delay, MILLISECONDS);
            }

            // Interrupts any task still running on the old thread; tasks skipped as running keep
            // their old futures.
            oldExecutor.shutdownNow();
        }
    }

    /**
     * When no analytics service is found, the counter and timestamp stay unchanged, so the next
     * reported interval also covers the unreported repair.
     */
    private void raiseRepairScheduledExecutorAnalytic() {
        AnalyticsService analyticsService = ThreadingActivator.getAnalyticsService();
        if (analyticsService == null) {
            sLog.warn("Can't raise analytic, no analytics service yet");
            return;
        }

        long msSinceLastHit;
        numScheduledExecutorRepairs++;
        long previousScheduledExecutorRepair = timeOfLastScheduledExecutorRepair;
        timeOfLastScheduledExecutorRepair = System.currentTimeMillis();
        // For example, repairs 60000 ms and 90000 ms after creation report 60000 and then 30000.
        msSinceLastHit = timeOfLastScheduledExecutorRepair - previousScheduledExecutorRepair;

        sLog.info("Raising analytic. numScheduledExecutorRepairs " + numScheduledExecutorRepairs +
                  ", msSinceLastHit " + msSinceLastHit);
        ThreadingActivator.getAnalyticsService().onEvent(AnalyticsEventType.SCHEDULED_EXECUTOR_BAD_STATE,
                 "Event count", String.valueOf(numScheduledExecutorRepairs),
                 "ms since last hit", String.valueOf(msSinceLastHit));
    }

    /**
     * Called by every firing wrapper; it removes done entries, including ones that were already
     * done when they were skipped during a repair.
     */
    private void stopTrackingCompletedScheduledTasks() {
        synchronized(mScheduledTasks) {
            Iterator<ScheduledTask> it = mScheduledTasks.iterator();
            while (it.hasNext()) {
                ScheduledTask task = it.next();
                if (task.future.isDone()) {
                    sLog.debug("Removing 'done' task " + task);
                    it.remove();
                }
            }
        }
    }

    /**
     * Also logged before each repair. Entries whose future is done are listed without a remaining
     * time; they are waiting to be pruned.
     */
    public String getScheduledTasksInfo() {
        sLog.info("Getting scheduled tasks info");
        StringBuilder stringBuilder = new StringBuilder();
        synchronized(mScheduledTasks) {
            stringBuilder.append("ScheduledExecutor: " + mScheduledExecutor.toString() + "\n");
            stringBuilder.append("Scheduled tasks that haven't run:\n");
            for (ScheduledTask task : mScheduledTasks) {
                stringBuilder.append("  Scheduled future " + task +
                        (task.future.isDone() ? "" : " has " + task.future.getDelay(MILLISECONDS) + "ms left") +
                        "\n");
            }
            stringBuilder.append("Scheduled Executor's queue:\n");
            // The executor's queue holds the futures of tasks that have not fired yet.
            for (Runnable r : mScheduledExecutor.getQueue()) {
                stringBuilder.append("  Runnable: " + r + "\n");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * shutdown lets queued pool work and already-scheduled delayed tasks finish but rejects new
     * submissions. A delayed task that fires after this reaches submit, which sees mStopped, logs
     * and drops it.
     */
    public synchronized void stop()
    {
        sLog.info("Stop");
        mThreadPool.shutdown();
        mScheduledExecutor.shutdown();
        mStopped = true;
    }

    /**
     * runnable is the wrapper built in schedule, not the caller's runnable, so a rescheduled task
     * keeps its cancellation check and hand-off. future is mutable because a repair replaces it.
     */
    private static class ScheduledTask {
        final String name;
        final Runnable runnable;
        ScheduledFuture<?> future;

        ScheduledTask(String name, Runnable runnable, ScheduledFuture<?> future) {
            this.name = name;
            this.runnable = runnable;
            this.future = future;
        }

        @Override
        public String toString() {
            return name + "/Runnable: " + runnable + "/ScheduledFuture: " + future;
        }
    }
}
