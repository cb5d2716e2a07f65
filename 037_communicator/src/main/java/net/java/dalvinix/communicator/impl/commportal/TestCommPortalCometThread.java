/*
 * Tests the callback bookkeeping of a comet-without-data thread without touching the network. The
 * thread under test is never started; the tests call onDataChanged directly and count how often
 * each dummy callback is reached. The subclass passes nulls for the HTTP client, service, timeout
 * and work-item backoff, and adds a real CommPortalBackoff built over an empty dummy
 * configuration. The tests also expect removeCallback to report whether no callbacks remain, and
 * to throw InvalidParameterException for a callback that was never registered.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.security.InvalidParameterException;

import junit.framework.TestCase;

import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;

import org.apache.http.client.HttpClient;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;

/**
 * Tests the threading logic used in CommPortal comet
 */
public class TestCommPortalCometThread extends TestCase {
  /**
   * Shared with the mock subclass, which builds each thread's CommPortalBackoff from it.
   */
  private ConfigurationService mConfigService = new DummyConfigurationService();

  public void testCallback() {
    DummyCPDataRegistrationCallback callback = createCallback();
    DummyNetworkErrorCallback networkCallback = createNetworkCallback();
    // The null HTTP client, service, timeout and backoff are enough here because only the callback
    // list is exercised.
    CommPortalCometWithoutDataThread thread =
        new MockCommPortalCometWithoutDataThread(null, callback,
            networkCallback, null, null, null);

    assertEquals("Data not called expected number of times", 0, callback.mDataChanged);
    // Each onDataChanged is expected to reach the registered callback exactly once, so the count
    // rises by one per call.
    thread.onDataChanged();
    assertEquals("Data not called expected number of times", 1, callback.mDataChanged);
    thread.onDataChanged();
    assertEquals("Data not called expected number of times", 2, callback.mDataChanged);
    thread.onDataChanged();
    assertEquals("Data not called expected number of times", 3, callback.mDataChanged);
  }

  public void testMultipleCallbacks() {
    DummyCPDataRegistrationCallback callback1 = createCallback();
    DummyCPDataRegistrationCallback callback2 = createCallback();
    DummyNetworkErrorCallback networkCallback1 = createNetworkCallback();
    DummyNetworkErrorCallback networkCallback2 = createNetworkCallback();

    CommPortalCometWithoutDataThread thread =
        new MockCommPortalCometWithoutDataThread(null, callback1,
            networkCallback1, null, null, null);
    // Both callbacks now share one thread, so each onDataChanged is expected to fan out to both of
    // them.
    thread.addCallback(callback2, networkCallback2);

    assertEquals("Data not called expected number of times", 0, callback1.mDataChanged);
    assertEquals("Data not called expected number of times", 0, callback2.mDataChanged);
    thread.onDataChanged();
    assertEquals("Data not called expected number of times", 1, callback1.mDataChanged);
    assertEquals("Data not called expected number of times", 1, callback2.mDataChanged);
    thread.onDataChanged();
    assertEquals("Data not called expected number of times", 2, callback1.mDataChanged);
    assertEquals("Data not called expected number of times", 2, callback2.mDataChanged);
    thread.onDataChanged();
    assertEquals("Data not called expected number of times", 3, callback1.mDataChanged);
    assertEquals("Data not called expected number of times", 3, callback2.mDataChanged);

    // Callback1 is still registered, so the thread is expected to report that it is not empty.
    boolean isEmpty = thread.removeCallback(callback2);
    assertFalse("Told to close thread that should not close", isEmpty);
    thread.onDataChanged();
    assertEquals("Data not called expected number of times", 4, callback1.mDataChanged);
    assertEquals("Data not called expected number of times", 3, callback2.mDataChanged);
    // With the last callback gone, true is expected, and the following onDataChanged must reach
    // neither callback, leaving the counts at 4 and 3.
    isEmpty = thread.removeCallback(callback1);
    assertTrue("Told not to close thread that should close", isEmpty);
    thread.onDataChanged();
    assertEquals("Data not called expected number of times", 4, callback1.mDataChanged);
    assertEquals("Data not called expected number of times", 3, callback2.mDataChanged);

    // Adding callback2 twice with no network callback is expected to deliver only once: its count
    // goes from 3 to 4, not 5. This also shows an emptied thread still accepts callbacks.
    thread.addCallback(callback2, null);
    thread.addCallback(callback2, null);
    thread.onDataChanged();
    assertEquals("Data not called expected number of times", 4, callback1.mDataChanged);
    assertEquals("Data not called expected number of times", 4, callback2.mDataChanged);
  }

  public void testExceptionThrownOnRemoval() {
    // Typed as the base CommPortalCometThread so the removal check goes through the base type.
    CommPortalCometThread thread =
        new MockCommPortalCometWithoutDataThread(null, createCallback(),
            null, null, null, null);
    try {
      // A fresh callback was never added, so only InvalidParameterException counts as a pass.
      thread.removeCallback(createCallback());
      fail("Expected an exception but did not get one");
    } catch (InvalidParameterException e) {
      // All is well. We expect this to throw an exception
    } catch (Throwable t) {
      fail("Unexpected exception");
    }
  }

  private DummyCPDataRegistrationCallback createCallback() {
    return new DummyCPDataRegistrationCallback();
  }

  private DummyNetworkErrorCallback createNetworkCallback() {
    return new DummyNetworkErrorCallback();
  }

  /**
   * The constructor inserts a backoff built from mConfigService as the extra argument between
   * cometTimeout and workItemBackoff. It is a non-static inner class so that it can read that
   * field.
   */
  private class MockCommPortalCometWithoutDataThread extends CommPortalCometWithoutDataThread {
    MockCommPortalCometWithoutDataThread(HttpClient httpClient,
        CPDataRegistrationWithoutDataCallback callback,
        CPOnNetworkErrorCallback networkErrorCallback,
        InternalCommPortalService commPortalService,
        CommPortalCometTimeout cometTimeout,
        CommPortalBackoff workItemBackoff) {
      super(httpClient, callback, networkErrorCallback,
          commPortalService, cometTimeout,
          new CommPortalBackoff(mConfigService), workItemBackoff);
    }
  }

  /**
   * Counts data-changed calls for the assertions and returns a fixed SI name and null version and
   * URL specifier. The data-error count is kept, but no test reads it.
   */
  private class DummyCPDataRegistrationCallback implements CPDataRegistrationWithoutDataCallback {
    private int mDataError = 0;
    private int mDataChanged = 0;

    @Override
    public void onDataError(CPDataError error) {
      mDataError++;
    }

    @Override
    public void onDataChanged() {
      mDataChanged++;
    }

    @Override
    public String getSIName() {
      return "SIName";
    }

    @Override
    public String getCommPortalVersion() {
      return null;
    }

    @Override
    public String getUrlSpecifier() {
      return null;
    }
  }

  /**
   * Counts network errors; the tests register these callbacks but never assert on them.
   */
  private class DummyNetworkErrorCallback implements CPOnNetworkErrorCallback {
    private int mError = 0;

    @Override
    public void onNetworkError(CPNetworkError error) {
      mError++;
    }
  }
}
