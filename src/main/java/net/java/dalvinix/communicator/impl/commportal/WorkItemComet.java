package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.HttpConnectionParams;
import org.max.json.JSONArray;

/**
 * One long poll (comet) for changes to a service indication. The server holds the request until
 * the SI changes, answering with the change, or until the timeout, answering with no data.
 */
public abstract class WorkItemComet extends WorkItem
{
    /** How much longer than the server is asked to hold the poll the client waits for it. */
    private static final int SOCKET_TIMEOUT_MARGIN_MS = 20000;

    private final CPDataRegistrationCallback mCallback;

    /** The timeout the server is asked to hold the poll for. */
    protected final CommPortalCometTimeout mCometTimeout;

    /**
     * @param networkErrorCallback told of network errors
     * @param callback the subscription
     * @param commPortalService the service
     * @param cometTimeout the timeout the server is asked to hold the poll for
     * @param httpClient the client to poll with
     * @param backoff the backoff of the subscription
     */
    protected WorkItemComet(CPOnNetworkErrorCallback networkErrorCallback,
                            CPDataRegistrationCallback callback,
                            InternalCommPortalService commPortalService,
                            CommPortalCometTimeout cometTimeout,
                            HttpClient httpClient,
                            ServerBackoff backoff)
    {
        super(callback, networkErrorCallback, commPortalService, httpClient, backoff,
              "WorkItemComet");
        mCallback = callback;
        mCometTimeout = cometTimeout;
    }

    @Override
    protected StringBuilder constructUrlFromBase(StringBuilder baseUrl) throws CommPortalException
    {
        baseUrl.append("line").append(mCommPortalService.getUserNumber());
        String urlSpecifier = mCallback.getUrlSpecifier();
        if (urlSpecifier != null)
        {
            baseUrl.append("/").append(urlSpecifier);
        }
        return baseUrl.append("/events.js?version=").append(getCommPortalVersion())
                      .append("&events=").append(mCallback.getSIName())
                      .append("&timeout=").append(mCometTimeout.getTimeout())
                      .append("&cb=").append(System.currentTimeMillis());
    }

    @Override
    protected HttpRequestBase getHttpRequester(String url)
    {
        HttpGet get = new HttpGet(url);
        HttpConnectionParams.setSoTimeout(get.getParams(),
                                          mCometTimeout.getTimeout() + SOCKET_TIMEOUT_MARGIN_MS);
        return get;
    }

    @Override
    protected void handleDataError(CPDataError error)
    {
        mLog.info("Data error " + error);
        mCallback.onDataError(error);
    }

    @Override
    protected boolean handleOKData(JSONArray data)
    {
        mBackoff.onSuccess();
        if (data.length() == 0)
        {
            mLog.debug("Poll ended with no change");
            mCometTimeout.onServerTimeout();
        }
        else
        {
            onDataChanged(data);
        }
        return true;
    }

    /**
     * Tells the subscription of a change.
     *
     * @param data the events of the change
     */
    protected abstract void onDataChanged(JSONArray data);

    @Override
    protected boolean handleSocketTimeout()
    {
        mCometTimeout.onCometSocketTimeout();
        return false;
    }

    /**
     * Tells the subscription of the error, and backs off before polling again.
     */
    @Override
    protected boolean handleNetworkError(CPNetworkError error)
    {
        super.handleNetworkError(error);
        mBackoff.onError();
        return false;
    }
}
