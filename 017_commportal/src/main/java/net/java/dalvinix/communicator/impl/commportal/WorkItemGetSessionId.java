package net.java.dalvinix.communicator.impl.commportal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Vector;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.PrivacyUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.StringUtils;
import org.max.json.JSONArray;

/**
 * Most complex and integral of the work items - gets the session ID from
 * the CommPortal.
 *
 * Session ID is used to identify us to the CommPortal - only one session may be
 * active for each set of credentials.
 */

class WorkItemGetSessionId extends WorkItem
{
  /**
   * handleRedirect tells success from failure by finding these page names in the Location header,
   * so they must stay distinct from each other and from "/login?".
   */
  private static final String LOGIN_SUCCESS    = "AccessionSuccess.html";
  private static final String LOGIN_FAILURE    = "AccessionFailure.html";

  static final String         WORK_ITEM_NAME   = "WorkItemGetSessionId";
  static final String         PROPERTY_ACTIVE_USER =
    "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";
  static final String         PROPERTY_PROVISIONING_USERNAME =
    "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";

  private final CPDataGetterCallback      mCallback;

  // package private on purpose
  protected WorkItemGetSessionId(CPOnNetworkErrorCallback networkErrorCallback,
                                 CPDataGetterCallback callback, InternalCommPortalService commPortalService,
                                 WorkType workType)
  {
    // No session ID necessary for a session ID post
    super(callback, networkErrorCallback, commPortalService, WORK_ITEM_NAME, workType);
    mCallback = callback;
  }

  @Override
  protected StringBuilder constructUrlFromBase(StringBuilder baseUrl)
      throws CommPortalException
  {
    // baseUrl is ignored (doWork passes null). The URL is built from the stored CommPortal URL
    // plus both redirect page names.
    return new StringBuilder().append(getCommPortalURL())
                              .append("/login?version=")
                              .append(mCommPortalService.getConfiguredVersion())
                              .append("&redirectTo=")
                              .append(LOGIN_SUCCESS)
                              .append("&errorRedirectTo=")
                              .append(LOGIN_FAILURE);
  }

  @Override
  protected HttpRequestBase getHttpRequester(String url) throws UnsupportedEncodingException
  {
    HttpPost post = new HttpPost(url);
    post.setHeader("User-Agent", getUserAgent());
    post.setHeader("Content-type", "application/x-www-form-urlencoded");
    post.setHeader("Cache-Control", "No-Transform");
    String token = mCommPortalService.getLongLivedStoredToken();
    String password = mCommPortalService.getPassword();
    String number = mCommPortalService.getUserNumber();
    String ssoToken = PreLoginUtils.currentSSOToken;
    String brandVersion = System.getProperty("sip-communicator.version");
    final Vector<BasicNameValuePair> postData;

    // The user is asked only when every route fails: no stored token, no SSO token (empty counts
    // as none), and a missing number or password.
    if (token == null  && StringUtils.isNullOrEmpty(ssoToken) && (number == null || password == null))
    {
      // We have no password, no stored token or SSO token.  Request credentials from user
      mLog.debug("No stored credentials - asking user for them");

      // This may block while the user logs in. SSO token, number and password are read again
      // afterwards because it may have refreshed the token or stored new credentials. The stored
      // token is not re-read.
      requestUserCredentials();
      ssoToken = PreLoginUtils.currentSSOToken;
      number = mCommPortalService.getUserNumber();
      password = mCommPortalService.getPassword();
    }

    // The order of the data being added to the postData variable has to match
    // the order of parameters taken in by CommPortal in the login pages.
    // The pages take named parameters according to the template:
    // <!--#PARAM Name="Password"-->
    // And are populated in the order found.
    postData = new Vector<>();

    // Only one credential set is sent, in this precedence: SSO token, then stored token, then
    // number and password.
    if (!StringUtils.isNullOrEmpty(ssoToken))
    {
      mLog.info("Getting session ID using SSO token");
      postData.add(new BasicNameValuePair("AccessToken", ssoToken));
    }
    else if (token != null)
    {
      mLog.info("Getting session ID using token");
      postData.add(new BasicNameValuePair("Encrypted", token));
    }
    else
    {
      mLog.info("Getting session ID using password");
      postData.add(new BasicNameValuePair("DirectoryNumber", number));
      postData.add(new BasicNameValuePair("Password", password));
    }

    // Blank the password so that it doesn't get logged later
    password = null;

    // These fields follow the credentials in all three cases, keeping the parameter order the
    // login page expects.
    postData.add(new BasicNameValuePair("ApplicationID", "MS_Desktop_Acc"));
    postData.add(new BasicNameValuePair("ApplicationVersion", brandVersion));
    postData.add(new BasicNameValuePair("ContextInfo", "version=" + brandVersion));
    postData.add(new BasicNameValuePair("requireAuthCookies", "True"));
    post.setEntity(new UrlEncodedFormEntity(postData));
    return post;
  } // getHttpRequester

