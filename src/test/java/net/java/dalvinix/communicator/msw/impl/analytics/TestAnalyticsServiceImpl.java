/*
 * Tests the analytics service implementation against JMockit mocks of its configuration,
 * class-of-service, CommPortal, account and version dependencies. Before each test, the mocked
 * services are registered in a ServiceMap and optional default expectations are recorded:
 * analytics on, sending to SAS on, EULA accepted. Only then is a fresh service built. Each test
 * can record a stricter expectation that changes one flag. It then drives the service through
 * onEvent, onEventWithIncrementingCount or raiseDailyRunningAnalytic, and checks the
 * incrementing-count map, the queued events, or postData calls on the CommPortal mock. The CP test
 * captures the sender callback so it can parse its JSON and check what sanitisation removes.
 */
package net.java.dalvinix.communicator.msw.impl.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import mockit.Expectations;
import mockit.Mocked;

import net.java.dalvinix.communicator.impl.version.VersionImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterComplex;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterSimple;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.version.VersionService;
import org.jitsi.util.SanitiseUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

/**
 * JUnit 4 skips every test in this class while this annotation is present, so none of these checks
 * run until it is removed.
 */
@Ignore
public class TestAnalyticsServiceImpl {

    private AnalyticsServiceImpl mAnalyticsServiceImpl;

    /**
     * Root configuration mock; user() and global() are recorded to hand back the two scoped mocks
     * below, so the service reads every flag through them.
     */
    @Mocked
    ConfigurationService mMockConfigService;

    @Mocked
    CPCos mMockCPCos;

    /**
     * Returned by the class-of-service mock; its getRawText value becomes the "Subscribed Mashups"
     * parameter of the daily running analytic.
     */
    @Mocked
    CPCos.SubscribedMashups mMockSubscribedMashups;

    /**
     * User-scope config carries the analytics-enabled flag, the SAS flag, the EULA flag and the
     * SRTP flag used by these tests.
     */
    @Mocked
    ScopedConfigurationService mMockUserConfigService;

    /**
     * Global-scope config carries the schedule rate and the OS name read by the CP analytic.
     */
    @Mocked
    ScopedConfigurationService mMockGlobalConfigService;

    @Mocked
    ConfigurationUtils mMockConfigurationUtils;

    /**
     * postData on this mock is counted by the SAS tests and captured by the CP test to get the
     * built sender.
     */
    @Mocked
    CommPortalService mMockCpService;

    /**
     * Mocked so the static getSipAccount can be recorded in setup to return sipAccount rather than
     * a default value.
     */
    @Mocked
    AccountUtils accountUtils;

    @Mocked
    GlobalDisplayDetailsService globalDisplayDetailsService;

    @Mocked
    VersionService versionService;

    /**
     * Returned by getSipAccount; the daily running test records its preferred transport as "TLS".
     */
    @Mocked
    AccountID sipAccount;

    /**
     * Registry of mocks handed to AnalyticsActivatorExpectations; filled afresh on every setup.
     */
    ServiceMap serviceMap;

    /**
     * SSID, BG_NAME and DN are the values the CP test expects to find in the raw JSON but not in
     * the sanitised JSON, so they must stay distinct strings.
     */
    private String SSID = "my ssid";

    private String BG_NAME = "my BG";

    private String DN = "123456789";

