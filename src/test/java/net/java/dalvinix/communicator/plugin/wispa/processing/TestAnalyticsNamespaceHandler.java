/*
 * Tests that the analytics namespace handler decodes a serialized Analytic action received over a
 * socket connection, acknowledges it, and passes the event to the analytics service or, for
 * insights hints, to the insights service. setUp stubs ServiceUtils, WISPAActivator and Hasher
 * before building the handler, so the handler reaches the mocked services without a live OSGi
 * framework. Each test builds an Analytic, packs its bytes and a correlator into MultiTypeArgs and
 * calls handleAnalyticsAction directly. Expectations recorded before that call fix how many times
 * the ack and onEvent may run, while Verifications after it capture what reached logEvent.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.metaswitch.max.wispa.Analytics.AdditionalData;
import com.metaswitch.max.wispa.Analytics.Analytic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.util.Hasher;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class TestAnalyticsNamespaceHandler
{
    @Mocked
    AnalyticsService mAnalyticsService;

    /**
     * Returned by the stubbed getInsightService, so the Verifications blocks can capture the
     * handler's logEvent calls on it.
     */
    @Mocked
    InsightsService mInsightService;

    /**
     * Stubbing class initialization keeps the connector's static initializer from running in
     * tests.
     */
    @Mocked
    ElectronAPIConnector mConnector;

    @Mocked
    SocketIOServer mServer;

    /**
     * Passed to the handler as the sending client; setUp stubs its isChannelOpen to return true.
     */
    @Mocked
    SocketIOClient mClient;

    /**
     * Passed to the handler as the ack request; the first three tests require exactly one
     * sendAckData call on it.
     */
    @Mocked
    AckRequest mAckSender;

    /**
     * This is a field rather than a local so the anonymous Verifications block can assign it.
     */
    InsightsEvent capturedEvent;

    /**
     * Rebuilt in every setUp, so no handler state carries over from one test to the next.
     */
    private AnalyticsNamespaceHandler mHandler;

    @Before
    public void setUp()
    {
        // The callback fires immediately, so the handler has the analytics service as soon as its
        // constructor returns.
        new MockUp<ServiceUtils>()
        {
            // Replaces the callback-based lookup so the handler receives its service during
            // construction, not at some later registration.
            @Mock
            public <T> void getService(BundleContext bundleContext,
                                       Class<T> serviceClass,
                                       ServiceUtils.ServiceCallback<T> callback)
            {
                // The cast is unchecked, so whatever service class the handler asks for, it is
                // given the analytics mock.
                callback.onServiceRegistered((T) mAnalyticsService);
            }
        };

        // The handler's static accessors are redirected to the mocks, so no bundle context is
        // needed.
        new MockUp<WISPAActivator>()
        {
            @Mock
            public ThreadingService getThreadingService()
            {
                return new MockThreadingService();
            }

            @Mock
            public AnalyticsService getAnalyticsService()
            {
                return mAnalyticsService;
            }

            @Mock
            public InsightsService getInsightService()
            {
                return mInsightService;
            }
        };

        // An identity hasher keeps the values that reach the logs as they were passed in.
        new MockUp<Hasher>()
        {
            @Mock
            public String logHasher(String data)
            {
                return data;
            }
        };

        // minTimes = 0 lets tests that never check the channel still pass.
        new Expectations()
        {
            {
                mClient.isChannelOpen();
                // Reporting the channel as open lets the handler go on as if the client were
                // connected.
                result = true;
                minTimes = 0;
            }
        };

        // Create a new handler
        mHandler = new AnalyticsNamespaceHandler(mConnector);
    }

    @After
    public void tearDown()
    {
        // Cleared so one test's captured event cannot satisfy the assertions in the next.
        capturedEvent = null;
    }

    @Test
    public void testAnalyticWithoutParametersSent()
    {
        new Expectations()
        {
            {
                // The ack is expected exactly once per action, including for an unknown event
                // type.
                mAckSender.sendAckData();
                times = 1;
                // The Analytic carries no additional data, so the overload that takes only the
                // event type is expected.
                mAnalyticsService.onEvent(AnalyticsEventType.VIEW_CONTACT_DETAILS);
                times = 1;
            }
        };


        Analytic.Builder analyticAction =
            Analytic.newBuilder();
        // The string matches the name of the AnalyticsEventType constant that the expectation
        // above requires.
        analyticAction.setEventType("VIEW_CONTACT_DETAILS");

        List<Object> argsList = new ArrayList<Object>();

        int correlator = 1;
        // The handler expects the serialized Analytic bytes first and the correlator second.
        argsList.add(analyticAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // JMockit checks the counts in the Expectations block when the test ends, so a missing ack
        // or onEvent call fails it then.
        mHandler.handleAnalyticsAction(mClient, multiTypeArgs, mAckSender);
    }

    @Test
    public void testWrongAnalyticsSent()
    {
        new Expectations()
        {
            {
                mAckSender.sendAckData();
                times = 1;
                // An event type that matches no AnalyticsEventType is acknowledged but never
                // forwarded to the analytics service.
                mAnalyticsService.onEvent((AnalyticsEventType) any);
                times = 0;
            }
        };

        Analytic.Builder analyticAction =
            Analytic.newBuilder();
        // The string matches no AnalyticsEventType name, which exercises the path that
        // acknowledges the action without forwarding it.
        analyticAction.setEventType("Some random string");

        List<Object> argsList = new ArrayList<Object>();

        int correlator = 1;
        argsList.add(analyticAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAnalyticsAction(mClient, multiTypeArgs, mAckSender);
    }

    @Test
    public void testAnalyticsWithParametersSent()
    {
        new Expectations()
        {
            {

                mAckSender.sendAckData();
                times = 1;
                // Additional data reaches onEvent flattened into a key, value, key, value array.
                String[] additionalParameters = new String[]{
                    "Stacktrace",
                    "Here is my stacktrace"
                };
                // The expected array is matched element by element, so the key must come before
                // its value.
                mAnalyticsService.onEvent(AnalyticsEventType.UNCAUGHT_ELECTRON_EXCEPTION,
                                          additionalParameters);
                times = 1;
            }
        };

        Analytic.Builder analyticAction =
            Analytic.newBuilder();
        analyticAction.setEventType("UNCAUGHT_ELECTRON_EXCEPTION");
        AdditionalData additionalData = AdditionalData.newBuilder()
            .setKey("Stacktrace")
            .setValue("Here is my stacktrace")
            .build();
        // One entry with key "Stacktrace" becomes the two-element array expected above.
        analyticAction.addAdditionalData(additionalData);

        List<Object> argsList = new ArrayList<Object>();

        int correlator = 1;
        argsList.add(analyticAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAnalyticsAction(mClient, multiTypeArgs, mAckSender);
    }

    @Test
    public void testAnalyticsInsightsEvent()
    {
        Analytic.Builder analyticAction =
            Analytic.newBuilder();
        // The same event type is used in both insights tests; only the additional data differs.
        analyticAction.setEventType("EVENT_RATE_APP");
        AdditionalData property = AdditionalData.newBuilder()
            .setKey("User - property")
            .setValue("Non-number value")
            .build();
        // The value is a numeric-looking string, and the assertion below checks that it reaches
        // the insights service still as the string "123.0".
        AdditionalData metric = AdditionalData.newBuilder()
            .setKey("User - metric")
            .setValue("123.0")
            .build();
        analyticAction.addAdditionalData(property);
        analyticAction.addAdditionalData(metric);

        List<Object> argsList = new ArrayList<Object>();

        int correlator = 1;
        argsList.add(analyticAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAnalyticsAction(mClient, multiTypeArgs, mAckSender);

        // EVENT_RATE_APP is a hint for the insights service, handed on with its additional data
        // as parameters.
        new Verifications()
        {{
            Map<String, Object> parameters;
            // withCapture assigns the map the handler passed to parameters, and the verification
            // also fails if logEvent was never called with this event name.
            mInsightService.logEvent("EVENT_RATE_APP", parameters = withCapture());
            Assert.assertEquals("Non-number value", parameters.get("User - property"));
            Assert.assertEquals("123.0", parameters.get("User - metric"));
        }};
    }

    @Test
    public void testAnalyticsInsightsEventWithoutParameters()
    {
        Analytic.Builder analyticAction =
            Analytic.newBuilder();
        analyticAction.setEventType("EVENT_RATE_APP");

        List<Object> argsList = new ArrayList<Object>();

        int correlator = 1;
        argsList.add(analyticAction.build().toByteArray());
        argsList.add(correlator);

        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleAnalyticsAction(mClient, multiTypeArgs, mAckSender);

        // With no additional data, the hint carries no parameters.
        new Verifications()
        {{
            Map<String, Object> parameters;
            mInsightService.logEvent("EVENT_RATE_APP", parameters = withCapture());
            // Calling size would throw on a null map, so this assertion also requires the handler
            // to pass an empty map rather than null.
            Assert.assertEquals(0, parameters.size());
        }};
    }
}
