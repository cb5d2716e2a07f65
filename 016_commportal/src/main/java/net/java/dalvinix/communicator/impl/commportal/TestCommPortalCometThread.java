/*
 * Unit tests for the comet thread's callback registry. Counting dummy callbacks record each
 * data-changed event, and a small subclass builds the thread with null collaborators. Each test
 * calls onDataChanged() directly and checks how many times each registered callback was reached.
 * The tests also cover what removeCallback returns, that a duplicate add is ignored, and that
 * removing a callback that was never registered throws InvalidParameterException.
 */
package net.java.dalvinix.communicator.impl.commportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.InvalidParameterException;

import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;

import org.apache.http.client.HttpClient;
import org.junit.Test;

public class TestCommPortalCometThread
{
  /**
   * Counts the events the thread forwards to it; the tests only read mDataChanged, to check how
   * many times each data-changed event reached this callback.
   */
  private class DummyCPDataRegistrationCallback implements CPDataRegistrationWithoutDataCallback
  {
    private int mDataError = 0;
    private int mDataChanged = 0;

    @Override
    public void onDataError(CPDataError error)
    {
      mDataError++;
    }

    @Override
    public void onDataChanged()
    {
      mDataChanged++;
    }

    @Override
    public String getSIName()
    {
      return "SIName";
    }

    @Override
    public String getCommPortalVersion()
    {
      return null;
    }

    @Override
    public String getUrlSpecifier()
    {
      return null;
    }
  }

  private class DummyNetworkErrorCallback implements CPOnNetworkErrorCallback
  {
    // Number of times onNetworkError has been called
    private int mError = 0;

    @Override
    public void onNetworkError(CPNetworkError error)
    {
      mError++;
    }
  }

  /**
   * Exists only to reach the superclass constructor with a fresh comet backoff; all other
   * arguments pass through unchanged.
   */
  private class MockCommPortalCometWithoutDataThread extends CommPortalCometWithoutDataThread
  {
    // Constructor delegates to super, creating a fresh backoff for the comet
    // thread itself rather than taking one as a parameter.
    MockCommPortalCometWithoutDataThread(HttpClient httpClient,
                                         CPDataRegistrationWithoutDataCallback callback,
                                         CPOnNetworkErrorCallback networkErrorCallback,
                                         InternalCommPortalService commPortalService,
                                         CommPortalCometTimeout cometTimeout,
                                         CommPortalBackoff workItemBackoff)
    {
      super(httpClient, callback,
                networkErrorCallback, commPortalService, cometTimeout, new CommPortalBackoff(), workItemBackoff);
    }
  }

  @Test
  public void testCallback()
  {
    DummyCPDataRegistrationCallback callback = createCallback();
    DummyNetworkErrorCallback networkCallback = createNetworkCallback();
    // The HTTP client, service, timeout and work-item backoff are all null; the test never calls
    // start() and only drives onDataChanged() by hand.
    CommPortalCometWithoutDataThread t = new MockCommPortalCometWithoutDataThread(
        null, callback, networkCallback, null, null, null);

    assertEquals("Data not called expected number of times",
                 0, callback.mDataChanged);

    // Each direct call is expected to reach the single registered callback exactly once, so its
    // count goes 1, 2, 3 across the three calls.
    t.onDataChanged();
    assertEquals("Data not called expected number of times",
                 1, callback.mDataChanged);

    t.onDataChanged();
    assertEquals("Data not called expected number of times",
                 2, callback.mDataChanged);

    t.onDataChanged();
    assertEquals("Data not called expected number of times",
                 3, callback.mDataChanged);
  }

  @Test
  public void testMultipleCallbacks()
  {
    DummyCPDataRegistrationCallback callback1 = createCallback();
    DummyCPDataRegistrationCallback callback2 = createCallback();
    DummyNetworkErrorCallback networkCallback1 = createNetworkCallback();
    DummyNetworkErrorCallback networkCallback2 = createNetworkCallback();
    CommPortalCometWithoutDataThread t =
        new MockCommPortalCometWithoutDataThread(
        null, callback1, networkCallback1, null, null, null);
    // The second pair is registered after construction, and from then on every onDataChanged() is
    // expected to reach both callbacks equally.
    t.addCallback(callback2, networkCallback2);

    assertEquals("Data not called expected number of times",
                 0, callback1.mDataChanged);
    assertEquals("Data not called expected number of times",
                 0, callback2.mDataChanged);

    t.onDataChanged();
    assertEquals("Data not called expected number of times",
                 1, callback1.mDataChanged);
    assertEquals("Data not called expected number of times",
                 1, callback2.mDataChanged);

    t.onDataChanged();
    assertEquals("Data not called expected number of times",
                 2, callback1.mDataChanged);
    assertEquals("Data not called expected number of times",
                 2, callback2.mDataChanged);

    t.onDataChanged();
    assertEquals("Data not called expected number of times",
                 3, callback1.mDataChanged);
    assertEquals("Data not called expected number of times",
                 3, callback2.mDataChanged);

    // Remove 1, ensuring not everything is closed.
    boolean nowEmpty = t.removeCallback(callback2);
    // removeCallback reports whether the registry is now empty; callback1 is still registered, so
    // it must return false.
    assertFalse("Told to close thread that should not close", nowEmpty);

    t.onDataChanged();
    assertEquals("Data not called expected number of times",
                 4, callback1.mDataChanged);
    assertEquals("Data not called expected number of times",
                 3, callback2.mDataChanged);

    // Remove remaining 1, ensuring everything is closed
    nowEmpty = t.removeCallback(callback1);
    assertTrue("Told not to close thread that should close", nowEmpty);

    // With no callbacks left, this event is expected to reach nobody, so the counts stay at 4 and
    // 3.
    t.onDataChanged();
    assertEquals("Data not called expected number of times",
                 4, callback1.mDataChanged);
    assertEquals("Data not called expected number of times",
                 3, callback2.mDataChanged);

    // Test adding duplicates
    t.addCallback(callback2, null);
    // Attempt to add again, shouldn't increase number of callbacks...
    t.addCallback(callback2, null);

    // callback2 was added twice after the registry emptied, yet this single event must take it
    // from 3 to 4, not 5; callback1 stays at 4 because it was removed.
    t.onDataChanged();
    assertEquals("Data not called expected number of times",
                 4, callback1.mDataChanged);
    assertEquals("Data not called expected number of times",
                 4, callback2.mDataChanged);
  }

  @Test
  public void testExceptionThrownOnRemoval()
  {
    // Typed as the base CommPortalCometThread, so removeCallback is exercised through the base
    // type.
    CommPortalCometThread t =
      new MockCommPortalCometWithoutDataThread(null, createCallback(), null, null, null, null);

    try
    {
      // This fresh callback was never registered, so removal is expected to throw
      // InvalidParameterException; any other Throwable goes to the second catch and fails the
      // test.
      t.removeCallback(createCallback());
      fail("Expected an exception but did not get one");
    }
    catch (InvalidParameterException e)
    {
      // This is good, an invalid parameter exception is expected.
    }
    catch (Throwable e)
    {
      fail("Unexpected exception");
    }
  }

  private DummyCPDataRegistrationCallback createCallback()
  {
    return new DummyCPDataRegistrationCallback();
  }

  private DummyNetworkErrorCallback createNetworkCallback()
  {
    return new DummyNetworkErrorCallback();
  }
}