    /**
     * Order matters: dependencies are registered first, then default expectations are recorded,
     * and only then is the service constructed.
     */
    @Before
    public void methodToRunBeforeEachTest() {

        initDependencies();

        // Each default uses minTimes = 0, so a test that never touches a given call does not fail
        // for missing it. A test that needs a different value records its own expectation on top.
        new Expectations() {{

            // Set up the constants used by the Analytics Impl
            // Version Service constants
            versionService.getCurrentVersion();
            // Uses the real current version, not a mock, so version-dependent output has a genuine
            // value.
            result = VersionImpl.currentVersion();
            minTimes = 0;

            // Config service constants
            mMockConfigService.user();
            result = mMockUserConfigService;
            minTimes = 0;

            mMockConfigService.global();
            result = mMockGlobalConfigService;
            minTimes = 0;

            // anyLong matches whatever default the service passes for this key, and 1000 comes
            // back instead.
            mMockGlobalConfigService.getLong("net.java.dalvinix.communicator.impl.analytics.schedulerate", anyLong);
            result = 1000;
            minTimes = 0;

            // Common user config
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analytics.ENABLED", true);
            result = true;
            minTimes = 0;

            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analyticsToSAS.ENABLED", false);
            result = true;
            minTimes = 0;

            // EULA accepted by default; together with the two flags above, events are stored and
            // sent to SAS unless a test turns one off.
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED", false);
            result = true;
            minTimes = 0;

            // User account constants
            mMockCPCos.getSubscribedMashups();
            result = mMockSubscribedMashups;
            minTimes = 0;

            // Do not return a null for getSipAccount
            AccountUtils.getSipAccount();
            result = sipAccount;
            minTimes = 0;
        }};

        // Instantiate class after constants are defined
        mAnalyticsServiceImpl = new AnalyticsServiceImpl();
    }

    /**
     * Registers most mocks by type and two entries under explicit names; "ClassOfServiceService"
     * resolves to the CPCos mock.
     */
    private void initDependencies() {
        serviceMap = new ServiceMap();

        serviceMap.put(mMockConfigService);
        serviceMap.put("ClassOfServiceService", mMockCPCos);
        serviceMap.put(mMockCpService);
        serviceMap.put("AnalyticsService", "url");
        serviceMap.put(globalDisplayDetailsService);
        serviceMap.put(versionService);

        // Constructed only for the expectations it records against the map; the instance itself is
        // not kept.
        new AnalyticsActivatorExpectations(serviceMap);
    }

    /**
     * A single call should produce a single map entry whose count is 1.
     */
    @Test
    public void addFirstNewEvent() {
        // Add the new event
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());

