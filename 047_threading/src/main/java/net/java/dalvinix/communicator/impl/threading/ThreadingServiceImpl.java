package net.java.dalvinix.communicator.impl.threading;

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
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PrivacyUtils;

import org.jitsi.util.CustomAnnotations;

/**
 * Thread pool implementation of the ThreadingService
 */
public class ThreadingServiceImpl
  implements ThreadingService,
             ThreadFactory,
             StateDumper
{
  private static final Logger sLog = Logger.getLogger(ThreadingServiceImpl.class);

  /** The number of threads in the pool */
  private static final int NB_THREADS = 10;

  /** The atomic thread counter for created threads */
  private final AtomicInteger mThreadCount = new AtomicInteger();

  /** The ExecutorService with the thread pool */
  private final ExecutorService mThreadPool;

  /** Thread pool used to run scheduled tasks (one time and repeated) */
  private ScheduledThreadPoolExecutor mScheduledExecutor;

  // The scheduled tasks we know about
  private final Set<ScheduledTask> mScheduledTasks = new HashSet<>();

  // The values reported by raiseRepairScheduledExecutorAnalytic()
  private int numScheduledExecutorRepairs = 0;
  /**
   * Set at construction, so the first repair reports the time since the service was created.
   */
  private long timeOfLastScheduledExecutorRepair = System.currentTimeMillis();

  /** If we've stopped yet */
  private boolean mStopped;

  public ThreadingServiceImpl()
  {
    sLog.info("Creating ThreadingServiceImpl");
    // This class is the thread factory, so pool threads get the names and daemon flag set in
    // newThread().
    mThreadPool = Executors.newFixedThreadPool(NB_THREADS, this);
    // A single timer thread, so pops are handled one at a time. The wrapper only hands the work to
    // the pool or the EDT, which keeps each pop short.
    mScheduledExecutor = new ScheduledThreadPoolExecutor(1);
    mStopped = false;
  }

  /** ThreadFactory interface. Used to name threads according to our naming scheme. */
  @Override
  public Thread newThread(@CustomAnnotations.NotNull final Runnable r)
  {
    // Counting starts at 0, so the first thread is named ThreadingServiceImpl-pool-0.
    final int threadCount = mThreadCount.getAndIncrement();
    final String name = "ThreadingServiceImpl-pool-" + threadCount;

    final Thread thread = new Thread(r, name);
    // Daemon threads, so idle pool threads do not keep the JVM running.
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
      // After stop() callers get null instead of a Future, so they must handle null.
      return null;
    }

    sLog.debug("Submit callable '" + name + "' " + callable);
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

    // We wrap the passed in Runnable in a private Runnable so that we can catch exceptions and log
    mThreadPool.submit(new Runnable()
    {
      public void run()
      {
        try
        {
          sLog.debug("Running runnable '" + name + "' " + runnable);
          runnable.run();
          sLog.debug("Done running runnable '" + name + "' " + runnable);
        }
        catch (Exception e)
        {
          sLog.error("Exception from runnable " + name, e);
        }
      }
    });
  }

  /**
   * Method called to schedule a runnable to be run after the specified delay. If the runnable is cancelled (using the {@link CancellableRunnable#setCancelled()}
   * method during the delay period, then this runnable won't be run. Once the runnable pops it is thrown onto the thread pool to be run - note this can cause a delay
   * in running the task if all the threads in the thread pool are busy. Also you cannot cancel a task once it has been thrown into the thread pool.
   *
   * @param name The name of the task, for diagnostics
   * @param runnable The task to run. Note that the overridden methods in CancellableRunnable make this safe against concurrency issues.
   * @param delay The delay in ms before running.
   */
  @Override
  public synchronized void schedule(final String name, final CancellableRunnable runnable, final long delay)
  {
    schedule(name, runnable, delay, 0, false);
  }

  /**
   * Method called to schedule a runnable to be run on the EDT after the specified delay. If the runnable is cancelled (using the {@link CancellableRunnable#setCancelled()}
   * method during the delay period, then this runnable won't be run. Once the runnable pops it is then actually run on the EDT.
   *
   * Note that since the runnable is being run on the EDT your runnable MUST not block.
   *
   * @param name The name of the task, for diagnostics
   * @param runnable The task to run. Note that the overridden methods in CancellableRunnable make this safe against concurrency issues.
   * @param delay The delay in ms before running.
   */
  @Override
  public synchronized void scheduleOnEDT(final String name, final CancellableRunnable runnable, final long delay)
  {
    schedule(name, runnable, delay, 0, true);
  }

  /**
   * Method called to schedule a runnable to be run repeatedly, after the specified initial delay and then with the specified delay between runs. If the runnable is
   * cancelled (using the {@link CancellableRunnable#setCancelled()} method) during the delay period, then this runnable won't be re-scheduled. Once the runnable pops it
   * is thrown onto the thread pool to be run - note this can cause a delay in running the task if all the threads in the thread pool are busy. Also you cannot cancel
   * a task once it has been thrown into the thread pool.
   *
   * @param name The name of the task, for diagnostics
   * @param runnable The task to run. Note that the overridden methods in CancellableRunnable make this safe against concurrency issues.
   * @param initialDelay The delay in ms before running.
   * @param repeatDelay The delay in ms between subsequent runs of the task
   */
  @Override
  public synchronized void scheduleAtFixedRate(final String name,
                                               final CancellableRunnable runnable,
                                               final long initialDelay,
                                               final long repeatDelay)
  {
    schedule(name, runnable, initialDelay, repeatDelay, false);
  }

  /**
   * Method called to schedule a runnable to be run on the EDT repeatedly, after the specified initial delay and then with the specified delay between runs. If the runnable is
   * cancelled (using the {@link CancellableRunnable#setCancelled()} method) during the delay period, then this runnable won't be re-scheduled. Once the runnable pops it is
   * then actually run on the EDT.
   *
   * Note that since the runnable is being run on the EDT your runnable MUST not block.
   *
   * @param name The name of the task, for diagnostics
   * @param runnable The task to run. Note that the overridden methods in CancellableRunnable make this safe against concurrency issues.
   * @param initialDelay The delay in ms before running.
   * @param repeatDelay The delay in ms between subsequent runs of the task
   */
  @Override
  public synchronized void scheduleAtFixedRateOnEDT(final String name,
                                                    final CancellableRunnable runnable,
                                                    final long initialDelay,
                                                    final long repeatDelay)
  {
    schedule(name, runnable, initialDelay, repeatDelay, true);
  }

  /**
   * Method called to schedule a runnable to be run after the specified delay. If the runnable is cancelled (using the {@link CancellableRunnable#setCancelled()}
   * method during the delay period, then this runnable won't be run. Once the runnable pops it is thrown onto the thread pool to be run - note this can cause a delay
   * in running the task if all the threads in the thread pool are busy. Also you cannot cancel a task once it has been thrown into the thread pool.
   *
   * If a non-zero repeat period is specified, the runnable will be re-run after that period - that two periods can be the same or different - see
   * {@link java.util.concurrent.ScheduledExecutorService#scheduleAtFixedRate(Runnable, long, long, TimeUnit)} for the details of how that period is used.
   *
   * @param name The name of the task, for diagnostics
   * @param runnable The task to run. Note that the overridden methods in CancellableRunnable make this safe against concurrency issues.
   * @param delay The delay in ms before running.
   * @param repeatPeriod An optional period to have the task re-scheduled.
   * @param onEDT True if the runnable should be run on the EDT when it pops.
   */
  private void schedule(final String name,
                        final CancellableRunnable runnable,
                        final long delay,
                        final long repeatPeriod,
                        final boolean onEDT)
  {
    if (mStopped)
    {
      sLog.error("Schedule called after stop '" + name + "' " + runnable);
      return;
    }

    // This check comes after the stopped check, so after stop() a null runnable is only logged,
    // not thrown.
    if (runnable == null)
    {
      sLog.error("Runnable for name '" + name + "' was null");
      throw new NullPointerException("runnable is null " + name);
    }

    // Check on the state of the Scheduled Executor.
    if (isScheduledExecutorInBadState())
    {
      // If we have found a scheduled task which should have already fired, attempt to repair the Scheduled Executor.
      sLog.error("Scheduled Executor is in a bad state - attempt to repair it");
      repairScheduledExecutor();
    }

    sLog.debug("schedule '" + name + "' " + runnable + " after " + delay + "ms repeat period " + repeatPeriod + " on EDT? " + onEDT);

    // The task is scheduled and added to the set under the set's lock.
    // stopTrackingCompletedScheduledTasks() takes the same lock, so it waits until the add is
    // done.
    synchronized (mScheduledTasks)
    {
      Runnable r = new Runnable() {
        @Override
        public void run()
        {
          try
          {
            boolean cancelled = runnable.isCancelled();

            sLog.debug("Scheduled task pop '" + name + "' " + runnable + ", isCancelled? " + cancelled + ", onEDT? " + onEDT);

            if (!cancelled)
            {
              if (onEDT)
              {
                // The task runs later on the EDT. Any exception it throws is not caught by this
                // wrapper.
                SwingUtilities.invokeLater(runnable);
              }
              else
              {
                // Use the non-cancellable submit to run on a thread pool thread. A task that has popped can no longer be cancelled,
                // and if all the threads in the thread pool are busy when the task pops from the Executor and is then
                // submitted to the thread pool then it may be some time before the task is run.
                //
                // The EDT based variant has a similar issue - running the task on the EDT will not happen until the EDT is free.
                submit("TSI-timer-" + name, runnable);
              }
            }
            else
            {
              // The runnable was cancelled - over time we'll accummulate cancelled tasks until we tidy everything up - to do this
              // we need to cancel this task so that we know it's done and we will stop tracking it in stopTrackingCompletedScheduledTasks()
              synchronized (mScheduledTasks)
              {
                for (final ScheduledTask task : mScheduledTasks)
                {
                  // Inside the anonymous class, this is the wrapper r, the same object stored as
                  // task.runnable. So this match finds the entry for this wrapper, even after a
                  // repair reschedules it. Cancelling it makes a repeating task stop firing and
                  // makes isDone() true, so stopTrackingCompletedScheduledTasks() can drop it.
                  if (this.equals(task.runnable))
                  {
                    task.future.cancel(false);
                  }
                }
              }
            }

            // Possibly a good moment to tidy unused scheduled tasks.
            stopTrackingCompletedScheduledTasks();
          }
          catch (Exception e)
          {
            sLog.error("Error running " + name, e);
          }
        }
      };

      ScheduledFuture<?> future;

      // Schedule the task with either a fixed rate or a schedule once and if we did schedule (which could throw)
      // then add the ScheduledTask.
      if (repeatPeriod > 0)
      {
        future = mScheduledExecutor.scheduleAtFixedRate(r, delay, repeatPeriod, TimeUnit.MILLISECONDS);
      }
      else
      {
        future = mScheduledExecutor.schedule(r, delay, TimeUnit.MILLISECONDS);
      }

      mScheduledTasks.add(new ScheduledTask(name, r, future, repeatPeriod));
    }
  }

  /** Check for any scheduled task that haven't run, yet are overdue. If something is overdue it's an indication the Scheduled Executor might be broken. */
  private boolean isScheduledExecutorInBadState()
  {
    boolean badState = false;

    synchronized (mScheduledTasks)
    {
      for (final ScheduledTask task : mScheduledTasks)
      {
        // Check for tasks that haven't been run but they're overdue
        if (!task.future.isDone() && task.future.getDelay(TimeUnit.MILLISECONDS) < -1000)
        {
          sLog.error("Scheduled task " + task + " should have been run but hasn't");
          badState = true;
        }
      }
    }

    return badState;
  }

  /** Recreate the Scheduled Executor because it looks like it has hung */
  private void repairScheduledExecutor()
  {
    // Captured before the executor is swapped, so the log shows the state of the executor that
    // looked hung.
    final String scheduledTasksInfo = getScheduledTasksInfo();

    sLog.info("Current state of Scheduled tasks:\n" + scheduledTasksInfo);

    // Raise an analytic event to record that this has occurred.
    raiseRepairScheduledExecutorAnalytic();

    synchronized (mScheduledTasks)
    {
      // Remember the old executor
      final ScheduledThreadPoolExecutor oldExecutor = mScheduledExecutor;

      // Create the new scheduled executor and use it to create new scheduled tasks for all of the tasks from the old one
      mScheduledExecutor = new ScheduledThreadPoolExecutor(1);

      sLog.info("Replaced " + oldExecutor + " with " + mScheduledExecutor);

      for (final ScheduledTask task : mScheduledTasks)
      {
        if (task.future.isDone())
        {
          sLog.info("Skip " + task + " which is done");
        }
        else
        {
          // Get the delay till the task should run and it's period
          long delay = task.future.getDelay(TimeUnit.MILLISECONDS);
          long period = task.period;

          // A task running on the old executor is not run again at once: a one-shot task finishes
          // there, and a repeating one next runs a period from now.
          if (!oldExecutor.remove((Runnable) task.future))
          {
            if (period <= 0)
            {
              sLog.info("Skip " + task + " which is already running");
              continue;
            }
            delay = period;
          }

          sLog.info("Re-schedule " + task + " with delay " + delay + "ms and period " + period + " ms");

          // Reschedule this task
          if (period > 0)
          {
            // The same wrapper is rescheduled, not a new one, so the identity match in the
            // wrapper's cancel path still finds this entry.
            task.future = mScheduledExecutor.scheduleAtFixedRate(task.runnable, delay, period, TimeUnit.MILLISECONDS);
          }
          else
          {
            task.future = mScheduledExecutor.schedule(task.runnable, delay, TimeUnit.MILLISECONDS);
          }
        }
      }

      // Stop the pool of the old executor
      oldExecutor.shutdownNow();
    }
  }

  private void raiseRepairScheduledExecutorAnalytic()
  {
    // Get the AnalyticsService. If it's not present, we can't log the analytic
    AnalyticsService analyticsService = ThreadingActivator.getAnalyticsService();

    // Returning here leaves the counter and timestamp unchanged, so repairs made before the
    // analytics service exists are never counted.
    if (analyticsService == null)
    {
      sLog.warn("Can't raise analytic, no analytics service yet");
      return;
    }

    // Increment the count
    ++numScheduledExecutorRepairs;

    // How many milliseconds since the last repair?
    long previousScheduledExecutorRepair = timeOfLastScheduledExecutorRepair;

    // Update the time of the last repair
    timeOfLastScheduledExecutorRepair = System.currentTimeMillis();

    // For example, repairs at 60000 ms and then 90000 ms after creation give 60000 and then 30000.
    final long msSinceLastHit = timeOfLastScheduledExecutorRepair - previousScheduledExecutorRepair;

    sLog.info("Raising analytic. numScheduledExecutorRepairs " + numScheduledExecutorRepairs + ", msSinceLastHit " + msSinceLastHit);

    ThreadingActivator.getAnalyticsService().onEvent(AnalyticsEventType.SCHEDULED_EXECUTOR_BAD_STATE,
                                                     new String[] {"Event count", String.valueOf(numScheduledExecutorRepairs),
                                                                   "ms since last hit", String.valueOf(msSinceLastHit)});
  }

  /** Find scheduled tasks that are marked as done and stop tracking them. */
  private void stopTrackingCompletedScheduledTasks()
  {
    synchronized (mScheduledTasks)
    {
      // Find scheduled tasks that are marked as done and remove them
      for (final Iterator<ScheduledTask> it = mScheduledTasks.iterator(); it.hasNext();)
      {
        final ScheduledTask task = it.next();

        if (task.future.isDone())
        {
          sLog.debug("Removing 'done' task " + PrivacyUtils.sanitiseChatAddress(task.toString()));
          it.remove();
        }
      }
    }
  }

  private String getScheduledTasksInfo()
  {
    sLog.info("Getting scheduled tasks info");
    final StringBuilder stringBuilder = new StringBuilder();

    synchronized (mScheduledTasks)
    {
      stringBuilder.append("ScheduledExecutor: " + mScheduledExecutor.toString() + "\n");
      stringBuilder.append("Scheduled tasks that haven't run:\n");

      for (final ScheduledTask task : mScheduledTasks)
      {
        // Done tasks that have not been removed yet are still listed, just without a time left.
        stringBuilder.append("  Scheduled future " + task + (task.future.isDone() ? "" : (" has " + task.future.getDelay(TimeUnit.MILLISECONDS) + "ms left")) + "\n");
      }

      stringBuilder.append("Scheduled Executor's queue:\n");

      for (final Runnable r : mScheduledExecutor.getQueue())
      {
        stringBuilder.append("  Runnable: " + r + "\n");
      }
    }

    return stringBuilder.toString();
  }

  /**
   * Shuts down the ThreadingService. Tasks already submitted may still run, but after this all calls to submit() or schedule() will fail - note that they'll
   * fail silently in the sense that they don't throw an exception but log an error and will 1) return a null which is clearly a bad thing if the calling code
   * expects a result or 2) will never run the passed in runnable or callable.
   */
  public synchronized void stop()
  {
    sLog.info("Stop");
    // Already queued pool work still runs. By default the scheduled executor still fires pending
    // one-shot tasks after shutdown but cancels repeating ones. Those late pops then reach
    // submit(), which logs and drops them because mStopped is set.
    mThreadPool.shutdown();
    mScheduledExecutor.shutdown();
    // Set last, but this method and both public submits are synchronized on this, so a submit
    // cannot run part-way through a stop.
    mStopped = true;
  }

  /** Just collects the fields for a scheduled task together and overrides toString() */
  private static class ScheduledTask
  {
    final String name;
    final Runnable runnable;
    /**
     * Not final, because a repair swaps in the future from the replacement executor.
     */
    ScheduledFuture<?> future;
    final long period;

    ScheduledTask(final String name, final Runnable runnable, final ScheduledFuture<?> future, final long period)
    {
      this.name = name;
      this.runnable = runnable;
      this.future = future;
      this.period = period;
    }

    @Override
    public String toString()
    {
      return name + "/Runnable: " + runnable + "/ScheduledFuture: " + future;
    }
  }

  @Override
  public String getStateDumpName()
  {
    return "ThreadingService";
  }

  @Override
  public String getState()
  {
    return getScheduledTasksInfo();
  }
}
