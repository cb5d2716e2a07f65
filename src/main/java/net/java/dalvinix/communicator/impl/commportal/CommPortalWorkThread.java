package net.java.dalvinix.communicator.impl.commportal;

import java.util.Deque;

import net.java.dalvinix.communicator.util.Logger;

/**
 * The purpose of this class is to process queued requests to CommPortal. It takes work items from
 * the work list of its work type in order, and removes each one once it reports it is done (or
 * throws). It waits while there is no work, while paused, or while backing off after network or
 * EAS problems.
 */
public class CommPortalWorkThread extends Thread {
    /**
     * How long to wait before trying the head item again when it did not complete and there is
     * no backoff, e.g. while it waits for a login.
     */
    private static final long RETRY_WAIT_MS = 100L;

    private final Logger mLog;
    private final WorkType mWorkType;
    private boolean mKeepGoing = true;
    /**
     * Volatile because pause and wake are called from threads other than the one running run().
     */
    private volatile boolean mPause = false;

    /**
     * Create and start a new thread.
     *
     * @param workType The work type whose work list and backoff this thread uses.
     */
    CommPortalWorkThread(WorkType workType) {
        super(CommPortalWorkThread.class.getSimpleName() + workType);
        mLog = Logger.getLogger(CommPortalWorkThread.class, workType.toString());
        mWorkType = workType;
        mLog.debug("Creating CommPortal work thread");
        // start() must stay last so that run() never sees mLog or mWorkType unassigned.
        start();
    }

    @Override
    public void run() {
        while (mKeepGoing) {
            boolean remove = false;
            WorkItem work = null;
            Deque<WorkItem> workList = mWorkType.getWorkQueue();
            try {
                // At most one wait happens per pass. A notify, timeout or interrupt just leads to
                // a recheck of the list.
                synchronized (this) {
                    if (workList.isEmpty()) {
                        mLog.debug("Waiting as no work to do");
                        // wait(0) has no timeout. It ends only on notify or interrupt.
                        wait(0);
                    } else if (mPause) {
                        mLog.debug("Waiting as told to pause");
                        wait(0);
                    } else if (mWorkType.getBackoff().shouldWait()) {
                        long backOffTime = mWorkType.getBackoff().getBackOffTime();
                        mLog.debug("Waiting as network or EAS problems: " + backOffTime + "ms");
                        // Once this timed wait ends, the head item is attempted even if the
                        // backoff still says to wait.
                        wait(backOffTime);
                    }
                }
            } catch (InterruptedException e) {
                mLog.info("Interrupted while waiting", e);
            }
            // Only the head of the list is processed, and only while not paused. An item returning
            // false is retried on the next pass and holds back everything queued behind it.
            work = mPause ? null : workList.peekFirst();
            if (work != null) {
                try {
                    remove = work.doWork();
                    mLog.debug("Done work, " + work.getName() + ", remove? " + remove);
                } catch (Exception e) {
                    mLog.error("Exception doing CP work for " + work.getName(), e);
                    // A throwing item is dropped, so it cannot hold the head of the queue.
                    remove = true;
                }
                if (remove) {
                    mLog.info("Completed work item " + work.getName());
                    // The item is removed by object rather than by index, because the list may
                    // have changed while doWork ran.
                    workList.remove(work);
                } else if (!mWorkType.getBackoff().shouldWait()) {
                    waitBeforeRetry();
                }
            }
        }
    }

    /**
     * Waits a little before the head item is tried again, unless woken first.
     */
    private synchronized void waitBeforeRetry() {
        try {
            if (mKeepGoing) {
                wait(RETRY_WAIT_MS);
            }
        } catch (InterruptedException e) {
            mLog.info("Interrupted while waiting", e);
        }
    }

    void closeThread() {
        mLog.info("Closing the thread");
        // Clearing first means the loop below only spins if other threads add items after the
        // clear.
        mWorkType.getWorkQueue().clear();
        mKeepGoing = false;
        // Don't return until the work list is empty.
        while (!mWorkType.getWorkQueue().isEmpty()) {
            try {
                mLog.trace("Wait until our work list is empty and mKeepGoing is false");
                sleep(10);
            } catch (Exception e) {
                mLog.error("Couldn't sleep - exception: " + e);
            }
        }

        // Wake up the thread so it can close
        synchronized (this) {
            // Without this notify, a wait(0) would never end. Once woken, the loop sees mKeepGoing
            // false and exits.
            this.notify();
        }
    }

    void wake() {
        mLog.debug("Told to wake");
        // Only need to notify if we were paused.
        if (mPause) {
            // The flag is cleared before notify, so the woken loop does not take the pause branch
            // again.
            mPause = false;
            synchronized (this) {
                this.notify();
            }
        }
    }

    void pause() {
        mLog.debug("Told to pause");
        mPause = true;
    }
}
