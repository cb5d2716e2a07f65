/*
 * Posts JSON supplied by a CPDataSenderCallback to a service endpoint whose name is appended to
 * the base URL, then reports the reply to the same callback. A reply that arrives as parsed JSON
 * is passed back through handleOKData as the array's string form. A reply that arrives as a raw
 * entity goes through handleResponse as its body text. Either path consumes the work item.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.max.json.JSONArray;

/**
 * Unsurprisingly, this posts data to the service.  Response data is passed
 * to the callback as a string.
 */

class WorkItemPostData extends WorkItem
{
  private final CPDataSenderCallback mCallback;

  // package private on purpose
  protected WorkItemPostData(CPOnNetworkErrorCallback networkErrorCallback,
                             CPDataSenderCallback callback, InternalCommPortalService commPortalService,
                             WorkType workType)
  {
    super(callback, networkErrorCallback, commPortalService, "WorkItemPostData", workType);
    mCallback = callback;
  }

  @Override
  protected StringBuilder constructUrlFromBase(StringBuilder baseUrl)
  {
    // The SI name goes directly onto the base, so the base must already end where the name
    // belongs.
    return baseUrl.append(mCallback.getSIName());
  }

  @Override
  protected HttpRequestBase getHttpRequester(String uriText) throws UnsupportedEncodingException
  {
    HttpPost sender = new HttpPost(uriText);
    final String theData;

    theData = mCallback.getData(null);
    sender.setHeader("Content-Type", "application/json");
    // The body is sent as UTF-8 to match the JSON content type set just above.
    sender.setEntity(new StringEntity(theData, "UTF-8"));
    return sender;
  }

  @Override
  protected boolean handleOKData(JSONArray data)
  {
    mLog.debug("Data sent ok");

    // A successful send resets the back-off before the callback is told.
    mBackoff.onSuccess();
    mCallback.onDataSent(data.toString());
    return true;
  }

  @Override
  protected void handleDataError(CPDataError errorType)
  {
    mLog.info("Data error " + errorType);

    mCallback.onDataError(errorType);
  }

  @Override
  protected boolean handleResponse(HttpEntity entity)
  {
    // Just return the data as a string, and notify send ok.
    try
    {
      mCallback.onDataSent(EntityUtils.toString(entity));
    }
    catch (ParseException | IOException e)
    {
      // Entity might not exist, unlikely to parse

      mLog.error("Unexpected response from server, expected JSON " + e);
    }

    // Returns true even when the body could not be read. In that case the callback is never
    // notified, yet the item is still consumed and not retried.
    return true;
  }
}
