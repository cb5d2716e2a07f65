package net.java.dalvinix.communicator.service.threading;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents a Runnable with cancellation support. Cancellation is signaled
 * by calling self.cancel() and checking self.isCancelled() within the run
 * method.
 *
 */
public abstract class CancellableRunnable
    implements Runnable
{
    /**
     * Atomic so that a cancel from another thread is visible.
     */
    private AtomicBoolean isCancelled;

    /**
     * Creates a new cancellable runnable instance that is not cancelled.
     */
    public CancellableRunnable()
    {
        isCancelled = new AtomicBoolean(false);
    }

    /**
     * Only raises a flag and never interrupts; run must poll isCancelled. Once set, it is never
     * cleared.
     */
    public void cancel()
    {
        isCancelled.set(true);
    }

    /**
     * Must be checked in the run method.
     */
    public boolean isCancelled()
    {
        return isCancelled.get();
    }
}
