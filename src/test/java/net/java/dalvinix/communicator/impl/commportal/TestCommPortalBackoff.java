/*
 * Tests the error backoff state kept by CommPortalBackoff. The tests expect no backoff at the
 * start and after the first error, which they read as a time of -1 with shouldWait false. Each
 * later error should give a wait that starts at an initial value and doubles for a limited number
 * of increases, after which it stays fixed. onSuccess and resetBackoff should both return to no
 * backoff. The two limits come from configuration properties, with 1000 ms and 10 doublings
 * expected when the config is null or empty.
 */
package net.java.dalvinix.communicator.impl.commportal;

import junit.framework.TestCase;

import org.jitsi.service.configuration.DummyConfigurationService;

public class TestCommPortalBackoff extends TestCase {
  private static final int DEFAULT_EXPECTED_BACKOFF_TIME = 1000;
  private static final int DEFAULT_EXPECTED_NUMBER_OF_BACKOFF_INCREASES = 10;

  /**
   * Kept as mutable fields so testCustomConfig can change them before triggerErrors checks against
   * them.
   */
  private int mExpectedBackoff = DEFAULT_EXPECTED_BACKOFF_TIME;
  private int mExpectedNumberOfBackoffIncreases = DEFAULT_EXPECTED_NUMBER_OF_BACKOFF_INCREASES;
  /**
   * A null configuration service is expected to fall back to the default limits.
   */
  private CommPortalBackoff mBackoff = new CommPortalBackoff(null );

  public void testIncreasesOnError() {
    assertThatThereIsNoInitialBackoff();
    // Seven errors mean no backoff on the first, then 1000, 2000, 4000, 8000, 16000 and 32000 ms.
    triggerErrors(7);
  }

  public void testDecreaseOnSuccess() {
    assertThatThereIsNoInitialBackoff();

    triggerSomeErrors();

    mBackoff.onSuccess();
    assertThatBackoffHasReset();

    // Calling onSuccess again while no backoff is active should leave the time at -1.
    mBackoff.onSuccess(); // This shouldn't have any affect
    assertThatBackoffHasReset();

    triggerSomeErrors();
    mBackoff.onSuccess();
    assertThatBackoffHasReset();
  }

  public void testDecreaseOnReset() {
    assertThatThereIsNoInitialBackoff();

    triggerSomeErrors();

    mBackoff.resetBackoff();
    assertThatBackoffHasReset();

    mBackoff.resetBackoff(); // This shouldn't have any affect
    assertThatBackoffHasReset();

    triggerSomeErrors();
    mBackoff.resetBackoff();
    assertThatBackoffHasReset();
  }

  /**
   * Stops once two successive errors give the same positive time. Under the defaults triggerErrors
   * expects, the time caps at 1024000 ms at the 12th error and repeats at the 13th.
   */
  public void testBackoffBounded() {
    long oldBackoff = mBackoff.getBackOffTime();
    final int MAX_NUMBER_OF_ERRORS = 100;
    boolean bounded = false;
    for (int i = 0; i < MAX_NUMBER_OF_ERRORS; ++i) {
      mBackoff.onError();
      long newBackoff = mBackoff.getBackOffTime();
      // The > 0 check is needed because the time starts at -1 and stays -1 after the first error,
      // which would otherwise count as bounded.
      if (oldBackoff == newBackoff && newBackoff > 0) {
        bounded = true;
        break; // We are bounded properly
      }
      oldBackoff = newBackoff;
    }
    assertTrue("Backoff not bounded", bounded);
  }

  public void testBlankConfig() {
    DummyConfigurationService configService = new DummyConfigurationService();
    mBackoff = new CommPortalBackoff(configService);
    assertThatThereIsNoInitialBackoff();
    triggerSomeErrors(); // Make sure it works the same way as above
  }

  public void testCustomConfig() {
    // With 563 ms and 3 increases, triggerErrors(10) expects 563, 1126, 2252 and then 4504 ms for
    // every remaining error.
    mExpectedBackoff = 563;
    mExpectedNumberOfBackoffIncreases = 3;

    DummyConfigurationService configService = new DummyConfigurationService();
    configService.global().setProperty(
        "net.java.dalvinix.communicator.impl.commportal.intialfailbackoff",
        mExpectedBackoff);
    configService.global().setProperty(
        "net.java.dalvinix.communicator.impl.commportal.maxnumberfailuredoubles",
        mExpectedNumberOfBackoffIncreases);

    mBackoff = new CommPortalBackoff(configService);

    assertThatThereIsNoInitialBackoff();
    triggerErrors(10);
  }

  private void assertThatThereIsNoInitialBackoff() {
    assertThatThereIsNoBackoff("Initial backoff was wrong");
  }

  private void assertThatBackoffHasReset() {
    assertThatThereIsNoBackoff("Backoff after reset was wrong");
  }

  /**
   * A time of -1 is how the backoff reports that no wait is needed.
   */
  private void assertThatThereIsNoBackoff(String backoffTimeFailureMessage) {
    assertEquals(backoffTimeFailureMessage,
        -1L,
        mBackoff.getBackOffTime());
    assertFalse("Should not wait", mBackoff.shouldWait());
  }

  private void triggerSomeErrors() {
    triggerErrors(3);
  }

  /**
   * Expects numErrors to be at least 1, since the first error is always checked for an instant
   * retry.
   */
  private void triggerErrors(int numErrors) {
    // On the first error there should be no backoff
    mBackoff.onError();
    assertThatThereIsNoBackoff("Backoff should allow instant retry");

    int expectedBackoff = mExpectedBackoff;
    for (int i = 0; i < numErrors -1; ++i) {
      mBackoff.onError();
      assertEquals("Backoff not as expected", expectedBackoff,
          mBackoff.getBackOffTime());

      // Everything after the initial backoff should wait no matter what
      assertTrue("Should wait", mBackoff.shouldWait());

      // Doubling stops after mExpectedNumberOfBackoffIncreases passes. With 3 increases, only i =
      // 0, 1 and 2 double the expected time.
      if (i < mExpectedNumberOfBackoffIncreases) {
        expectedBackoff *= 2;
      }
    }
  }
}
