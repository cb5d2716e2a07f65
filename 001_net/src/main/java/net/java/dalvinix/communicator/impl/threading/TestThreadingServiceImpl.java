/*
 * Tests ThreadingServiceImpl by recording JMockit expectations so that its fixed pool,
 * single-thread executor and scheduled executor are all mocks. Every Runnable handed to schedule
 * or submit is captured into a list instead of being executed. The tests then run the captured
 * wrappers by hand, stepping a task from the scheduler to the pool and then to the task itself.
 * The repair test adds fake queue contents and delays, to check how overdue scheduled work is
 * moved, ordered and reported.
 */
package net.java.dalvinix.communicator.impl.threading;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.VerificationsInOrder;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.jitsi.impl.unittest.ServiceMap;
import org.junit.Before;
import org.junit.Test;

public class TestThreadingServiceImpl
{
    ThreadingServiceImpl threadingServiceImpl;

    @Mocked
    Executors executors;

    @Mocked
    ExecutorService threadPoolExecutorService;

    @Mocked
    ExecutorService overdueThreadExecutorService;

    @Mocked
    ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    @Mocked
    CancellableRunnable task;

    @Mocked
    CancellableRunnable task1;

    @Mocked
    CancellableRunnable task2;

    @Mocked
    CancellableRunnable task3;

    @Mocked
    CancellableRunnable task4;

    @Mocked
    ScheduledFuture<?> scheduledFuture1;

    @Mocked
    ScheduledFuture<?> scheduledFuture2;

    @Mocked
    ScheduledFuture<?> scheduledFuture3;

    @Mocked
    ScheduledFuture<?> scheduledFuture4;

    @Mocked
    AnalyticsService analyticsService;

    ServiceMap serviceMap;

    /**
     * Each capture list grows by one entry per matching call, in call order. JUnit builds a fresh
     * test instance per test, so the lists start empty each time.
     */
    List<Runnable> scheduledRunnableWrappers = new ArrayList<>();
    List<Runnable> runnableWrappers = new ArrayList<>();
    List<Runnable> overdueRunnableWrappers = new ArrayList<>();

    @Before
    public void setup()
    {
        initDependencies();
        new Expectations() {
            {
                // Matches only a request for a fixed pool of exactly 10 threads, with any thread
                // factory.
                Executors.newFixedThreadPool(10, (ThreadFactory)any);
                result = threadPoolExecutorService;

                Executors.newSingleThreadExecutor();
                result = overdueThreadExecutorService;

                // Makes a later construction of ScheduledThreadPoolExecutor with a pool size of 1
                // resolve to the mocked instance.
                new ScheduledThreadPoolExecutor(1);
                result = scheduledThreadPoolExecutor;

                scheduledThreadPoolExecutor.schedule((Runnable)
                                withCapture(scheduledRunnableWrappers),
                        anyLong, (TimeUnit)any);
                // minTimes of 0 keeps tests that never schedule from failing. The futures are
                // returned in order, so schedule calls 1 to 4 get scheduledFuture1 to
                // scheduledFuture4; the repair test relies on this pairing.
                minTimes=0;
                returns(scheduledFuture1,
                        scheduledFuture2,
                        scheduledFuture3,
                        scheduledFuture4);

                threadPoolExecutorService.submit(
                        (Runnable)withCapture(runnableWrappers));
                minTimes=0;

                overdueThreadExecutorService.submit(
                    (Runnable)withCapture(overdueRunnableWrappers));
                minTimes=0;
            }
        };

        // Built only after the recordings, so any executor it obtains while being constructed
        // comes from the recorded mocks.
        threadingServiceImpl = new ThreadingServiceImpl();
    }

    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(analyticsService);