        // Check there is one new event only: should be a count of 1
        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        assertEquals(1, events.size());
        assertTrue(events.containsValue(1));
    }

    /**
     * With analytics disabled, both the incrementing path and the plain onEvent path must drop the
     * event.
     */
    @Test
    public void dontAddEventsIfAnalyticsDisabled() {
        // Analytics Disabled
        new Expectations() {{

            // Without minTimes here, JMockit requires this call to happen at least once, so the
            // service must actually consult the flag.
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analytics.ENABLED", true);
            result = false;
        }};

        // Attempt to add events
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());
        // AUTO_UPDATE_ON goes through the plain path, so the queued-events vector is checked
        // separately from the count map.
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.AUTO_UPDATE_ON, getSimpleParamA());

        // Check that the events were not stored
        Map<AnalyticsEvent, Integer> incrementingEvents = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        assertEquals(0, incrementingEvents.size());
        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(false);
        assertEquals(0, events.size());
    }

    /**
     * Same shape as the disabled test, but the block comes from the EULA flag instead.
     */
    @Test
    public void dontAddEventsIfEulaNotAccepted() {
        // Eula not accepted
        new Expectations() {{

            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED", false);
            result = false;
        }};

        // Attempt to add events
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.AUTO_UPDATE_ON, getSimpleParamA());

        // Check that the events were not stored
        Map<AnalyticsEvent, Integer> incrementingEvents = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        assertEquals(0, incrementingEvents.size());
        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(false);
        assertEquals(0, events.size());
    }

    /**
     * With SAS enabled, one onEvent call must both queue the event and post it exactly once.
     */
    @Test
    public void sendSASEvent() {
        // SAS analytics enabled
        new Expectations() {{

            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analyticsToSAS.ENABLED", false);
            result = true;

            // Expect only one call to be made and it can be any value
            mMockCpService.postData((AnalyticsServiceImpl.AnalyticsCPSender) any, null, false);
            times = 1;
        }};

        // Add the new event
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.SYS_RUNNING, getSimpleParamA());

        // Check the event is stored
        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(false);
        assertEquals(1, events.size());
    }

    /**
     * Turning off analytics overall must also stop the SAS post, and nothing is queued.
     */
    @Test
    public void dontSendSASEventIfAnalyticsDisabled() {
        // Analytics disabled
        new Expectations() {{

            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analytics.ENABLED", true);
            result = false;

            // Expect no calls to be made
            mMockCpService.postData((AnalyticsServiceImpl.AnalyticsCPSender) any, null, false);
            times = 0;
        }};

        // Add the new event
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.SYS_RUNNING, getSimpleParamA());

        // Check the event is not stored
        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(false);
        assertEquals(0, events.size());
    }

    /**
     * With only SAS turned off, the event is still queued but never posted, so queuing and posting
     * are gated separately.
     */
    @Test
    public void dontSendSASEventIfSASAnalyticsDisabled() {
        // SAS analytics disabled
        new Expectations() {{

            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analyticsToSAS.ENABLED", false);
            result = false;

            // Expect no calls to be made
            mMockCpService.postData((AnalyticsServiceImpl.AnalyticsCPSender) any, null, false);
            times = 0;
        }};

        // Add the new event
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.SYS_RUNNING, getSimpleParamA());

        // Check the event is stored
        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(false);
        assertEquals(1, events.size());
    }

    /**
     * There is no assertion; the test passes or fails only through JMockit checking times = 0 on
     * postData when the test ends.
     */
    @Test
    public void dontSendSASEventIfEulaNotAccepted() {
        // SAS analytics enabled, eula not accepted
        new Expectations() {{

            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analyticsToSAS.ENABLED", false);
            result = true;

            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED", false);
            result = false;

            // Expect no calls to be made
            mMockCpService.postData((AnalyticsServiceImpl.AnalyticsCPSender) any, null, false);
            times = 0;
        }};

        // Add the new event
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.SYS_RUNNING, getSimpleParamA());
    }

    /**
     * Both lists use the key "Category" with different values, which must give two entries, each
     * counted once.
     */
    @Test
    public void addNewEventSameTypeSimilarParams() {
        // Add 2 events with the same type but different param values
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamB());

        // Check there are two new events: both count of 1
        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        assertEquals(2, events.size());
        for (int eventCount : events.values()) {
            assertEquals(1, eventCount);
        }
    }

    /**
     * Here the parameter keys differ ("Category" versus "name"), which also gives two separate
     * entries.
     */
    @Test
    public void addNewEventSameTypeDifferentParams() {
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamC());

        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        assertEquals(2, events.size());
        for (int eventCount : events.values()) {
            assertEquals(1, eventCount);
        }
    }

    /**
     * Identical parameters under different event types must not merge, so the event type is part
     * of the key.
     */
    @Test
    public void addNewEventSameParameters() {
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.SHUTDOWN, getSimpleParamA());

        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        assertEquals(2, events.size());
        for (int eventCount : events.values()) {
            assertEquals(1, eventCount);
        }
    }

    /**
     * Two lists built by separate calls must count as one event with count 2, so matching depends
     * on parameter contents, not identity.
     */
    @Test
    public void addDuplicateEventwithSimpleParams() {
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());

        // Expect a count of 2
        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        assertEquals(1, events.size());
        assertTrue(events.containsValue(2));
    }

    /**
     * Duplicate detection must also see separately built complex parameters with equal nested
     * children as equal.
     */
    @Test
    public void addDuplicateEventwithComplexParams() {
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getComplexParam());
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getComplexParam());

        // Expect a count of 2
        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        assertEquals(1, events.size());
        assertTrue(events.containsValue(2));
    }

    /**
     * A mix of simple and complex parameters must still merge into one entry counted twice.
     */
    @Test
    public void addDuplicateEventwithMultipleParams() {
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getMultipleParams());
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getMultipleParams());

        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        assertEquals(1, events.size());
        assertTrue(events.containsValue(2));
    }

    /**
     * Reading with true must return both incrementing events, each carrying an added "Event count"
     * parameter.
     */
    @Test
    public void testEventsAreSent() {
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamB());

        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(true);
        assertEquals(2, events.size());

        // Check both events have the event count parameter
        for (AnalyticsEvent event : events) {
            boolean includesEventCount = false;
            // The flag stays true once any parameter is named "Event count", wherever it appears.
            for (int i = 0; i < event.getParameters().size(); i++) {
                includesEventCount |= event.getParameters().get(i).getParameterName().equals("Event count");
            }

            assertTrue(includesEventCount);
        }
    }

    /**
     * Three distinct events are added from two threads plus the test thread. A lost concurrent
     * update would show as fewer than three entries. Overlap of the calls is not forced, so a pass
     * does not prove they ran at once.
     */
    @Test
    public void eventsSentAtSameTime() throws InterruptedException {
        Thread thread1 = new Thread() {
            public void run() {
                mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());
            }
        };
        thread1.start();

        Thread thread2 = new Thread() {
            public void run() {
                mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamB());
            }
        };
        thread2.start();

        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamC());

        // Wait for the threads to complete
        if (thread1 != null) {
            // Joining before reading the map ensures both threads have finished, and their writes
            // are visible to this thread.
            thread1.join();
        }
        if (thread2 != null) {
            thread2.join();
        }

        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();

        assertEquals(3, events.size());
        for (int eventCount : events.values()) {
            assertEquals(1, eventCount);
        }

    }

    /**
     * A null user scope means logged out, and the check must return false rather than fail.
     */
    @Test
    public void testIsAnalyticsEnabled_loggedOut() {
        // User is logged out
        new Expectations() {{

            mMockConfigService.user();
            result = null;
        }};

        assertFalse(mAnalyticsServiceImpl.isAnalyticsEnabled());
    }

    /**
     * Only the EULA flag is changed; the default still reports analytics as enabled, so the false
     * result comes from the EULA check.
     */
    @Test
    public void testIsAnalyticsEnabled_eulaNotAccepted() {
        // Eula not accepted
        new Expectations() {{

            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED", false);
            result = false;
        }};

        assertFalse(mAnalyticsServiceImpl.isAnalyticsEnabled());
    }

    /**
     * The EULA default is accepted here, so the false result is driven only by the analytics flag.
     */
    @Test
    public void testIsAnalyticsEnabled_userConfigDisabled() {
        // Eula accepted, analytics disabled
        new Expectations() {{

            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analytics.ENABLED", true);
            result = false;
        }};

        assertFalse(mAnalyticsServiceImpl.isAnalyticsEnabled());
    }

    /**
     * All defaults are in place, and the explicit true must yield true.
     */
    @Test
    public void testIsAnalyticsEnabled_userConfigEnabled() {
        // Eula accepted, analytics enabled
        new Expectations() {{

            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analytics.ENABLED", true);
            result = true;
        }};

        assertTrue(mAnalyticsServiceImpl.isAnalyticsEnabled());
    }

    /**
     * The SAS check reads its own flag; the false recorded here must come straight back.
     */
    @Test
    public void testIsAnalyticsToSasEnabled_userConfigDisabled() {
        new Expectations() {{

            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analyticsToSAS.ENABLED", false);
            result = false;
        }};

        assertFalse(mAnalyticsServiceImpl.isAnalyticsToSASEnabled());
    }

    /**
     * With the SAS flag recorded as true, the check must return true.
     */
    @Test
    public void testIsAnalyticsToSasEnabled_userConfigEnabled() {
        new Expectations() {{

            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analyticsToSAS.ENABLED", false);
            result = true;
        }};

        assertTrue(mAnalyticsServiceImpl.isAnalyticsToSASEnabled());
    }

    /**
     * This onEvent overload takes no parameter list; the event's JSON must contain the type's
     * toString among its values.
     */
    @Test
    public void testAppStartedAnalytic() {
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.APP_STARTED);

        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(false);
        assertEquals(1, events.size());
        assertTrue(events.firstElement().toJSONForAnalytics().containsValue(AnalyticsEventType.APP_STARTED.toString()));
    }

    /**
     * The daily analytic gathers mashups, SRTP and transport from three different mocks into one
     * SYS_RUNNING event.
     */
    @Test
    public void testDailyRunningAnalytic() {
        // Mock out the values used by the daily running analytic
        new Expectations() {{
            // Subscribed mashups
            mMockSubscribedMashups.getRawText();
            result = "mashups";

            // User has SRTP enabled
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.ENABLE_AUDIO_SRTP", false);
            result = true;

            // SIP transport is set to TLS
            sipAccount.getPreferredTransport();
            result = "TLS";
        }};

        mAnalyticsServiceImpl.raiseDailyRunningAnalytic();

        // Check the event
        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(false);
        assertEquals(1, events.size());
        AnalyticsEvent event = events.get(0);
        assertTrue(event.toJSONForAnalytics().containsValue(AnalyticsEventType.SYS_RUNNING.toString()));

        // Check the parameters match the mocked values
        List<AnalyticsParameter> actualParams = event.getParameters();
        List<AnalyticsParameter> expectedParams = new ArrayList<>();
        expectedParams.add(new AnalyticsParameterSimple("Subscribed Mashups", "mashups"));
        expectedParams.add(new AnalyticsParameterSimple("SRTP Enabled", "true"));
        expectedParams.add(new AnalyticsParameterSimple("SIP Transport", "TLS"));
        // List equality compares element by element in order, so the service must add the
        // parameters in exactly this order, with the boolean written as the string "true".
        assertEquals(expectedParams, actualParams);
    }

    /**
     * Checks that the CP sender's JSON keeps sensitive values in raw form, while its sanitiser
     * strips them.
     */
    @Test
    public void testCPAnalyticEvent() throws ParseException {
        // Mock out the fields required to build the filter
        List<AnalyticsServiceImpl.AnalyticsCPSender> cpCallbacks = new ArrayList<>();
        new Expectations() {{

            // withCapture stores each sender passed to postData into cpCallbacks; the cast selects
            // the callback-typed overload.
            mMockCpService.postData((CPDataSenderCallback) withCapture(cpCallbacks), null, false);
            mMockGlobalConfigService.getString("plugin.errorreport.OS_NAME", "Unknown");
            result = "Windows";
            mMockCPCos.getBGName();
            result = BG_NAME;
        }};

        // Raise a call ended event
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.CALL_ENDED,
                getNetworkParams(),
                getNetworkParams(),
                new int[]{16777222},
                new String[]{DN});

        // Exactly one sender captured means the call-ended event caused a single post.
        assertEquals(1, cpCallbacks.size());

        // Check the filtering has worked as expected
        AnalyticsServiceImpl.AnalyticsCPSender cpCallback = cpCallbacks.get(0);
        JSONParser parser = new JSONParser();
        // getData returns the JSON text; json-simple turns it into nested JSONObject and JSONArray
        // values.
        JSONObject json = (JSONObject) parser.parse(cpCallback.getData(null));
        // Sanitises the "markers" and "events" sections using the sender's own sanitiser, so the
        // result shows what would leave in sanitised form.
        String sanitisedJson = SanitiseUtils.sanitiseJSON(
                json,
                Set.of("markers", "events"),
                Collections.emptySet(),
                cpCallback.sanitiser
        );

        assertFalse(sanitisedJson.contains(BG_NAME));
        assertFalse(sanitisedJson.contains(SSID));
        assertFalse(sanitisedJson.contains(DN));

        // Check the marker has maintained the DN
        JSONArray trails = (JSONArray) json.get("trails");
        assertEquals(1, trails.size());
        JSONObject trail = (JSONObject) trails.get(0);
        JSONArray markers = (JSONArray) trail.get("markers");
        assertEquals(1, markers.size());
        JSONObject marker = (JSONObject) markers.get(0);
        // json-simple parses whole numbers as Long, so the expected ID must be a Long, not an int.
        assertEquals(Long.valueOf(16777222L), marker.get("ID"));
        JSONArray varData = (JSONArray) marker.get("varData");
        assertEquals(DN, varData.get(0));

        // Check the event contains the non-DNs
        JSONArray events = (JSONArray) trail.get("events");
        assertEquals(1, events.size());
        JSONObject event = (JSONObject) events.get(0);
        // In the event's varData, index 2 holds environment values (bg), index 3 the analytics
        // parameters (nwi), and index 4 the event type string.
        varData = (JSONArray) event.get("varData");
        JSONObject environmentParams = (JSONObject) varData.get(2);
        assertEquals(BG_NAME, environmentParams.get("bg"));
        JSONObject analyticsParams = (JSONObject) varData.get(3);
        JSONObject networkParams = (JSONObject) analyticsParams.get("nwi");
        assertEquals(SSID, networkParams.get("ssid"));
        assertEquals(AnalyticsEventType.CALL_ENDED.toString(), varData.get(4));
    }


    // Helper Methods
    private List<AnalyticsParameter> getSimpleParamA() {
        // Each helper builds a new list on every call, so tests comparing two calls exercise
        // equality of contents rather than of references.
        List<AnalyticsParameter> params = new ArrayList<>();
        params.add(new AnalyticsParameterSimple(
                "Category",
                "service name A")
        );
        return params;
    }

    /**
     * Same key as A with a different value, so A and B differ only by value.
     */
    private List<AnalyticsParameter> getSimpleParamB() {
        List<AnalyticsParameter> params = new ArrayList<>();
        params.add(new AnalyticsParameterSimple(
                "Category",
                "service name B")
        );
        return params;
    }

    /**
     * Uses a different key from A, so A and C differ by parameter name.
     */
    private List<AnalyticsParameter> getSimpleParamC() {
        List<AnalyticsParameter> params = new ArrayList<>();
        params.add(new AnalyticsParameterSimple(
                "name",
                "name C")
        );
        return params;
    }

    /**
     * Nests "nw" and "ssid" under a complex "nwi" parameter; the SSID value inside is what
     * sanitisation must hide.
     */
    private List<AnalyticsParameter> getNetworkParams() {
        List<AnalyticsParameter> networkParams = new ArrayList<>();
        networkParams.add(new AnalyticsParameterSimple(
                "nw",
                "wifi"));
        networkParams.add(new AnalyticsParameterSimple(
                "ssid",
                SSID));
        AnalyticsParameterComplex networkAnalytic = new AnalyticsParameterComplex(
                "nwi",
                networkParams);

        List<AnalyticsParameter> params = new ArrayList<>();
        params.add(networkAnalytic);
        return params;
    }

    /**
     * Builds the complex parameter from an array; two calls must produce equal parameters for the
     * duplicate test.
     */
    private List<AnalyticsParameter> getComplexParam() {
        List<AnalyticsParameter> params = new ArrayList<>();
        AnalyticsParameter productComplex = new AnalyticsParameterComplex(
                "prd",
                new AnalyticsParameter[]{
                        new AnalyticsParameterSimple(
                                "Category",
                                "service name"),
                        new AnalyticsParameterSimple(
                                "name",
                                "name")
                });
        params.add(productComplex);
        return params;
    }

    /**
     * The same "Category" pair appears both at top level and nested under "prd", so matching must
     * hold across both levels.
     */
    private List<AnalyticsParameter> getMultipleParams() {
        List<AnalyticsParameter> params = new ArrayList<>();
        params.add(new AnalyticsParameterSimple(
                "Category",
                "service name")
        );

        AnalyticsParameter productComplex = new AnalyticsParameterComplex(
                "prd",
                new AnalyticsParameter[]{
                        new AnalyticsParameterSimple(
                                "Category",
                                "service name"),
                        new AnalyticsParameterSimple(
                                "name",
                                "name")
                });
        params.add(productComplex);
        return params;
    }
}
