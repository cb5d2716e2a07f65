/*
 * Exercises InsightsServiceImpl with its configuration lookup, connection-string setup and
 * decryption replaced by static mocks, and its TelemetryClient replaced by a plain mock. setUp
 * builds the service before each test. Its constructor picks the PROD or DEV connection string
 * from global config depending on QA_MODE, runs it through InsightsSecurityUtils.decrypt and hands
 * the result to ConnectionString.configure. Sending then depends on a user-id flag set through
 * setUserIdSet and on the EULA-accepted and analytics-enabled keys in user config. Events reach
 * the client when all three pass, and events blocked by the EULA alone wait in eventQueue for
 * logQueuedEvents. tearDown closes the static mocks after each test.
 */
package net.java.dalvinix.communicator.msw.impl.insights;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.metaswitch.maxanalytics.event.CallKt;
import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.connectionstring.ConnectionString;
import com.microsoft.applicationinsights.telemetry.EventTelemetry;
import com.microsoft.applicationinsights.telemetry.Telemetry;

import java.util.Map;

import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsEventHint;
import net.java.dalvinix.communicator.service.insights.parameters.GuiParameterInfo;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestInsightsServiceImpl {

    private static final byte[] INSIGHTS_KEY = {0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static final byte[] INSIGHTS_SALT = {0, 0, 0, 0, 0, 0, 0,
            0};

    @Mock
    ConfigurationService mMockConfigService;
    @Mock
    TelemetryClient mTelemetryClient;
    @Mock
    ScopedConfigurationService mUserConfiguration;
    @Mock
    ScopedConfigurationService mGlobalConfiguration;

    private InsightsServiceImpl insightsService;
    /**
     * Each static mock lives for one test and is closed in tearDown; Mockito refuses a second
     * mockStatic of the same class on a thread while the first is still open.
     */
    private MockedStatic<InsightsActivator> insightsActivatorMockedStatic;
    private MockedStatic<ConnectionString> connectionStringMockedStatic;
    private MockedStatic<InsightsSecurityUtils>
            securityUtilsMockedStatic;

    String CONNECTION_STRING_PROD_VALUE = "PROD-CONN-STRING";
    String CONNECTION_STRING_DEV_VALUE = "DEV-CONN-STRING";
    private final String stringEvent = "EXAMPLE";
    private final InsightsEvent event =
            new InsightsEvent("EXAMPLE",
                    Map.of("PARAM", "OK"), Map.of("METRIC", (double) 0));
    private final Telemetry telemetryEvent = new EventTelemetry("EXAMPLE");

    void initInsightsService() {
        insightsActivatorMockedStatic = mockStatic(InsightsActivator.class);
        connectionStringMockedStatic = mockStatic(ConnectionString.class);
        securityUtilsMockedStatic = mockStatic(InsightsSecurityUtils.class);
        // The service under test gets its ConfigurationService through
        // InsightsActivator.getConfigService, so this stub feeds the config reads below.
        insightsActivatorMockedStatic.when(InsightsActivator::getConfigService)
                .thenReturn(mMockConfigService);
        when(mMockConfigService.global()).thenReturn(mGlobalConfiguration);
        // global() was stubbed on the line above to return mGlobalConfiguration, so this chained
        // call stubs getString on that mock; without that earlier stub, global() would return null
        // and the chain would fail.
        when(mMockConfigService.global()
                .getString("net.java.dalvinix.communicator.impl.insights.CONNECTION_STRING_PROD"))
                .thenReturn(CONNECTION_STRING_PROD_VALUE);
        when(mMockConfigService.global()
                .getString("net.java.dalvinix.communicator.impl.insights.CONNECTION_STRING_DEV"))
                .thenReturn(CONNECTION_STRING_DEV_VALUE);
        when(mMockConfigService.user()).thenReturn(mUserConfiguration);
        // The decrypt stubs echo their input, so configure receives the raw config value. Mockito
        // compares the key and salt arrays by content, so the stub applies when the service passes
        // arrays holding the same bytes.
        securityUtilsMockedStatic.when(() ->
                        InsightsSecurityUtils.decrypt(
                                CONNECTION_STRING_PROD_VALUE,
                                INSIGHTS_KEY, INSIGHTS_SALT))
                .thenReturn(CONNECTION_STRING_PROD_VALUE);
        securityUtilsMockedStatic.when(() ->
                        InsightsSecurityUtils.decrypt(
                                CONNECTION_STRING_DEV_VALUE,
                                INSIGHTS_KEY, INSIGHTS_SALT))
                .thenReturn(CONNECTION_STRING_DEV_VALUE);
        // QA_MODE is unstubbed here and reads false, so this construction configures the PROD
        // string; testConnectionStringProd checks that call.
        insightsService = new InsightsServiceImpl(mTelemetryClient);
    }

    @Before
    public void setUp() {
        initInsightsService();
    }

    @After
    public void tearDown() {
        insightsActivatorMockedStatic.close();
        connectionStringMockedStatic.close();
        securityUtilsMockedStatic.close();
    }

    /**
     * Sends one event through each logEvent overload (plain name, InsightsEvent, Telemetry) and
     * then checks all three client calls in the requested direction.
     */
    private void verifyAllLogMethods(boolean analyticsShouldBeSent) {
        insightsService.logEvent(stringEvent);
        insightsService.logEvent(event);
        insightsService.logEvent(telemetryEvent);
        if (analyticsShouldBeSent) {
            verifyAnalyticsAreSent();
        } else {
            verifyAnalyticsAreNotSent();
        }
    }

    private void verifyAnalyticsAreSent() {
        verify(mTelemetryClient).trackEvent(stringEvent);
        // The expected payload merges the event's properties and metrics into one JSON object,
        // sent as the single "Properties" entry with a null metrics map. The lambda wraps
        // JSONException because forEach cannot throw checked exceptions.
        JSONObject json = new JSONObject(event.getProperties());
        event.getMetrics().forEach((key, value) -> {
            try {
                json.put(key, value);
            } catch (JSONException exc) {
                throw new RuntimeException(exc);
            }
        });
        verify(mTelemetryClient).trackEvent(event.getEventType(),
                Map.of("Properties", json.toString()), null);
        verify(mTelemetryClient).track(telemetryEvent);
    }

    private void verifyAnalyticsAreNotSent() {
        verify(mTelemetryClient, never()).trackEvent(stringEvent);
        // The map arguments use any(), so any trackEvent call with this event type fails the check
        // whatever its payload.
        verify(mTelemetryClient,
                never()).trackEvent(ArgumentMatchers.eq(event.getEventType()),
                ArgumentMatchers.<Map<String, String>>any(),
                ArgumentMatchers.<Map<String, Double>>any());
        verify(mTelemetryClient, never()).track(telemetryEvent);
    }

    /**
     * With no getBoolean stubs, the mocked user config returns false for both the EULA and
     * analytics keys, whatever default is passed, and the user-id flag is never set.
     */
    @Test
    public void testTryToLogUserNotFound() {
        //make sure user id isn't set, eula isn't accepted, analytics isn't enabled
        verifyAllLogMethods(false);
    }

    /**
     * Only the EULA flag blocks sending here, so the three events are held in eventQueue rather
     * than dropped. Once the re-stubbed flag reads true, logQueuedEvents sends all of them and
     * leaves the queue empty.
     */
    @Test
    public void testTryToLogEulaNotAcceptedAndSendQueuedEvents() {
        when(mMockConfigService.user()).thenReturn(mUserConfiguration);
        when(mUserConfiguration.getBoolean(
                "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED",
                false))
                .thenReturn(false);
        when(mUserConfiguration.getBoolean(
                "net.java.dalvinix.communicator.impl.analytics.ENABLED",
                true))
                .thenReturn(true);
        insightsService.setUserIdSet(true);
        verifyAllLogMethods(false);
        assertEquals(3, insightsService.eventQueue.size());
        when(mUserConfiguration.getBoolean(
                "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED",
                false))
                .thenReturn(true);

        insightsService.logQueuedEvents();
        verifyAnalyticsAreSent();
        assertEquals(0, insightsService.eventQueue.size());
    }

    /**
     * The user id is set, but both unstubbed flags read false from the mock, so nothing is sent.
     */
    @Test
    public void testTryToLogAnalyticsDisabledByUser() {
        when(mMockConfigService.user()).thenReturn(mUserConfiguration);
        insightsService.setUserIdSet(true);

        //make sure analytics is disabled
        verifyAllLogMethods(false);
    }

    @Test
    public void testTryToLogAppInsightsUserIdNotSet() {
        //make sure insights userId isn't set
        verifyAllLogMethods(false);
    }

    /**
     * QA_MODE true selects the DEV key, which yields null, and decrypt of null is stubbed to
     * throw; construction must still finish without configuring a connection string.
     */
    @Test
    public void testEnableTelemetryFailedNoConnString() {
        when(mMockConfigService.global()
                .getString("net.java.dalvinix.communicator.impl.insights.CONNECTION_STRING_DEV"))
                .thenReturn(null);
        when(mGlobalConfiguration.getBoolean(
                "net.java.dalvinix.communicator.QA_MODE", false
        ))
                .thenReturn(true);
        securityUtilsMockedStatic.when(
                () -> InsightsSecurityUtils.decrypt(null,
                        INSIGHTS_KEY, INSIGHTS_SALT))
                .thenThrow(new RuntimeException("Test exception"));
        // Clears the configure call made during setUp's construction, so never() only covers the
        // second constructor below.
        connectionStringMockedStatic.clearInvocations();
        new InsightsServiceImpl(mTelemetryClient);
        connectionStringMockedStatic.verify(
                () -> ConnectionString.configure(ArgumentMatchers.<String>any()),
                never());
    }

    @Test
    public void testConnectionStringDev() {
        when(mGlobalConfiguration.getBoolean("net.java.dalvinix.communicator.QA_MODE",
                false)).thenReturn(true);
        insightsService = new InsightsServiceImpl(mTelemetryClient);
        // verify with no mode means exactly once with the DEV value; the earlier PROD call in
        // setUp has a different argument and does not count.
        connectionStringMockedStatic.verify(
                () -> ConnectionString.configure(CONNECTION_STRING_DEV_VALUE));
    }

    @Test
    public void testConnectionStringProd() {
        // No construction happens here; the configure call being checked is the one made in setUp.
        connectionStringMockedStatic.verify(
                () -> ConnectionString.configure(CONNECTION_STRING_PROD_VALUE));
    }

    @Test
    public void testLogEventWorkingCase() {
        when(mMockConfigService.user()).thenReturn(mUserConfiguration);
        when(mUserConfiguration.getBoolean(
                "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED",
                false))
                .thenReturn(true);
        when(mUserConfiguration.getBoolean(
                "net.java.dalvinix.communicator.impl.analytics.ENABLED",
                true))
                .thenReturn(true);
        insightsService.setUserIdSet(true);
        verifyAllLogMethods(true);
    }

    @Test
    public void testLogEventEulaNotAccepted() {
        // Nothing is stubbed, so every gating flag reads false; this two-argument InsightsEvent
        // carries no metrics.
        InsightsEvent event =
                new InsightsEvent("EVENT_EXAMPLE", Map.of("PARAMETER_1",
                        "VALUE_1"));
        insightsService.logEvent(event);
        verify(mTelemetryClient, never()).trackEvent(
                ArgumentMatchers.<String>any(), ArgumentMatchers.<Map<String,
                        String>>any(), ArgumentMatchers.<Map<String,
                        Double>>any());
    }

    @Test
    public void testLogEventMaxAnalytics() {
        when(mMockConfigService.user()).thenReturn(mUserConfiguration);
        when(mUserConfiguration.getBoolean(
                "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED",
                false))
                .thenReturn(true);
        when(mUserConfiguration.getBoolean(
                "net.java.dalvinix.communicator.impl.analytics.ENABLED",
                true))
                .thenReturn(true);
        insightsService.setUserIdSet(true);
        insightsService.logEvent$maxanalytics("EXAMPLE_EVENT",
                Map.of("PARAMETER_1", "VALUE_1"));
        // With no metrics, the expected "Properties" value is the JSON of the parameter map alone.
        JSONObject json = new JSONObject(Map.of("PARAMETER_1", "VALUE_1"));
        verify(mTelemetryClient).trackEvent("EXAMPLE_EVENT",
                Map.of("Properties", json.toString()),
                null);
    }

    @Test
    public void testLogEventMaxAnalyticsAnalyticsDisabled() {
        // Without setUserIdSet or flag stubs, this path sends nothing either.
        insightsService.logEvent$maxanalytics("EXAMPLE_EVENT",
                Map.of("PARAMETER_1", "VALUE_1"));
        verify(mTelemetryClient, never()).trackEvent(ArgumentMatchers.<String>any(),
                ArgumentMatchers.<Map<String, String>>any(),
                ArgumentMatchers.<Map<String, Double>>any());
    }


    @Test
    public void testLogEventByHint() {
        when(mMockConfigService.user()).thenReturn(mUserConfiguration);
        when(mUserConfiguration.getBoolean(
                "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED",
                false))
                .thenReturn(true);
        when(mUserConfiguration.getBoolean(
                "net.java.dalvinix.communicator.impl.analytics.ENABLED",
                true))
                .thenReturn(true);
        insightsService.setUserIdSet(true);

        // CallKt is mocked statically, so its real helper does not run; the GUI_ENABLE_VIDEO hint
        // with GUI_VIDEO_ENABLED true must route to userCallSendVideo with the service and that
        // boolean.
        MockedStatic<CallKt> callKtMockedStatic = mockStatic(CallKt.class);
        insightsService.logEvent(InsightsEventHint.GUI_ENABLE_VIDEO.name(),
                Map.of(GuiParameterInfo.GUI_VIDEO_ENABLED.name(), true));

        callKtMockedStatic.verify(() ->
                CallKt.userCallSendVideo(insightsService, true));
        // Closed here because tearDown only closes the three static mocks made in setUp.
        callKtMockedStatic.close();
    }

    @Test
    public void testLogEventByHintThrowsException() {
        when(mMockConfigService.user()).thenReturn(mUserConfiguration);
        when(mUserConfiguration.getBoolean(
                "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED",
                false))
                .thenReturn(true);
        when(mUserConfiguration.getBoolean(
                "net.java.dalvinix.communicator.impl.analytics.ENABLED",
                true))
                .thenReturn(true);
        insightsService.setUserIdSet(true);

        MockedStatic<CallKt> callKtMockedStatic = mockStatic(CallKt.class);
        // A null parameter map must not reach userCallSendVideo, and logEvent must return
        // normally, since any exception escaping it would fail the test.
        insightsService.logEvent(InsightsEventHint.GUI_ENABLE_VIDEO.name(),
                null);

        callKtMockedStatic.verify(() ->
                        CallKt.userCallSendVideo(insightsService, true),
                never());
        callKtMockedStatic.close();
    }
}
