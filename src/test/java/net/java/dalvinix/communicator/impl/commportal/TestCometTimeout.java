package net.java.dalvinix.communicator.impl.commportal;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Defaults exercised below: initial poll 120000, increment 30000, decrement 10000, and 60000 as
 * the lowest value reached.
 */
public class TestCometTimeout {
    private static final String CONFIG_COMET_INITIAL_POLL =
            "net.java.dalvinix.communicator.impl.commportal.comet.initialpoll";
    private static final String CONFIG_COMET_INCREMENT =
            "net.java.dalvinix.communicator.impl.commportal.comet.increment";
    private static final String CONFIG_COMET_DECREMENT =
            "net.java.dalvinix.communicator.impl.commportal.comet.decrement";
    private static final String CONFIG_COMET_MAX_POLL =
            "net.java.dalvinix.communicator.impl.commportal.comet.maxpoll";
    private static final String CONFIG_COMET_MIN_POLL =
            "net.java.dalvinix.communicator.impl.commportal.comet.minpoll";
    /**
     * JUnit creates a new test instance for each test method by default, so properties set in
     * testCustomConfig do not carry over into other tests.
     */
    private ConfigurationService mConfigService = new DummyConfigurationService();
    private MockCommPortalCometTimeout mTimeout;

    @Test
    public void testIncrease() {
        mTimeout = new MockCommPortalCometTimeout(mConfigService);
        assertInitialTimeout();

        // Each server timeout adds 30000 to the current value, and nothing has paused growth yet:
        // 120000, 150000, 180000, 210000, 240000.
        doServerTimeoutWithExpectedIncrement(30000);
        doServerTimeoutWithExpectedIncrement(30000);
        doServerTimeoutWithExpectedIncrement(30000);
        doServerTimeoutWithExpectedIncrement(30000);
    }

    @Test
    public void testDecrease() {
        mTimeout = new MockCommPortalCometTimeout(mConfigService);
        assertInitialTimeout();

        doServerTimeoutWithExpectedTimeout(150000);
        doServerTimeoutWithExpectedTimeout(180000);
        doServerTimeoutWithExpectedTimeout(210000);
        doServerTimeoutWithExpectedTimeout(240000);

        // 240000 minus the default decrement of 10000.
        doSocketTimeoutWithExpectedTimeout(230000);
        // A socket timeout has just occurred, so growth is paused and 230000 stays unchanged.
        doServerTimeoutWithExpectedIncrement(0);
        doSocketTimeoutWithExpectedTimeout(220000);
        doSocketTimeoutWithExpectedTimeout(210000);
        // Here the value drops from 210000 to 120000, not by the usual 10000; the 10000 steps then
        // continue from 120000.
        doSocketTimeoutWithExpectedTimeout(120000);
        doSocketTimeoutWithExpectedTimeout(110000);
        doSocketTimeoutWithExpectedTimeout(100000);
        doSocketTimeoutWithExpectedTimeout(90000);
        doSocketTimeoutWithExpectedTimeout(80000);
        doSocketTimeoutWithExpectedTimeout(70000);
        doSocketTimeoutWithExpectedTimeout(60000);
        // 60000 is the floor with the default config, so a further socket timeout leaves it
        // unchanged.
        doSocketTimeoutWithExpectedDecrement(0);
    }

    @Test
    public void testCustomConfig() {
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
        Assertions.assertEquals(initialPoll, mTimeout.getTimeout(),
                "Initial time not as expected");

        // The value goes 10, 15, 20. The third server timeout would give 25 but stays at maxPoll,
        // 20.
        doServerTimeoutWithExpectedIncrement(increment);
        doServerTimeoutWithExpectedIncrement(increment);
        // Check there is a max poll of 20
        doServerTimeoutWithExpectedTimeout(20);

        // 20 - 3 = 17. The next socket timeout drops straight to initialPoll, 10. Then 10 - 3 = 7,
        // and 7 - 3 = 4 is raised to minPoll, 5.
        doSocketTimeoutWithExpectedDecrement(decrement);
        doSocketTimeoutWithExpectedTimeout(initialPoll);
        doSocketTimeoutWithExpectedDecrement(decrement);
        // Check there is a minimum poll of 5
        doSocketTimeoutWithExpectedTimeout(minPoll);
    }

