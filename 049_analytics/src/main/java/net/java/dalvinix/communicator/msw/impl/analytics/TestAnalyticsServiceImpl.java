/*
 * Tests for AnalyticsServiceImpl that feed events in through onEvent and
 * onEventWithIncrementingCount, then read the results back through
 * getEventsWithIncrementingCountMap, getEventsToSend and the isAnalytics... checks. JMockit mocks
 * stand in for the configuration services, the CommPortal service and the account lookups. The
 * @Before method records defaults that turn on analytics, SAS sending and EULA acceptance, each
 * with minTimes = 0 so it is optional. A test changes one of these by recording the same call
 * again with a different result. The private helpers build fresh parameter lists on every call, so
 * tests that expect duplicates to merge depend on content equality, not object identity.
 */
package net.java.dalvinix.communicator.msw.impl.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterComplex;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterSimple;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * While this annotation is present, JUnit runs none of the tests in the class and reports it as
 * ignored.
 */
@Ignore
@RunWith(JMockit.class)
public class TestAnalyticsServiceImpl
{
    private AnalyticsServiceImpl mAnalyticsServiceImpl;

    @Mocked
    AnalyticsActivator mMockAnalyticsActivator;

    @Mocked
    ConfigurationService mMockConfigService;

    @Mocked
    CPCos mMockCPCos;

    /**
     * Returned from the mocked CPCos.getSubscribedMashups() so that testDailyRunningAnalytic can
     * give getRawText() a value.
     */
    @Mocked
    CPCos.SubscribedMashups mMockSubscribedMashups;

    /**
     * Returned by user() and so used for every per-user flag, such as the enabled, SAS and EULA
     * keys.
     */
    @Mocked
    ScopedConfigurationService mMockUserConfigService;

    /**
     * Returned by global() and so used only for the schedule-rate lookup recorded in setUp.
     */
    @Mocked
    ScopedConfigurationService mMockGlobalConfigService;

    /**
     * stubOutClassInitialization keeps the static initializer of ConfigurationUtils from running
     * while it is mocked.
     */
    @Mocked(stubOutClassInitialization = true)
    ConfigurationUtils mMockConfigurationUtils;

    @Mocked
    CommPortalService mMockCpService;

    /**
     * Mocked so that the static AccountUtils.getSipAccount() can be recorded to return sipAccount.
     */
    @Mocked
    AccountUtils accountUtils;

    /**
     * Its static initialization is stubbed out as well, and testDailyRunningAnalytic records
     * getPreferredTransport() on it.
     */
    @Mocked(stubOutClassInitialization = true)
    AccountID sipAccount;

    @Before
    public void methodToRunBeforeEachTest()
    {
        // minTimes = 0 on each entry turns these into optional stubs, so a test fails neither when
        // the service skips a call nor when it makes one.
        new Expectations()
        {{
            AnalyticsActivator.getCPService();
            result = mMockCpService;
            minTimes = 0;

            mMockConfigService.user();
            result = mMockUserConfigService;
            minTimes = 0;

            mMockConfigService.global();
            result = mMockGlobalConfigService;
            minTimes = 0;

            // anyLong matches any default the service passes, so the 1000 is returned whatever
            // fallback it uses.
            mMockGlobalConfigService.getLong("net.java.dalvinix.communicator.impl.analytics.schedulerate", anyLong);
            result = 1000;
            minTimes = 0;

            // JMockit matches literal arguments exactly, so these expectations apply only if the
            // service passes the same key and the same default value. A changed default makes the
            // call fall back to the mock's plain return value.
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analytics.ENABLED", true);
            result = true;
            minTimes = 0;

            // The recorded default is false, but the result forces SAS sending on for every test
            // that does not override it.
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analyticsToSAS.ENABLED", false);
            result = true;
            minTimes = 0;

            // Marks the latest EULA as accepted by default, since the disabled-path tests show
            // events are dropped without it.
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED", false);
            result = true;
            minTimes = 0;

            mMockCPCos.getSubscribedMashups();
            result = mMockSubscribedMashups;
            minTimes = 0;

            AccountUtils.getSipAccount();
            result = sipAccount;
            minTimes = 0;
        }};

        // Swaps in fake bodies for these three AnalyticsActivator methods, so the configuration
        // and CPCos seen by the service are the mocks whose behaviour is recorded above.
        new MockUp<AnalyticsActivator>()
        {
            @Mock
            String getAnalyticsUrl()
            {
                return "url";
            }

            @Mock
            ConfigurationService getConfigService()
            {
                return mMockConfigService;
            }

            @Mock
            CPCos getCPCos()
            {
                return mMockCPCos;
            }
        };

        // Created after all mocking is in place, so anything the constructor fetches through
        // AnalyticsActivator already comes from the mocks.
        mAnalyticsServiceImpl = new AnalyticsServiceImpl();
    }