        // Makes ThreadingActivator.getAnalyticsService return the mocked analytics service, so
        // repair events can be verified on it.
        new ThreadingActivatorExpectations(serviceMap);
    }

    @Test
    public void testScheduleRunnable()
    {
        threadingServiceImpl.schedule("test runnable", task, 1000L);

        new Verifications() {{
            scheduledThreadPoolExecutor.schedule(
                    (Runnable)any, 1000L, TimeUnit.MILLISECONDS);
        }};

        // A task that is not cancelled is expected to be passed on to the pool when its timer
        // fires.
        new Expectations() {
            {
                task.isCancelled();
                result = false;
            }
        };
        // Simulates the scheduled delay expiring. The test expects this to submit work to the
        // pool, not to run the task directly.
        scheduledRunnableWrappers.get(0).run();

        new Verifications() {{
            threadPoolExecutorService.submit((Runnable)any);
        }};
        runnableWrappers.get(0).run();

        new Verifications() {{
            task.run();
        }};
    }

    @Test
    public void testRepairScheduledExecutor()
    {
        threadingServiceImpl.schedule("test runnable 1", task1, 1000L);
        threadingServiceImpl.schedule("test runnable 2", task2, 2000L);
        // Delays are 1000 to 4000 ms. task3 is marked RunAfterSleep.NO and task4
        // RunAfterSleep.YES.
        threadingServiceImpl.schedule("test runnable 3", task3, 3000L,
            ThreadingService.RunAfterSleep.NO);
        threadingServiceImpl.schedule("test runnable 4", task4, 4000L,
            ThreadingService.RunAfterSleep.YES);

        BlockingQueue<Runnable> blockingQueue = new LinkedBlockingDeque<>();
        blockingQueue.add(scheduledRunnableWrappers.get(0));
        blockingQueue.add(scheduledRunnableWrappers.get(1));
        blockingQueue.add(scheduledRunnableWrappers.get(2));
        blockingQueue.add(scheduledRunnableWrappers.get(3));
        new Expectations(){{
            scheduledThreadPoolExecutor.getQueue();
            result = blockingQueue;
        }};

        // Negative delays mean overdue: task1 is overdue by 2000 ms, task3 by 4000 ms and task4 by
        // 3000 ms, while task2 still has 2000 ms to wait.
        new Expectations() {
            {
                scheduledFuture1.getDelay(TimeUnit.MILLISECONDS);
                result = -2000;

                scheduledFuture2.getDelay(TimeUnit.MILLISECONDS);
                result = 2000;

                scheduledFuture3.getDelay(TimeUnit.MILLISECONDS);
                result = -4000;

                scheduledFuture4.getDelay(TimeUnit.MILLISECONDS);
                result = -3000;
            }
        };

        // Cleared so that only the schedule calls made during the repair triggered by the next
        // schedule are counted.
        scheduledRunnableWrappers.clear();

        threadingServiceImpl.schedule("kick", task, 10000L);

        //check that there are two delayed tasks ready to be resubmitted
        MatcherAssert.assertThat(scheduledRunnableWrappers.size(),
            Matchers.equalTo(2));

        //check that analytics was sent with correct values. Event count = 1
        //first time and the duration between first event and present event in
        //ms. Check for just format, value will be different every time
        new Verifications(){{
            analyticsService.onEvent(
                AnalyticsEventType.SCHEDULED_EXECUTOR_BAD_STATE,
                "Event count",
                "1",
                "ms since last hit",
                anyString);
        }};

        new Expectations(){{
            task4.run();
            // In JMockit, assigning a Throwable to result makes the call throw, so task4 fails
            // when it runs.
            result = new Exception();
        }};

        // runnableWrappers was never cleared before this point, so exactly one pool submission
        // happened during the repair.
        MatcherAssert.assertThat(runnableWrappers.size(), Matchers.equalTo(1));

        runnableWrappers.remove(0).run();

        // Of the three overdue tasks, two reach the overdue executor; the runs verified below are
        // task4 and task1.
        MatcherAssert.assertThat(overdueRunnableWrappers.size(),
            Matchers.equalTo(2));
        overdueRunnableWrappers.remove(0).run();
        overdueRunnableWrappers.remove(0).run();

        //task 4 should be run before task 1
        new VerificationsInOrder(){{
            // task4, overdue by 3000 ms, runs before task1, overdue by 2000 ms, and its exception
            // does not stop task1 from running.
            task4.run();
            task1.run();
        }};

        // Cleared so that the two submissions counted next come only from the two rescheduled
        // wrappers.
        runnableWrappers.clear();

        scheduledRunnableWrappers.get(0).run();
        scheduledRunnableWrappers.get(1).run();

        MatcherAssert.assertThat(runnableWrappers.size(), Matchers.equalTo(2));
        runnableWrappers.get(0).run();
        runnableWrappers.get(1).run();

        new Verifications(){{
            task2.run();
        }};
    }
}
