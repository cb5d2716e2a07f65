/*
 * Runs named background work for the program on a fixed pool of ten daemon threads, and runs
 * delayed work through one shared Timer. Immediate callables and runnables go straight to the
 * pool. Delayed tasks wait on the timer thread, which at firing time drops cancelled ones and
 * hands the rest either to the Swing event thread or back through submit to the pool. The mStopped
 * flag is read and written only under the instance lock, so every entry point refuses new work
 * once stop has run.
 */
package net.java.dalvinix.communicator.impl.threading;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Allows various threading operation.
 */
public class ThreadingServiceImpl implements ThreadingService, ThreadFactory {

    private static final Logger sLog = Logger.getLogger(ThreadingServiceImpl.class);

    private static final int NB_THREADS = 10;

    private final AtomicInteger mThreadCount = new AtomicInteger();

    private final ExecutorService mThreadPool;
    private final Timer mTimer;
    private boolean mStopped;

    public ThreadingServiceImpl() {
        sLog.info("Creating ThreadingServiceImpl");
        mThreadPool = Executors.newFixedThreadPool(NB_THREADS, this);
        mTimer = new Timer("ThreadingServiceTimer");

        mStopped = false;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The counter starts at zero, so the first thread is named ThreadingServiceImpl-pool-0 and
        // the next ThreadingServiceImpl-pool-1.
        int threadCount = mThreadCount.getAndIncrement();
        String name = "ThreadingServiceImpl-pool-" + threadCount;
        Thread thread = new Thread(r, name);
        // Daemon threads do not keep the JVM alive if stop is never called.
        thread.setDaemon(true);
        sLog.info("Created new thread with name " + name + ", id " + thread.getId());
        return thread;
    }

    public synchronized <T> Future<T> submit(final String name, final Callable<T> callable) {

        if (mStopped) {
            sLog.error("Callable called after stop '" + name + "' " + callable);
            // Callers get a null Future once the service is stopped and must handle it.
            return null;
        }
        sLog.debug("Submit callable '" + name + "' " + callable);
        return mThreadPool.submit(callable);
    }

    public synchronized void submit(final String name, final Runnable runnable) {

        if (mStopped) {
            sLog.error("Runable called after stop " + runnable);
            return;
        }

        sLog.debug("Submit runnable '" + name + "' " + runnable);
        // The pool would otherwise store a thrown exception in the discarded Future, where nobody
        // would see it; the wrapper logs it instead.
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    // log and swallow any exception thrown by the runnable
                    sLog.error("Exception from runnable " + name, e);
                }
            }
        });
    }

    public synchronized void schedule(String name, CancellableRunnable runnable, long delay) {
        schedule(name, runnable, delay, false);
    }

    public synchronized void scheduleOnEDT(String name, CancellableRunnable runnable, long delay) {
        schedule(name, runnable, delay, true);
    }

    private void schedule(final String name, final CancellableRunnable runnable, long delay, final boolean runOnEdt) {

        if (mStopped) {
            sLog.error("Schedule called after stop '" + name + "' " + runnable);
            return;
        }

        // This check comes after the mStopped check, so a null runnable after stop is only logged
        // and not thrown.
        if (runnable == null) {
            sLog.error("Runnable for name '" + name + "' was null");
            throw new NullPointerException("runnable is null " + name);
        }

        sLog.debug("schedule '" + name + "' " + runnable + " after " + delay + "ms on EDT? " + runOnEdt);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancellation is read when the delay expires, so cancelling at any point before
                // then keeps the task from running.
                boolean cancelled = runnable.isCancelled();
                sLog.debug("Scheduled task pop '" + name + "' " + runnable + ", isCancelled? " + cancelled
                            + ", onEDT? " + runOnEdt);
                if (!cancelled) {
                    if (runOnEdt) {
                        SwingUtilities.invokeLater(runnable);
                    } else {
                        // Runs on the timer thread and takes the instance lock again; if stop has
                        // run in the meantime, submit only logs the rejection.
                        submit("TSI-timer-" + name, runnable);
                    }
                }
            }
        }, delay);
    }

    public synchronized void stop() {
        sLog.info("Stop");
        // Shutdown lets tasks already queued finish but accepts no new ones, while cancelling the
        // timer discards every delayed task that has not yet fired.
        mThreadPool.shutdown();
        mTimer.cancel();
        mStopped = true;
    }
}
