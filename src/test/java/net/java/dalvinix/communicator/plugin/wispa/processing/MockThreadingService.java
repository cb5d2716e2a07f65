/*
 * Implements the threading service without threads: each method returns only after its task has
 * run once on the caller's thread. Delays, periods, the EDT and the RunAfterSleep setting are all
 * ignored.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;

/**
 * A threading service for the handler tests: it runs each task at once on the calling thread,
 * scheduled ones too, so a test sees their effects as soon as the handler returns.
 */
public class MockThreadingService implements ThreadingService
{
    @Override
    public <T> Future<T> submit(String name, Callable<T> task)
    {
        try
        {
            // The Callable's result or exception is wrapped in an already completed future, so an
            // exception reaches the caller only through get.
            return CompletableFuture.completedFuture(task.call());
        }
        catch (Exception e)
        {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public void submit(String name, Runnable task)
    {
        task.run();
    }

    @Override
    public String getScheduledTasksInfo()
    {
        // No task is ever queued, so there is nothing to report.
        return "";
    }

    @Override
    public void schedule(String name, CancellableRunnable task, long delayInMilis)
    {
        task.run();
    }

    /**
     * Runs on the calling thread, not on the Swing event thread.
     */
    @Override
    public void scheduleOnEDT(String name, CancellableRunnable task, long delayInMilis)
    {
        task.run();
    }

    @Override
    public void scheduleAtFixedRate(String taskName,
                                    CancellableRunnable cancelableTask,
                                    long initialDelay,
                                    long period)
    {
        // Runs the task a single time; it is never repeated at the period.
        cancelableTask.run();
    }

    @Override
    public void schedule(String name,
                         CancellableRunnable task,
                         long delayInMilis,
                         RunAfterSleep runAfterSleep)
    {
        task.run();
    }

    @Override
    public void scheduleAtFixedRateOnEDT(String taskName,
                                         CancellableRunnable cancelableTask,
                                         long initialDelay,
                                         long period)
    {
        cancelableTask.run();
    }
}
