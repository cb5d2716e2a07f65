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
 * Work item to get the Session Id from the Communication Portal
 */
class WorkItemGetSessionId extends WorkItem
{
  private static final String LOGIN_SUCCESS = "AccessionSuccess.html";
  private static final String LOGIN_FAILURE = "AccessionFailure.html";

  /**
   * The name of this work item.
   */
  static final String WORK_ITEM_NAME = "WorkItemGetSessionId";

  static final String PROPERTY_ACTIVE_USER =
      "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";
  static final String PROPERTY_PROVISIONING_USERNAME =
      "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";

  /**
   * Callback for receiving the data we request.
   */
  private final CPDataGetterCallback mCallback;

  /**
   * Constructor for a CommPortal work item.
   *
   * @param networkErrorCallback Callback for network errors.
   * @param callback             Callback used with the data received.
   * @param commPortalService    A Service which is associated with the commportal items.
   * @param workType             used to determine if this is a priority request
   */
  protected WorkItemGetSessionId(final CPOnNetworkErrorCallback networkErrorCallback,
                                 final CPDataGetterCallback callback,
                                 final InternalCommPortalService commPortalService,
                                 final WorkType workType)
  {
    super(callback, networkErrorCallback, commPortalService, WORK_ITEM_NAME, workType);
    mCallback = callback;
  }

  /**
   * The base URL passed in is ignored, and doWork passes null. The two page names tell the server
   * where to redirect, and handleRedirect matches on them.
   */
  @Override
  protected StringBuilder constructUrlFromBase(final StringBuilder _baseUrl)
      throws CommPortalException
  {
    return new StringBuilder().append(getCommPortalURL())
      .append("/login?version=").append(mCommPortalService.getConfiguredVersion())
      .append("&redirectTo=").append(LOGIN_SUCCESS)
      .append("&errorRedirectTo=").append(LOGIN_FAILURE);
  }

  @Override
  protected HttpRequestBase getHttpRequester(final String url)
    throws UnsupportedEncodingException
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

    // Prompt only when there is no stored token, no SSO token and no complete number/password
    // pair. A number without a password still counts as missing.
    if ((token == null) && (StringUtils.isNullOrEmpty(ssoToken)) && (number == null || password == null))
    {
      // There are no valid stored credentials so we need to ask the user
      // This dialog will not return until a username and password have been entered
      mLog.debug("No stored credentials - asking user for them");
      requestUserCredentials();
      // requestUserCredentials either refreshes the SSO token or stores newly entered credentials,
      // so all three values must be read again here.
      ssoToken = PreLoginUtils.currentSSOToken;
      number = mCommPortalService.getUserNumber();
      password = mCommPortalService.getPassword();
    }

    Vector<BasicNameValuePair> postData = new Vector<>();


    // Only one credential set is posted. The precedence is SSO token, then stored encrypted token,
    // then number and password.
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

    // Clear the password string from memory as soon as possible!
    password = null;

    // These fields are sent with every credential type. If the version property is unset,
    // ContextInfo becomes "version=null".
    postData.add(new BasicNameValuePair("ApplicationID", "MS_Desktop_Acc"));
    postData.add(new BasicNameValuePair("ApplicationVersion", brandVersion));
    postData.add(new BasicNameValuePair("ContextInfo", "version=" + brandVersion));
    postData.add(new BasicNameValuePair("requireAuthCookies", "True"));

    post.setEntity(new UrlEncodedFormEntity(postData));