  @Override
  protected boolean doWork()
  {
    boolean workCompleted = false;

    mLog.debug("Doing work");

    try
    {
      // null is fine here because constructUrlFromBase does not use its argument.
      String url = constructUrlFromBase(null).toString();

      workCompleted = requestUrl(url);
    }
    catch (CommPortalException e)
    {
      // The exception decides whether the item counts as complete.
      workCompleted = e.handle(this);
    }
    catch (Exception e)
    {
      // Not sure how we get here, put in belt 'n' braces catch block
      mLog.error("Failed to login to session: ", e);
    }

    // Any failure, including an unexpected exception, leaves the item incomplete and advances the
    // back-off.
    if (!workCompleted)
    {
      mBackoff.onError();
    }

    return workCompleted;
  } // doWork

  @Override
  protected boolean handleOKData(JSONArray data)
  {
    // Not expected a particular response here - the actual data will tell us if
    // we have data or not.  Return false, treating this as a data error (normally
    // retried with back-off.
    return false;
  }

  @Override
  protected boolean handleForbidden()
  {
    // Report a 403 requesting a session ID as a connection error.  This is
    // probably a captive portal situation.
    mLog.warn("Got forbidden response requesting session ID");
    return handleNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);
  }

  @Override
  protected boolean handleRedirect(HttpResponse response)
  {
    final String redirect = response.getFirstHeader("Location").getValue();
    final boolean workItemComplete;

    mLog.info("Getting session, redirected to " + PrivacyUtils.getLoggableCPURL(redirect));

    // This test must come before the page-name tests. The login URL itself carries both page names
    // as query values, so a redirect back to /login? would otherwise match LOGIN_FAILURE.
    if (redirect.contains("/login?"))
    {
      // Being redirected to get a session - send data again
      mLog.info("Being redirected");
      workItemComplete = super.handleRedirect(response);
    }
    else if (redirect.contains(LOGIN_FAILURE))
    {
      // We've hit an error logging in.
      final CPDataError error;
      // The error code comes from the "error" query parameter. If that parameter is absent,
      // errorString is null.
      final Map<String, String> parameters = mCommPortalService.parseUrlParameters(redirect);
      final String errorString = parameters.get("error");

      mLog.warn("Login failed, error case is " + errorString);
      error = CPDataError.generateCPDataError(errorString, null, null);

      mLog.warn("Login failed, error is " + error);

      // An error string that is missing or not mapped is handled like a server fault: incomplete
      // and retried with back-off.
      if (error == null)
      {
        // Unrecognised failure -- treat like a server error.
        mLog.error("No error on login failure!");
        workItemComplete = false;
        mBackoff.onError();
      }
      else
      {
        switch (error)
        {
          case serviceUnavailable:
          case unknownDataType:
          case noSuchObject:
          case badRequest:
          case internalError:
            // Bad server!
            mLog.info("Bad server " + error);
            workItemComplete = false;
            mBackoff.onError();
            break;

          // Marked complete so it is not retried. The dialog forces the application to exit when
          // dismissed.
          case accountBlocked:
          case retryLimitExceeded:
            // Can't progress further - account blocked.  Show error, kill app.
            mLog.info("Account blocked " + error);
            showError(error);
            workItemComplete = true;
            break;

          // Every other error code counts as bad credentials. The back-off is reset because the
          // connection itself worked.
          default:
            // Assume the credentials were bad.
            mLog.info("Bad credentials " + error);
            mCommPortalService.onInvalidCredentials();
            workItemComplete = true;
            mBackoff.onSuccess(); // Login problems aren't errors from the perspective of the connection
            break;
        }
      }
    }
    else if (redirect.contains(LOGIN_SUCCESS))
    {
      // Data has been returned as we'd expect - just store and forget it
      workItemComplete = mCallback.onDataReceived(redirect);

      if (workItemComplete)
      {
        mLog.debug("Good data received");

        mBackoff.onSuccess();
        final ConfigurationService configService =
          CommPortalActivator.getConfigService();

        // This is set only when absent, so the DATA notification fires on the first success after
        // askUserForCredentials cleared the active user.
        if (configService.global().getProperty(PROPERTY_ACTIVE_USER) == null)
        {
          // Broadcast the user's directory number to indicate SSO login successful
          String sipDN = configService.global().getString(PROPERTY_PROVISIONING_USERNAME);
          configService.global().setProperty(PROPERTY_ACTIVE_USER, sipDN);
          CommPortalActivator.getWISPAService()
                      .notify(WISPANamespace.CORE, WISPAAction.DATA);
        }

        // Update the CommPortal URL with the url the server reported to us, in case we
        // got redirected during authentication. That URL is the same URL minus
        // the last path segment.
        final String newUrl = redirect.substring(0, redirect.lastIndexOf("/"));
        if (!newUrl.equals(mCommPortalService.getUrl()))
        {
          mLog.info("Updating CP Url from " + PrivacyUtils.getLoggableCPURL(redirect));

          mCommPortalService.setUrl(newUrl);
        }
      }
      else
      {
        mLog.info("The callback did not like the data!");

        mBackoff.onError();
      }
    }
    else
    {
      // Redirected somewhere we weren't expecting - just use the default
      // redirect-chasing behaviour
      workItemComplete = super.handleRedirect(response);
    }

    return workItemComplete;
  } // handleRedirect

  /**
   * Show an appropriate error message when CommPortal rejects the session
   * ID request.  This should mean that no further progress can be made.
   *
   * @param reason  Reason the session could not be established
   */
  private void showError(CPDataError reason)
  {
    final String res;
    final String title;

    mLog.info("Showing error message " + reason);

    ResourceManagementService getRes =
      CommPortalActivator.getResourceService();
    // accountBlocked and retryLimitExceeded show the same message. The reason only reaches the
    // log.
    res = getRes.getI18NString("plugin.provisioning.ERROR_SUBSCRIBER_BLOCKED");
    title = getRes.getI18NString("service.gui.ERROR");
    new ErrorDialog(title, res, ErrorDialog.OnDismiss.FORCE_EXIT).showDialog();
  }

  /**
   * Shouldn't be getting a non-redirect response from a GET session ID,
   * return false to try again.
   */
  @Override
  protected boolean handleResponse(HttpEntity entity)
  {
    // Most likely cause of this if anything is a broken CommPortal (eg Apache
    // starts up but REST service doesn't).  Reset URL
    mCommPortalService.setUrl(null);
    // The body is read only for logging. The result is false whether or not reading succeeds, so
    // the item is retried.
    try {
      mLog.error("Reset CP override URL - unexpected call through to handleResponse "
          + EntityUtils.toString(entity));
    }
    catch (ParseException | IOException e) {
      mLog.error("Unexpected call to handle response, could not parse entity", e);
    }

    return false;
  }

  @Override
  protected void handleDataError(CPDataError errorType)
  {
    mLog.info("Data error " + errorType);

    mCallback.onDataError(errorType);
  }

  /**
   * Treat a session expiry while getting a session as invalid credentials.
   */
  @Override
  protected void handleSessionExpired()
  {
    // We shouldn't get session expired when using data from the user interface -
    // if we get it it's most likely that the user has logged in somewhere else
    mLog.error("Session expired reported while trying to get session");
    mCommPortalService.onInvalidCredentials();
  }

  /**
   * Ask the user for their login credentials,
   *
   * If we're logged into the computer with SSO credentials, we can get a token from the
   * provisioning server, and authenticate with that anonymously.
   *
   * If we're not using SSO, we'll have to display a login box.
   */
  private void requestUserCredentials()
  {
    mLog.debug("requestUserCredentials");
    WISPAService wispaService = CommPortalActivator.getWISPAService();
    ResourceManagementService resourceService =
      CommPortalActivator.getResourceService();
    ConfigurationService configService =
      CommPortalActivator.getConfigService();

    // With SSO only the token is refreshed. No dialog is shown and the stored number and password
    // are left as they are.
    if (PreLoginUtils.isLoggedInViaSSO())
    {
      mLog.info("Logging into CommPortal via SSO");
      PreLoginUtils.refreshSSOToken();
    }
    else
    {
      mLog.info("Asking for user credentials");
      askUserForCredentials(wispaService, resourceService, configService);
    }
  } // requestUserCredentials

  /**
   * Show the login prompt and block until the user has entered credentials,
   * then store them.
   */
  private void askUserForCredentials(WISPAService wispaService,
                                     ResourceManagementService resourceService,
                                     ConfigurationService configService)
  {
    String userName;
    String password;
    final ErrorDialog errorDialog;
    final String title;
    final String error;
    boolean validNumber;

    // Remove the stored active user so that it doesn't automatically pick up startup
    // user in a multiple-login scenario
    configService.global().removeProperty(PROPERTY_ACTIVE_USER);

    // Broadcast the fact that the user has deleted the old stored credentials, so they'll
    // need giving back to us
    wispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);

    // Display an error, just to put a certain amount of context on the login box
    title = resourceService.getI18NString("service.gui.ERROR");
    error = resourceService.getI18NString("plugin.commportal.PASSWORD_REQUIRED");
    // Modal, so the user must dismiss it before the login prompt is requested below.
    errorDialog = new ErrorDialog(title, error);
    errorDialog.setModal(true);
    errorDialog.showDialog();

    // Tell the login UI whether we already know the user's number.
    userName = mCommPortalService.getUserNumber();
    // The BRANDING notification carries true when the number is unknown, so the login UI must also
    // ask for it.
    validNumber = (userName != null);

    if (!validNumber)
    {
      mLog.error("Asking for session but don't have a valid number");
    }

    wispaService.notify(WISPANamespace.BRANDING,
                        WISPAAction.DATA,
                        Boolean.valueOf(!validNumber));

    // Wait for the user to log in, then pick up the username and password
    // they entered
    PreLoginUtils.awaitEvent(PreLoginUtils.EventType.LOGIN);
    userName = PreLoginUtils.currentUsername;
    password = PreLoginUtils.currentPassword;
    mLog.user("Credentials entered");
    // getHttpRequester reads these back from the service once this method returns.
    mCommPortalService.setCredentials(userName, password);
  }
} // WorkItemGetSessionId
