package net.java.dalvinix.communicator.msw.impl.insights;

import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.connectionstring.ConnectionString;
import com.microsoft.applicationinsights.telemetry.EventTelemetry;
import com.microsoft.applicationinsights.telemetry.Telemetry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.service.insights.InsightEvent;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Tests for Insights Service Impl
 */
@RunWith(JMockit.class)
public class TestInsightsServiceImpl {

    // Mocks
    @Mocked InsightsActivator mInsightsActivator;
    @Mocked ConfigurationService mMockConfigService;
    @Mocked TelemetryClient mTelemetryClient;
    @Mocked Logger mLogger;
    @Mocked ScopedConfigurationService mUserConfiguration;
    PropertyChangeListener capturedListener;

    // Test data
    String CONNECTION_STRING_VALUE = "CONN-STRING";

    // Subject under test
    private InsightsServiceImpl insightsService;

    void init_insights_service() {
        // minTimes = 0 allows these calls without requiring them, so tests that never reach them
        // still pass.
        new Expectations() {{
            InsightsActivator.getConfigService();
            result = mMockConfigService;
            minTimes = 0;

            // A cascaded mock: global() returns a mocked scoped config whose getString yields the
            // test value.
            mMockConfigService.global().getString(InsightsServiceImpl.CONNECTION_STRING);
            result = CONNECTION_STRING_VALUE;
            minTimes = 0;

            Logger.getLogger(InsightsServiceImpl.class);
            result = mLogger;
            minTimes = 0;
        }};

        // The constructor reads the connection string here, so the expectation above must be
        // recorded first.
        insightsService = new InsightsServiceImpl(mTelemetryClient);
    }

    /**
     * Set up each test by creating the subject under test
     */
    @Before
    public void setUp() {
        init_insights_service();
    }

    /**
     * Set all objets to null after each test to reduce cross contamination
     */
    @After
    public void tearDown() {
        insightsService = null;
        capturedListener = null;
    }

    /**
     * Test Insights Service start adds property change listener
     */
    @Test
    public void testStart() {
        // arrange - user configuration is available
        new Expectations() {{
            // times = 1 means start must ask for the user config exactly once.
            mMockConfigService.user();
            result = mUserConfiguration;
            times = 1;
        }};

        // act
        insightsService.start();

        // assert - that user configuration was retrieved
        // assert - that an listener was added correctly and capture listener object
        new Verifications() {{
            PropertyChangeListener listener;
            // withCapture grabs the listener that start registered, so the test can fire property
            // events on it directly.
            mUserConfiguration.addPropertyChangeListener(InsightsServiceImpl.LATEST_EULA_ACCEPTED, listener = withCapture());
            capturedListener = listener;
        }};

        // arrange - userConfig true, which means it will test connection string config
        new Expectations() {{
            // tryToEnableTelemetry calls user() more than once, first for the null check and then
            // for getBoolean, so only a minimum is set.
            mMockConfigService.user();
            result = mUserConfiguration;
            minTimes = 1;

            mMockConfigService.user().getBoolean(InsightsServiceImpl.LATEST_EULA_ACCEPTED, false);
            result = true;
            minTimes = 1;
        }};

        // act - trigger capture listener events
        capturedListener.propertyChange(new PropertyChangeEvent(
                this,
                InsightsServiceImpl.LATEST_EULA_ACCEPTED,
                false,
                true
        ));

        // assert - ConnectionString configure called with connection string value
        new Verifications() {{
            // The value checked here comes from setUp, "CONN-STRING".
            ConnectionString.configure(CONNECTION_STRING_VALUE);
        }};

        // assert - telemetry is now enabled
        Assert.assertTrue(insightsService.isTelemetryEnabled());
    }

