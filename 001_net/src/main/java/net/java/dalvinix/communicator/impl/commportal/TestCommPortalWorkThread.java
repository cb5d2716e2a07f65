package net.java.dalvinix.communicator.impl.commportal;

import java.util.concurrent.TimeUnit;

import mockit.Expectations;
import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.util.ServerBackoff;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Drives the real CommPortalWorkThread through WorkTypeImpl and asserts on its Thread.State, so
 * the timing depends on scheduling.
 */
@RunWith(JMockit.class)
public class TestCommPortalWorkThread {
    /**
     * waitFor retries up to 8 times, 10 ms apart, about 80 ms in all, then makes one final attempt
     * that throws.
     */
    private static final int SLEEP_CHUNK_IN_MS = 10;
    private static final int NUMBER_OF_SLEEP_CHUNKS = 8;

    private CommPortalWorkThread mWorker;
    @Mocked WorkItemGetData workItem;

    @Ignore("Temporarily ignore due to flakiness")
    @Test
    public void testDoWork() {
        WorkTypeImpl workType = createWorkType();
        mWorker = workType.getWorkThread();

        // The worker must be idle in an untimed wait before work is added. Otherwise the work
        // could be picked up before the expectation is recorded.
        waitForThreadToWait();

        new Expectations() {{
            // true marks success, so the item is taken off the queue.
            workItem.doWork(); result = true;
        }};

        // Add work item to type, wake thread and give it time to process the queue
        workType.addWorkItem(workItem);
        waitForThreadToWait();

        // Work list should have had 1 element, which should now have been processed
        Assert.assertTrue("Work list not empty", workType.getWorkQueue().isEmpty());
    }

    @Ignore("Temporarily ignore due to flakiness")
    @Test
    public void testDoWorkFails(@Mocked ServerBackoff backoff) throws InterruptedException {
        // Trigger backoff
        new Expectations() {{
            // minTimes = 0 because whether and how often backoff is consulted depends on timing.
            backoff.shouldWait(); result = true; minTimes = 0;
            backoff.getBackOffTime(); result = 100; minTimes = 0;
        }};

        WorkTypeImpl workType = createWorkType();
        mWorker = workType.getWorkThread();

        waitForThreadToWait();

        // Record work item failing twice and then going back to sleep
        new Expectations() {{
            // false marks failure, which leaves the item queued for a retry.
            workItem.doWork(); result = false; minTimes = 2;
        }};

        // Add work item to type, wake thread and give it time to process the queue,
        // and then go into timed wait
        workType.addWorkItem(workItem);
        safeNotify(mWorker);
        // The 100 ms backoff makes the worker wait with a timeout, hence TIMED_WAITING rather than
        // WAITING.
        waitForThreadToTimedWait();

        // Notify the worker thread and give it time to process, and then go into timed wait
        TimeUnit.MILLISECONDS.sleep(100);
        safeNotify(mWorker);
        waitForThreadToTimedWait();

        // We should once again have an item in the work list
        Assert.assertEquals("Work list does not have exactly 1 elt", 1, workType.getWorkQueue().size());
    }

    /**
     * Waits on this test object's own monitor, which is never notified, so it acts as a timed
     * pause. An interrupt fails the test.
     */
    private synchronized void safeSleep(int time) {
        try {
            wait(time);
        }
        catch (InterruptedException e) {
            Assert.fail("Thread was interrupted while sleeping");
        }
    }

    /**
     * Assert that the worker thread is currently in a waiting state.
     *
     * Due to inherent race conditions between different threads, it is possible we try to assert
     * that the thread is waiting when it isn't in that state yet.
     * Therefore if an assertion error is thrown we sleep for a short duration and try again until
     * we run out of attempts.
     */
    private void waitForThreadToWait() {
        waitFor(() -> Assert.assertEquals("Worker thread was not paused",
                                    Thread.State.WAITING,
                                    mWorker.getState()));
    }

    private void waitForThreadToTimedWait() {
        waitFor(() -> Assert.assertEquals("Worker thread was not paused",
                                    Thread.State.TIMED_WAITING,
                                    mWorker.getState()));
    }

    private void waitFor(Runnable assertion) {
        int attempts = 0;
        do {
            try {
                assertion.run();
                return;
            } catch (AssertionError e) {
                safeSleep(SLEEP_CHUNK_IN_MS);
                attempts++;
            }
        } while (attempts < NUMBER_OF_SLEEP_CHUNKS);

        // Run the assertion one more time so that we throw an exception if it fails
        assertion.run();
    }

    private void safeNotify(CommPortalWorkThread worker) {
        // notify() needs the worker's monitor, or it throws IllegalMonitorStateException.
        synchronized(worker) {
            worker.notify();
        }
    }

    private WorkTypeImpl createWorkType() {
        return new WorkTypeImpl(new HttpClientSkeleton()); // Object not used within tests.
    }
}
