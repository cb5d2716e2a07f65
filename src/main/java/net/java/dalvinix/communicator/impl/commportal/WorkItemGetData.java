package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.max.json.JSONArray;

/**
 * Gets one or more service indications; the callback receives their data array as text.
 */
public class WorkItemGetData extends WorkItem
{
    private final CPDataGetterCallback mCallback;

    /**
     * @param networkErrorCallback told of network errors; may be null
     * @param callback names the SIs and receives their data
     * @param commPortalService the service
     * @param workType the work type the item is queued on
     */
    protected WorkItemGetData(CPOnNetworkErrorCallback networkErrorCallback,
                              CPDataGetterCallback callback,
                              InternalCommPortalService commPortalService,
                              WorkType workType)
    {
        super(callback, networkErrorCallback, commPortalService,
              "WorkItemGetData" + callback.getSIName(), workType);
        mCallback = callback;
    }

    @Override
    protected StringBuilder constructUrlFromBase(StringBuilder baseUrl) throws CommPortalException
    {
        return baseUrl.append(mCallback.getDataFormat().getFormat())
                      .append("?data=").append(mCallback.getSIName())
                      .append("&version=").append(getCommPortalVersion())
                      .append("&cb=").append(System.currentTimeMillis());
    }

    @Override
    protected HttpRequestBase getHttpRequester(String url)
    {
        return new HttpGet(url);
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
        boolean dataValid = mCallback.onDataReceived(data.toString());
        if (dataValid)
        {
            mBackoff.onSuccess();
        }
        else
        {
            mLog.info("The callback did not like the data");
            mBackoff.onError();
        }
        return dataValid;
    }
}
