package net.java.dalvinix.communicator.impl.commportal;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.client.HttpClient;

/**
 * The thread that long-polls one piece of CommPortal data for the subscriptions to it. It polls
 * again as soon as a poll ends, backing off after errors, until its last subscription is removed.
 * It stands as the subscription and network error callback of its polls, and hands what they
 * report on to each subscription.
 */
public abstract class CommPortalCometThread extends Thread
    implements CPDataRegistrationCallback, CPOnNetworkErrorCallback
{
    /** How long to wait before polling again after a poll that did not complete. */
    private static final long RETRY_WAIT_MS = 1000L;

    protected final Logger mLog;

    /** The subscriptions and their network error callbacks, in the order they were added. */
    private final Map<CPDataRegistrationCallback, CPOnNetworkErrorCallback> mCallbacks =
        new LinkedHashMap<>();

    /** The subscription the thread was made for, which names the data polled. */
    private final CPDataRegistrationCallback mFirstCallback;

    protected final InternalCommPortalService mCommPortalService;

    private final ServerBackoff mBackoff;

    private final WorkItemComet mWorkItem;

    private volatile boolean mKeepGoing = true;

    /**
     * @param httpClient the client to poll with
     * @param callback the first subscription
     * @param networkErrorCallback its network error callback; may be null
     * @param commPortalService the service
     * @param cometTimeout the timeout the server is asked to hold the polls for
     * @param backoff the backoff of the polls
     */
    protected CommPortalCometThread(HttpClient httpClient,
                                    CPDataRegistrationCallback callback,
                                    CPOnNetworkErrorCallback networkErrorCallback,
                                    InternalCommPortalService commPortalService,
                                    CommPortalCometTimeout cometTimeout,
                                    ServerBackoff backoff)
    {
        super("CommPortalCometThread " + callback.getSIName());
        mLog = Logger.getLogger(CommPortalCometThread.class, callback.getSIName());
        mFirstCallback = callback;
        mCommPortalService = commPortalService;
        mBackoff = backoff;
        mCallbacks.put(callback, networkErrorCallback);
        setDaemon(true);
        mWorkItem = createWorkItem(httpClient, cometTimeout, backoff);
    }

    /**
     * @param httpClient the client to poll with
     * @param cometTimeout the timeout the server is asked to hold the polls for
     * @param backoff the backoff of the polls
     * @return the poll this thread makes over and over
     */
    protected abstract WorkItemComet createWorkItem(HttpClient httpClient,
                                                    CommPortalCometTimeout cometTimeout,
                                                    ServerBackoff backoff);

    @Override
    public void run()
    {
        mLog.info("Starting to poll");
        mCommPortalService.increaseConnections();
        try
        {
            while (mKeepGoing)
            {
                long backOffTime = mBackoff.getBackOffTime();
                if (backOffTime > 0)
                {
                    waitFor(backOffTime);
                }

                boolean completed = false;
                try
                {
                    completed = mWorkItem.doWork();
                }
                catch (Exception e)
                {
                    mLog.error("Poll failed", e);
                }

                if (!completed && mKeepGoing)
                {
                    waitFor(RETRY_WAIT_MS);
                }
            }
        }
        finally
        {
            mCommPortalService.decreaseConnections();
            mLog.info("Stopped polling");
        }
    }

    private synchronized void waitFor(long millis)
    {
        try
        {
            if (mKeepGoing)
            {
                wait(millis);
            }
        }
        catch (InterruptedException e)
        {
            mLog.info("Interrupted while waiting");
        }
    }

    /**
     * Stops polling once the poll in hand ends.
     */
    synchronized void closeThread()
    {
        mLog.info("Closing the thread");
        mKeepGoing = false;
        notifyAll();
    }

    /**
     * Adds a subscription, unless it is already there.
     *
     * @param callback the subscription
     * @param networkErrorCallback its network error callback; may be null
     */
    synchronized void addCallback(CPDataRegistrationCallback callback,
                                  CPOnNetworkErrorCallback networkErrorCallback)
    {
        if (!mCallbacks.containsKey(callback))
        {
            mCallbacks.put(callback, networkErrorCallback);
        }
    }

    /**
     * Removes a subscription.
     *
     * @param callback the subscription
     * @return true if no subscription is left, so the thread may be closed
     * @throws InvalidParameterException if the subscription was not there
     */
    synchronized boolean removeCallback(CPDataRegistrationCallback callback)
    {
        if (!mCallbacks.containsKey(callback))
        {
            throw new InvalidParameterException("Not subscribed: " + callback);
        }
        mCallbacks.remove(callback);
        return mCallbacks.isEmpty();
    }

    /**
     * @return the subscriptions
     */
    protected synchronized List<CPDataRegistrationCallback> getCallbacks()
    {
        return new ArrayList<>(mCallbacks.keySet());
    }

    @Override
    public void onNetworkError(CPNetworkError error)
    {
        List<CPOnNetworkErrorCallback> networkErrorCallbacks;
        synchronized (this)
        {
            networkErrorCallbacks = new ArrayList<>(mCallbacks.values());
        }
        for (CPOnNetworkErrorCallback networkErrorCallback : networkErrorCallbacks)
        {
            if (networkErrorCallback != null)
            {
                networkErrorCallback.onNetworkError(error);
            }
        }
    }

    @Override
    public void onDataError(CPDataError error)
    {
        for (CPDataRegistrationCallback callback : getCallbacks())
        {
            callback.onDataError(error);
        }
    }

    @Override
    public String getSIName()
    {
        return mFirstCallback.getSIName();
    }

    @Override
    public String getCommPortalVersion()
    {
        return mFirstCallback.getCommPortalVersion();
    }

    @Override
    public String getUrlSpecifier()
    {
        return mFirstCallback.getUrlSpecifier();
    }

    @Override
    public String getCPDataID()
    {
        return mFirstCallback.getCPDataID();
    }
}
