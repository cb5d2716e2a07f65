/*
 * Drives CommPortalCometTimeout through sequences of server timeouts, which grow the value, and
 * socket timeouts, which shrink it, asserting the exact value in milliseconds after each event.
 * The mock subclass swaps in a settable clock so the pause in growth that follows a socket timeout
 * can be tested without waiting. Custom limits go into global properties of a
 * DummyConfigurationService before construction, since the initial value already reflects them.
 */
package net.java.dalvinix.communicator.impl.commportal;

import junit.framework.TestCase;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;

public class TestCometTimeout extends TestCase
{
    /**
     * Global property keys read at construction, in the same unit getTimeout returns.
     */
    private final static String CONFIG_COMET_INITIAL_POLL =
        "net.java.dalvinix.communicator.impl.commportal.comet.initialpoll";
    private final static String CONFIG_COMET_INCREMENT =
        "net.java.dalvinix.communicator.impl.commportal.comet.increment";
    private final static String CONFIG_COMET_DECREMENT =
        "net.java.dalvinix.communicator.impl.commportal.comet.decrement";
    private final static String CONFIG_COMET_MAX_POLL =
        "net.java.dalvinix.communicator.impl.commportal.comet.maxpoll";
    private final static String CONFIG_COMET_MIN_POLL =
        "net.java.dalvinix.communicator.impl.commportal.comet.minpoll";

    private ConfigurationService mConfigService = new DummyConfigurationService();
    private MockCommPortalCometTimeout mTimeout;

    /**
     * Default growth: 120,000 ms rises by 30,000 on each server timeout to 150,000, 180,000,
     * 210,000 and 240,000.
     */
    public void testIncrease()
    {
        mTimeout = new MockCommPortalCometTimeout(mConfigService);
        assertInitialTimeout();

        doServerTimeoutWithExpectedIncrement(30*1000);
        doServerTimeoutWithExpectedIncrement(30*1000);
        doServerTimeoutWithExpectedIncrement(30*1000);
        doServerTimeoutWithExpectedIncrement(30*1000);
    }

    /**
     * Pins the default shrink path: a socket timeout takes 240,000 to 230,000 and pauses growth,
     * so the following server timeout changes nothing; later socket timeouts give 220,000,
     * 210,000, then a drop to 120,000, then steps of 10,000 down to 60,000, where a further one
     * changes nothing.
     */
    public void testDecrease()
    {
        mTimeout = new MockCommPortalCometTimeout(mConfigService);
        assertInitialTimeout();

        doServerTimeoutWithExpectedTimeout(150*1000);
        doServerTimeoutWithExpectedTimeout(180*1000);
        doServerTimeoutWithExpectedTimeout(210*1000);
        doServerTimeoutWithExpectedTimeout(240*1000);

        doSocketTimeoutWithExpectedTimeout(230*1000);
        doServerTimeoutWithExpectedIncrement(0*1000);

        doSocketTimeoutWithExpectedTimeout(220*1000);
        doSocketTimeoutWithExpectedTimeout(210*1000);
        doSocketTimeoutWithExpectedTimeout(120*1000);
        doSocketTimeoutWithExpectedTimeout(110*1000);
        doSocketTimeoutWithExpectedTimeout(100*1000);
        doSocketTimeoutWithExpectedTimeout(90*1000);
        doSocketTimeoutWithExpectedTimeout(80*1000);
        doSocketTimeoutWithExpectedTimeout(70*1000);
        doSocketTimeoutWithExpectedTimeout(60*1000);

        doSocketTimeoutWithExpectedDecrement(0);
    }

    /**
     * Small limits make clamping visible: 10 grows by 5 to 15 and 20, a third server timeout stays
     * at the max of 20, socket timeouts then give 17, the initial 10 and 7, and the last would
     * give 4 but is held at the min of 5.
     */
    public void testCustomConfig()
    {
        final int initialPoll = 10;
        final int increment = 5;
        final int decrement = 3;
        final int maxPoll = 20;
        final int minPoll = 5;

        mConfigService.global().setProperty(CONFIG_COMET_INITIAL_POLL, initialPoll);
        mConfigService.global().setProperty(CONFIG_COMET_INCREMENT, increment);
        mConfigService.global().setProperty(CONFIG_COMET_DECREMENT, decrement);
        mConfigService.global().setProperty(CONFIG_COMET_MAX_POLL, maxPoll);
        mConfigService.global().setProperty(CONFIG_COMET_MIN_POLL, minPoll);

        mTimeout = new MockCommPortalCometTimeout(mConfigService);
        assertEquals("Initial time not as expected", initialPoll,
            mTimeout.getTimeout());

        doServerTimeoutWithExpectedIncrement(increment);
        doServerTimeoutWithExpectedIncrement(increment);

        // Test that we hit the max
        doServerTimeoutWithExpectedTimeout(maxPoll);

        doSocketTimeoutWithExpectedDecrement(decrement);
        doSocketTimeoutWithExpectedTimeout(initialPoll);
        doSocketTimeoutWithExpectedDecrement(decrement);
        // Test that we hit the min
        doSocketTimeoutWithExpectedTimeout(minPoll);
    }