    @Test
    public void testGrowthPause() {
        // The mock clock only applies when it is non-zero, because 0 means "use the real clock".
        // That is why the test starts it at 1.
        mTimeout = new MockCommPortalCometTimeout(null);

        // Set the "system time" in our mock
        mTimeout.mSystemTime = 1L;

        // Perform a decrease and assert
        doSocketTimeoutWithExpectedDecrement(10000);

        // Now perform an increase and assert growth is paused
        doServerTimeoutWithExpectedIncrement(0);

        // "Advance" the system time by 1 millisecond
        ++mTimeout.mSystemTime;

        // Perform a further attempt to grow, and assert it fails because time has not
        // advanced past the pause period
        doServerTimeoutWithExpectedIncrement(0);

        // "Advance" the system time by 1 hour (in milliseconds)
        mTimeout.mSystemTime += 3600000L;

        // Now when we try an increase, this should cause it to grow again by the default
        // increment
        doServerTimeoutWithExpectedIncrement(30000);

        // Check that decrease resets the pause again
        doSocketTimeoutWithExpectedDecrement(10000);

        // Further attempts to grow are paused
        doServerTimeoutWithExpectedIncrement(0);
        doServerTimeoutWithExpectedIncrement(0);

        // "Advance" the system time by 1 hour (in milliseconds)
        mTimeout.mSystemTime += 3600000L;

        // Exactly one hour after the decrease, growth is still paused
        doServerTimeoutWithExpectedIncrement(0);

        // "Advance" the system time by 1 millisecond
        ++mTimeout.mSystemTime;

        // Now when we try another increase, this should grow now
        doServerTimeoutWithExpectedIncrement(30000);
    }

    @Test
    public void testThatNullConfigLeadsToDefaultConfigValues() {
        mTimeout = new MockCommPortalCometTimeout(null);
        assertInitialTimeout();
        doServerTimeoutWithExpectedIncrement(30000);
        doSocketTimeoutWithExpectedDecrement(10000);
    }

    /**
     * The expected value is read before the event, so the argument is a delta and 0 asserts that
     * nothing changed.
     */
    private void doServerTimeoutWithExpectedIncrement(int expectedIncrement) {
        int expectedTimeout = mTimeout.getTimeout() + expectedIncrement;
        doServerTimeoutWithExpectedTimeout(expectedTimeout);
    }

    private void doServerTimeoutWithExpectedTimeout(int expectedTimeout) {
        mTimeout.onServerTimeout();
        assertTimeout(expectedTimeout);
    }

    /**
     * As above, the expected value is relative to the timeout before the socket timeout.
     */
    private void doSocketTimeoutWithExpectedDecrement(int expectedDecrement) {
        int expectedTimeout = mTimeout.getTimeout() - expectedDecrement;
        doSocketTimeoutWithExpectedTimeout(expectedTimeout);
    }

    private void doSocketTimeoutWithExpectedTimeout(int expectedTimeout) {
        mTimeout.onCometSocketTimeout();
        assertTimeout(expectedTimeout);
    }

    private void assertTimeout(int expectedTimeout) {
        Assertions.assertEquals(expectedTimeout, mTimeout.getTimeout(), "Timeout not as expected");
    }

    private void assertInitialTimeout() {
        Assertions.assertEquals(120000,
                mTimeout.getTimeout(), "Initial time not as expected");
    }

    /**
     * A mocked version of the timeout class, which lets us specify the system time to use
     * and check features that might depend on it in unit tests.
     */
    private class MockCommPortalCometTimeout extends CommPortalCometTimeout {
        private long mSystemTime = 0L;

        MockCommPortalCometTimeout(ConfigurationService cfg) {
            super(cfg);
        }

        @Override
        long getSystemTimeMillis() {
            // 0 marks the clock as unset, so tests that never set mSystemTime run on the real
            // system time.
            if (mSystemTime != 0L) {
                return mSystemTime;
            }
            else {
                return super.getSystemTimeMillis();
            }
        }
    }

}
