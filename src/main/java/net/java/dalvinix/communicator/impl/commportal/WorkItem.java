package net.java.dalvinix.communicator.impl.commportal;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Map;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.max.json.JSONArray;
import org.max.json.JSONException;
import org.max.json.JSONObject;

/**
 * One request to CommPortal, queued on a work type and retried by its thread until it reports
 * that it is done. It builds its URL under the current session, sends the request, and sorts the
 * reply into data, data errors, session expiry, redirects and network errors, which subclasses
 * handle.
 */
public abstract class WorkItem
{
    /** The logger, named after the item. */
    protected final Logger mLog;

    /** The callback of the request; may be null. */
    final CPDataCallback mCallBack;

    /** Told of network errors; may be null, in which case the item is retried. */
    private final CPOnNetworkErrorCallback mNetworkErrorCallback;

    /** The service the item works for. */
    protected final InternalCommPortalService mCommPortalService;

    /** The backoff of the item's work type. */
    protected final ServerBackoff mBackoff;

    private final HttpClient mHttpClient;

    private final String mName;

    /**
     * @param callBack the callback of the request; may be null
     * @param networkErrorCallback told of network errors; may be null
     * @param commPortalService the service the item works for
     * @param name the name of the item
     * @param workType the work type whose client and backoff the item uses
     */
    protected WorkItem(CPDataCallback callBack,
                       CPOnNetworkErrorCallback networkErrorCallback,
                       InternalCommPortalService commPortalService,
                       String name,
                       WorkType workType)
    {
        this(callBack, networkErrorCallback, commPortalService,
             workType.getHttpClient(), workType.getBackoff(), name);
    }

    /**
     * @param callBack the callback of the request; may be null
     * @param networkErrorCallback told of network errors; may be null
     * @param commPortalService the service the item works for
     * @param httpClient the client to send the request with
     * @param backoff the backoff to count successes and errors on
     * @param name the name of the item
     */
    protected WorkItem(CPDataCallback callBack,
                       CPOnNetworkErrorCallback networkErrorCallback,
                       InternalCommPortalService commPortalService,
                       HttpClient httpClient,
                       ServerBackoff backoff,
                       String name)
    {
        mCallBack = callBack;
        mNetworkErrorCallback = networkErrorCallback;
        mCommPortalService = commPortalService;
        mHttpClient = httpClient;
        mBackoff = backoff;
        mName = name;
        mLog = Logger.getLogger(WorkItem.class, String.valueOf(name));
    }

    /**
     * @return the name of the item
     */
    String getName()
    {
        return mName;
    }

    /**
     * @return the network error callback, or null
     */
    CPOnNetworkErrorCallback getNetworkErrorCallback()
    {
        return mNetworkErrorCallback;
    }

    /**
     * Builds the URL of the request from the base URL of the session.
     *
     * @param baseUrl the CommPortal URL of the session, ending in '/'
     * @return the URL of the request
     * @throws CommPortalException if the URL cannot be built
     */
    protected abstract StringBuilder constructUrlFromBase(StringBuilder baseUrl)
        throws CommPortalException;

    /**
     * @param url the URL of the request
     * @return the request to send
     */
    protected abstract HttpRequestBase getHttpRequester(String url)
        throws UnsupportedEncodingException, FileNotFoundException, JSONException;

    /**
     * Handles an error the server reported for the request.
     *
     * @param error the error
     */
    protected abstract void handleDataError(CPDataError error);

    /**
     * Handles the data of a good reply.
     *
     * @param data the data, one element per SI asked for
     * @return true if the item is done
     */
    protected abstract boolean handleOKData(JSONArray data);

    /**
     * Does the work: sends the request under the current session and handles the reply. Without
     * a valid session the service is asked to log in and the item waits.
     *
     * @return true if the item is done and can leave the queue
     */
    protected boolean doWork()
    {
        boolean workCompleted;
        try
        {
            String sessionId = mCommPortalService.getValidSessionId();
            if (sessionId == null)
            {
                mLog.debug("No valid session yet");
                return false;
            }

            String url = getCommPortalURL();
            StringBuilder baseUrl = new StringBuilder(
                url.endsWith("/") ? url.substring(0, url.length() - 1) : url)
                .append("/session").append(sessionId).append("/");
            workCompleted = requestUrl(constructUrlFromBase(baseUrl).toString());
        }
        catch (CommPortalException e)
        {
            workCompleted = e.handle(this);
        }
        catch (Exception e)
        {
            mLog.error("Failed to do work", e);
            mBackoff.onError();
            workCompleted = false;
        }
        return workCompleted;
    }