    /**
     * Test that an unrelated property change does not enable telemetry
     */
    @Test
    public void testStartEulaNotAcceptedRandomPropertyChange() {
        // arrange - user configuration is available
        new Expectations() {{
            mMockConfigService.user();
            result = mUserConfiguration;
            times = 1;
        }};

        // act
        insightsService.start();

        // assert - that user configuration was retrieved
        // assert - that an listener was added correctly and capture listener object
        new Verifications() {{
            PropertyChangeListener listener;
            mUserConfiguration.addPropertyChangeListener(InsightsServiceImpl.LATEST_EULA_ACCEPTED, listener = withCapture());
            capturedListener = listener;
        }};

        // act - trigger capture listener event with unrelated property change
        capturedListener.propertyChange(new PropertyChangeEvent(
                this,
                "net.java.dalvinix.communicator.impl.analytics.ENABLED",
                false,
                true
        ));

        // assert - telemetry is not enabled
        Assert.assertFalse(insightsService.isTelemetryEnabled());
    }

    /**
     * Test try to enable telemetry with user not found
     */
    @Test
    public void testTryToEnableTelemetryUserNotFound() {
        // arrange
        new Expectations() {{
            mMockConfigService.user();
            result = null;
            minTimes = 0;
        }};

        // The event contents do not matter: a null user returns false before anything else is
        // read.
        boolean result = insightsService.tryToEnableTelemetry(new PropertyChangeEvent(this, null, null, null));
        // assert
        Assert.assertFalse(result);
    }

    /**
     * Test try to enable telemetry when user is found but has not accepted EulA
     */
    @Test
    public void testTryToEnableTelemetryEulaNotAccepted() {
        new Expectations() {{
            mMockConfigService.user();
            result = mUserConfiguration;
            minTimes = 0;

            // times = 1 checks that the EULA flag is read exactly once. Its false result must stop
            // the attempt before configure.
            mMockConfigService.user().getBoolean(InsightsServiceImpl.LATEST_EULA_ACCEPTED, false);
            result = false;
            times = 1;
        }};

        boolean result = insightsService.tryToEnableTelemetry(new PropertyChangeEvent(
                this,
                InsightsServiceImpl.LATEST_EULA_ACCEPTED,
                false,
                false
        ));
        Assert.assertFalse(result);
    }

    /**
     * Test enabling application insights telemetry
     */
    @Test
    public void testEnableTelemetry() {
        // act
        boolean result = insightsService.enableTelemetry();

        // assert
        Assert.assertTrue(result);

        // assert
        new Verifications() {{
            ConnectionString.configure(CONNECTION_STRING_VALUE);
        }};
    }

    /**
     * Test enableTelemetry fails without a connection string
     */
    @Test
    public void testEnableTelemetryFailedNoConnString() {
        // The setUp instance has already read "CONN-STRING", so a new instance is built with the
        // lookup returning null.
        new Expectations() {{
            InsightsActivator.getConfigService();
            result = mMockConfigService;
            minTimes = 0;

            mMockConfigService.global().getString(InsightsServiceImpl.CONNECTION_STRING);
            result = null;
            minTimes = 0;

            Logger.getLogger(InsightsServiceImpl.class);
            result = mLogger;
            minTimes = 0;
        }};

        // This local variable shadows the field, and the setUp instance is left unused.
        InsightsServiceImpl insightsService = new InsightsServiceImpl(mTelemetryClient);

        boolean result = insightsService.enableTelemetry();

        Assert.assertFalse(result);
    }

    /**
     * Test Log Event
     */
    @Test
    public void testLogEvent() {
        // arrange - initialise data
        String EVENT1 = "EXAMPLE";
        InsightEvent EVENT2 = new InsightEvent(
                "EXAMPLE",
                Map.of("PARAM", "OK"),
                Map.of("METRIC", 0.0)
        );
        // EventTelemetry is passed as a Telemetry, so it goes through the track overload rather
        // than trackEvent.
        Telemetry EVENT3 = new EventTelemetry("EXAMPLE");

        // arrange - log event now initialised
        insightsService.logEvent(EVENT1);
        insightsService.logEvent(EVENT2);
        insightsService.logEvent(EVENT3);

        // assert - trackEvent called
        new Verifications() {{
            // Verifications are unordered by default, so only that each call happened is checked,
            // not their sequence.
            mTelemetryClient.trackEvent(EVENT1);
            mTelemetryClient.trackEvent(EVENT2.getEventType(), EVENT2.getProperties(), EVENT2.getMetrics());
            mTelemetryClient.track(EVENT3);
        }};
    }
}
