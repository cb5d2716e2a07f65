package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.client.HttpClient;

/**
 * Long-polls a piece of data for subscriptions that are only told that it changed.
 */
public class CommPortalCometWithoutDataThread extends CommPortalCometThread
    implements CPDataRegistrationWithoutDataCallback
{
    /**
     * @param httpClient the client to poll with
     * @param callback the first subscription
     * @param networkErrorCallback its network error callback; may be null
     * @param commPortalService the service
     * @param cometTimeout the timeout the server is asked to hold the polls for
     * @param backoff the backoff of the polls
     */
    public CommPortalCometWithoutDataThread(HttpClient httpClient,
                                            CPDataRegistrationWithoutDataCallback callback,
                                            CPOnNetworkErrorCallback networkErrorCallback,
                                            InternalCommPortalService commPortalService,
                                            CommPortalCometTimeout cometTimeout,
                                            ServerBackoff backoff)
    {
        super(httpClient, callback, networkErrorCallback, commPortalService, cometTimeout,
              backoff);
    }

    @Override
    protected WorkItemComet createWorkItem(HttpClient httpClient,
                                           CommPortalCometTimeout cometTimeout,
                                           ServerBackoff backoff)
    {
        return new WorkItemCometWithoutData(this, this, mCommPortalService, cometTimeout,
                                            httpClient, backoff);
    }

    @Override
    public void onDataChanged()
    {
        for (CPDataRegistrationCallback callback : getCallbacks())
        {
            if (callback instanceof CPDataRegistrationWithoutDataCallback)
            {
                ((CPDataRegistrationWithoutDataCallback) callback).onDataChanged();
            }
            else
            {
                ((CPDataRegistrationWithDataCallback) callback).onDataChanged(null);
            }
        }
    }
}
