/*
 * Delivers each change seen by a long poll on a service indication to the subscription as the JSON
 * text of that change's events. The base class builds the request and handles empty answers,
 * timeouts and errors; this class supplies only onDataChanged.
 */
package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.client.HttpClient;
import org.max.json.JSONArray;

/**
 * A long poll whose subscription receives the events of each change.
 */
public class WorkItemCometWithData extends WorkItemComet
{
    private final CPDataRegistrationWithDataCallback mCallback;

    public WorkItemCometWithData(CPOnNetworkErrorCallback networkErrorCallback,
                                 CPDataRegistrationWithDataCallback callback,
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
        // Reached only for a non-empty array, since the base treats an empty one as the server
        // timing out.
        mCallback.onDataChanged(data.toString());
    }
}