    @Test
    public void addFirstNewEvent()
    {
        //Add new event
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());

        //Verify events map includes the event
        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        // The map goes from each distinct event to how many times it was raised, so one call gives
        // one entry with count 1.
        assertEquals(1, events.size());
        assertTrue(events.containsValue(1));
    }

    @Test
    public void dontAddEventsIfAnalyticsDisabled()
    {
        //Set analytics disabled
        new Expectations()
        {{
            // Recorded without minTimes, so the test also fails unless the service reads this flag
            // at least once. The tests rely on this later result replacing the default true from
            // setUp.
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analytics.ENABLED", true);
            result = false;
        }};

        //Add new events
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());
        // The plain onEvent path is checked too, so the flag has to block both the counted store
        // and the queued store.
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.AUTO_UPDATE_ON, getSimpleParamA());

        //Verify events not added
        Map<AnalyticsEvent, Integer> incrementingEvents = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        assertEquals(0, incrementingEvents.size());

        // In these tests, getEventsToSend(false) shows the events added through onEvent. The
        // counted events are read with true in testEventsAreSent.
        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(false);
        assertEquals(0, events.size());
    }

    @Test
    public void dontAddEventsIfEulaNotAccepted()
    {
        //Set EULA not accepted
        new Expectations()
        {{
            // Only the EULA flag changes here, while analytics stays enabled, so this flag alone
            // has to stop both kinds of event.
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED", false);
            result = false;
        }};

        //Add new events
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.AUTO_UPDATE_ON, getSimpleParamA());

        //Verify events not added
        Map<AnalyticsEvent, Integer> incrementingEvents = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        assertEquals(0, incrementingEvents.size());

        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(false);
        assertEquals(0, events.size());
    }

    @Test
    public void sendSASEvent()
    {
        //Set sending events to SAS enabled
        new Expectations()
        {{
            // Recorded again without minTimes, so this test requires the service to look up the
            // CommPortal service at least once.
            AnalyticsActivator.getCPService();
            result = mMockCpService;

            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analyticsToSAS.ENABLED", false);
            result = true;

            // The cast any matches whatever sender object is built, but null and false have to
            // match exactly. times = 1 requires exactly one post for the single SYS_RUNNING event.
            mMockCpService.postData((AnalyticsServiceImpl.AnalyticsCPSender)any, null, false);
            times = 1;
        }};

        //Add new events
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.SYS_RUNNING, getSimpleParamA());

        //Verify event is added
        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(false);
        // Posting to SAS does not take the event off the normal queue, so it is still returned
        // here.
        assertEquals(1, events.size());
    }

    @Test
    public void dontSendSASEventIfAnalyticsDisabled()
    {
        //Set analytics disabled
        new Expectations()
        {{
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analytics.ENABLED", true);
            result = false;

            // times = 0 makes the test fail if postData is called at all while analytics is off.
            mMockCpService.postData((AnalyticsServiceImpl.AnalyticsCPSender)any, null, false);
            times = 0;
        }};

        //Add new events
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.SYS_RUNNING, getSimpleParamA());

        //Verify event is not added
        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(false);
        assertEquals(0, events.size());
    }

    @Test
    public void dontSendSASEventIfSASAnalyticsDisabled()
    {
        //Set sending events to SAS disabled
        new Expectations()
        {{
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analyticsToSAS.ENABLED", false);
            // With SAS off, no post may happen, yet the event is still queued for normal sending,
            // as the assertion below shows.
            result = false;

            mMockCpService.postData((AnalyticsServiceImpl.AnalyticsCPSender)any, null, false);
            times = 0;
        }};

        //Add new events
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.SYS_RUNNING, getSimpleParamA());

        //Verify event is still added
        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(false);
        assertEquals(1, events.size());
    }

    @Test
    public void dontSendSASEventIfEulaNotAccepted()
    {
        //Set EULA not accepted
        new Expectations()
        {{
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analyticsToSAS.ENABLED", false);
            result = true;

            // There are no assertions below. JMockit checks the times = 0 expectation when the
            // test ends, and that check is the whole test.
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED", false);
            result = false;

            mMockCpService.postData((AnalyticsServiceImpl.AnalyticsCPSender)any, null, false);
            times = 0;
        }};

        //Add new events
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.SYS_RUNNING, getSimpleParamA());
    }

    /**
     * A and B share the parameter name but differ in value, and that is enough to keep them as two
     * entries with count 1 each.
     */
    @Test
    public void addNewEventSameTypeSimilarParams()
    {
        //Add first new event
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());

        //Add second new event
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamB());

        //Verify events map update
        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();

        assertEquals(2, events.size());
        for(int eventCount : events.values())
        {
            assertEquals(1, eventCount);
        }
    }

    /**
     * A and C differ in parameter name as well as value, which gives two separate entries.
     */
    @Test
    public void addNewEventSameTypeDifferentParams()
    {
        //Add first new event
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());

        //Add second new event
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamC());

        //Verify events map update
        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();

        assertEquals(2, events.size());
        for(int eventCount : events.values())
        {
            assertEquals(1, eventCount);
        }
    }

    /**
     * Same parameters but a different event type give two entries, so the type is part of what
     * makes events equal.
     */
    @Test
    public void addNewEventSameParameters()
    {
        //Add first new event
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());

        //Add second new event
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.SHUTDOWN, getSimpleParamA());

        //Verify events map update
        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();

        assertEquals(2, events.size());
        for(int eventCount : events.values())
        {
            assertEquals(1, eventCount);
        }
    }

    /**
     * getSimpleParamA returns a new list on each call. The count reaching 2 shows that equal
     * content, not the same instance, merges the two events.
     */
    @Test
    public void addDuplicateEventwithSimpleParams()
    {
        //Add first new event
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());

        //Add second new event
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());

        //Verify events map update
        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        assertEquals(1, events.size());
        assertTrue(events.containsValue(2));
    }

    /**
     * The same merging has to hold for nested parameters, so the complex parameter's inner values
     * are compared too.
     */
    @Test
    public void addDuplicateEventwithComplexParams()
    {
        //Add first new event
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getComplexParam());

        //Add second new event
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getComplexParam());

        //Verify events map update
        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        assertEquals(1, events.size());
        assertTrue(events.containsValue(2));
    }

    /**
     * A list that mixes a simple and a complex parameter still merges with an equal list built
     * separately.
     */
    @Test
    public void addDuplicateEventwithMultipleParams()
    {
        //Add first new event
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getMultipleParams());

        //Add second new event
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getMultipleParams());

        //Verify events map update
        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();
        assertEquals(1, events.size());
        assertTrue(events.containsValue(2));
    }

    @Test
    public void testEventsAreSent()
    {
        //Add new events
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());
        // A different value under the same name gives a second entry, so two events are expected
        // below.
        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamB());

        //Get incremented events
        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(true);

        //Verify vector
        assertEquals(2, events.size());
        // Each counted event is sent with an extra "Event count" parameter added to those it was
        // raised with.
        for(AnalyticsEvent event : events)
        {
            boolean includesEventCount = false;
            // The flag stays true once any parameter is named "Event count", wherever it appears
            // among the event's parameters.
            for(int i = 0; i < event.getParameters().size(); i++)
            {
                includesEventCount |= (event.getParameters().get(i).getParameterName().equals("Event count"));
            }
            assertTrue(includesEventCount);
        }
    }

    /**
     * Two worker threads and the test thread each add a distinct event at the same time. All three
     * have to survive in the map with count 1, whatever order the threads run in.
     */
    @Test
    public void eventsSentAtSameTime() throws InterruptedException
    {
        Thread thread1 = new Thread()
        {
            @Override
            public void run()
            {
                mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamA());
            }
        };
        thread1.start();

        Thread thread2 = new Thread()
        {
            @Override
            public void run()
            {
                mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamB());
            }
        };
        thread2.start();

        mAnalyticsServiceImpl.onEventWithIncrementingCount(AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, getSimpleParamC());

        if(thread1 != null)
        {
            // Joining waits for each worker to finish its add before the map is read, and it also
            // makes the worker's writes visible to this thread.
            thread1.join();
        }

        if(thread2 != null)
        {
            thread2.join();
        }

        // Expects 3 entries because A, B and C all differ, so none of the concurrent adds may be
        // lost or merged.
        Map<AnalyticsEvent, Integer> events = mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();

        assertEquals(3, events.size());
        for(int eventCount : events.values())
        {
            assertEquals(1, eventCount);
        }
    }

    @Test
    public void testIsAnalyticsEnabled_loggedOut()
    {
        //Set logged out
        new Expectations()
        {{
            // A null user scope stands for being logged out, and isAnalyticsEnabled has to return
            // false instead of failing on it.
            mMockConfigService.user();
            result = null;
        }};

        assertFalse(mAnalyticsServiceImpl.isAnalyticsEnabled());
    }

    @Test
    public void testIsAnalyticsEnabled_eulaNotAccepted()
    {
        //Set EULA not accepted
        new Expectations()
        {{
            // The analytics flag stays true from setUp, so this shows the EULA flag alone can
            // disable analytics.
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED", false);
            result = false;
        }};

        assertFalse(mAnalyticsServiceImpl.isAnalyticsEnabled());
    }

    @Test
    public void testIsAnalyticsEnabled_userConfigDisabled()
    {
        //Set analytics disabled
        new Expectations()
        {{
            // The EULA flag stays accepted from setUp, so only the user analytics flag disables it
            // here.
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analytics.ENABLED", true);
            result = false;
        }};

        assertFalse(mAnalyticsServiceImpl.isAnalyticsEnabled());
    }

    @Test
    public void testIsAnalyticsEnabled_userConfigEnabled()
    {
        //Set analytics enabled
        new Expectations()
        {{
            // The result matches the default from setUp, but recording it without minTimes makes
            // the test require that the flag is read.
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analytics.ENABLED", true);
            result = true;
        }};

        assertTrue(mAnalyticsServiceImpl.isAnalyticsEnabled());
    }

    @Test
    public void testIsAnalyticsToSasEnabled_userConfigDisabled()
    {
        // Set user config to false
        new Expectations()
        {{
            // The recorded default argument is false, so the lookup has to pass false as its
            // fallback to match.
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analyticsToSAS.ENABLED", false);
            result = false;
        }};

        assertFalse(mAnalyticsServiceImpl.isAnalyticsToSASEnabled());
    }

    @Test
    public void testIsAnalyticsToSasEnabled_userConfigEnabled()
    {
        // Set user config to true
        new Expectations()
        {{
            // A result of true with default false shows the method reports the stored value, not
            // the fallback.
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.impl.analyticsToSAS.ENABLED", false);
            result = true;
        }};

        assertTrue(mAnalyticsServiceImpl.isAnalyticsToSASEnabled());
    }

    @Test
    public void testAppStartedAnalytic()
    {
        //Raise app started
        mAnalyticsServiceImpl.onEvent(AnalyticsEventType.APP_STARTED);

        //Verify event added
        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(false);
        assertEquals(1, events.size());
        // toJSONForAnalytics returns a map, and one of its values has to be the event type's
        // string form.
        assertTrue(events.firstElement().toJSONForAnalytics().containsValue(AnalyticsEventType.APP_STARTED.toString()));
    }

    @Test
    public void testDailyRunningAnalytic()
    {
        //Set data for analytics
        new Expectations()
        {{
            // Each stubbed value shows up as one parameter of the SYS_RUNNING event checked below.
            mMockSubscribedMashups.getRawText();
            result = "mashups";

            // The boolean true is expected to show up as the parameter string "true".
            mMockUserConfigService.getBoolean("net.java.dalvinix.communicator.ENABLE_AUDIO_SRTP", false);
            result = true;

            // The transport string is expected to be passed through unchanged as the "SIP
            // Transport" value.
            sipAccount.getPreferredTransport();
            result = "TLS";
        }};

        //Raise daily running analytic
        mAnalyticsServiceImpl.raiseDailyRunningAnalytic();

        //Verify event added
        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(false);
        assertEquals(1, events.size());

        AnalyticsEvent event = events.get(0);
        assertTrue(event.toJSONForAnalytics().containsValue(AnalyticsEventType.SYS_RUNNING.toString()));

        List<AnalyticsParameter> actualParams = event.getParameters();
        List<AnalyticsParameter> expectedParams = new ArrayList<>();
        expectedParams.add(new AnalyticsParameterSimple("Subscribed Mashups", "mashups"));
        expectedParams.add(new AnalyticsParameterSimple("SRTP Enabled", "true"));
        expectedParams.add(new AnalyticsParameterSimple("SIP Transport", "TLS"));
        // List equality compares element by element in order, so the event has to carry exactly
        // these three parameters in this order, and the parameter class's equals decides each
        // match.
        assertEquals(expectedParams,actualParams);
    }

    /**
     * Builds a new list on every call, which is what the duplicate tests rely on.
     */
    private List<AnalyticsParameter> getSimpleParamA()
    {
        List<AnalyticsParameter> params = new ArrayList<>();
        params.add(new AnalyticsParameterSimple("Category", "service name A"));
        return params;
    }

    private List<AnalyticsParameter> getSimpleParamB()
    {
        List<AnalyticsParameter> params = new ArrayList<>();
        params.add(new AnalyticsParameterSimple("Category", "service name B"));
        return params;
    }

    /**
     * Differs from A in both name and value.
     */
    private List<AnalyticsParameter> getSimpleParamC()
    {
        List<AnalyticsParameter> params = new ArrayList<>();
        params.add(new AnalyticsParameterSimple("name", "name C"));
        return params;
    }

    /**
     * Wraps two simple parameters inside one complex parameter named "prd", so equality has to
     * look into the nested array.
     */
    private List<AnalyticsParameter> getComplexParam()
    {
        List<AnalyticsParameter> params = new ArrayList<>();
        AnalyticsParameter[] simpleParams = new AnalyticsParameter[2];
        simpleParams[0] = new AnalyticsParameterSimple("Category", "service name");
        simpleParams[1] = new AnalyticsParameterSimple("name", "name");
        params.add(new AnalyticsParameterComplex("prd", simpleParams));
        return params;
    }

    /**
     * A top-level simple parameter followed by a complex one that nests the same pair.
     */
    private List<AnalyticsParameter> getMultipleParams()
    {
        //Add simple param
        List<AnalyticsParameter> params = new ArrayList<>();
        params.add(new AnalyticsParameterSimple("Category", "service name"));

        //Add complex param
        AnalyticsParameter[] simpleParams = new AnalyticsParameter[2];
        simpleParams[0] = new AnalyticsParameterSimple("Category", "service name");
        simpleParams[1] = new AnalyticsParameterSimple("name", "name");
        params.add(new AnalyticsParameterComplex("prd", simpleParams));
        return params;
    }
}
