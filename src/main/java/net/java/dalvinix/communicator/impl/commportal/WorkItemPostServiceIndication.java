package net.java.dalvinix.communicator.impl.commportal;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.max.json.JSONArray;

/**
 * Writes one or more service indications: a form with one field per SI, named after it, holding
 * the SI's new data as JSON. The callback receives the server's data array as text.
 */
class WorkItemPostServiceIndication extends WorkItem
{
    private final CPDataSenderCallback mCallback;

    /**
     * @param networkErrorCallback told of network errors; may be null
     * @param callback names the SIs and gives their data
     * @param commPortalService the service
     * @param workType the work type the item is queued on
     */
    WorkItemPostServiceIndication(CPOnNetworkErrorCallback networkErrorCallback,
                                  CPDataSenderCallback callback,
                                  InternalCommPortalService commPortalService,
                                  WorkType workType)
    {
        super(callback, networkErrorCallback, commPortalService,
              "WorkItemPostServiceIndication", workType);
        mCallback = callback;
    }

    /**
     * @return the names of the SIs to write
     */
    private List<String> getSINames()
    {
        List<String> names = new ArrayList<>();
        for (String name : mCallback.getSIName().split(","))
        {
            if (!name.isEmpty())
            {
                names.add(name);
            }
        }
        return names;
    }

    @Override
    protected StringBuilder constructUrlFromBase(StringBuilder baseUrl) throws CommPortalException
    {
        return baseUrl.append(mCallback.getDataFormat().getFormat())
                      .append("?data=").append(String.join(",", getSINames()))
                      .append("&version=").append(getCommPortalVersion());
    }

    @Override
    protected HttpRequestBase getHttpRequester(String url) throws UnsupportedEncodingException
    {
        List<NameValuePair> fields = new ArrayList<>();
        for (String name : getSINames())
        {
            fields.add(new BasicNameValuePair(name, mCallback.getData(name)));
        }

        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
        return post;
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
        mCallback.onDataSent(data.toString());
        return true;
    }
}
