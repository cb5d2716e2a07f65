/*
 * Tests the worker thread owned by a WorkTypeImpl, using a stub HTTP client and dummy items whose
 * doWork result is fixed up front. Each test takes the work type's thread and adds items. It then
 * polls the thread's Thread.State until it is WAITING, so assertions run only once the worker has
 * gone idle. Items record their names in a shared list so the order of processing can be checked.
 * A backoff subclass that always asks to wait, with zero backoff time, makes the worker stop after
 * each item until the test wakes it.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import net.java.dalvinix.communicator.service.commportal.CPDataError;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;

public class TestCommPortalWorkThread extends TestCase
{
    /**
     * The waitFor retry budget is six 5 ms sleeps, about 30 ms, followed by one final attempt
     * whose failure is reported.
     */
    private static final int SLEEP_CHUNK_IN_MS = 5;
    private static final int NUMBER_OF_SLEEP_CHUNKS = 6;
    /**
     * Written by the worker thread inside doWork and read by the test thread, so a thread-safe
     * list is used.
     */
    private List<String> mWorkItemNames = new CopyOnWriteArrayList<String>();
    /**
     * Read by the waitFor lambdas, so it is held in a field rather than a local.
     */
    private CommPortalWorkThread mWorker;

    public void testDoWork()
    {
        WorkTypeImpl workType = createWorkType();
        mWorker = workType.getWorkThread();

        // Lets the worker reach its idle wait first, so the item added next is picked up by a
        // fresh pass.
        waitForThreadToWait();

        DummyWorkItem work = new DummyWorkItem(true, "1");
        workType.addWorkItem(work);
        waitForThreadToWait();
        assertEquals("Work not called once", 1, work.mTimesDoWorkCalled);
        assertTrue ("Work list not empty", workType.getWorkList().isEmpty());
    }

    public void testDoWorkFails()
    {
        WorkTypeImpl workType = createWorkTypeWithBackoff(newEternalBackoff());
        mWorker = workType.getWorkThread();

        waitForThreadToWait();

        DummyWorkItem work = new DummyWorkItem(false, "1");
        workType.addWorkItem(work);
        waitForThreadToWait();
        assertEquals("Work not called once", 1, work.mTimesDoWorkCalled);
        assertEquals("Work list does not have exactly 1 elt", 1, workType.getWorkList().size());

        // Wakes the worker directly to retry the failed item; since it fails again, a second
        // doWork call is expected and the item stays listed.
        safeNotify(mWorker);
        waitForThreadToWait();
        assertEquals("Work not called once", 2, work.mTimesDoWorkCalled);
        assertEquals("Work list does not have exactly 1 elt", 1, workType.getWorkList().size());
    }

    public void testDoWorkInOrder()
    {
        WorkTypeImpl workType = createWorkTypeWithBackoff(newEternalBackoff());
        mWorker = workType.getWorkThread();

        waitForThreadToWait();
        DummyWorkItem work1 = new DummyWorkItem(true, "1");
        DummyWorkItem work2 = new DummyWorkItem(true, "2");
        workType.addWorkItem(work1);
        workType.addWorkItem(work2);
        waitForThreadToWait();
        // With the always-wait backoff, the worker waits again after work1 succeeds, so work2 is
        // untouched until notifyThread releases it.
        assertEquals("Work2 called once", 0, work2.mTimesDoWorkCalled);
        assertEquals("Work1 not called once", 1, work1.mTimesDoWorkCalled);
        workType.notifyThread();
        waitForThreadToWait();
        assertEquals("Work2 not called once", 1, work2.mTimesDoWorkCalled);
        assertEquals("Incorrect number of work items worked on", 2, mWorkItemNames.size());
        assertEquals("First item worked on is not Work1", "DummyWorkItem-1", mWorkItemNames.get(0));
        assertEquals("Second item worked on is not Work2", "DummyWorkItem-2", mWorkItemNames.get(1));
        assertTrue ("Work list not empty", workType.getWorkList().isEmpty());
    }

    public void testPauseAndWake()
    {
        WorkTypeImpl workType = new WorkTypeImpl(new HttpClientSkeleton(), new CommPortalBackoff(null));
        mWorker = workType.getWorkThread();

        DummyWorkItem work1 = new DummyWorkItem(true, "1");
        DummyWorkItem work2 = new DummyWorkItem(true, "2");

        // The thread is paused before any item is added. The test expects both items still listed
        // while paused and none after wake.
        mWorker.pause();
        waitForThreadToWait();

        workType.addWorkItem(work1);
        workType.addWorkItem(work2);

        waitForThreadToWait();
        assertEquals("Some work has been done", 2, workType.getWorkList().size());
        mWorker.wake();
        waitForThreadToWait();
        assertEquals("Some work has not been done", 0, workType.getWorkList().size());
        assertEquals("work1 was not done", 1, work1.mTimesDoWorkCalled);
        assertEquals("work2 was not done", 1, work2.mTimesDoWorkCalled);
    }

    public void testShutdown()
    {
        WorkTypeImpl workType = createWorkType();
        mWorker = workType.getWorkThread();
        DummyWorkItem work1 = new DummyWorkItem(false, "1");
        DummyWorkItem work2 = new DummyWorkItem(false, "2");
        workType.addWorkItem(work1);
        workType.addWorkItem(work2);
        // The thread is closed and then woken with two failing items queued; the test expects the
        // thread to end and the list to be emptied anyway.
        mWorker.closeThread();
        mWorker.wake();
        waitFor(()->assertFalse("Worker thread is running", mWorker.isAlive()));

        assertEquals("Some work has been left on the list", 0, workType.getWorkList().size());
    }

    /**
     * Uses wait(time) on this test object as a timed sleep, which needs the monitor and hence
     * synchronized; nothing in this class notifies it.
     */
    private synchronized void safeSleep(int time)
    {
        try
        {
            wait(time);
        }
        catch (InterruptedException e)
        {
            fail("Thread was interrupted while sleeping");
        }
    }

    private void waitForThreadToWait()
    {
        waitFor(() -> assertEquals("Worker thread was not paused",
                                 Thread.State.WAITING,
                                 mWorker.getState()));
    }

    /**
     * Runs the assertion up to six times with a 5 ms sleep after each failure, then once more and
     * lets that failure escape; a state reached after about 12 ms passes on the fourth try.
     */
    private void waitFor(Runnable assertion)
    {
        int i = 0;

        while (i < NUMBER_OF_SLEEP_CHUNKS)
        {
            try
            {
                assertion.run();
                return;
            }
            catch (AssertionFailedError e)
            {
                safeSleep(SLEEP_CHUNK_IN_MS);
                i++;
                continue;
            }
        }

        assertion.run();
    }

    /**
     * notify must be called while holding the worker's monitor, or it throws
     * IllegalMonitorStateException.
     */
    private void safeNotify(CommPortalWorkThread worker)
    {
        synchronized(worker)
        {
            worker.notify();
        }
    }

    private WorkTypeImpl createWorkTypeWithBackoff(CommPortalBackoff backoff)
    {
        return new WorkTypeImpl (new HttpClientSkeleton(), backoff);
    }
    private WorkTypeImpl createWorkType()
    {
        return createWorkTypeWithBackoff(new CommPortalBackoff(null));
    }

    /**
     * Always asks to wait, with no backoff delay, so the worker parks after each item until
     * notified.
     */
    private CommPortalBackoff newEternalBackoff()
    {
        return new CommPortalBackoff(null)
        {
            @Override
            public boolean shouldWait()
            {
                return true;
            }
            public long getBackOffTime()
            {
                return 0;
            }
        };
    }

    /**
     * Passes nulls for everything but the name to the superclass; doWork is replaced, so no HTTP
     * request is ever built.
     */
    private class DummyWorkItem extends WorkItem
    {
        private int mTimesDoWorkCalled = 0;
        private final boolean mWorkSucceeds;

        DummyWorkItem(boolean workSucceeds, String identifier)
        {
            super(null, null, null, null, null, "DummyWorkItem-" + identifier);
            this.mWorkSucceeds = workSucceeds;
        }

        protected boolean doWork()
        {
            mTimesDoWorkCalled++;
            // Appends to the shared list so the tests can check the order across items.
            mWorkItemNames.add(getName());
            return mWorkSucceeds;
        }

        /**
         * These overrides only satisfy the abstract contract; doWork never reaches them.
         */
        @Override
        protected StringBuilder constructUrlFromBase(StringBuilder baseUrl)
        {
            return null;
        }

        @Override
        @SuppressWarnings("deprecation")
        protected HttpRequestBase getHttpRequester(String url) throws UnsupportedEncodingException, FileNotFoundException
        {
            return null;
        }

        @Override
        protected void handleDataError(CPDataError errorType) {}

        @Override
        protected boolean handleResponse(HttpEntity ignored)
        {
            return false;
        }

        @Override
        protected boolean handleOKData(JSONArray data)
        {
            return false;
        }
    }

}
