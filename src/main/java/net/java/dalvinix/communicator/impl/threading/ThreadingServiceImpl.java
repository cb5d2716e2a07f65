/*
 * Runs background work for the application on a ten-thread daemon pool, on a single-thread
 * executor kept for overdue tasks, or on the Swing event thread, and times delayed and fixed-rate
 * work with a one-thread scheduled executor. Each scheduled task is wrapped so that the timer
 * thread only checks cancellation and hands the real work to the pool or the event thread, and
 * each wrapper is tracked in mScheduledTasks with its future, period and sleep policy. Every
 * schedule call first checks that set for a task more than a second past its trigger time; if one
 * is found, it replaces the scheduled executor, re-schedules the pending tasks and runs the
 * overdue ones once. Public methods synchronize on the instance, and the task set has its own
 * lock, taken inside that one. After stop, submit and schedule calls log an error and run nothing.
 */
package net.java.dalvinix.communicator.impl.threading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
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
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.threading.ThreadingService.RunAfterSleep;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.util.CustomAnnotations;

/**
 * An implementation of {@link ThreadingService} that can execute
 * periodic command and supports runnables and callables.
 *
 */
public class ThreadingServiceImpl
    implements ThreadingService,
               ThreadFactory,
               StateDumper
{
    /**
     * Logger.
     */
    private static final Logger sLog = Logger.getLogger(ThreadingServiceImpl.class);

    /**
     * Size of the thread pool.
     */
    private static final int NB_THREADS = 10;

    /**
     * Our thread count.
     */
    private final AtomicInteger mThreadCount = new AtomicInteger();

    /**
     * The executor service we use as a thread pool.
     */
    private final ExecutorService mThreadPool;
    /**
     * Single-thread executor for work from tasks found overdue during a repair, so that a backlog
     * runs one task at a time and does not take up the ten main pool threads.
     */
    private final ExecutorService mThreadPoolForOverdueTasks;

    /**
     * The executor service we use as a scheduler.
     */
    private ScheduledThreadPoolExecutor mScheduledExecutor;

    /**
     * Tasks that have been submitted for scheduled execution. We track them so that if the
     * scheduled executor gets into a bad state we can recover.
     */
    private final Set<ScheduledTask> mScheduledTasks = new HashSet<>();

    /**
     * Number of repairs reported to analytics; it only goes up when an analytics service is
     * available.
     */
    private int numScheduledExecutorRepairs = 0; // For analytics
    /**
     * Starts at construction time, so the first reported gap is measured from when the service was
     * created.
     */
    private long timeOfLastScheduledExecutorRepair = System.currentTimeMillis(); // For timing analytics

    /**
     * Indicates whether we have been stopped.
     */
    private boolean mStopped;

    /**
     * Only the main pool uses this object as its thread factory; the overdue and scheduled
     * executors use the library's default factory.
     */
    public ThreadingServiceImpl()
    {
        sLog.info("Creating ThreadingServiceImpl");
        mThreadPool = Executors.newFixedThreadPool(NB_THREADS, this);
        mThreadPoolForOverdueTasks = Executors.newSingleThreadExecutor();
        mScheduledExecutor = new ScheduledThreadPoolExecutor(1);
        mStopped = false;
    }

    @Override
    public Thread newThread(@CustomAnnotations.NotNull Runnable r)
    {
        // getAndIncrement starts at zero, so the pool threads are named pool-0, pool-1 and so on,
        // in creation order.
        int threadCount = mThreadCount.getAndIncrement();
        String name = "ThreadingServiceImpl-pool-" + threadCount;
        Thread thread = new Thread(r, name);
        thread.setDaemon(true); // Pool threads don't keep the JVM alive
        sLog.info("Created new thread with name " + name +
                  ", id " + thread.getId());
        return thread;
    }

    /**
     * Returns null instead of a Future once stop has run, so callers must allow for a null result.
     */
    public synchronized <T> Future<T> submit(String name, Callable<T> callable)
    {
        if (mStopped)
        {
            sLog.error("Callable called after stop '" + name + "' " + callable);
            return null;
        }
        sLog.debug("Submit callable '" + name + "' " + callable);
        return mThreadPool.submit(callable);
    }

    public synchronized void submit(String name, Runnable runnable)
    {
        submit(name, runnable, Overdue.NO);
    }

    /**
     * The overdue flag picks the executor: YES sends the work to the single overdue thread, NO
     * sends it to the main pool.
     */
    private synchronized void submit(final String name, final Runnable runnable, final Overdue overdue)
    {
        if (mStopped)
        {
            sLog.error("Runnable called after stop " + runnable);
            return;
        }
        sLog.debug("Submit " +
                   ((overdue == Overdue.YES) ? "overdue " : "") +
                   "runnable '" + name + "' " + runnable);
        ExecutorService executorService = (overdue == Overdue.YES)
                ? mThreadPoolForOverdueTasks
                : mThreadPool;
        // The returned Future is discarded, so the wrapper catches and logs any Exception here;
        // otherwise the executor would store it in the unused Future and nothing would be logged.
        executorService.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    sLog.debug("Running " +
                               ((overdue == Overdue.YES) ? "overdue " : "") +
                               "runnable '" + name + "' " + runnable);
                    runnable.run();
                    sLog.debug("Done running " +
                               ((overdue == Overdue.YES) ? "overdue " : "") +
                               "runnable '" + name + "' " + runnable);
                }
                catch (Exception e)
                {
                    sLog.error("Exception from runnable " + name, e);
                }
            }
        });
    }

    /**
     * These public overloads all delegate to the private schedule method. A period of 0 means run
     * once, and the default sleep policy is YES, which keeps the task across an executor repair.
     */
    public synchronized void schedule(String name, CancellableRunnable runnable, long delay)
    {
        schedule(name, runnable, delay, 0, RunOnEdt.NO, RunAfterSleep.YES);
    }

    public synchronized void schedule(String name, CancellableRunnable runnable, long delay, RunAfterSleep runAfterSleep)
    {
        schedule(name, runnable, delay, 0, RunOnEdt.NO, runAfterSleep);
    }

    public synchronized void scheduleOnEDT(String name, CancellableRunnable runnable, long delay)
    {
        schedule(name, runnable, delay, 0, RunOnEdt.YES, RunAfterSleep.YES);
    }

    public synchronized void scheduleAtFixedRate(String name,
                                                 CancellableRunnable runnable,
                                                 long delay,
                                                 long period)
    {
        schedule(name, runnable, delay, period, RunOnEdt.NO, RunAfterSleep.YES);
    }

    public synchronized void scheduleAtFixedRateOnEDT(String name,
                                                      CancellableRunnable runnable,
                                                      long delay,
                                                      long period)
    {
        schedule(name, runnable, delay, period, RunOnEdt.YES, RunAfterSleep.YES);
    }

    /**
     * Delay and period are in milliseconds. Only a period above zero makes the task repeat at a
     * fixed rate, so a negative period also gives a one-shot task. The caller must hold the
     * instance lock.
     */
    private void schedule(final String name,
                          final CancellableRunnable runnable,
                          long delay,
                          final long period,
                          final RunOnEdt runOnEdt,
                          RunAfterSleep runAfterSleep)
    {
        if (mStopped)
        {
            sLog.error("Schedule called after stop '" + name + "' " + runnable);
            return;
        }

        // The stop check comes first, so a null runnable after stop is only logged and does not
        // throw.
        if (runnable == null)
        {
            sLog.error("Runnable for name '" + name + "' was null");
            throw new NullPointerException("runnable is null " + name);
        }

        // The check runs before the new task is added, so after a repair the task goes onto the
        // replacement executor and not the old one.
        if (isScheduledExecutorInBadState())
        {
            sLog.error("Scheduled Executor is in a bad state - attempt to repair it");
            repairScheduledExecutor();
        }

        sLog.debug("schedule '" + name + "' " + runnable + " after " + delay + "ms repeat period " + period + " on EDT? " + runOnEdt);
        synchronized(mScheduledTasks) // Prevent simultaneous access by multiple timers
        {
            // The wrapper runs on the timer thread and only dispatches, so slow work in the
            // runnable cannot delay the other scheduled tasks.
            ThreadingServiceTask r = new ThreadingServiceTask()
            {
                @Override
                public void run()
                {
                    running = true;
                    try
                    {
                        // A cancelled task is never dispatched. Its tracked futures are cancelled
                        // instead, which is what stops a fixed-rate task from firing again.
                        boolean cancelled = runnable.isCancelled(); // Get this before we start running
                        sLog.debug("Scheduled task pop '" + name + "' " + runnable + ", isCancelled? " + cancelled + ", onEDT? " + runOnEdt);
                        if (! cancelled)
                        {
                            // The overdue flag is set by runOverdueTasks, so work from a task run
                            // after a repair goes to the overdue executor. After stop, the submit
                            // call only logs and returns.
                            if (runOnEdt == RunOnEdt.YES)
                            {
                                // Run on the EDT: this is just a normal run, it doesn't have to know it is on the EDT
                                SwingUtilities.invokeLater(runnable);
                            }
                            else
                            {
                                // Submit to normal thread pool
                                ThreadingServiceImpl.this.submit("TSI-timer-" + name, runnable, this.overdue);
                            }
                        }
                        else
                        {
                            // Task was cancelled - cancel future
                            synchronized (mScheduledTasks)
                            {
                                for (ScheduledTask task : mScheduledTasks)
                                {
                                    if (this.equals(task.runnable))
                                    {
                                        // Cancelling with false does not interrupt a run in
                                        // progress. A cancelled future reports done, so the
                                        // cleanup call below removes its entry.
                                        task.future.cancel(false);
                                    }
                                }
                            }
                        }
                        // While a one-shot wrapper is still running, its own future is not yet
                        // marked done, so its entry stays until a later cleanup pass.
                        stopTrackingCompletedScheduledTasks();
                    }
                    catch (Exception ex)
                    {
                        sLog.error("Error running " + name, ex);
                    }
                    finally
                    {
                        running = false;
                    }
                }
            };
            ScheduledFuture<?> future;
            if (period > 0)
            {
                future = mScheduledExecutor.scheduleAtFixedRate(r, delay, period, TimeUnit.MILLISECONDS);
            }
            else
            {
                future = mScheduledExecutor.schedule(r, delay, TimeUnit.MILLISECONDS);
            }
            // The future is kept so that the repair can read its remaining delay and the cleanup
            // can see when it is done.
            mScheduledTasks.add(new ScheduledTask(name, r, future, period, runAfterSleep));
        }
    }

    /**
     * getDelay goes negative once a trigger time has passed. Only a task that is not done and is
     * more than 1000 ms late counts: a trigger 1500 ms ago gives -1500, which is bad, while 800 ms
     * ago gives -800, which is allowed.
     */
    private boolean isScheduledExecutorInBadState()
    {
        // If any of the tasks we told the ScheduledThreadPoolExecutor to run have not run when they
        // should have, something's gone wrong.

        boolean badState = false;
        synchronized (mScheduledTasks)
        {
            for (ScheduledTask task : mScheduledTasks)
            {
                // If the task is done, there's no reason for it to be in mScheduledTasks. If we get round to cleaning up
                // mScheduledTasks, this shouldn't happen, but just in case...
                if ((! task.future.isDone()) && (task.future.getDelay(TimeUnit.MILLISECONDS) < -1000))
                {
                    sLog.error("Scheduled task " + task + " should have been run but hasn't");
                    badState = true;
                }
            }
        }
        return badState;
    }

    private void repairScheduledExecutor()
    {
        // The task state is logged before the executor is replaced, while the old futures and
        // queue still show what was stuck.
        String scheduledTasksInfo = getScheduledTasksInfo();
        sLog.info("Current state of Scheduled tasks:\n" + scheduledTasksInfo);

        raiseRepairScheduledExecutorAnalytic();

        synchronized (mScheduledTasks)
        {
            // Create a new ScheduledExecutor to replace the bad one
            ScheduledThreadPoolExecutor oldExecutor = mScheduledExecutor;
            // The new executor is installed before the old one is shut down. shutdownNow
            // interrupts the old timer thread and drops its queued tasks, so every pending task
            // must be re-submitted below.
            mScheduledExecutor = new ScheduledThreadPoolExecutor(1);
            sLog.info("Replaced " + oldExecutor + " with " + mScheduledExecutor);
            oldExecutor.shutdownNow();
            // Re-submit our tasks
            List<ScheduledTask> overdueTasks = new ArrayList<>();
            List<ScheduledTask> rescheduledTasks = new ArrayList<>();
            for (Iterator<ScheduledTask> it = mScheduledTasks.iterator(); it.hasNext(); )
            {
                ScheduledTask task = it.next();
                // Done entries are left in the set; the normal cleanup removes them.
                if (task.future.isDone())
                {
                    sLog.info("Skip " + task + " which is done");
                    // Leave these alone for the main loop to clean up so we don't interfere with its loop
                }
                else if (task.runAfterSleep == RunAfterSleep.NO)
                {
                    sLog.info("Drop task we don't need any more " + task);
                    it.remove();
                }
                else
                {
                    // The remaining delay is read from the old future, so a task due in 4000 ms is
                    // re-scheduled 4000 ms after the repair, keeping its original trigger time.
                    long delay  = task.future.getDelay(TimeUnit.MILLISECONDS);
                    long period = task.period;
                    if (delay > 0)
                    {
                        sLog.info("Re-schedule " + task + " with delay " + delay + "ms and period " + period  + " ms");
                        if (period > 0)
                        {
                            // The task entry keeps its place in the set and only its future is
                            // replaced.
                            task.future = mScheduledExecutor.scheduleAtFixedRate(task.runnable, delay, period, TimeUnit.MILLISECONDS);
                        }
                        else
                        {
                            task.future = mScheduledExecutor.schedule(task.runnable, delay, TimeUnit.MILLISECONDS);
                        }
                    }
                    else
                    {
                        // A delay of zero or less means the trigger time has passed. The task runs
                        // once now and its old entry is no longer tracked.
                        sLog.info("Found overdue task " + task + " with delay " + delay + "ms and period " + period  + " ms");
                        // This task was scheduled to run before the executor went bad, so run it now on a new thread.
                        // (we are in a synchronized scope)
                        // Don't allow overdue tasks to hold up other things. Run overdue tasks last.
                        // A task that is running on the old executor is not run a second time.
                        if (!task.runnable.running)
                        {
                            overdueTasks.add(task);
                        }
                        it.remove();

                        // The new fixed-rate schedule starts one full period from now. With a
                        // period of 60000, the next run is 60000 ms after the repair. This future
                        // is added to mScheduledTasks once the loop ends.
                        if (period > 0)
                        {
                            // Set up a schedule for the repeating task
                            rescheduledTasks.add(new ScheduledTask(task.name, task.runnable,
                                mScheduledExecutor.scheduleAtFixedRate(task.runnable, period, period, TimeUnit.MILLISECONDS),
                                period, task.runAfterSleep));
                        }
                    }
                }
            }
            // New entries are added only after the loop, because adding to the set while iterating
            // over it would break the iterator.
            mScheduledTasks.addAll(rescheduledTasks);
            if (overdueTasks.size() > 0)
            {
                // This is reached from schedule, so the instance lock is already held for the
                // submit call inside.
                runOverdueTasks(overdueTasks);
            }
        }
    }

    private void runOverdueTasks(List<ScheduledTask> overdueTasks)
    {
        // Sort tasks by ascending delay, so the most overdue run first
        Collections.sort(overdueTasks, (task1, task2) ->
        {
            long d1 = task1.future.getDelay(TimeUnit.MILLISECONDS);
            long d2 = task2.future.getDelay(TimeUnit.MILLISECONDS);
            return Long.compare(d1, d2);
        });
        // Run the tasks in sorted order
        submit("Run overdue tasks", new Runnable()
        {
            @Override
            public void run()
            {
                for (ScheduledTask task : overdueTasks)
                {
                    sLog.info("Running overdue task " + task.name);
                    try
                    {
                        // The flag stays set on the wrapper, so a fixed-rate task re-scheduled in
                        // the repair keeps sending its later runs to the overdue executor.
                        task.runnable.overdue = Overdue.YES;
                        // Calling the wrapper directly still honours cancellation, so a task
                        // cancelled while the executor was stuck is not run.
                        task.runnable.run();
                    }
                    catch (Exception e)
                    {
                        sLog.warn("Exception running overdue task " + task.name, e);
                    }
                }
            }
        });
    }

    private void raiseRepairScheduledExecutorAnalytic()
    {
        AnalyticsService analyticsService = ThreadingActivator.getAnalyticsService();
        if (analyticsService == null)
        {
            sLog.warn("Can't raise analytic, no analytics service yet");
            return;
        }
        // Example: a first repair 30000 ms after construction reports a count of 1 and 30000 ms
        // since the last hit, and a second repair 5000 ms later reports 2 and 5000.
        numScheduledExecutorRepairs++;
        long previousScheduledExecutorRepair = timeOfLastScheduledExecutorRepair;
        timeOfLastScheduledExecutorRepair = System.currentTimeMillis();
        long msSinceLastHit = timeOfLastScheduledExecutorRepair - previousScheduledExecutorRepair;
        sLog.info("Raising analytic. numScheduledExecutorRepairs " + numScheduledExecutorRepairs +
                  ", msSinceLastHit " + msSinceLastHit);

        ThreadingActivator.getAnalyticsService().onEvent(AnalyticsEventType.SCHEDULED_EXECUTOR_BAD_STATE,
                                                         new String[]{"Event count", String.valueOf(numScheduledExecutorRepairs),
                                                         "ms since last hit", String.valueOf(msSinceLastHit)});
    }

    private void stopTrackingCompletedScheduledTasks()
    {
        // Runs on the timer thread after each wrapper dispatch, so finished one-shot entries and
        // cancelled entries do not build up in the set or trigger a bad-state check.
        synchronized (mScheduledTasks)
        {
            for (Iterator<ScheduledTask> it = mScheduledTasks.iterator(); it.hasNext();)
            {
                ScheduledTask task = it.next();
                if (task.future.isDone())
                {
                    sLog.debug("Removing 'done' task " + task);
                    it.remove();
                }
            }
        }
    }

    @Override
    public String getScheduledTasksInfo()
    {
        // Gather up information about the scheduled tasks that haven't yet run
        sLog.info("Getting scheduled tasks info");
        StringBuilder stringBuilder = new StringBuilder();
        synchronized (mScheduledTasks)
        {
            // The set and the executor field are read under the task-set lock, so a repair cannot
            // replace the executor while this report is built.
            stringBuilder.append("ScheduledExecutor: " + mScheduledExecutor.toString() + "\n");
            stringBuilder.append("Scheduled tasks that haven't run:\n");
            for (ScheduledTask task : mScheduledTasks)
            {
                // The remaining time is shown only for futures that are not done; a negative value
                // means the trigger time has already passed.
                stringBuilder.append("  Scheduled future " + task + (task.future.isDone() ? "" : " has " + task.future.getDelay(TimeUnit.MILLISECONDS) + "ms left") + "\n");
            }
            stringBuilder.append("Scheduled Executor's queue:\n");
            for (Runnable r : mScheduledExecutor.getQueue())
            {
                stringBuilder.append("  Runnable: " + r + "\n");
            }
        }
        return stringBuilder.toString();
    }

    public synchronized void stop()
    {
        sLog.info("Stop");
        // shutdown does not interrupt running work. The flag set in the same synchronized block
        // makes later submit and schedule calls, including those made by timer wrappers firing
        // after this, log and return.
        mThreadPool.shutdown();
        mThreadPoolForOverdueTasks.shutdown();
        mScheduledExecutor.shutdown();
        mStopped = true;
    }

    /**
     * Base type for the wrappers that schedule creates. The overdue flag chooses the executor used
     * for the work, and running is volatile because the timer thread writes it while a repair on
     * another thread reads it.
     */
    private static abstract class ThreadingServiceTask
        implements Runnable
    {
        Overdue overdue = Overdue.NO;
        volatile boolean running;
    }

    /**
     * One tracked scheduled task. The future field is not final because a repair replaces it with
     * a future from the new executor.
     */
    private static class ScheduledTask
    {
        final String name;
        final ThreadingServiceTask runnable;
        ScheduledFuture<?> future;
        final long period;
        final RunAfterSleep runAfterSleep;

        ScheduledTask(String name, ThreadingServiceTask runnable, ScheduledFuture<?> future, long period, RunAfterSleep runAfterSleep)
        {
            this.name          = name;
            this.runnable      = runnable;
            this.future        = future;
            this.period        = period;
            this.runAfterSleep = runAfterSleep;
        }

        @Override
        public String toString()
        {
            return name + "/Runnable: " + runnable + "/ScheduledFuture: " + future;
        }
    }

    /**
     * Chooses between the main pool and the overdue executor.
     */
    private enum Overdue { YES, NO }

    /**
     * Chooses between the Swing event thread and the main pool for a scheduled task's work.
     */
    private enum RunOnEdt { YES, NO }

    @Override
    public String getStateDumpName()
    {
        // The name under which this state is reported to the state dumper.
        return "ThreadingService";
    }

    @Override
    public String getState()
    {
        // The state dump uses the same report that is logged before a repair.
        return getScheduledTasksInfo();
    }
}
