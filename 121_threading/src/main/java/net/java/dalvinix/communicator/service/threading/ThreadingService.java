package net.java.dalvinix.communicator.service.threading;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Service for submitting and scheduling jobs to be executed in the
 * background or on the EDT.
 *
 */
public interface ThreadingService
{
    /**
     * Submit job described by runnable to be executed in the future
     * @param name Name for the job
     * @param runnable The job to execute
     * @return An interface to monitor the execution of the job
     */
    public <T> Future<T> submit(String name, Callable<T> runnable);
    /**
     * Submit job described by runnable to be executed in the future
     * @param name Name for the job
     * @param runnable The job to execute
     */
    public void submit(String name, Runnable runnable);
    /**
     * Returns information about scheduled tasks
     * @return The human-readable information
     */
    public String getScheduledTasksInfo();
    /**
     * Submit the job defined by onTimeout in delay milliseconds
     * @param name Name for the job
     * @param onTimeout The job to execute
     * @param delay Delay in milliseconds
     */
    public void schedule(String name, CancellableRunnable onTimeout, long delay);
    /**
     * Execute a job on the EDT after schedule delay milliseconds
     *
     * @param name Name for the job
     * @param onTimeout The job to execute
     * @param delay Delay in milliseconds
     */
    public void scheduleOnEDT(String name, CancellableRunnable onTimeout, long delay);
}