    public void testGrowthPause()
    {
        mTimeout = new MockCommPortalCometTimeout(null);
        // Starts at 1 because a zero clock would fall back to real time.
        mTimeout.mSystemTime = 1;

        // Lower the timeout
        doSocketTimeoutWithExpectedDecrement(10000);

        // This shouldn't modify the timeout
        doServerTimeoutWithExpectedIncrement(0);

        mTimeout.mSystemTime++;

        doServerTimeoutWithExpectedIncrement(0);

        // The clock is now 3,600,002, which is 3,600,001 ms after the socket timeout, so growth is
        // expected to resume.
        mTimeout.mSystemTime += 60 * 60 * 1000;

        doServerTimeoutWithExpectedIncrement(30*1000);

        doSocketTimeoutWithExpectedDecrement(10000);

        doServerTimeoutWithExpectedIncrement(0);

        doServerTimeoutWithExpectedIncrement(0);

        // This lands exactly 3,600,000 ms after the second socket timeout, so growth is still
        // paused; the next millisecond ends the pause.
        mTimeout.mSystemTime += 60 * 60 * 1000;

        doServerTimeoutWithExpectedIncrement(0);

        // Prove that incrementing works again
        mTimeout.mSystemTime++;

        doServerTimeoutWithExpectedIncrement(30*1000);
    }

    public void testThatNullConfigLeadsToDefaultConfigValues()
    {
        // Note that providing null in a mock forces the constructor to use the default
        // service.
        mTimeout = new MockCommPortalCometTimeout(null);
        assertInitialTimeout();

        doServerTimeoutWithExpectedIncrement(30*1000);
        doSocketTimeoutWithExpectedDecrement(10000);
    }

    /**
     * Reads the current timeout before firing the event, so the expectation is relative; an
     * increment of 0 asserts no change.
     */
    private void doServerTimeoutWithExpectedIncrement(int expectedIncrement)
    {
        int expectedTimeout = mTimeout.getTimeout() + expectedIncrement;

        doServerTimeoutWithExpectedTimeout(expectedTimeout);
    }

    private void doServerTimeoutWithExpectedTimeout(int expectedTimeout)
    {
        mTimeout.onServerTimeout();

        assertTimeout(expectedTimeout);
    }

    /**
     * Same relative check as for server timeouts, subtracting instead; a decrement of 0 asserts
     * the timeout is at its floor.
     */
    private void doSocketTimeoutWithExpectedDecrement(int expectedDecrement)
    {
        int expectedTimeout = mTimeout.getTimeout() - expectedDecrement;

        doSocketTimeoutWithExpectedTimeout(expectedTimeout);
    }

    private void doSocketTimeoutWithExpectedTimeout(int expectedTimeout)
    {
        mTimeout.onCometSocketTimeout();

        assertTimeout(expectedTimeout);
    }

    private void assertTimeout(int expectedTimeout)
    {
        assertEquals("Timeout not as expected", expectedTimeout, mTimeout.getTimeout());
    }

    private void assertInitialTimeout()
    {
        // Default initial value is two minutes, 120,000 ms.
        assertEquals("Initial time not as expected", 2*60*1000, mTimeout.getTimeout());
    }

    /**
     * Overrides the package-private clock hook so tests control elapsed time.
     */
    private class MockCommPortalCometTimeout extends CommPortalCometTimeout
    {
        private long mSystemTime = 0;

        MockCommPortalCometTimeout(ConfigurationService cfg)
        {
            super(cfg);
        }

        @Override
        long getSystemTimeMillis()
        {
            // Zero means unset and defers to the real clock, so a test that wants the fake clock
            // must start it at a non-zero time.
            return mSystemTime != 0 ? mSystemTime : super.getSystemTimeMillis();
        }
    }
}
