/*
 * Tells a subscription that its service indication changed after a long poll answers with events,
 * without passing on what changed. The base class builds the request and handles empty answers,
 * timeouts and errors; this class supplies only onDataChanged.
 */
package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.client.HttpClient;
import org.max.json.JSONArray;

/**
 * A long poll whose subscription is only told that the data changed.
 */
public class WorkItemCometWithoutData extends WorkItemComet
{
    private final CPDataRegistrationWithoutDataCallback mCallback;

    public WorkItemCometWithoutData(CPOnNetworkErrorCallback networkErrorCallback,
                                    CPDataRegistrationWithoutDataCallback callback,
                                    InternalCommPortalService commPortalService,
                                    CommPortalCometTimeout cometTimeout,
                                    HttpClient httpClient,
                                    ServerBackoff backoff)
    {
        super(networkErrorCallback, callback, commPortalService, cometTimeout, httpClient,
              backoff);
        mCallback = callback;
    }

    @Override
    protected void onDataChanged(JSONArray data)
    {
        // The events are not passed on, so the call carries no data; it is reached only for a
        // non-empty array.
        mCallback.onDataChanged();
    }
}
