/*
 * Tests CommPortalCometWithoutDataThread against JMockit mocks. Setup first records optional stubs
 * for the SI name, URL and session id, then builds the thread. It then records the
 * WorkItemCometWithoutData constructor so that the code under test is handed the mocked workItem.
 * The run tests script the results of doWork with delegates, and the last delegate calls
 * closeThread so that run() returns. The callback tests check that onDataChanged reaches each
 * registered callback, and that removeCallback reports when none remain or rejects a callback that
 * was never added.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.security.InvalidParameterException;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.client.HttpClient;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestCommPortalCometThread {
    CommPortalCometWithoutDataThread cometThread;

    @Mocked
    ServerBackoff backoff;
    @Mocked
    HttpClient httpClient;
    @Mocked
    InternalCommPortalService commportalService;
    @Mocked
    CommPortalCometTimeout cometTimeout;
    @Mocked
    CPDataRegistrationWithoutDataCallback registrationCallback;
    @Mocked
    CPOnNetworkErrorCallback networkErrorCallback;
    @Mocked
    CPDataRegistrationWithoutDataCallback registrationCallback2;
    @Mocked
    CPOnNetworkErrorCallback networkErrorCallback2;
    @Mocked
    WorkItemCometWithoutData workItem;

    /**
     * Delegates supply the body of the mocked workItem.doWork(), so a test can choose, call by
     * call, what happens inside the run loop.
     */
    Delegate doWorkSuccess;
    Delegate doWorkLast;
    Delegate doWorkLastException;

    @Before
    public void setup() {
        doWorkSuccess = new Delegate() {
            void doWork() {
                System.out.println("doWorkSuccess");
            }
        };

        // Calling closeThread from inside doWork is how the run tests make run() stop after this
        // item and hand control back to the test.
        doWorkLast = new Delegate() {
            void doWork() {
                System.out.println("doWorkLast");
                cometThread.closeThread();
            }
        };

        doWorkLastException = new Delegate() {
            void doWork() {
                System.out.println("doWorkLastException");
                cometThread.closeThread();
                throw new RuntimeException("Fail doRun");
            }
        };

        // minTimes = 0 makes each of these stubs optional, so a test that never reaches them is
        // not failed for a missing call.
        new Expectations() {
            {
                registrationCallback.getSIName();
                result = "SIName";
                minTimes = 0;
                registrationCallback2.getSIName();
                result = "SIName";
                minTimes = 0;
                commportalService.getUrl();
                result = "cp.com";
                minTimes = 0;
                commportalService.getValidSessionId();
                result = "session123";
                minTimes = 0;
            }
        };

        cometThread = new CommPortalCometWithoutDataThread(httpClient,
                registrationCallback,
                networkErrorCallback,
                commportalService,
                cometTimeout,
                backoff);

        // Recorded only after cometThread exists, because the expected constructor arguments
        // include the thread itself twice. With result = workItem, any matching construction
        // yields the mock.
        new Expectations() {
            {
                new WorkItemCometWithoutData(cometThread,
                                             cometThread,
                                             commportalService,
                                             cometTimeout,
                                             httpClient,
                                             backoff);
                result = workItem;
                minTimes = 0;
            }
        };
    }
    @Test
    public void testRun() {
        new Expectations() {
            {
                // A backoff of 0 adds no delay. returns(...) makes the first doWork call only
                // print and the second close the thread, so the loop runs exactly twice. That is
                // why both doWork and getBackOffTime are verified with times = 2.
                backoff.getBackOffTime();
                result = 0;
                workItem.doWork();
                returns (doWorkSuccess, doWorkLast);
            }
        };

        cometThread.run();

        // increaseConnections and decreaseConnections are each expected at least once, bracketing
        // the loop in the connection count.
        new Verifications() {
            {
                commportalService.increaseConnections();
                backoff.getBackOffTime();
                times = 2;
                workItem.doWork();
                times = 2;
                commportalService.decreaseConnections();
            }
        };
    }

    @Test
    public void testBackoff() {
        new Expectations() {
            {
                // Here doWork closes the thread on its first call and backoff returns 1. The test
                // passes if run() returns and doWork was called at least once, the default for a
                // recorded expectation.
                backoff.getBackOffTime();
                result = 1;
                workItem.doWork();
                result = doWorkLast;
            }
        };

        cometThread.run();
    }

    @Test
    public void testCallback() {
        //Registration callbacks
        new Verifications() {{registrationCallback.onDataChanged(); times=0;}};
        // Counts are cumulative: each onDataChanged must reach the constructor's callback exactly
        // once more (0, 1, 2, 3).
        cometThread.onDataChanged();
        new Verifications() {{registrationCallback.onDataChanged(); times=1;}};
        cometThread.onDataChanged();
        new Verifications() {{registrationCallback.onDataChanged(); times=2;}};
        cometThread.onDataChanged();
        new Verifications() {{registrationCallback.onDataChanged(); times=3;}};
    }


    @Test
    public void testMultipleCallbacks() {
        // After this, each onDataChanged must reach both callbacks, so both counts rise together.
        cometThread.addCallback(registrationCallback2, networkErrorCallback2);

        new Verifications() {{
            registrationCallback.onDataChanged(); times=0;
            registrationCallback2.onDataChanged(); times=0;}};
        cometThread.onDataChanged();
        new Verifications() {{
            registrationCallback.onDataChanged(); times=1;
            registrationCallback2.onDataChanged(); times=1;}};
        cometThread.onDataChanged();
        new Verifications() {{
            registrationCallback.onDataChanged(); times=2;
            registrationCallback2.onDataChanged(); times=2;}};
        cometThread.onDataChanged();
        new Verifications() {{
            registrationCallback.onDataChanged(); times=3;
            registrationCallback2.onDataChanged(); times=3;}};

        // removeCallback returns true only when no callbacks remain. With one callback still
        // registered, false means the thread must keep running.
        boolean isEmpty = cometThread.removeCallback(registrationCallback2);
        Assert.assertFalse("Told to close thread that should not close", isEmpty);
        cometThread.onDataChanged();
        new Verifications() {{
            registrationCallback.onDataChanged(); times=4;
            registrationCallback2.onDataChanged(); times=3;}};

        isEmpty = cometThread.removeCallback(registrationCallback);
        Assert.assertTrue("Told not to close thread that should close", isEmpty);
        // With no callbacks left, onDataChanged reaches neither, so the counts stay at 4 and 3.
        cometThread.onDataChanged();
        new Verifications() {{
            registrationCallback.onDataChanged(); times=4;
            registrationCallback2.onDataChanged(); times=3;}};

        // Adding a callback twice shouldn't result in getting it twice
        cometThread.addCallback(registrationCallback2, null);
        // The repeat add must not register a second entry: the count for registrationCallback2
        // rises by one (3 to 4), not two. A null network-error callback is accepted.
        cometThread.addCallback(registrationCallback2, null);
        cometThread.onDataChanged();
        new Verifications() {{
            registrationCallback.onDataChanged(); times=4;
            registrationCallback2.onDataChanged(); times=4;}};
    }

    @Test
    public void testExceptionThrownOnRemoval() {
        // Removing a callback that was never added must throw InvalidParameterException. Any other
        // throwable, or none, fails the test.
        try {
            cometThread.removeCallback(registrationCallback2);
            Assert.fail("Expected an exception but did not get one");
        } catch (InvalidParameterException e) {
        } catch (Throwable t) {
            Assert.fail("Unexpected exception");
        }
    }
}
