package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mockit.Expectations;
import mockit.Mocked;

import net.java.dalvinix.communicator.service.commportal.CPDataError;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

/**
 * Tests treat the worker being in Thread.State.WAITING as "idle", and poll for that state instead
 * of sleeping a fixed time.
 */
public class TestCommPortalWorkThread
{
  // Length of one sleep cycle.
  private static final int SLEEP_CHUNK_IN_MS = 10;
  // Number of times to sleep before giving up.
  private static final int NUMBER_OF_SLEEP_CHUNKS = 8;

  /**
   * The result of doWork is fixed by the constructor. The request hooks return null or false,
   * because only doWork is called in these tests.
   */
  private class DummyWorkItem extends WorkItem
  {
    private int mTimesDoWorkCalled = 0;

    private final boolean mWorkSucceeds;

    DummyWorkItem(boolean workSucceeds, String identifier)
    {
      // All dependencies are null. The name gets a prefix, so identifier "1" gives
      // "DummyWorkItem-1".
      super(null,
            null,
            null,
            null,
            null,
            "DummyWorkItem-" + identifier);
      mWorkSucceeds = workSucceeds;
    }

    // Overridden for easier tracking of calls.
    @Override
    protected boolean doWork()
    {
      mTimesDoWorkCalled++;
      // This runs on the worker thread while the test thread may read the list, hence the
      // CopyOnWriteArrayList.
      mWorkItemNames.add(this.getName());
      return mWorkSucceeds;
    }

    @Override
    protected StringBuilder constructUrlFromBase(StringBuilder currentUrl)
    {
      return null;
    }

    @Override
    protected HttpRequestBase getHttpRequester(String url)
    {
      return null;
    }

    @Override
    protected void handleDataError(CPDataError errorType) { }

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

  // List of work items in order as they've been executed, or attempted to run.
  private List<String> mWorkItemNames = new CopyOnWriteArrayList<>();

  // Object thread that's being tested. Null outside of a test.
  private CommPortalWorkThread mWorker;

  @After
  public void tearDown()
  {
    if (mWorker != null)
    {
      mWorker.closeThread();
      mWorker.wake();
      mWorker = null;
    }
  }

  @Test
  public void testDoWork()
  {
    WorkTypeImpl workType = createWorkType();
    mWorker = workType.getWorkThread();

    // Allow worker thread to start if it's not done so already.
    waitForThreadToWait();

    // Add item and wait for it to finish
    DummyWorkItem work = new DummyWorkItem(true, "1");
    workType.addWorkItem(work);
    waitFor(() -> assertEquals("Work not started", 1, mWorkItemNames.size()));
    waitForThreadToWait();

    assertEquals("Work not called once", 1, work.mTimesDoWorkCalled);
    assertTrue("Work list not empty", workType.getWorkList().isEmpty());
  }

  @Test
  public void testDoWorkFails(@Mocked CommPortalBackoff backoff)
  {
    // The backoff always says wait but with a 0 ms time, so a failing item is retried without
    // delay. minTimes = 0 lets the test pass whether or not the worker consults it.
    new Expectations()
    {
      {
        backoff.shouldWait();
        result = true;
        minTimes = 0;
        backoff.getBackOffTime();
        result = 0;
        minTimes = 0;
      }
    };

    WorkTypeImpl workType = createWorkType();
    mWorker = workType.getWorkThread();

    // Allow worker thread to start if it's not done so already.
    waitForThreadToWait();

    // Add failing item and check it's reran
    DummyWorkItem work = new DummyWorkItem(false, "1");
    workType.addWorkItem(work);
    waitFor(() -> assertEquals("Work not started", 1, mWorkItemNames.size()));
    waitForThreadToWait();

    assertEquals("Work not called once", 1, work.mTimesDoWorkCalled);
    // A failed item stays on the list for the next run rather than being dropped.
    assertEquals("Work list does not have exactly 1 elt", 1, workType.getWorkList().size());

    // Wake thread again to check item is still present.
    safeNotify(mWorker);
    waitFor(() -> assertEquals("Work not retried", 2, mWorkItemNames.size()));
    waitForThreadToWait();

    assertEquals("Work not called once", 2, work.mTimesDoWorkCalled);
    assertEquals("Work list does not have exactly 1 elt", 1, workType.getWorkList().size());
  }

  @Test
  public void testShutdown()
  {
    WorkTypeImpl workType = createWorkType();
    mWorker = workType.getWorkThread();

    // Give the work thread some work to do, but don't wait for it.
    DummyWorkItem work1 = new DummyWorkItem(false, "1");
    DummyWorkItem work2 = new DummyWorkItem(false, "2");
    workType.addWorkItem(work1);
    workType.addWorkItem(work2);

    mWorker.closeThread();
    mWorker.wake();

    // closeThread alone does not stop a waiting worker; wake is needed so it sees the close and
    // exits.
    waitFor(() -> assertFalse("Worker thread is running", mWorker.isAlive()) );

    // Both items fail, so an empty list shows that shutdown discards pending work instead of
    // running it to success.
    assertEquals("Some work has been left on the list", 0, workType.getWorkList().size());
  }

  /**
   * Wait for specified number of milliseconds, throwing an assertion error if that fails.
   */
  private synchronized void safeSleep(int time)
  {
    try
    {
      // Wait can be used in place of sleep because of synchronized
      wait(time);
    }
    catch (InterruptedException e2)
    {
      fail("Thread was interrupted while sleeping");
    }
  }

  /**
   * Waits until worker thread has been paused, and fail the test if it can't.
   */
  private void waitForThreadToWait()
  {
    // A timed wait would report TIMED_WAITING and not count as paused here.
    waitFor(() -> assertEquals("Worker thread was not paused",
                Thread.State.WAITING, mWorker.getState()));
  }

  /**
   * Runs the specified assertion until it passes or we've timed out.
   *
   * If the assertion is true initially, the function will exit quickly
   * (not waiting the full time). However the assertion must pass within the timeout
   * or the test will fail.
   *
   * If the assertion isn't true initially, it will be retried until either
   * the assertion passes, or the test fails.
   */
  private void waitFor(Runnable assertion)
  {
    // The 0..N-1 loop is intentional.
    // We don't need to sleep after the last iteration if we haven't finished yet
    for (int i = 0; i < NUMBER_OF_SLEEP_CHUNKS; i++)
    {
      // With 8 chunks of 10 ms, the assertion gets 9 tries over about 80 ms of sleeping. The final
      // run outside the loop lets its AssertionError fail the test.
      try
      {
        // Do assertion action. If it doesn't fail, everything's fine
        assertion.run();
        // Success, do nothing
        return;
      }
      catch (AssertionError e)
      {
        // The assertion threw
        safeSleep(SLEEP_CHUNK_IN_MS);
      }
    }
    // If we've got this far, time has run out. Do something the test fails on:
    assertion.run();
  }

  private void safeNotify(CommPortalWorkThread worker)
  {
    synchronized (worker)
    {
      // notify must be called while holding the worker's monitor, otherwise it throws
      // IllegalMonitorStateException.
      worker.notify();
    }
  }

  private WorkTypeImpl createWorkType()
  {
    // Each test gets its own work type and its own worker thread.
    return new WorkTypeImpl(new HttpClientSkeleton());
  }
}
