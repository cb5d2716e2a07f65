/*
 * Unit tests for AppRating drive its rating-prompt logic against JMockit mocks of the
 * configuration, conference, WISPA and protocol provider services. setUp stubs service lookup, the
 * activator and the executor factory, records default stored values (never-ask false, zero uses,
 * zero timestamps), and copies AppRating's private key names and wait times by reflection. Because
 * the mocked executor runs each scheduled check inline, a test calls scheduleAppRatingRequestCheck
 * and then verifies which user config properties were written and whether a RATING motion was
 * sent. Usage-listener callbacks and the submit and refuse paths are checked the same way, and
 * tidyUp clears the executor field after each test.
 */
package net.java.dalvinix.communicator.msw.impl.analytics;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class TestAppRating
{
    /**
     * The instance under test comes from the static AppRating.getAppRating accessor in setUp, not
     * from a constructor, so tidyUp resets its executor field by reflection.
     */
    private AppRating mAppRating;

    @Mocked
    AnalyticsActivator mMockAnalyticsActivator;

    @Mocked
    ConfigurationService mMockConfigService;

    @Mocked
    ScopedConfigurationService mMockUserConfigService;

    @Mocked
    ConferenceService mMockConferenceService;

    @Mocked
    WISPAService mMockWISPAService;

    @Mocked
    BundleContext mBundleContext;

    /**
     * getServiceReferences returns this reference and the SIP one whatever filter is passed, and
     * getService maps each one to its own mocked provider.
     */
    @Mocked
    ServiceReference<?> mIMServiceReference;

    @Mocked
    ServiceReference<?> mSIPServiceReference;

    @Mocked
    ProtocolProviderService mIMProvider;

    @Mocked
    ProtocolProviderService mSIPProvider;

    @Mocked
    OperationSetBasicInstantMessaging mIMOpSet;

    @Mocked
    OperationSetBasicTelephony<?> mSIPOpSet;

    /**
     * Executors.newSingleThreadScheduledExecutor is faked to return this mock, so AppRating
     * schedules onto it and the tests can count scheduleAtFixedRate calls.
     */
    @Mocked
    ScheduledExecutorService mAppRatingExecutor;

    /**
     * These key names are read from AppRating's private fields in setUp, so expectations and
     * verifications use the same property names as the code under test.
     */
    private static String ASKING_FOR_RATING;
    private static String NEVER_ASK_FOR_RATING;
    private static String UNIQUE_USES;
    private static String RATING_PROVIDED_TIME;
    private static String ASKED_FOR_RATING_TIME;

    /**
     * The wait periods are also read from AppRating, so the timing tests place stored timestamps
     * at fractions or multiples of the real values instead of hard-coding durations.
     */
    private static long RATING_PROVIDED_TIME_TO_WAIT;
    private static long ASKED_FOR_RATING_TIME_TO_WAIT;

    @Before
    public void setUp() throws InvalidSyntaxException
    {
        // getService is faked to call back at once with the matching mock. Classes other than the
        // three listed get no callback.
        new MockUp<ServiceUtils>()
        {
            @Mock
            public <T> void getService(BundleContext bc, Class<T> aClass, ServiceUtils.ServiceCallback<T> serviceCallback)
            {
                if (aClass == ConfigurationService.class)
                {
                    serviceCallback.onServiceRegistered((T) mMockConfigService);
                }
                else if (aClass == ConferenceService.class)
                {
                    serviceCallback.onServiceRegistered((T) mMockConferenceService);
                }
                else if (aClass == WISPAService.class)
                {
                    serviceCallback.onServiceRegistered((T) mMockWISPAService);
                }
            }
        };

        // AppRating reaches the bundle context and the configuration service through
        // AnalyticsActivator, so both getters are redirected to the test's mocks.
        new MockUp<AnalyticsActivator>()
        {
            @Mock
            BundleContext getBundleContext()
            {
                return mBundleContext;
            }

            @Mock
            ConfigurationService getConfigService()
            {
                return mMockConfigService;
            }
        };

        new MockUp<Executors>()
        {
            @Mock
            ScheduledExecutorService newSingleThreadScheduledExecutor()
            {
                return mAppRatingExecutor;
            }
        };

        // Each recorded call has minTimes = 0, so these act as default stubs: a test that never
        // reaches a call still passes, and a later Expectations block can override a single value.
        new Expectations() {{
            ServiceReference[] references = {mIMServiceReference, mSIPServiceReference};

            mBundleContext.getServiceReferences(anyString, null );
            result = references;
            minTimes = 0;

            mBundleContext.getService(mIMServiceReference);
            result = mIMProvider;
            minTimes = 0;

            mBundleContext.getService(mSIPServiceReference);
            result = mSIPProvider;
            minTimes = 0;

            // The IM provider reports "Jabber" and the SIP provider reports "SIP", and each
            // returns its own operation set. This is how AppRating ends up with message and call
            // listeners that the tests can check for removal.
            mIMProvider.getProtocolName();
            result = "Jabber";
            minTimes = 0;

            mSIPProvider.getProtocolName();
            result = "SIP";
            minTimes = 0;

            mIMProvider.getOperationSet(OperationSetBasicInstantMessaging.class);
            result = mIMOpSet;
            minTimes = 0;

            mSIPProvider.getOperationSet(OperationSetBasicTelephony.class);
            result = mSIPOpSet;
            minTimes = 0;

            // Every stored value AppRating reads or writes goes through user() and the scoped
            // service, so verifications target mMockUserConfigService rather than the top-level
            // service.
            mMockConfigService.user();
            result = mMockUserConfigService;
            minTimes = 0;

            // Run the scheduled check straight away instead of on a timer
            mAppRatingExecutor.scheduleAtFixedRate((Runnable) any, anyLong, anyLong, (TimeUnit) any);
            // The delegate runs the Runnable synchronously inside scheduleAtFixedRate and ignores
            // the delay, period and unit. The check's effects have therefore already happened when
            // scheduleAppRatingRequestCheck returns.
            result = new Delegate() {
                void run(Runnable r, long initialDelay, long period, TimeUnit unit)
                {
                    r.run();
                }
            };
            minTimes = 0;

            // Defaults describe a user who has never refused, has zero recorded uses and has never
            // been asked or rated, which is not enough to trigger a prompt.
            mMockUserConfigService.getBoolean(NEVER_ASK_FOR_RATING, false);
            result = false;
            minTimes = 0;

            mMockUserConfigService.getInt(UNIQUE_USES, 0);
            result = 0;
            minTimes = 0;

            mMockUserConfigService.getLong(ASKED_FOR_RATING_TIME, 0L);
            result = 0L;
            minTimes = 0;

            mMockUserConfigService.getLong(RATING_PROVIDED_TIME, 0L);
            result = 0L;
            minTimes = 0;
        }};

        // The key fields are read after the instance is obtained, since they are taken by
        // reflection from that object.
        mAppRating = AppRating.getAppRating();

        ASKING_FOR_RATING = Deencapsulation.getField(mAppRating, "ASKING_FOR_RATING");
        NEVER_ASK_FOR_RATING =  Deencapsulation.getField(mAppRating, "NEVER_ASK_FOR_RATING");
        UNIQUE_USES = Deencapsulation.getField(mAppRating, "UNIQUE_USES");
        RATING_PROVIDED_TIME =  Deencapsulation.getField(mAppRating, "RATING_PROVIDED_TIME");
        ASKED_FOR_RATING_TIME = Deencapsulation.getField(mAppRating, "ASKED_FOR_RATING_TIME");

        RATING_PROVIDED_TIME_TO_WAIT = Deencapsulation.getField(mAppRating, "RATING_PROVIDED_TIME_TO_WAIT");
        ASKED_FOR_RATING_TIME_TO_WAIT = Deencapsulation.getField(mAppRating, "ASKED_FOR_RATING_TIME_TO_WAIT");
    }

    @After
    public void tidyUp()
    {
        // Clearing the executor lets the next scheduleAppRatingRequestCheck start with no
        // executor. testOnlyScheduleRequestCheckOnce shows that a second call on an instance that
        // still holds one does not schedule again.
        Deencapsulation.setField(mAppRating, "mAppRatingExecutor", null);
    }

    @Test
    public void testScheduleAppRatingRequestCheck()
    {
        mAppRating.scheduleAppRatingRequestCheck();

        verifyScheduledAppRatingCheckTimes(1);
    }

    @Test
    public void testDontScheduleAppRatingRequestCheckIfNeverAgain()
    {
        mAppRating.scheduleAppRatingRequestCheck();

        // Switching the never-ask flag to true makes the next check tear everything down. The
        // executor is shut down and AppRating is removed as a listener from the conference
        // service, the IM operation set and the SIP operation set.
        new Expectations()
        {{
            mMockUserConfigService.getBoolean(NEVER_ASK_FOR_RATING, false);
            result = true;
        }};

        mAppRating.scheduleAppRatingRequestCheck();

        verifyScheduledAppRatingCheckTimes(0);

        new Verifications()
        {{
            mAppRatingExecutor.shutdown();
            times = 1;

            mMockConferenceService.removeConferencesListener(mAppRating);
            times = 1;

            mIMOpSet.removeMessageListener(mAppRating);
            times = 1;

            mSIPOpSet.removeCallListener(mAppRating);
            times = 1;
        }};
    }

    @Test
    public void testOnlyScheduleRequestCheckOnce()
    {
        mAppRating.scheduleAppRatingRequestCheck();
        mAppRating.scheduleAppRatingRequestCheck();

        verifyScheduledAppRatingCheckTimes(1);
    }

    @Test
    public void testInitialRatingRequest()
    {
        // Five unique uses with both timestamps at zero is enough for the first prompt.
        // testRequiredTimePassedSinceSubmittedRatingButNotEnoughUsage shows that four uses is not.
        new Expectations()
        {{
            mMockUserConfigService.getInt(UNIQUE_USES, 0);
            result = 5;
        }};

        mAppRating.scheduleAppRatingRequestCheck();

        verifyScheduledAppRatingCheckTimes(1);
        verifyAskForRating(true);
    }

    @Test
    public void testNotEnoughTimePassedSinceAskedForRating()
    {
        new Expectations()
        {{
            mMockUserConfigService.getInt(UNIQUE_USES, 0);
            result = 5;

            mMockUserConfigService.getLong(ASKED_FOR_RATING_TIME, 0L);
            // The last request is stored as half the required wait ago. For example, with a wait
            // of W it was W/2 ago, which is still inside the wait, so no prompt is shown even with
            // five uses.
            result = new Date().getTime() - ASKED_FOR_RATING_TIME_TO_WAIT / 2;
        }};

        mAppRating.scheduleAppRatingRequestCheck();

        verifyScheduledAppRatingCheckTimes(1);
        verifyAskForRating(false);
    }

    @Test
    public void testRequiredTimePassedSinceAskedForRating()
    {
        new Expectations()
        {{
            mMockUserConfigService.getInt(UNIQUE_USES, 0);
            result = 5;

            mMockUserConfigService.getLong(ASKED_FOR_RATING_TIME, 0L);
            // The last request is stored as 1.5 times the required wait ago, which is past the
            // wait, so the prompt fires again.
            result = new Date().getTime() - (ASKED_FOR_RATING_TIME_TO_WAIT * 1.5);
        }};

        mAppRating.scheduleAppRatingRequestCheck();

        verifyScheduledAppRatingCheckTimes(1);
        verifyAskForRating(true);
    }

    @Test
    public void testNotEnoughTimePassedSinceSubmittedRating()
    {
        new Expectations()
        {{
            mMockUserConfigService.getInt(UNIQUE_USES, 0);
            result = 5;

            mMockUserConfigService.getLong(RATING_PROVIDED_TIME, 0L);
            // The same half-wait rule applies to the time a rating was submitted, using
            // RATING_PROVIDED_TIME_TO_WAIT.
            result = new Date().getTime() - (RATING_PROVIDED_TIME_TO_WAIT / 2);
        }};

        mAppRating.scheduleAppRatingRequestCheck();

        verifyScheduledAppRatingCheckTimes(1);
        verifyAskForRating(false);
    }

    @Test
    public void testRequiredTimePassedSinceSubmittedRating()
    {
        new Expectations()
        {{
            mMockUserConfigService.getInt(UNIQUE_USES, 0);
            result = 5;

            mMockUserConfigService.getLong(RATING_PROVIDED_TIME, 0L);
            result = new Date().getTime() - (RATING_PROVIDED_TIME_TO_WAIT * 1.5);
        }};

        mAppRating.scheduleAppRatingRequestCheck();

        verifyScheduledAppRatingCheckTimes(1);
        verifyAskForRating(true);
    }

    @Test
    public void testRequiredTimePassedSinceSubmittedRatingButNotEnoughUsage()
    {
        new Expectations()
        {{
            mMockUserConfigService.getInt(UNIQUE_USES, 0);
            result = 4;

            mMockUserConfigService.getLong(RATING_PROVIDED_TIME, 0L);
            // Exactly one full wait has passed since submission, but four uses is below the usage
            // needed, so usage alone blocks the prompt.
            result = new Date().getTime() - RATING_PROVIDED_TIME_TO_WAIT;
        }};

        mAppRating.scheduleAppRatingRequestCheck();

        verifyScheduledAppRatingCheckTimes(1);
        verifyAskForRating(false);
    }

    @Test
    public void testResetUniqueUsageListener()
    {
        mAppRating.scheduleAppRatingRequestCheck();

        new Verifications()
        {{
            // After a check with zero uses, the popped flag is false, so the next usage event will
            // be counted.
            Assert.assertFalse(Deencapsulation.<Boolean>getField(mAppRating,
                    "uniqueUsageListenerPopped"));
        }};
    }

    @Test
    public void testResetUniqueUsageListenerWithUsageAlreadyAchieved()
    {
        new Expectations()
        {{
            mMockUserConfigService.getInt(UNIQUE_USES, 0);
            result = 5;
        }};

        // With the flag preset to true and the usage target already reached, the check leaves the
        // flag true, so further events are not counted.
        Deencapsulation.setField(mAppRating, "uniqueUsageListenerPopped", true);
        mAppRating.scheduleAppRatingRequestCheck();

        new Verifications()
        {{
            Assert.assertTrue(Deencapsulation
                .<Boolean>getField(mAppRating,
                    "uniqueUsageListenerPopped"));
        }};
    }

    @Test
    public void testIMListenerPopped()
    {
        mAppRating.scheduleAppRatingRequestCheck();

        // A null event is enough here. Any message, call or conference callback counts as one
        // unique use and sets the popped flag.
        mAppRating.messageReceived(null);

        verifyListenerPopped();
    }

    @Test
    public void testCallListenerPopped()
    {
        mAppRating.scheduleAppRatingRequestCheck();

        mAppRating.outgoingCallCreated(null);

        verifyListenerPopped();
    }

    @Test
    public void testMeetingListenerPopped()
    {
        mAppRating.scheduleAppRatingRequestCheck();

        mAppRating.onConferencesChanged(null, null);

        verifyListenerPopped();
    }

    @Test
    public void testMultipleListenersPopped()
    {
        mAppRating.scheduleAppRatingRequestCheck();

        // Three different callbacks in a row still store UNIQUE_USES = 1 exactly once, because
        // only the first one counts while the popped flag is set.
        mAppRating.messageDeliveryFailed(null);
        mAppRating.messageDelivered(null);
        mAppRating.incomingCallReceived(null);

        verifyListenerPopped();
    }

    @Test
    public void testAppRatingSubmitted()
    {
        // Submitting stores the submission time, resets uses to zero, clears the asking flag and
        // drops the last-asked time. A later prompt then needs fresh usage and the full wait since
        // submission.
        mAppRating.appRatingSubmitted();

        new Verifications()
        {{
            mMockUserConfigService.setProperty(RATING_PROVIDED_TIME, anyLong);
            times = 1;

            mMockUserConfigService.setProperty(UNIQUE_USES, 0);
            times = 1;

            mMockUserConfigService.setProperty(ASKING_FOR_RATING, false);
            times = 1;

            mMockUserConfigService.removeProperty(ASKED_FOR_RATING_TIME);
            times = 1;
        }};
    }

    @Test
    public void testAppRatingRefused()
    {
        // Refusing sets the never-ask flag, removes every other rating property and unregisters
        // AppRating from the conference, IM and SIP listeners.
        mAppRating.appRatingRefused();

        new Verifications()
        {{
            mMockUserConfigService.setProperty(NEVER_ASK_FOR_RATING, true);
            times = 1;

            mMockUserConfigService.removeProperty(RATING_PROVIDED_TIME);
            times = 1;

            mMockUserConfigService.removeProperty(UNIQUE_USES);
            times = 1;

            mMockUserConfigService.removeProperty(ASKING_FOR_RATING);
            times = 1;

            mMockUserConfigService.removeProperty(ASKED_FOR_RATING_TIME);
            times = 1;

            mMockConferenceService.removeConferencesListener(mAppRating);
            times = 1;

            mIMOpSet.removeMessageListener(mAppRating);
            times = 1;

            mSIPOpSet.removeCallListener(mAppRating);
            times = 1;
        }};
    }

    /**
     * Counts scheduleAtFixedRate calls with any arguments on the mocked executor.
     */
    private void verifyScheduledAppRatingCheckTimes(final int numberOfTimes)
    {
        new Verifications() {{
            mAppRatingExecutor.scheduleAtFixedRate((Runnable) any, anyLong, anyLong, (TimeUnit) any);
            times = numberOfTimes;
        }};
    }

    /**
     * When asked is true, this captures the WISPAMotion sent on the CORE namespace with the MOTION
     * action and checks that its type is RATING. In both cases it checks how many times three
     * writes happen: the submission time is removed, the asked time is stored and the asking flag
     * is set, each once if asked and never otherwise.
     */
    private void verifyAskForRating(final boolean asked)
    {
        new Verifications()
        {{
            if (asked)
            {
                WISPAMotion motion;
                mMockWISPAService.notify(WISPANamespace.CORE, WISPAAction.MOTION, motion = withCapture());
                times = 1;
                Assert.assertEquals(motion.getType(), WISPAMotionType.RATING);
            }

            mMockUserConfigService.removeProperty(RATING_PROVIDED_TIME);
            times = asked ? 1 : 0;

            mMockUserConfigService.setProperty(ASKED_FOR_RATING_TIME, anyLong);
            times = asked ? 1 : 0;

            mMockUserConfigService.setProperty(ASKING_FOR_RATING, true);
            times = asked ? 1 : 0;
        }};
    }

    /**
     * A counted use writes UNIQUE_USES as 1, which is the stored default of 0 plus one, and leaves
     * uniqueUsageListenerPopped true.
     */
    private void verifyListenerPopped()
    {
        new Verifications()
        {{
            mMockUserConfigService.setProperty(UNIQUE_USES, 1);
            times = 1;

            Assert.assertTrue(Deencapsulation
                .<Boolean>getField(mAppRating, "uniqueUsageListenerPopped"));
        }};
    }

    /**
     * Reads and writes AppRating's private fields by name (JMockit 1.49 has no
     * Deencapsulation).
     */
    private static class Deencapsulation
    {
        /**
         * getDeclaredField only looks at the runtime class itself, so a field inherited from a
         * superclass is not found. Any reflective failure is rethrown as an IllegalStateException
         * and fails the test.
         */
        @SuppressWarnings("unchecked")
        static <T> T getField(Object object, String name)
        {
            try
            {
                java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Works the same way as getField but writes the value, so it fails the same way for a
         * missing or unsettable field.
         */
        static void setField(Object object, String name, Object value)
        {
            try
            {
                java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
                field.setAccessible(true);
                field.set(object, value);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
