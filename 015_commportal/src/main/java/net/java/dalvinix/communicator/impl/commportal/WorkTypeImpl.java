package net.java.dalvinix.communicator.impl.commportal;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.http.client.HttpClient;

/**
 * This class is responsible for holding the {@link WorkItem}'s, and for
 * notifying, pausing, waking and closing the work thread.
 */
public class WorkTypeImpl implements WorkType {
    /** Static class logger */
    private final static Logger sLog = Logger.getLogger(WorkTypeImpl.class);

    /** The list of {@link WorkItem}'s */
    private final CopyOnWriteArrayList<WorkItem> mWorkList = new CopyOnWriteArrayList<>();

    /** The backoff object used after network errors */
    private final CommPortalBackoff mBackoff;

    /** The actual thread that will wait on & handle the work items */
    private CommPortalWorkThread mWorkThread;

    /** The <tt>HttpClient</tt> object shared across all work items */
    private final HttpClient mHttpClient;

    /**
     * Default constructor
     */
    public WorkTypeImpl(HttpClient httpClient) {
        this(httpClient, true);
    }

    /**
     * Constructor that will control whether to create a
     * {@link CommPortalWorkThread}
     *
     * @param createThread whether or not to create a {@link CommPortalWorkThread}
     */
    public WorkTypeImpl(HttpClient httpClient, boolean createThread) {
        // With createThread false, mWorkThread stays null and notifyThread, pause, close and wake
        // do nothing.
        if (createThread) {
            mWorkThread = new CommPortalWorkThread(this);
        }
        mHttpClient = httpClient;
        mBackoff = new CommPortalBackoff();
    }

    /**
     * See {@link WorkType#getWorkList()}
     */
    @Override
    public synchronized CopyOnWriteArrayList<WorkItem> getWorkList() {
        return mWorkList;
    }

    @VisibleForTesting
    CommPortalWorkThread getWorkThread() {
        return mWorkThread;
    }

    /**
     * See {@link WorkType#getBackoff()}
     */
    @Override
    public CommPortalBackoff getBackoff() {
        return mBackoff;
    }

    /**
     * See {@link WorkType#onNetworkError(CPNetworkError)}
     */
    @Override
    public void onNetworkError(CPNetworkError error) {
        CopyOnWriteArrayList<WorkItem> workList = getWorkList();

        // remove all callbacks that are waiting on network errors
        for (WorkItem work : workList) {
            if (work.mNetworkErrorCallback != null) {
                sLog.debug("Informing of network error " +
                        work.mNetworkErrorCallback);
                // The callback runs before removal, so if it throws, that item stays listed and
                // the backoff is not told of the error.
                work.mNetworkErrorCallback.onNetworkError(error);
                // Removing inside the for-each is allowed because a CopyOnWriteArrayList iterator
                // walks a snapshot and never throws ConcurrentModificationException. Each item
                // with a network error callback is informed and then dropped.
                workList.remove(work);
            }
        }

        // notify the backoff that we have an error
        mBackoff.onError();
    }

    /**
     * See {@link WorkType#addWorkItem(WorkItem)}
     */
    @Override
    public void addWorkItem(WorkItem workItem) {
        // The item is added before notifying, so a woken thread finds it in the list.
        getWorkList().add(workItem);
        notifyThread();
    }

    /**
     * See {@link WorkType#getHttpClient()}
     */
    @Override
    public HttpClient getHttpClient() {
        return mHttpClient;
    }

    @Override
    public void notifyThread() {
        CommPortalWorkThread worker = getWorkThread();
        if (worker != null) {
            // notify() must be called while holding the worker's monitor, or it throws
            // IllegalMonitorStateException.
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
        if (mWorkThread != null) {
            mWorkThread.wake();
        }
    }
}
