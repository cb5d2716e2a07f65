package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.util.ServerBackoff;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Unit tests for CommPortalWorkThread
 */
@ExtendWith(MockitoExtension.class)
public class TestCommPortalWorkThread
{
    // Constants used to wait for the thread to pause
    // Sleeps a maximum of 80ms, then checks one last time before failing
    private static final int SLEEP_CHUNK_IN_MS = 10;
    /**
     * Per the comment above, 8 chunks of 10ms means a slow worker that takes longer than about
     * 80ms to reach the expected state fails the wait.
     */
    private static final int NUMBER_OF_SLEEP_CHUNKS = 8;

    /**
     * Each test sets this before calling any wait helper, and the helpers read it.
     */
    private CommPortalWorkThread mWorker;

    @Mock
    WorkItemGetData workItem;

    @Disabled("Temporarily ignore due to flakiness")
    @Test
    public void testDoWork()
    {
        // Create a work thread
        WorkTypeImpl workType = createWorkType();
        mWorker = workType.getWorkThread();
        // The worker must be parked in an untimed wait before the item is queued, so each step
        // starts from a known state.
        waitForThreadToWait();

        // Queue a work item that does work
        when(workItem.doWork()).thenReturn(true);
        workType.addWorkItem(workItem);
        // WAITING is also the state the worker was already in, so this can pass before the item is
        // handled. The queue assertion is the real check.
        waitForThreadToWait();

        // The work item was successful: it has not been added back to
        // the work queue
        assertTrue(workType.getWorkQueue().isEmpty(), "Work list not empty");
    }

    @Disabled("Temporarily ignore due to flakiness")
    @Test
    public void testDoWorkFails() throws InterruptedException {
        // Create a work thread
        try (MockedConstruction<ServerBackoff> serverBackoffMockedConstruction = mockConstruction(ServerBackoff.class, (serverBackoffMock, context) -> {
            // Mock ServerBackoff to make the work thread wait 100ms
            // if doWork() fails
            lenient().when(serverBackoffMock.shouldWait()).thenReturn(true);
            // lenient() stops strict stubbing from failing the test when a run leaves one of these
            // stubs unused.
            lenient().when(serverBackoffMock.getBackOffTime()).thenReturn(100L);
        })) {

            // Must be created inside the try block, so that the ServerBackoff built during
            // creation on this thread is the mock.
            WorkTypeImpl workType = createWorkType();
            mWorker = workType.getWorkThread();
            waitForThreadToWait();

            // Queue a work item that fails
            when(workItem.doWork()).thenReturn(false);
            workType.addWorkItem(workItem);

            // Wake the thread so it executes the work item, then wait for
            // it to back off
            safeNotify(mWorker);
            // TIMED_WAITING, not WAITING, shows the worker is in its 100ms back-off rather than
            // idle.
            waitForThreadToTimedWait();

            // Let the 100ms back off pass, then wake the thread again so
            // it retries the work item
            TimeUnit.MILLISECONDS.sleep(100L);
            // Sleeping the full 100ms first means the back-off has elapsed, so the notify leads to
            // a retry.
            safeNotify(mWorker);
            // The retry fails again, so the worker returns to a timed back-off wait.
            waitForThreadToTimedWait();

            // The work item failed: the work thread should have added it back
            // to the work queue
            assertEquals(1, workType.getWorkQueue().size(),
                    "Work list does not have exactly 1 elt");

            // The work thread should also have attempted to do work at least
            // twice
            verify(workItem, atLeast(2)).doWork();
        }
    }

    /**
     * Sleep with a wait() call
     * @param time how long to sleep
     */
    private synchronized void safeSleep(int time)
    {
        try
        {
            // Nothing notifies this test object, so this acts as a sleep of at most time ms.
            wait(time);
        }
        catch (InterruptedException e)
        {
            // An interrupt becomes a test failure instead of a checked exception.
            fail("Thread was interrupted while sleeping");
        }
    }

    /**
     * Wait until the current working thread has paused
     */
    private void waitForThreadToWait()
    {
        // A thread in TIMED_WAITING or RUNNABLE state fails this check.
        waitFor(() -> assertEquals(Thread.State.WAITING, mWorker.getState(),
                "Worker thread was not paused"));
    }

    /**
     * Wait until the current working thread has paused with a timeout
     */
    private void waitForThreadToTimedWait()
    {
        waitFor(() -> assertEquals(Thread.State.TIMED_WAITING,
                mWorker.getState(), "Worker thread was not paused"));
    }

    /**
     * Wait for an assertion to become true
     * @param assertion Assertion predicate to wait for
     */
    private void waitFor(Runnable assertion)
    {

        // Makes at most 8 attempts, each failed one followed by a 10ms sleep, then one final
        // attempt below.
        for (int i = 0; i < NUMBER_OF_SLEEP_CHUNKS; i++)
        {
            try
            {
                assertion.run();
                return;
            }
            catch (AssertionError ignored)
            {
                // Only AssertionError is retried; any other exception from the assertion escapes
                // at once.
                safeSleep(SLEEP_CHUNK_IN_MS);
            }
        }

        // Waited too many times, assertion will propagate the AssertionError
        assertion.run();
    }

    /**
     * Send a worker thread a notify() call in a thread-safe manner
     *
     * @param worker Worker thread to notify
     */
    private void safeNotify(CommPortalWorkThread worker)
    {
        // notify() throws IllegalMonitorStateException unless the caller holds the worker's
        // monitor.
        synchronized (worker)
        {
            worker.notify();
        }
    }

    private WorkTypeImpl createWorkType()
    {
        return new WorkTypeImpl(new HttpClientSkeleton());
    }
}
