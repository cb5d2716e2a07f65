/*
 * Checks that ThreadingServiceImpl runs work submitted, scheduled and scheduled on the EDT. Each
 * of the three tasks counts down one shared latch of three, and the EDT task also records whether
 * it ran on the AWT dispatch thread. The test passes only if all three run within five seconds.
 */
package net.java.dalvinix.communicator.impl.threading;

import java.awt.EventQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.service.threading.CancellableRunnable;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tasks submitted, scheduled, and scheduled on the EDT run on the real
 * executors.
 */
public class TestThreadingJobs
{
    @Test
    public void testTasksRun()
        throws Exception
    {
        ThreadingServiceImpl threadingService = new ThreadingServiceImpl();
        CountDownLatch done = new CountDownLatch(3);
        // A one-element array lets the anonymous task write the flag. The flag is read only after
        // await, and the latch orders that read after the write.
        boolean[] onEdt = {false};

        threadingService.submit("submitted", done::countDown);
        threadingService.schedule("scheduled", new CancellableRunnable()
        {
            @Override
            public void run()
            {
                done.countDown();
            }
        }, 10);
        threadingService.scheduleOnEDT("on EDT", new CancellableRunnable()
        {
            @Override
            public void run()
            {
                onEdt[0] = EventQueue.isDispatchThread();
                done.countDown();
            }
        }, 10);

        Assert.assertTrue(done.await(5, TimeUnit.SECONDS));
        Assert.assertTrue(onEdt[0]);
        threadingService.stop();
    }
}
