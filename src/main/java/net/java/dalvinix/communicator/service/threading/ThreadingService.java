package net.java.dalvinix.communicator.service.threading;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The interface of the threading service. The component that runs and
 * schedules named tasks in sip-communicator.
 */
public interface
    ThreadingService
{
    /**
     * Submits a Callable task to be executed. The
     * task is defined by the specified {@link Callable} and will be
     * identified with the specified {@code name}.
     *
     * @param <T> the return type of the submitted {@code Callable} task
     * @param name the name of the task to be submitted
     * @param task the {@link Callable} describing the task to be submitted
     * @return a {@link Future} representing the pending result of the task
     */
    public <T> Future<T> submit(
            String name,
            Callable<T> task);

    /**
     * Submits for execution a runnable task. The task will be identified with
     * the specified {@code name}.
     *
     * @param name the name of the task to be submitted
     * @param task the {@link Runnable} to be submitted
     */
    public void submit(
            String name,
            Runnable task);

    /**
     * Returns information about all scheduled tasks.
     *
     * @return information about all scheduled tasks
     */
    public String getScheduledTasksInfo();

    /**
     * Schedule a task which will be run after delayInMillis.
     * @param name the name of the task to schedule
     * @param task the task to run
     * @param delayInMilis time in milliseconds when to run.
     */
    public void schedule(
        String name, CancellableRunnable task, long delayInMilis);

    /**
     * Schedule a task which will be run after delayInMillis.
     * This will execute on EDT and is suitable for gui.
     * @param name the name of the task to schedule
     * @param task the task to run
     * @param delayInMilis time in milliseconds when to run.
     */
    public void scheduleOnEDT(
        String name, CancellableRunnable task, long delayInMilis);

    /**
     * Schedule and run a task which will be run after initialDelay
     * and then repeatedly with the given period.
     *
     * @param taskName the name of the task to schedule
     * @param cancelableTask the task to run
     * @param initialDelay time in milliseconds when to run.
     * @param period time in milliseconds between run calls
     */
    public void scheduleAtFixedRate(String taskName, CancellableRunnable cancelableTask,
                                    long initialDelay, long period);

    /**
     * Whether a scheduled task that was due while the machine slept still
     * runs when it wakes.
     */
    public enum RunAfterSleep
    {
        YES,
        NO
    }

    public void schedule(String name, CancellableRunnable task,
                         long delayInMilis, RunAfterSleep runAfterSleep);

    public void scheduleAtFixedRateOnEDT(String taskName, CancellableRunnable cancelableTask,
                                         long initialDelay, long period);
}