    /**
     * Sends the request to the URL and handles the reply.
     *
     * @param url the URL
     * @return true if the item is done
     */
    protected boolean requestUrl(String url)
        throws UnsupportedEncodingException, FileNotFoundException, JSONException
    {
        mLog.debug("Requesting " + CommPortalService.getLoggableURL(url));
        HttpRequestBase request = getHttpRequester(url);
        HttpContext context = new BasicHttpContext();
        context.setAttribute(HttpClientContext.COOKIE_STORE, CommPortalServiceImpl.sCookieStore);

        HttpResponse response;
        try
        {
            response = mHttpClient.execute(request, context);
        }
        catch (SocketTimeoutException e)
        {
            mLog.info("Timed out waiting for the server");
            return handleSocketTimeout();
        }
        catch (IOException e)
        {
            mLog.info("Failed to reach the server: " + e);
            return handleConnectionFailure(CPNetworkError.SERVER_UNAVAILABLE);
        }

        try
        {
            return handleHttpResponse(response);
        }
        finally
        {
            // Hands the connection back to the pool, whatever was read of the reply.
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }

    /**
     * Sorts a reply by its status.
     *
     * @param response the reply
     * @return true if the item is done
     */
    protected boolean handleHttpResponse(HttpResponse response)
    {
        int status = response.getStatusLine().getStatusCode();
        mLog.debug("Response status " + status);
        switch (status)
        {
        case HttpStatus.SC_MOVED_PERMANENTLY:
        case HttpStatus.SC_MOVED_TEMPORARILY:
        case HttpStatus.SC_SEE_OTHER:
        case HttpStatus.SC_TEMPORARY_REDIRECT:
            return handleRedirect(response);

        case HttpStatus.SC_FORBIDDEN:
            return handleForbidden();

        case HttpStatus.SC_NOT_FOUND:
            mLog.info("Not found: the session has expired");
            handleSessionExpired();
            return false;

        case HttpStatus.SC_NOT_IMPLEMENTED:
            handleDataError(CPDataError.unknownDataType);
            return true;

        default:
            return handleResponse(response.getEntity());
        }
    }

    /**
     * Handles the body of a reply.
     *
     * @param entity the body
     * @return true if the item is done
     */
    protected boolean handleResponse(HttpEntity entity)
    {
        String body = null;
        try
        {
            body = EntityUtils.toString(entity);
            return handleResponseAsString(body);
        }
        catch (JSONException e)
        {
            mLog.error("Invalid JSON from the server: " + body, e);
        }
        catch (IOException | RuntimeException e)
        {
            mLog.error("Failed to read the response", e);
        }
        mBackoff.onError();
        return false;
    }

    /**
     * Handles the body of a reply as text: its "data" array, or the first of its "errors" or
     * "updateErrors".
     *
     * @param responseBody the body
     * @return true if the item is done
     * @throws JSONException if the body is not valid JSON
     */
    protected boolean handleResponseAsString(String responseBody) throws JSONException
    {
        JSONArray data = getJsonDataArray(responseBody);

        for (int i = 0; i < data.length(); i++)
        {
            JSONObject element = data.optJSONObject(i);
            if (element == null)
            {
                continue;
            }

            JSONArray errors = element.optJSONArray("errors");
            if (errors != null && errors.length() > 0)
            {
                JSONObject error = errors.getJSONObject(0);
                String type = error.optString("type", null);
                if ("sessionExpired".equals(type) || "authenticationFailed".equals(type))
                {
                    mLog.info("Session expired: " + type);
                    handleSessionExpired();
                    return false;
                }

                mBackoff.onError();
                handleDataError(CPDataError.generateCPDataError(type,
                                                                error.optString("subtype", null),
                                                                error.optString("field", null)));
                return true;
            }

            JSONArray updateErrors = element.optJSONArray("updateErrors");
            if (updateErrors != null && updateErrors.length() > 0)
            {
                JSONObject error = updateErrors.getJSONObject(0);
                handleDataError(CPDataError.generateCPDataError(error.optString("type", null),
                                                                error.optString("subtype", null),
                                                                error.optString("field", null)));
                return true;
            }
        }

        return handleOKData(data);
    }

    /**
     * Gets the data array out of a reply body.
     *
     * @param responseBody the body
     * @return its "data" array (a single object is put in an array)
     * @throws JSONException if the body is not a JSON object
     */
    protected JSONArray getJsonDataArray(String responseBody) throws JSONException
    {
        JSONObject json = new JSONObject(responseBody);
        JSONArray data = json.optJSONArray("data");
        if (data == null)
        {
            data = new JSONArray();
            JSONObject single = json.optJSONObject("data");
            if (single != null)
            {
                data.put(single);
            }
        }
        return data;
    }

    /**
     * Handles a redirect. One to another CommPortal's login page means our account lives there:
     * the URL is switched and the request made again; one to the same host is a server error.
     *
     * @param response the reply
     * @return true if the item is done
     */
    protected boolean handleRedirect(HttpResponse response)
    {
        String redirect = response.getFirstHeader("Location").getValue();
        mLog.info("Redirected to " + CommPortalService.getLoggableURL(redirect));

        int loginIndex = redirect.indexOf("/login?");
        if (loginIndex >= 0)
        {
            String newUrl = redirect.substring(0, loginIndex);
            if (newUrl.equals(mCommPortalService.getUrl()))
            {
                mLog.warn("Redirected to the CommPortal we are using");
                return handleConnectionFailure(CPNetworkError.SERVER_ERROR);
            }

            mLog.info("Moving to another CommPortal");
            mCommPortalService.setUrl(newUrl);
            return false;
        }

        Map<String, String> parameters = mCommPortalService.parseUrlParameters(redirect);
        CPDataError error = (parameters == null) ? null :
            CPDataError.generateCPDataError(parameters.get("error"), null, null);
        if (error != null)
        {
            mBackoff.onError();
            handleDataError(error);
            return true;
        }

        mLog.warn("Unexpected redirect");
        mBackoff.onError();
        return false;
    }

    /**
     * Handles a 403: the session is no longer valid.
     *
     * @return true if the item is done
     */
    protected boolean handleForbidden()
    {
        mLog.info("Forbidden: the session has expired");
        handleSessionExpired();
        return false;
    }

    /**
     * Tells the service that the session has expired, so that it logs in again.
     */
    protected void handleSessionExpired()
    {
        mCommPortalService.onSessionExpired();
    }

    /**
     * Handles a request that timed out waiting for the reply.
     *
     * @return true if the item is done
     */
    protected boolean handleSocketTimeout()
    {
        return handleConnectionFailure(CPNetworkError.SERVER_UNAVAILABLE);
    }

    /**
     * Handles a request that could not reach the server: the network error callback is told and
     * the item dropped, or, without one, the item is retried after backing off.
     *
     * @param error the error
     * @return true if the item is done
     */
    private boolean handleConnectionFailure(CPNetworkError error)
    {
        boolean consumed = handleNetworkError(error);
        if (!consumed)
        {
            mBackoff.onError();
        }
        return consumed;
    }

    /**
     * Tells the network error callback of an error.
     *
     * @param error the error
     * @return true if there was a callback to tell, so the item is done
     */
    protected boolean handleNetworkError(CPNetworkError error)
    {
        if (mNetworkErrorCallback == null)
        {
            mLog.info("Network error with no callback: " + error);
            return false;
        }

        mLog.info("Network error: " + error);
        mNetworkErrorCallback.onNetworkError(error);
        return true;
    }

    /**
     * @return the CommPortal URL
     * @throws CommPortalException.NoStoredCommPortalURLException if none is configured
     */
    protected String getCommPortalURL() throws CommPortalException.NoStoredCommPortalURLException
    {
        String url = mCommPortalService.getUrl();
        if (url == null)
        {
            throw new CommPortalException.NoStoredCommPortalURLException();
        }
        return url;
    }

    /**
     * @return the version to ask for: the callback's, if it names one, else the configured one
     * @throws CommPortalException.InvalidVersionException if the server does not support the
     * callback's version
     */
    protected CommPortalVersion getCommPortalVersion()
        throws CommPortalException.InvalidVersionException
    {
        String version = (mCallBack == null) ? null : mCallBack.getCommPortalVersion();
        if (version == null)
        {
            return mCommPortalService.getConfiguredVersion();
        }

        CommPortalVersion commPortalVersion = new CommPortalVersion(version);
        if (!mCommPortalService.isValidVersion(commPortalVersion))
        {
            throw new CommPortalException.InvalidVersionException(commPortalVersion);
        }
        return commPortalVersion;
    }

    /**
     * @return the User-Agent the item's requests carry
     */
    protected String getUserAgent()
    {
        return "Accession Communicator/" + System.getProperty("sip-communicator.version");
    }

    @Override
    public String toString()
    {
        return mName;
    }
}
