/*
 * Queues CommPortal work items and gives them a shared HTTP client and a per-instance server
 * backoff, optionally with a CommPortalWorkThread built around this object. addWorkItem appends to
 * a concurrent deque and then wakes the worker by notifying on the thread object's monitor. On a
 * network error, every queued item that has a network-error callback is told and removed, and the
 * backoff grows. pause, close and wake only forward to the worker, so they do nothing when no
 * thread was created.
 */
package net.java.dalvinix.communicator.impl.commportal;

import com.google.common.annotations.VisibleForTesting;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.client.HttpClient;

public class WorkTypeImpl implements WorkType {

    private static final Logger sLog = Logger.getLogger(WorkTypeImpl.class);

    private final Deque<WorkItem> mWorkQueue;
    private final ServerBackoff mBackoff;

    private final HttpClient mHttpClient;

    private CommPortalWorkThread mWorkThread;
    /**
     * Initial backoff passed to ServerBackoff in the constructor.
     */
    public static final long INITIAL_FAIL_BACKOFF = 1000;
    /**
     * Limit on failure doublings, passed to ServerBackoff with the initial backoff.
     */
    public static final int MAX_NUMBER_FAILURE_DOUBLES = 10;

    public WorkTypeImpl(HttpClient httpClient) {
        this(httpClient, true);
    }

    /**
     * With createThread false, mWorkThread stays null, so getWorkThread returns null and
     * notifyThread, pause, close and wake do nothing.
     */
    public WorkTypeImpl(HttpClient httpClient, boolean createThread) {
        mWorkQueue = new ConcurrentLinkedDeque<>();
        if (createThread) {
            mWorkThread = new CommPortalWorkThread(this);
        }
        mHttpClient = httpClient;
        // The backoff name carries this object's identity hash in hex, e.g.
        // "WorkTypeImpl@1b6d3586", so log lines from different instances can be told apart.
        mBackoff = new ServerBackoff("WorkTypeImpl@" + Integer.toHexString(System.identityHashCode(this)),
                                     MAX_NUMBER_FAILURE_DOUBLES,
                                     INITIAL_FAIL_BACKOFF);
        sLog.info("Created WorkTypeImpl " + this + " with backoff " + mBackoff);
    }

    @Override
    public synchronized Deque<WorkItem> getWorkQueue() {
        return mWorkQueue;
    }

    @VisibleForTesting
    CommPortalWorkThread getWorkThread() {
        return mWorkThread;
    }

    @Override
    public ServerBackoff getBackoff() {
        return mBackoff;
    }

    @Override
    public void onNetworkError(CPNetworkError error) {

        // Failure is due to no/bad network. Inform each work item that has a
        // network error callback of the failure, and drop it from the queue.
        Deque<WorkItem> workQueue = getWorkQueue();
        // The ConcurrentLinkedDeque iterator is weakly consistent, so removing items during the
        // loop does not throw; items without a network-error callback stay queued.
        for (WorkItem work : workQueue) {
            CPOnNetworkErrorCallback networkErrorCallback = work.getNetworkErrorCallback();
            if (networkErrorCallback != null) {
                sLog.debug("Informing of network error " + networkErrorCallback);
                networkErrorCallback.onNetworkError(error);
                workQueue.remove(work);
            }
        }

        // And increase the backoff
        mBackoff.onError();
    }

    @Override
    public void addWorkItem(WorkItem workItem) {
        getWorkQueue().add(workItem);
        // Notifying after the add means a worker woken here already sees the new item.
        notifyThread();
    }

    @Override
    public HttpClient getHttpClient() {
        return mHttpClient;
    }

    @Override
    public void notifyThread() {
         CommPortalWorkThread worker = getWorkThread();
         if (worker != null) {
             // Object.notify throws IllegalMonitorStateException unless the caller holds the
             // worker's monitor.
             synchronized (worker) {
                 worker.notify();
             }
        }
    }

    @Override
    public void pause() {
        if (mWorkThread != null) {
            mWorkThread.pause();
        }
    }

    @Override
    public void close() {
        if (mWorkThread != null) {
            mWorkThread.closeThread();
        }
    }

    @Override
    public void wake() {
        if(mWorkThread != null) {
            mWorkThread.wake();
        }
    }
}
