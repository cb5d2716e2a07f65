/*
 * Tests how AnalyticsServiceImpl counts repeated analytics events. Before each test, JMockit fakes
 * AnalyticsActivator's URL and configuration lookups, and then a fresh service is built. Each test
 * records events through onEventWithIncrementingCount and then checks either the counting map
 * returned by getEventsWithIncrementingCountMap or the batch returned by getEventsToSend. The
 * assertions expect an entry to be keyed by event type together with parameter contents. Identical
 * type and parameters share one entry whose count rises, while any difference in type, parameter
 * name or value starts a new entry at one. The private helpers build a new parameter list on every
 * call, so repeated events are equal by content, not by reference.
 */
package net.java.dalvinix.communicator.msw.impl.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterComplex;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterSimple;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestAnalyticsServiceImpl {
    private AnalyticsServiceImpl mAnalyticsServiceImpl;

    @Before
    public void methodToRunBeforeEachTest() {
        // The fakes are installed before the service is constructed on the last line of this
        // method, so calls it makes from construction onward reach these stubs rather than the
        // real activator.
        new MockUp<AnalyticsActivator>() {
            @Mock
            String getAnalyticsUrl() {
                return "url";
            }

            @Mock
            ConfigurationService getConfigService() {
                // The faked chain getConfigService().global().getLong(...) returns 1000 for every
                // property name, ignoring the default argument.
                return new MockUp<ConfigurationService>() {
                    @Mock
                    ScopedConfigurationService global() {
                        return new MockUp<ScopedConfigurationService>() {
                            @Mock
                            long getLong(String propertyName, long defaultValue) {
                                return 1000;
                            }
                        }.getMockInstance();
                    }
                }.getMockInstance();
            }
        };

        mAnalyticsServiceImpl = new AnalyticsServiceImpl();
    }

    @Test
    public void addFirstNewEvent() {
        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getSimpleParamA()
        );

        Map<AnalyticsEvent, Integer> events =
                mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();

        // A single call creates exactly one entry, and that entry's count is 1.
        Assert.assertEquals(1, events.size());
        Assert.assertTrue(events.containsValue(1));
    }


    @Test
    public void addNewEventSameTypeSimilarParams() {
        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getSimpleParamA()
        );

        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getSimpleParamB()
        );

        Map<AnalyticsEvent, Integer> events =
                mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();

        // Params A and B share the name "Service name" but differ in value, so they must give two
        // separate entries of count 1 rather than one entry of count 2.
        Assert.assertEquals(2, events.size());
        for (int eventCount : events.values()) {
            Assert.assertTrue(eventCount == 1);
        }
    }


    @Test
    public void addNewEventSameTypeDifferentParams() {
        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getSimpleParamA()
        );

        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getSimpleParamC()
        );

        Map<AnalyticsEvent, Integer> events =
                mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();

        // Params A and C differ in both name and value, so two entries of count 1 are expected.
        Assert.assertEquals(2, events.size());
        for (int eventCount : events.values()) {
            Assert.assertTrue(eventCount == 1);
        }
    }


    @Test
    public void addNewEventSameParameters() {
        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getSimpleParamA()
        );

        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.SHUTDOWN,
                getSimpleParamA()
        );

        Map<AnalyticsEvent, Integer> events =
                mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();

        // Identical parameters under different event types must not merge, so the type is part of
        // the key.
        Assert.assertEquals(2, events.size());
        for (int eventCount : events.values()) {
            Assert.assertTrue(eventCount == 1);
        }
    }


    @Test
    public void addDuplicateEventwithSimpleParams() {
        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getSimpleParamA()
        );

        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getSimpleParamA()
        );

        Map<AnalyticsEvent, Integer> events =
                mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();

        // The two lists are distinct objects with equal contents, and they are expected to merge
        // into one entry counted 2.
        Assert.assertEquals(1, events.size());
        Assert.assertTrue(events.containsValue(2));
    }


    @Test
    public void addDuplicateEventwithComplexParams() {
        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getComplexParam()
        );

        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getComplexParam()
        );

        Map<AnalyticsEvent, Integer> events =
                mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();

        // Complex parameters built twice must also compare equal by their nested contents to merge
        // into one entry.
        Assert.assertEquals(1, events.size());
        Assert.assertTrue(events.containsValue(2));
    }


    @Test
    public void addDuplicateEventwithMultipleParams() {
        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getMultipleParams()
        );

        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getMultipleParams()
        );

        Map<AnalyticsEvent, Integer> events =
                mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();

        Assert.assertEquals(1, events.size());
        // A list that mixes a simple and a complex parameter is expected to merge when repeated as
        // well.
        Assert.assertTrue(events.containsValue(2));
    }


    @Test
    public void testEventsAreSent() {
        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getSimpleParamA()
        );

        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getSimpleParamB()
        );

        // Expects both distinct events from the map to come back, each carrying an extra "Event
        // count" parameter in addition to the parameters supplied.
        Vector<AnalyticsEvent> events = mAnalyticsServiceImpl.getEventsToSend(true);

        Assert.assertEquals(2, events.size());
        for (AnalyticsEvent analyticsEvent : events) {
            boolean includesEventCount = false;
            // In the list of parameters, one parameter should be called "Event count"
            for (int i = 0; i < analyticsEvent.getParameters().size(); i++) {
                // The |= keeps the flag true once any parameter has the matching name, so the
                // parameter's position in the list does not matter.
                includesEventCount |= ((AnalyticsParameter) analyticsEvent.getParameters().get(i)).
                        getParameterName().equals("Event count");
            }
            Assert.assertTrue(includesEventCount);
        }
    }


    @Test
    public void eventsSentAtSameTime() throws InterruptedException {
        // Add events from two other threads while adding one on this thread
        Thread threadA = new Thread() {
            public void run() {
                mAnalyticsServiceImpl.onEventWithIncrementingCount(
                        AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                        getSimpleParamA()
                );
            }
        };
        threadA.start();

        Thread threadB = new Thread() {
            public void run() {
                mAnalyticsServiceImpl.onEventWithIncrementingCount(
                        AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                        getSimpleParamB()
                );
            }
        };
        threadB.start();

        // This call runs on the test thread while threads A and B may be adding at the same time.
        // The three parameter lists all differ, so a lost update shows up as fewer than three
        // entries or as a wrong count.
        mAnalyticsServiceImpl.onEventWithIncrementingCount(
                AnalyticsEventType.CLOUD_HOSTED_SERVICE_LAUNCHED,
                getSimpleParamC()
        );

        // Both joins must finish before the map is read, so that each thread's insertion is
        // complete and visible to this thread.
        threadA.join();
        threadB.join();

        Map<AnalyticsEvent, Integer> events =
                mAnalyticsServiceImpl.getEventsWithIncrementingCountMap();

        // Three distinct keys with one call each give three entries, each counted 1.
        Assert.assertEquals(3, events.size());
        for (int eventCount : events.values()) {
            Assert.assertTrue(eventCount == 1);
        }
    }


    @After
    public void methodToRunAfterEveryTest() {
    }


    /**
     * Each helper returns a new list on every call, so duplicate events in the tests are equal
     * only by content.
     */
    private List<AnalyticsParameter> getSimpleParamA() {
        List<AnalyticsParameter> params = new ArrayList<>();
        params.add(new AnalyticsParameterSimple("Service name", "service name A"));
        return params;
    }


    private List<AnalyticsParameter> getSimpleParamB() {
        List<AnalyticsParameter> params = new ArrayList<>();
        // Has the same parameter name as A with a different value, which tests that values are
        // part of the key.
        params.add(new AnalyticsParameterSimple("Service name", "service name B"));
        return params;
    }


    private List<AnalyticsParameter> getSimpleParamC() {
        List<AnalyticsParameter> params = new ArrayList<>();
        // Differs from A in both name and value.
        params.add(new AnalyticsParameterSimple("name", "name C"));
        return params;
    }


    /**
     * Wraps two simple parameters in one complex parameter named "prd". Because the inner array is
     * rebuilt on every call, two results match only through nested content.
     */
    private List<AnalyticsParameter> getComplexParam() {
        List<AnalyticsParameter> params = new ArrayList<>();
        AnalyticsParameter[] simpleParams =
                new AnalyticsParameter[]{
                new AnalyticsParameterSimple("Service name", "service name"),
                new AnalyticsParameterSimple("name", "name")
        };
        params.add(new AnalyticsParameterComplex("prd", simpleParams));
        return params;
    }


    /**
     * Combines a top-level simple parameter with the same complex parameter as getComplexParam, so
     * that equality is tested across a list holding both kinds.
     */
    private List<AnalyticsParameter> getMultipleParams() {
        List<AnalyticsParameter> params = new ArrayList<>();
        params.add(new AnalyticsParameterSimple("Service name", "service name"));

        AnalyticsParameter[] simpleParams =
                new AnalyticsParameter[]{
                        new AnalyticsParameterSimple("Service name", "service name"),
                        new AnalyticsParameterSimple("name", "name")
        };
        params.add(new AnalyticsParameterComplex("prd", simpleParams));

        return params;
    }
}
