/*
 * Fetches a token from the CommPortal with a plain GET and hands it to a CPTokenGetterCallback.
 * The callback supplies the optional query parameters, and includeCapTokenGeneration adds one
 * more, so it must be called before the URL is built. The response body is parsed here in
 * handleResponse rather than through handleOKData. A JSON parse failure makes the item retry,
 * while an unreadable entity is routed to the network error handling. On success the back-off is
 * reset, the callback gets the token, and an analytics event is sent.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.io.IOException;
import java.util.HashMap;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallback;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.max.json.JSONArray;
import org.max.json.JSONException;
import org.max.json.JSONObject;

/**
 * Work item to get a token.
 * Callback's onDataReceived will subsequently get called with the token
 * retrieved from the server.
 */
public class WorkItemGetToken extends WorkItem
{
  private final CPTokenGetterCallback mCallback;

  private boolean                     mIncludeCapTokenGeneration = false;

  protected WorkItemGetToken(CPOnNetworkErrorCallback networkErrorCallback,
                             CPTokenGetterCallback callback,
                             InternalCommPortalService commPortalService, WorkType workType)
  {
    super(null,
          networkErrorCallback,
          commPortalService,
          "WorkItemGetToken",
          workType);
    mCallback = callback;
  }

  /**
   * Only affects URLs built after this call, because constructUrlFromBase reads the flag when the
   * URL is built.
   */
  protected void includeCapTokenGeneration()
  {
    mIncludeCapTokenGeneration = true;
  }

  @Override
  protected StringBuilder constructUrlFromBase(StringBuilder baseUrl)
  {
    // Parameters are appended to the base in a fixed order. For example, a validFor of 3600 and a
    // capability X give "token?Password=*&ValidFor=3600&Capabilities=X".
    baseUrl.append("token?Password=*");

    int validFor = mCallback.getValidFor();
    // A zero or negative value leaves ValidFor out of the query entirely.
    if (validFor > 0)
    {
      baseUrl.append("&ValidFor=").append(validFor);
    }

    CPTokenGetterCallback.Capability capability = mCallback.getCapability();
    if (capability != null)
    {
      baseUrl.append("&Capabilities=").append(capability);
    }

    if (mIncludeCapTokenGeneration)
    {
      baseUrl.append("&AllowCapTokenGeneration=")
              .append(CPTokenGetterCallback.Capability.allToString());
    }

    return baseUrl;
  }

  @Override
  protected HttpRequestBase getHttpRequester(String url)
  {
    return new HttpGet(url);
  }

  @Override
  protected void handleDataError(CPDataError errorType)
  {
    mLog.error("Data error " + errorType);

    mCallback.onDataError(errorType);
  }

  @Override
  protected boolean handleOKData(JSONArray data)
  {
    // Should never be called as we override handleResponse and deal with the
    // HttpEntity directly
    return false;
  }

  @Override
  protected boolean handleResponse(HttpEntity entity)
  {
    boolean consumeWorkItem = true;

    mLog.debug("handleResponse");

    try
    {
      final JSONObject parsedData;
      final JSONObject tokenObject;
      final String responseBody = EntityUtils.toString(entity);

      try
      {
        // Expects an object holding "token", which in turn holds a string "Encrypted" and an
        // object "PlainText". If any of these is missing, a JSONException is thrown and nothing
        // reaches the callback.
        parsedData = new JSONObject(responseBody);
        tokenObject = parsedData.getJSONObject("token");
        final String token = tokenObject.getString("Encrypted");
        final HashMap<String, Object> tokenObjectAsMap = tokenObject.getJSONObject("PlainText").toMap();

        mLog.info("Got token from server");

        // We seem to have got good data
        mBackoff.onSuccess();
        mCallback.onDataReceived(token, tokenObjectAsMap);
        sendAnalyticsForTokenRetrievedEvent();
      }
      catch (JSONException e)
      {
        logJSONExceptionResponse(responseBody, e);
        consumeWorkItem = false; // Retry, in case it was just a bad
        // connection
      }
    }
    catch (ParseException | IOException e)
    {
      // Entity might not exist, unlikely to parse
      mLog.error("Error parsing entity", e);
      // The work item is consumed or retried according to what the shared network error handling
      // decides.
      consumeWorkItem = handleNetworkError(CPNetworkError.SERVER_ERROR);
    }

    return consumeWorkItem;
  }

  private void sendAnalyticsForTokenRetrievedEvent()
  {
    try {
      String commPortalUrl = this.getCommPortalURL();
      boolean usingHttps = commPortalUrl.startsWith("https://");

      // The event is sent only where the analytics service runs.
      AnalyticsService analyticsService = CommPortalActivator.getAnalyticsService();
      if (analyticsService != null)
      {
        analyticsService.onEvent(AnalyticsEventType.CP_TOKEN_RETRIEVED,
                                 "Using HTTPS", Boolean.toString(usingHttps));
      }
    } catch (CommPortalException.NoStoredCommPortalURLException e) {
      // This should not be possible because we could only have been retrieving
      // a token if we had an existing URL.
      mLog.error("Failed to get CommPortal URL");
    }
  }

  private void logJSONExceptionResponse(String responseBody, JSONException e) {
    String logBody = responseBody;

    // Long bodies are cut for the log. A 2500-character body logs its first 1000 characters
    // followed by "...(2500 characters long)". A null body is logged as it is.
    if (responseBody != null && responseBody.length() > 1000)
    {
      logBody = responseBody.substring(0, 1000) + "...(" + responseBody.length() + " characters long)";
    }
    mLog.error("Error parsing data: " + logBody, e);
  }
}