    return post;
  }

  @Override
  protected boolean doWork()
  {
    mLog.debug("Doing work");
    boolean workCompleted;
    try
    {
      String url = constructUrlFromBase(null).toString();
      workCompleted = requestUrl(url);
    }
    catch (CommPortalException e)
    {
      workCompleted = e.handle(this);
    }
    catch (Exception e)
    {
      mLog.error("Failed to login to session: ", e);
      workCompleted = false;
    }

    // Every incomplete outcome, including exceptions, grows the backoff before returning.
    if (workCompleted == false)
    {
      mBackoff.onError();
    }
    return workCompleted;
  }

  /**
   * This item is answered by a redirect, never by JSON data, so a data reply never completes it.
   */
  @Override
  protected boolean handleOKData(final JSONArray data)
  {
    return false;
  }

  @Override
  protected boolean handleForbidden()
  {
    mLog.warn("Got forbidden response requesting session ID");
    return handleNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);
  }

  @Override
  protected boolean handleRedirect(final HttpResponse response)
  {
    boolean workItemComplete;
    String redirect = response.getFirstHeader("Location").getValue();
    Map<String, String> parameters = mCommPortalService.parseUrlParameters(redirect);
    mLog.info("Getting session, redirected to " + PrivacyUtils.getLoggableCPURL(redirect));
    // The login URL built here carries both page names in its query, so a further /login? redirect
    // would also match the checks below; testing for /login? first keeps such a hop from being
    // read as a success or a failure.
    if (redirect.contains("/login?"))
    {
      mLog.info("Being redirected");
      workItemComplete = super.handleRedirect(response);
    }
    else if (redirect.contains(LOGIN_FAILURE))
    {
      String errorString = parameters.get("error");
      mLog.warn("Login failed, error case is " + errorString);
      CPDataError error = CPDataError.generateCPDataError(errorString, null, null);
      mLog.warn("Login failed, error is " + error);
      // A failure page with a missing or unrecognised error value is handled like a server fault.
      if (error == null)
      {
        mLog.error("No error on login failure!");
        workItemComplete = false;
        mBackoff.onError();
      }
      else
      {
        switch (error)
        {
          // Server-side faults leave the item incomplete, so it is retried after a growing
          // backoff.
          case serviceUnavailable:
          case unknownDataType:
          case noSuchObject:
          case badRequest:
          case internalError:
            // Something bad has happened to CommPortal
            mLog.info("Bad server " + error);
            workItemComplete = false;
            mBackoff.onError();
            break;

          // FORCE_EXIT on the dialog ends the client. The item is marked complete so it is not
          // retried, but the backoff still grows.
          case accountBlocked:
          case retryLimitExceeded:
            // Problem with the account has been detected
            mLog.info("Account blocked " + error);
            showError(error);
            workItemComplete = true;
            mBackoff.onError();
            break;

          // Assume all other causes indicate a problem with the credentials
          default:
            mLog.info("Bad credentials " + error);
            mCommPortalService.onInvalidCredentials();
            workItemComplete = true;
            mBackoff.onSuccess();
            break;
        }
      }
    }
    else if (redirect.contains(LOGIN_SUCCESS))
    {
      workItemComplete = mCallback.onDataReceived(redirect);
      if (workItemComplete)
      {
        mLog.debug("Good data received");
        mBackoff.onSuccess();
        ConfigurationService configService = CommPortalActivator.getConfigService();

        // The active user is written only once. A later successful login keeps the existing value.
        if (configService.global().getProperty(PROPERTY_ACTIVE_USER) == null)
        {
          String sipDN = configService.global().getString(PROPERTY_PROVISIONING_USERNAME);
          configService.global().setProperty(PROPERTY_ACTIVE_USER, sipDN);
          // The front end is told only where the WISPA service runs.
          WISPAService wispaService = CommPortalActivator.getWISPAService();
          if (wispaService != null)
          {
            wispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
          }
        }

        // The connect should return details of the correct CommPortal explicitly
        // In which case we update the CP address so we use this machine in future instead of the generic one
        String redirectDomain = parameters.get("redirectDomain");
        String newUrl = null;
        if ((redirectDomain != null) && (!redirectDomain.isEmpty()))
        {
          // Contruct from the redirect domain
          newUrl = "https://" + redirectDomain + "/";
        }
        else if (redirect.lastIndexOf("/") > 0)
        {
          // It might be a redirect - strip back to the last "/" instead
          // Yes, this is a big assumption, but best to try.
          newUrl = redirect.substring(0, redirect.lastIndexOf("/"));
        }

        if (newUrl == null)
        {
          mLog.warn("Redirect domain from '" + PrivacyUtils.getLoggableCPURL(redirect) + "' could not be parsed. " +
          "Skipping CP Url Update.");
        }
        else if (!newUrl.equals(mCommPortalService.getUrl()))
        {
          mLog.info("Updating CP Url from " + PrivacyUtils.getLoggableCPURL(redirect));
          mCommPortalService.setUrl(newUrl);
        }
      }
      else
      {
        // Make us do a backoff, assume the CommPortal is out to lunch, can't see why it will be best to wait.
        mLog.info("The callback did not like the data!");
        mBackoff.onError();
      }
    }
    else
    {
      workItemComplete = super.handleRedirect(response);
    }

    return workItemComplete;
  }

  private void showError(CPDataError reason)
  {
    mLog.info("Showing error message " + reason);
    ResourceManagementService res = CommPortalActivator.getResourceService();
    String message = res.getI18NString("plugin.provisioning.ERROR_SUBSCRIBER_BLOCKED");
    String title = res.getI18NString("service.gui.ERROR");
    new ErrorDialog(title, message, ErrorDialog.OnDismiss.FORCE_EXIT).showDialog();
  }

  /**
   * Any non-redirect reply clears the URL override so later requests use the default address.
   * Returning false leaves the work incomplete.
   */
  @Override
  protected boolean handleResponse(final HttpEntity entity)
  {
    // Caught here if there is a non-redirect response.
    // This should not occur - so return to the default behaviour.
    mCommPortalService.setUrl(null);
    try
    {
      mLog.error("Reset CP override URL - unexpected call through to handleResponse " +
                 EntityUtils.toString(entity));
    }
    catch (ParseException | IOException e)
    {
      mLog.error("Unexpected call to handle response, could not parse entity", e);
    }
    return false;
  }

  @Override
  protected void handleDataError(final CPDataError errorType)
  {
    mLog.info("Data error " + errorType);
    mCallback.onDataError(errorType);
  }

  @Override
  protected void handleSessionExpired()
  {
    mLog.error("Session expired reported while trying to get session");
    mCommPortalService.onInvalidCredentials();
  }

  /**
   * Obtains credentials, either by refreshing the SSO token or by asking the
   * user for a username / password.
   */
  private void requestUserCredentials()
  {
    mLog.debug("requestUserCredentials");
    WISPAService wispaService = CommPortalActivator.getWISPAService();
    ResourceManagementService resourceService = CommPortalActivator.getResourceService();
    ConfigurationService configService = CommPortalActivator.getConfigService();

    if (PreLoginUtils.isLoggedInViaSSO()) {
      mLog.info("Logging into CommPortal via SSO");
      PreLoginUtils.refreshSSOToken();
    } else {
      mLog.info("Asking for user credentials");
      askUserForCredentials(wispaService, resourceService, configService);
    }
  }

  private void askUserForCredentials(final WISPAService wispaService,
      final ResourceManagementService resourceService, final ConfigurationService configService)
  {
    // Removing the active user lets the success path set it again from the provisioning username,
    // because that path only writes it when it is absent.
    configService.global().removeProperty(PROPERTY_ACTIVE_USER);
    // Without the WISPA service there is no front end to tell or to enter the credentials.
    if (wispaService != null)
    {
      wispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
    }

    String title = resourceService.getI18NString("service.gui.ERROR");
    String error = resourceService.getI18NString("plugin.commportal.PASSWORD_REQUIRED");
    ErrorDialog errorDialog = new ErrorDialog(title, error);
    errorDialog.setModal(true);
    errorDialog.showDialog();

    // Assert we have a valid number
    String userName = mCommPortalService.getUserNumber();
    // Only null is rejected; an empty number passes as valid.
    boolean validNumber = userName != null ? true : false;
    if (!validNumber)
    {
      mLog.error("Asking for session but don't have a valid number");
    }

    // Enable back button if we do not have a valid number
    if (wispaService != null)
    {
      wispaService.notify(WISPANamespace.BRANDING, WISPAAction.DATA, !validNumber);
    }

    // Block until the username and password have been entered
    PreLoginUtils.awaitEvent(PreLoginUtils.EventType.LOGIN);

    // These values are stored through setCredentials below, and that is what the caller reads back
    // after the prompt.
    userName = PreLoginUtils.currentUsername;

    String password = PreLoginUtils.currentPassword;

    mLog.user("Credentials entered");

    // Store the users username and password for later authentication attempts
    mCommPortalService.setCredentials(userName, password);
  }
}
