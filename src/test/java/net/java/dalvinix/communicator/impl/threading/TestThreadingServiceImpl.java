/*
 * Drives ThreadingServiceImpl with every executor it builds replaced by a mock, so each Runnable
 * the service hands to an executor can be captured and run by hand on the test thread. setup stubs
 * Executors.newFixedThreadPool(10, ...) and newSingleThreadExecutor only while the constructor
 * runs, and intercepts construction of ScheduledThreadPoolExecutor so its schedule calls return
 * four prepared futures in turn. ThreadingActivator is statically mocked for the whole test to
 * supply a mocked AnalyticsService. The tests trace the normal path from schedule through submit
 * to run, and the handling of futures whose delay has gone negative.
 */
package net.java.dalvinix.communicator.impl.threading;

import static org.mockito.BDDMockito.any;
import static org.mockito.BDDMockito.anyLong;
import static org.mockito.BDDMockito.anyString;
import static org.mockito.BDDMockito.doAnswer;
import static org.mockito.BDDMockito.eq;
import static org.mockito.BDDMockito.inOrder;
import static org.mockito.BDDMockito.mockStatic;
import static org.mockito.BDDMockito.times;
import static org.mockito.BDDMockito.verify;
import static org.mockito.BDDMockito.when;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestThreadingServiceImpl
{
    /**
     * Built in setup while the executor mocks are active, so the service only ever talks to the
     * mocks below.
     */
    ThreadingServiceImpl threadingServiceImpl;

    @Mock
    ExecutorService threadPoolExecutorService;

    /**
     * Returned from newSingleThreadExecutor; the repair test expects overdue tasks to be submitted
     * here.
     */
    @Mock
    ExecutorService overdueThreadExecutorService;

    @Mock
    ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    @Mock
    CancellableRunnable task;
    @Mock
    CancellableRunnable task1;
    @Mock
    CancellableRunnable task2;
    @Mock
    CancellableRunnable task3;
    @Mock
    CancellableRunnable task4;
    /**
     * schedule hands these out in order: the first call gets scheduledFuture1, and the fourth and
     * any later call gets scheduledFuture4.
     */
    @Mock
    ScheduledFuture scheduledFuture1;
    @Mock
    ScheduledFuture scheduledFuture2;
    @Mock
    ScheduledFuture scheduledFuture3;
    @Mock
    ScheduledFuture scheduledFuture4;

    @Mock
    AnalyticsService analyticsService;

    /**
     * Kept open past setup so that any ScheduledThreadPoolExecutor the service builds later is
     * also a mock; it is closed in after.
     */
    MockedConstruction<ScheduledThreadPoolExecutor> mockedConstruction;

    MockedStatic<ThreadingActivator> threadingActivatorMockedStatic;

    @BeforeEach
    public void setup()
    {
        initDependencies();
        // The Executors static mock is only needed while the service is constructed, so
        // try-with-resources closes it as soon as the block ends.
        try (MockedStatic<Executors> executorsMockedStatic = mockStatic(Executors.class))
        {
            // eq(10) pins the pool size the constructor must request for this mock to be returned.
            executorsMockedStatic.
                    when(() -> Executors.newFixedThreadPool(eq(10), any()))
                    .thenReturn(threadPoolExecutorService);

            executorsMockedStatic.when(Executors::newSingleThreadExecutor)
                    .thenReturn(overdueThreadExecutorService);

            mockedConstruction = Mockito.mockConstruction(ScheduledThreadPoolExecutor.class,
                    (mock, context) ->
                    {
                        // Every construction overwrites this field, so after the service builds a
                        // replacement executor, verifies see only the newest instance's calls.
                        this.scheduledThreadPoolExecutor = mock;
                        // the ScheduledThreadPoolExecutor.schedule method takes a Runnable
                        // and two other params, return a different future for each Runnable
                        when(
                                mock.schedule(any(Runnable.class), anyLong(), any(TimeUnit.class)))
                                .thenReturn(this.scheduledFuture1, this.scheduledFuture2,
                                        this.scheduledFuture3, this.scheduledFuture4);
                    });
            threadingServiceImpl = new ThreadingServiceImpl();
        }
    }

    @AfterEach
    public void after()
    {
        mockedConstruction.close();
        // Construction and static mocks are thread-bound; leaving them open would make the next
        // setup fail to register them again.
        threadingActivatorMockedStatic.close();
    }

    private void initDependencies()
    {
        // Opened outside the try block because the service reports analytics while a test runs,
        // long after construction.
        threadingActivatorMockedStatic = mockStatic(ThreadingActivator.class);
        threadingActivatorMockedStatic.when(ThreadingActivator::getAnalyticsService)
                .thenReturn(analyticsService);
    }

    @Test
    public void testScheduleRunnable()
    {
        // The verifies use any(Runnable.class) because the service schedules a wrapper rather than
        // task itself.
        threadingServiceImpl.schedule("test runnable", task, 1000);
        // verify task scheduled with schedule
        verify(scheduledThreadPoolExecutor).schedule(any(Runnable.class),
                eq(1000L), eq(TimeUnit.MILLISECONDS));
        when(task.isCancelled()).thenReturn(false);

        // verify the runnable is executed when the scheduled future is run
        final ArgumentCaptor<Runnable> afterFutureRun = ArgumentCaptor.forClass(Runnable.class);
        final ArgumentCaptor<Runnable> afterSubmit = ArgumentCaptor.forClass(Runnable.class);
        verify(scheduledThreadPoolExecutor).schedule(afterFutureRun.capture(), anyLong(),
                any(TimeUnit.class));
        // Running the scheduled wrapper does not call task directly; it submits a second wrapper
        // to the fixed pool, and running that one is what calls task.run.
        afterFutureRun.getAllValues().get(0).run();
        verify(threadPoolExecutorService).submit(afterSubmit.capture());
        afterSubmit.getAllValues().get(0).run();
        verify(task).run();
    }

    @Test
    public void testRepairScheduledExecutor()
    {
        // task1 and task2 use the overload without RunAfterSleep, and task1 is still expected to
        // be run once it is overdue.
        threadingServiceImpl.schedule("test runnable 1", task1, 1000);

        threadingServiceImpl.schedule("test runnable 2", task2, 2000);

        // RunAfterSleep.NO
        threadingServiceImpl.schedule("test runnable 3", task3, 3000,
                ThreadingService.RunAfterSleep.NO);

        // RunAfterSleep.YES
        threadingServiceImpl.schedule("test runnable 4", task4, 4000,
                ThreadingService.RunAfterSleep.YES);

        // 4 runnables are issued a RunnableScheduledFuture each
        ArgumentCaptor<Runnable> tasks = ArgumentCaptor.forClass(
                Runnable.class);
        verify(scheduledThreadPoolExecutor, times(4)).schedule(tasks.capture(),
                anyLong(), any(TimeUnit.class));

        // the executor queue still holds all scheduled runnables
        final BlockingQueue<Runnable> runnables =
                new LinkedBlockingDeque<>(tasks.getAllValues());

        // lets run through the failure mode for these futures which manifests as
        // a negative ScheduledFuture.getDelay() while the future still appears in the executor queue.

        when(
                scheduledThreadPoolExecutor.getQueue())
                .thenReturn(runnables);

        // A negative delay marks a future whose time has passed while it is still queued: futures
        // 1, 3 and 4 are overdue by 2000, 4000 and 3000 ms, and future 2 still has 2000 ms left.
        when(scheduledFuture1.getDelay(TimeUnit.MILLISECONDS))
                .thenReturn(-2000L);

        when(scheduledFuture2.getDelay(TimeUnit.MILLISECONDS))
                .thenReturn(2_000L);

        // task3 is overdue but was scheduled with RunAfterSleep.NO, and it is never verified as
        // run.
        when(scheduledFuture3.getDelay(TimeUnit.MILLISECONDS))
                .thenReturn(-4_000L);
        when(scheduledFuture4.getDelay(TimeUnit.MILLISECONDS))
                .thenReturn(-3_000L);

        // schedule something more to check if the cleanup is triggered
        threadingServiceImpl.schedule("kick", task, 10_000);

        // 1 call for "test runnable 1", 2 for "kick"
        verify(scheduledThreadPoolExecutor, times(2)).schedule(
                any(Runnable.class), anyLong(), any(TimeUnit.class));

        // One bad-state event with count "1" is expected; the time-since-last-hit value is not
        // pinned.
        verify(analyticsService).onEvent(
                eq(AnalyticsEventType.SCHEDULED_EXECUTOR_BAD_STATE), eq("Event count"), eq("1"),
                eq("ms since last hit"),
                anyString());

        // A throwing task4 checks that one overdue task's failure does not stop the next, since
        // task1 must still run after it.
        doAnswer(invocation -> {
            throw new Exception();
        }).when(task4).run();

        // Correctly scheduled task should be run
        final ArgumentCaptor<Runnable> correctRun = ArgumentCaptor.forClass(Runnable.class);
        final ArgumentCaptor<Runnable> zombieFirstRun = ArgumentCaptor.forClass(Runnable.class);
        final ArgumentCaptor<Runnable> zombieAfterFixRun = ArgumentCaptor.forClass(Runnable.class);
        final ArgumentCaptor<Runnable> task1RepairRun = ArgumentCaptor.forClass(Runnable.class);
        
        // INITIALLY
        verify(threadPoolExecutorService,
                times(1)).submit(correctRun.capture());
        // At this point the fixed pool holds exactly one submitted job, which is run before the
        // overdue executor is checked.
        correctRun.getAllValues().get(0).run();

        // Now both the overdue tasks (1 & 4) will be issued to overdueThreadExecutorService
        verify(overdueThreadExecutorService, times(2)).submit(zombieFirstRun.capture());
        // task4's wrapper is at index 0, so the expected order, task4 before task1, matches
        // task4's larger overdue amount of 3000 ms against 2000 ms.
        zombieFirstRun.getAllValues().get(0).run();
        zombieFirstRun.getAllValues().get(1).run();

        // check that "task 4" is run first and then task1
        InOrder inOrder = inOrder(task4, task1);
        inOrder.verify(task4).run(); // it throws exception - should both run
        inOrder.verify(task1).run();

        // NOW verify the repair code resubmits the future back to the executor for processing (wrapped)
        verify(scheduledThreadPoolExecutor, times(2)).schedule(task1RepairRun.capture(), anyLong(),
                any(TimeUnit.class));
        // These two schedule calls were made on the executor currently held in the field; running
        // them submits to the fixed pool.
        task1RepairRun.getAllValues().get(0).run();
        task1RepairRun.getAllValues().get(1).run();

        // so the repair future should be wrapped back into the regular executor thread list
        verify(threadPoolExecutorService, times(3)).submit(zombieAfterFixRun.capture());
        // Index 0 is the job already run above, so only the two new submissions are run here.
        zombieAfterFixRun.getAllValues().get(1).run();
        zombieAfterFixRun.getAllValues().get(2).run();

        // task2, whose future still had 2000 ms left, runs through the normal path of schedule,
        // then submit, then run, not through the overdue executor.
        verify(task2).run();
    }
}
