/*
 * Requests become work items on one of three queues: the foreground flag picks foreground or
 * background, and the upload queue takes file uploads and long-timeout reads. Subscriptions share
 * one long-poll thread per data ID in mCometMap, and the check-then-create on that map runs under
 * its own lock. Requests get their session from getValidSessionId; when there is none it returns
 * null and puts a single login at the head of the foreground queue. SessionCallback then stores
 * the session and latest version, resets every queue's backoff, wakes the queues and tells the
 * session callbacks. Network events from CommPortalNetworkListener pause, wake or retry the
 * queues. Session, version and credential fields are guarded by this object's monitor.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import net.java.dalvinix.communicator.impl.commportal.emergencylocation.ClientDetailsDataHandler;
import net.java.dalvinix.communicator.impl.commportal.emergencylocation.DataReadyCallback;
import net.java.dalvinix.communicator.impl.commportal.emergencylocation.EmergencyLocation;
import net.java.dalvinix.communicator.impl.commportal.emergencylocation.EmergencyLocationsDataHandler;
import net.java.dalvinix.communicator.impl.commportal.emergencylocation.LocationMapping;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.commportal.CPActionCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPFileUploadCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CPSessionCallback;
import net.java.dalvinix.communicator.service.commportal.CPShortLivedTokenForBrowserCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * The CommPortal service. Requests wait on three queues (foreground, background and file upload),
 * each worked through in order by its own thread; subscriptions are long-polled by a thread for
 * each piece of data. Every request runs under the session got by logging in, which is done, at
 * the front of the foreground queue, whenever a request finds no valid session.
 */
public class CommPortalServiceImpl implements InternalCommPortalService, CPLoginFailureCallback
{
    private static final Logger sLog = Logger.getLogger(CommPortalServiceImpl.class);

    /** The CommPortal URL, a user config value. */
    static final String CONFIG_CP_URL = "net.java.dalvinix.communicator.impl.commportal.URL";

    /** The URL of the CommPortal our account was moved to, which wins over the URL. */
    static final String CONFIG_CP_URL_OVERRIDE =
        "net.java.dalvinix.communicator.impl.commportal.URL.override";

    /** Where the password is stored. */
    private static final String PROPERTY_PASSWORD =
        "net.java.dalvinix.communicator.plugin.provisioning.auth";

    /** The version the login page and requests that name none are asked for. */
    private static final CommPortalVersion CONFIGURED_VERSION = new CommPortalVersion("8.0");

    /** How long the foreground and background requests wait for a reply. */
    private static final int READ_TIMEOUT_MS = 30000;

    /** How long a token for the browser is valid, in minutes. */
    private static final int BROWSER_TOKEN_VALID_FOR = 5;

    /** The cookies of every CommPortal request. */
    static final CookieStore sCookieStore = new BasicCookieStore();

    private final ConfigurationService mConfigService;

    private final CredentialsStorageService mCredentialsService;

    private final ResourceManagementService mResourceService;

    /**
     * Used by all three queues; long polls draw from their own pool, so polls held open by the
     * server never take these connections.
     */
    private final ClientConnectionManager mConnectionManager;

    /**
     * Separate pool for the long-poll threads, each of which holds a connection while its poll
     * waits on the server.
     */
    private final ClientConnectionManager mCometConnectionManager;

    private final HttpClient mCometHttpClient;

    /**
     * Logins are pushed onto the front of this queue, so they run before any waiting foreground
     * request.
     */
    final WorkType mForegroundWorkType;

    final WorkType mBackgroundWorkType;

    /**
     * Its client is built without READ_TIMEOUT_MS, which is why long-timeout reads are queued here
     * too.
     */
    final WorkType mFileUploadWorkType;

    /**
     * Fixed order: foreground, background, file upload; every loop over the queues visits them in
     * this order.
     */
    final List<WorkType> mWorkTypes;

    /** The long-poll threads, by the ID of the data they poll. */
    final Map<String, CommPortalCometThread> mCometMap = new ConcurrentHashMap<>();

    /**
     * One timeout object shared by every long-poll thread.
     */
    private final CommPortalCometTimeout mCometTimeout;

    private final CommPortalNetworkListener mNetworkListener;

    /** The session ID, or null when there is no session. */
    String mSessionId;

    /** The latest version the server supports, as it said at login. */
    CommPortalVersion mLatestVersion;

    /** The token to log in with instead of the password, or null. */
    String mLongLivedToken;

    /**
     * Loaded lazily from global config by getUserNumber and cached here.
     */
    private String mUserNumber;

    /**
     * Loaded lazily from credential storage by getPassword; cleared on invalid credentials so the
     * next read goes back to storage.
     */
    private String mPassword;

    /**
     * Callbacks stay registered after being answered and are told again at every later login; the
     * copy-on-write set lets them be iterated while others are added.
     */
    private final Set<CPSessionCallback> mSessionCallbacks = new CopyOnWriteArraySet<>();

    /**
     * A callback is answered at most once: the success, data error and network error paths each
     * answer only if their remove call finds it still here.
     */
    private final Set<CPShortLivedTokenForBrowserCallback> mShortLivedTokenCallbacks =
        new CopyOnWriteArraySet<>();

    /**
     * Fired under the property name "missingLocation".
     */
    private final PropertyChangeSupport mMissingLocationListeners = new PropertyChangeSupport(this);

    /**
     * Number of long polls in progress; it is only logged.
     */
    private final AtomicInteger mConnections = new AtomicInteger();

    /**
     * Null until startEmergencyLocationsHandler runs, so every reader checks for null.
     */
    private EmergencyLocationsDataHandler mEmergencyLocationsDataHandler;

    /**
     * @param dependencies gives the services and HTTP clients the service uses
     */
    CommPortalServiceImpl(CommPortalServiceDependencyProvider dependencies)
    {
        mConfigService = dependencies.getConfigService();
        mCredentialsService = dependencies.getCredentialStorageService();
        mResourceService = dependencies.getResourceService();

        // Both pools share one scheme registry, so requests and long polls use the same TLS setup.
        SchemeRegistry schemes = createSchemeRegistry(dependencies.getCertificateService());
        PoolingClientConnectionManager connectionManager =
            new PoolingClientConnectionManager(schemes);
        // Up to 10 request connections per host; the total is left at the library default.
        connectionManager.setDefaultMaxPerRoute(10);
        mConnectionManager = connectionManager;
        PoolingClientConnectionManager cometConnectionManager =
            new PoolingClientConnectionManager(schemes);
        // Total and per-route limits are both 50, so a single server can use the whole pool of
        // long polls.
        cometConnectionManager.setMaxTotal(50);
        cometConnectionManager.setDefaultMaxPerRoute(50);
        mCometConnectionManager = cometConnectionManager;

        // Foreground and background share this client, so both give up after 30 seconds without a
        // reply.
        HttpClient httpClient =
            dependencies.getHttpClientWithTimeout(mConnectionManager, READ_TIMEOUT_MS);
        mForegroundWorkType = new WorkTypeImpl(httpClient);
        mBackgroundWorkType = new WorkTypeImpl(httpClient);
        mFileUploadWorkType = new WorkTypeImpl(dependencies.getHttpClient(mConnectionManager));
        mWorkTypes = List.of(mForegroundWorkType, mBackgroundWorkType, mFileUploadWorkType);

        mCometHttpClient = dependencies.getHttpClient(mCometConnectionManager);
        mCometTimeout = new CommPortalCometTimeout(mConfigService);
        // Registers itself with the network address manager when one is available.
        mNetworkListener = new CommPortalNetworkListener(this);
        sLog.info("CommPortal service created, URL " + CommPortalService.getLoggableURL(getUrl()));
    }

    /**
     * Makes the schemes the connections use: plain HTTP, and HTTPS with the certificate service's
     * TLS context where there is one.
     */
    private static SchemeRegistry createSchemeRegistry(CertificateService certificateService)
    {
        // Starts from the library default and replaces it only when the certificate service gives
        // a non-null TLS context.
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        if (certificateService != null)
        {
            try
            {
                SSLContext sslContext = certificateService.getSSLContext();
                if (sslContext != null)
                {
                    sslSocketFactory = new SSLSocketFactory(sslContext);
                }
            }
            catch (Exception e)
            {
                // Any failure getting the context leaves the default factory in place instead of
                // failing construction.
                sLog.error("Failed to get the TLS context, using the default", e);
            }
        }

        SchemeRegistry schemes = new SchemeRegistry();
        // Default ports: 80 for plain HTTP, 443 for HTTPS.
        schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        schemes.register(new Scheme("https", 443, sslSocketFactory));
        return schemes;
    }

    /**
     * Starts fetching the emergency locations of the business group, and the public address
     * they are matched against.
     */
    public void startEmergencyLocationsHandler()
    {
        mEmergencyLocationsDataHandler = new EmergencyLocationsDataHandler(this,
            new DataReadyCallback<EmergencyLocationsDataHandler>()
            {
                @Override
                public void dataReceived(EmergencyLocationsDataHandler handler, Object data)
                {
                    // Once the locations arrive, the mapping is applied first, and only then is
                    // the public address fetched for matching.
                    EmergencyLocation.determineLocationAddress((LocationMapping) data,
                                                               CommPortalServiceImpl.this);
                    // The handler is not kept; its result comes back through
                    // PublicAddressCallback.
                    new ClientDetailsDataHandler(CommPortalServiceImpl.this,
                                                 new PublicAddressCallback());
                }

                @Override
                public void errorReceived(EmergencyLocationsDataHandler handler, Object error)
                {
                    sLog.info("No emergency locations: " + error);
                }
            });
    }

    /**
     * Hands the public address CommPortal sees us at to the emergency location.
     */
    private class PublicAddressCallback extends DataReadyCallback<ClientDetailsDataHandler>
    {
        @Override
        public void dataReceived(ClientDetailsDataHandler handler, Object data)
        {
            // Null data saves nothing, leaving any earlier public address as it was.
            if (data != null)
            {
                EmergencyLocation.savePublicIpAddress((String) data, CommPortalServiceImpl.this);
            }
        }

        @Override
        public void errorReceived(ClientDetailsDataHandler handler, Object error)
        {
            sLog.info("No public address: " + error);
        }
    }

    /**
     * @return the emergency locations handler, or null before it is started
     */
    EmergencyLocationsDataHandler getEmergencyLocationsDataHandler()
    {
        return mEmergencyLocationsDataHandler;
    }

    /**
     * Stops every thread of the service.
     */
    public void stop()
    {
        sLog.info("Stopping the CommPortal service");
        // Queues are closed first, then the long-poll threads, and the connection managers are
        // shut down only after every thread using them has been told to close.
        for (WorkType workType : mWorkTypes)
        {
            workType.close();
        }

        for (CommPortalCometThread cometThread : mCometMap.values())
        {
            cometThread.closeThread();
        }
        // Cleared so that a later unregister finds no thread and only logs a warning.
        mCometMap.clear();

        EmergencyLocationsDataHandler handler = getEmergencyLocationsDataHandler();
        if (handler != null)
        {
            handler.stop();
        }

        mNetworkListener.stop();
        mConnectionManager.shutdown();
        mCometConnectionManager.shutdown();
    }

    // ---------------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------------

    private WorkType getWorkType(boolean foreground)
    {
        // True picks the foreground queue and false the background one; both use the same
        // 30-second client.
        return foreground ? mForegroundWorkType : mBackgroundWorkType;
    }

    @Override
    public void getServiceIndication(CPDataGetterCallback callback,
                                     CPOnNetworkErrorCallback networkErrorCallback,
                                     boolean foreground)
    {
        WorkType workType = getWorkType(foreground);
        workType.addWorkItem(new WorkItemGetData(networkErrorCallback, callback, this, workType));
    }

    @Override
    public void getServiceIndicationLongTimeout(CPDataGetterCallback callback,
                                                CPOnNetworkErrorCallback networkErrorCallback)
    {
        // Longer wait comes from the upload queue's client, which has no read timeout set here.
        mFileUploadWorkType.addWorkItem(
            new WorkItemGetData(networkErrorCallback, callback, this, mFileUploadWorkType));
    }

    @Override
    public void postServiceIndication(CPDataSenderCallback callback,
                                      CPOnNetworkErrorCallback networkErrorCallback,
                                      boolean foreground)
    {
        WorkType workType = getWorkType(foreground);
        workType.addWorkItem(
            new WorkItemPostServiceIndication(networkErrorCallback, callback, this, workType));
    }

    @Override
    public void postData(CPDataSenderCallback callback,
                         CPOnNetworkErrorCallback networkErrorCallback,
                         boolean foreground)
    {
        WorkType workType = getWorkType(foreground);
        workType.addWorkItem(new WorkItemPostData(networkErrorCallback, callback, this, workType));
    }

    @Override
    public void performAction(CPActionCallback callback,
                              CPOnNetworkErrorCallback networkErrorCallback)
    {
        // Actions always go on the foreground queue, whatever the caller wants.
        mForegroundWorkType.addWorkItem(
            new WorkItemAction(networkErrorCallback, callback, this, mForegroundWorkType));
    }

    @Override
    public void getAction(CPDataSenderCallback callback,
                          CPOnNetworkErrorCallback networkErrorCallback,
                          boolean foreground)
    {
        WorkType workType = getWorkType(foreground);
        workType.addWorkItem(new WorkItemGetAction(networkErrorCallback, callback, this, workType));
    }

    @Override
    public void getToken(CPTokenGetterCallback callback,
                         CPOnNetworkErrorCallback networkErrorCallback,
                         boolean foreground)
    {
        // Same as the four-argument form with capability-token generation off.
        getToken(callback, networkErrorCallback, foreground, false);
    }

    @Override
    public void getToken(CPTokenGetterCallback callback,
                         CPOnNetworkErrorCallback networkErrorCallback,
                         boolean foreground,
                         boolean includeCapTokenGeneration)
    {
        WorkType workType = getWorkType(foreground);
        WorkItemGetToken workItem =
            new WorkItemGetToken(networkErrorCallback, callback, this, workType);
        // Flag is set before the item is queued, so the queue thread never sees the item without
        // it.
        if (includeCapTokenGeneration)
        {
            workItem.includeCapTokenGeneration();
        }
        workType.addWorkItem(workItem);
    }

    @Override
    public void getShortLivedTokenForBrowser(final CPShortLivedTokenForBrowserCallback callback)
    {
        // Registered before the request is queued, so even a very fast reply finds it and is
        // delivered.
        mShortLivedTokenCallbacks.add(callback);

        CPTokenGetterCallback tokenCallback = new CPTokenGetterCallback()
        {
            @Override
            public void onDataReceived(String token, HashMap<String, Object> tokenObjectAsMap)
            {
                // remove succeeds only the first time, so a callback unregistered meanwhile gets
                // nothing and a second answer is impossible.
                if (mShortLivedTokenCallbacks.remove(callback))
                {
                    // Encrypted token is added to the map under "Token", the key
                    // tokenConverterToString reads it from.
                    tokenObjectAsMap.put("Token", token);
                    callback.onShortLivedTokenReceivedForBrowser(
                        getUrl(), tokenConverterToString(tokenObjectAsMap));
                }
            }

            @Override
            public void onDataError(CPDataError dataError)
            {
                sLog.error("Failed to get a token for the browser: " + dataError);
                if (mShortLivedTokenCallbacks.remove(callback))
                {
                    showBrowserUnavailable();
                }
            }

            @Override
            public int getValidFor()
            {
                // Asks for a token lasting BROWSER_TOKEN_VALID_FOR minutes, here 5.
                return BROWSER_TOKEN_VALID_FOR;
            }

            @Override
            public Capability getCapability()
            {
                return null;
            }
        };

        // Network failures end the same way as data errors: the callback is dropped and the user
        // is told the browser is unavailable.
        CPOnNetworkErrorCallback networkErrorCallback = error ->
        {
            sLog.error("Network error getting a token for the browser: " + error);
            if (mShortLivedTokenCallbacks.remove(callback))
            {
                showBrowserUnavailable();
            }
        };

        // Token requests for the browser always go on the foreground queue.
        mForegroundWorkType.addWorkItem(new WorkItemGetToken(networkErrorCallback, tokenCallback,
                                                             this, mForegroundWorkType));
    }

    /**
     * Tells the user that CommPortal pages cannot be opened now.
     */
    private void showBrowserUnavailable()
    {
        // Without a resource service the dialog is shown with a null title and text.
        String title = null;
        String text = null;
        if (mResourceService != null)
        {
            title = mResourceService.getI18NString("plugin.nativebrowser.unavailable.TITLE");
            text = mResourceService.getI18NString("plugin.nativebrowser.unavailable.TEXT");
        }
        new ErrorDialog(title, text).showDialog();
    }

    /**
     * Turns a token into the URL parameters with which the browser logs in.
     *
     * @param token the plain-text part of the token, with the encrypted token under "Token"
     * @return the parameters, each starting with '&amp;'
     */
    String tokenConverterToString(HashMap<String, Object> token)
    {
        // String.valueOf gives "null" for a missing token, and the directory number is inserted as
        // is, without encoding.
        Object tokenValue = token.get("Token");
        // Only the token is URL-encoded; for example {"DirectoryNumber":"100","Token":"a+b/c"}
        // gives "&DirectoryNumber=100&Password=*&Token=a%2Bb%2Fc&version=" followed by the latest
        // version (the text "null" before any login) and "&requireAuthCookies=True".
        return "&DirectoryNumber=" + token.get("DirectoryNumber") +
               "&Password=*" +
               "&Token=" + URLEncoder.encode(String.valueOf(tokenValue), StandardCharsets.UTF_8) +
               "&version=" + mLatestVersion +
               "&requireAuthCookies=True";
    }

    @Override
    public void unRegisterShortLivedTokenCallback(CPShortLivedTokenForBrowserCallback callback)
    {
        // Token request already queued still runs, but its answer is dropped because the callback
        // is no longer in the set.
        mShortLivedTokenCallbacks.remove(callback);
    }

    @Override
    public void uploadFile(CPFileUploadCallback callback)
    {
        mFileUploadWorkType.addWorkItem(
            new WorkItemUploadFile(callback, this, mFileUploadWorkType));
    }

    @Override
    public void getFaxMessageCounts()
    {
        // Getter is not kept; it does its own requests once created.
        new CommPortalFaxDataGetter(this).requestSIForFaxCounts();
    }

    // ---------------------------------------------------------------------
    // Subscriptions
    // ---------------------------------------------------------------------

    @Override
    public void registerForNotifications(CPDataRegistrationWithoutDataCallback callback,
                                         CPOnNetworkErrorCallback networkErrorCallback)
    {
        // Look-up and creation run under the map's lock, so two registrations for one ID cannot
        // both start a thread.
        synchronized (mCometMap)
        {
            CommPortalCometThread thread = mCometMap.get(callback.getCPDataID());
            if (thread != null)
            {
                // Later subscribers to an ID join the existing thread rather than opening another
                // poll.
                thread.addCallback(callback, networkErrorCallback);
                return;
            }

            // First subscriber for an ID decides which kind of thread polls it.
            thread = new CommPortalCometWithoutDataThread(mCometHttpClient, callback,
                                                          networkErrorCallback, this,
                                                          mCometTimeout,
                                                          createCometBackoff(callback));
            startCometThread(callback, thread);
        }
    }

    @Override
    public void registerForNotificationsWithData(CPDataRegistrationWithDataCallback callback,
                                                 CPOnNetworkErrorCallback networkErrorCallback)
    {
        synchronized (mCometMap)
        {
            CommPortalCometThread thread = mCometMap.get(callback.getCPDataID());
            if (thread != null)
            {
                // When the existing thread polls without data, this callback joins it anyway and,
                // as CommPortalCometWithoutDataThread shows, is then called with null data on
                // every change.
                thread.addCallback(callback, networkErrorCallback);
                return;
            }

            thread = new CommPortalCometWithDataThread(mCometHttpClient, callback,
                                                       networkErrorCallback, this,
                                                       mCometTimeout,
                                                       createCometBackoff(callback));
            startCometThread(callback, thread);
        }
    }

    private ServerBackoff createCometBackoff(CPDataRegistrationCallback callback)
    {
        // Each ID gets its own backoff, named after it, with the same doubling limits as the
        // queues.
        return new ServerBackoff("Comet " + callback.getCPDataID(),
                                 WorkTypeImpl.MAX_NUMBER_FAILURE_DOUBLES,
                                 WorkTypeImpl.INITIAL_FAIL_BACKOFF);
    }

    private void startCometThread(CPDataRegistrationCallback callback,
                                  CommPortalCometThread thread)
    {
        sLog.info("Starting to poll " + callback.getCPDataID());
        // Put in the map before starting, while the caller still holds the map's lock, so the
        // thread is findable from the moment it runs.
        mCometMap.put(callback.getCPDataID(), thread);
        thread.start();
    }

    @Override
    public void unregisterForNotifications(CPDataRegistrationCallback callback)
    {
        synchronized (mCometMap)
        {
            String id = callback.getCPDataID();
            CommPortalCometThread thread = mCometMap.get(id);
            if (thread == null)
            {
                sLog.warn("Not polling " + id);
                return;
            }

            // Thread is removed and closed only when removeCallback returns true; otherwise it
            // keeps polling for the remaining subscribers.
            if (thread.removeCallback(callback))
            {
                sLog.info("Stopping polling " + id);
                // Removed before closing, so a new registration for this ID starts a fresh thread
                // instead of joining a closing one.
                mCometMap.remove(id);
                thread.closeThread();
            }
        }
    }

    // ---------------------------------------------------------------------
    // Session
    // ---------------------------------------------------------------------

    @Override
    public synchronized String getValidSessionId()
    {
        // Under a captive portal no login is even queued; callers just get null.
        if (isCaptivePortal())
        {
            return null;
        }

        // Session without a known latest version counts as no session, which forces a new login.
        if (mSessionId == null || mLatestVersion == null)
        {
            // Login runs later on the foreground queue, so this call still returns null and
            // callers must try again.
            requestSessionId();
            return null;
        }
        return mSessionId;
    }

    /**
     * Queues a login at the front of the foreground queue, unless one is queued already.
     */
    public synchronized void requestSessionId()
    {
        // Scan and insert run under this object's monitor, so two callers of requestSessionId
        // cannot both queue a login.
        for (WorkItem workItem : mForegroundWorkType.getWorkQueue())
        {
            if (workItem instanceof WorkItemGetSessionId)
            {
                sLog.debug("Already logging in");
                return;
            }
        }

        sLog.info("Logging in");
        WorkItemGetSessionId workItem = new WorkItemGetSessionId(new SessionNetworkErrorCallback(),
                                                                 new SessionCallback(),
                                                                 this,
                                                                 mForegroundWorkType);
        // Queued at the front so the login runs before the requests that are waiting for a
        // session.
        mForegroundWorkType.getWorkQueue().addFirst(workItem);
        // Wakes the foreground thread, which may be idle or waiting out a backoff.
        mForegroundWorkType.notifyThread();
    }

    /**
     * Told of a network error by a login: every queue hears of it (dropping the requests that
     * have a network error callback) and backs off. A login reports only its first error.
     */
    private class SessionNetworkErrorCallback implements CPOnNetworkErrorCallback
    {
        /**
         * Each login gets a new instance, so this limits reports to one per login attempt.
         */
        private boolean mReported = false;

        @Override
        public void onNetworkError(CPNetworkError error)
        {
            // Test and set are atomic, so with concurrent errors only one caller passes.
            synchronized (this)
            {
                if (mReported)
                {
                    return;
                }
                mReported = true;
            }

            sLog.warn("Network error logging in: " + error);
            for (WorkType workType : mWorkTypes)
            {
                workType.onNetworkError(error);
            }
        }
    }

    /**
     * Receives the Location of a successful login, which carries the session.
     */
    private class SessionCallback implements CPDataGetterCallback
    {
        @Override
        public String getSIName()
        {
            return "login";
        }

        @Override
        public DataFormat getDataFormat()
        {
            return null;
        }

        @Override
        public boolean onDataReceived(String redirect)
        {
            // For example, a redirect ending "?session=abc&latestVersion=9.1" gives session "abc"
            // and latest version "9.1".
            Map<String, String> parameters = parseUrlParameters(redirect);
            String sessionId = parameters.get("session");
            if (sessionId == null)
            {
                sLog.error("Logged in, but no session given");
                // Redirect without a session is not taken as a login; the stored session is left
                // unchanged.
                return false;
            }

            String latestVersion = parameters.get("latestVersion");
            // Both fields are set together under the service's monitor, so getValidSessionId never
            // pairs a new session with an old version.
            synchronized (CommPortalServiceImpl.this)
            {
                mSessionId = sessionId;
                // When the server names no latest version, the configured version 8.0 is used.
                mLatestVersion = (latestVersion == null) ?
                    CONFIGURED_VERSION : new CommPortalVersion(latestVersion);
            }
            sLog.info("Logged in, session " + CommPortalService.obfuscateSessionId(sessionId) +
                      ", latest version " + mLatestVersion);

            for (WorkType workType : mWorkTypes)
            {
                // Resets every queue's backoff and wakes its thread, so requests held while there
                // was no session go out at once.
                workType.getBackoff().onSuccess();
                workType.notifyThread();
            }

            // Registered session callbacks hear each new session along with the per-session
            // subscriber URL.
            for (CPSessionCallback callback : mSessionCallbacks)
            {
                callback.onSessionIdRetrieved(sessionId, getSubscriberUrl(sessionId));
            }
            return true;
        }

        @Override
        public void onDataError(CPDataError error)
        {
            sLog.error("Error logging in: " + error);
            // During shutdown the failed login is not retried.
            if (PreLoginUtils.isShutdownInitiated)
            {
                sLog.info("Shutting down: not logging in again");
                return;
            }
            // Otherwise another login is put straight back at the front of the foreground queue.
            requestSessionId();
        }
    }

    /**
     * @return the URL under which the session's requests go
     */
    private String getSubscriberUrl(String sessionId)
    {
        String url = getUrl();
        if (url != null && url.endsWith("/"))
        {
            url = url.substring(0, url.length() - 1);
        }
        return url + "/session" + sessionId + "/";
    }

    @Override
    public void getSessionId(CPSessionCallback callback)
    {
        // Added before the check, so the callback also hears of a later login; if a session exists
        // now it is answered at once and stays registered.
        mSessionCallbacks.add(callback);
        String sessionId = getValidSessionId();
        if (sessionId != null)
        {
            callback.onSessionIdRetrieved(sessionId, getSubscriberUrl(sessionId));
        }
    }

    @Override
    public void unRegisterSessionCallback(CPSessionCallback callback)
    {
        mSessionCallbacks.remove(callback);
    }

    @Override
    public synchronized void onSessionExpired()
    {
        sLog.info("Session expired");
        // Only the session is cleared; credentials are kept, so the next getValidSessionId logs in
        // again with them.
        mSessionId = null;
    }

    @Override
    public void onInvalidCredentials()
    {
        sLog.warn("Invalid credentials");
        synchronized (this)
        {
            // All three are cleared together, so no later login reuses the rejected password or
            // token from memory.
            mSessionId = null;
            mPassword = null;
            mLongLivedToken = null;
        }
        if (mCredentialsService != null && mCredentialsService.user() != null)
        {
            // Stored copy goes too, so getPassword has nothing to reload into mPassword.
            mCredentialsService.user().removePassword(PROPERTY_PASSWORD);
        }
    }

    @Override
    public void setCredentials(String userName, String password)
    {
        synchronized (this)
        {
            // In-memory copies change under the lock; config and storage are written afterwards,
            // outside it.
            mUserNumber = userName;
            mPassword = password;
        }
        // User number is persisted in global config, where getUserNumber reads it after a restart.
        mConfigService.global().setProperty(WorkItemGetSessionId.PROPERTY_PROVISIONING_USERNAME,
                                            userName);
        if (mCredentialsService != null)
        {
            mCredentialsService.storePasswordLocally(PROPERTY_PASSWORD, password);
        }
    }

    @Override
    public synchronized String getUserNumber()
    {
        // Read from config only while the cached value is null, so a null config value is looked
        // up again on the next call.
        if (mUserNumber == null)
        {
            mUserNumber = mConfigService.global()
                .getString(WorkItemGetSessionId.PROPERTY_PROVISIONING_USERNAME);
        }
        return mUserNumber;
    }

    @Override
    public synchronized String getPassword()
    {
        // Loaded only when both the storage service and its user store exist; a null result is
        // retried on the next call.
        if (mPassword == null && mCredentialsService != null &&
            mCredentialsService.user() != null)
        {
            mPassword = mCredentialsService.user().loadPassword(PROPERTY_PASSWORD);
        }
        return mPassword;
    }

    @Override
    public synchronized String getLongLivedStoredToken()
    {
        return mLongLivedToken;
    }

    // ---------------------------------------------------------------------
    // URL and versions
    // ---------------------------------------------------------------------

    @Override
    public String getUrl()
    {
        // User-level override wins; without it the configured URL is returned, which may also be
        // null.
        String override = mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE);
        return override != null ? override : mConfigService.user().getString(CONFIG_CP_URL);
    }

    /**
     * Sets (or, with null, clears) the URL of the CommPortal our account was moved to. A path
     * from "/session" on and a trailing '/' are dropped. Moving from one such CommPortal to
     * another clears the backoffs, giving the new one a fair chance.
     */
    @Override
    public synchronized boolean setUrl(String url)
    {
        if (url == null)
        {
            sLog.info("Clearing the CommPortal URL override");
            mConfigService.user().removeProperty(CONFIG_CP_URL_OVERRIDE);
            return true;
        }

        String newUrl = url.replaceFirst("/session[^/]*(/.*)?$", "");
        if (newUrl.endsWith("/"))
        {
            newUrl = newUrl.substring(0, newUrl.length() - 1);
        }

        String oldUrl = mConfigService.user().getString(CONFIG_CP_URL_OVERRIDE);
        sLog.info("Setting the CommPortal URL override to " +
                  CommPortalService.getLoggableURL(newUrl));
        mConfigService.user().setProperty(CONFIG_CP_URL_OVERRIDE, newUrl);

        // Backoffs are reset only on a change between two override URLs; the first override, or
        // setting the same one again, keeps them.
        if (oldUrl != null && !oldUrl.equals(newUrl))
        {
            for (WorkType workType : mWorkTypes)
            {
                workType.getBackoff().onSuccess();
            }
        }
        // Always true, whether the override is set or cleared.
        return true;
    }

    @Override
    public Map<String, String> parseUrlParameters(String url)
    {
        Map<String, String> parameters = new HashMap<>();
        // URL without '?' gives an empty map.
        int query = url.indexOf('?');
        if (query < 0)
        {
            return parameters;
        }

        // Everything after the first '?' is split on '&'.
        for (String parameter : url.substring(query + 1).split("&"))
        {
            int equals = parameter.indexOf('=');
            // Pieces with no '=' or with an empty name are skipped, and a repeated name keeps its
            // last value: "?a=1&b&=2&a=x%20y" gives just a = "x y".
            if (equals > 0)
            {
                // Values are URL-decoded as UTF-8 (so '+' becomes a space), but names are used as
                // they appear.
                parameters.put(parameter.substring(0, equals),
                               URLDecoder.decode(parameter.substring(equals + 1),
                                                 StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    @Override
    public CommPortalVersion getConfiguredVersion()
    {
        return CONFIGURED_VERSION;
    }

    @Override
    public synchronized CommPortalVersion getLatestVersion()
    {
        return mLatestVersion;
    }

    @Override
    public synchronized boolean isValidVersion(CommPortalVersion target)
    {
        // With no login yet there is no latest version, so every target is rejected; otherwise a
        // target is valid when it compares at or below the latest version.
        return mLatestVersion != null && target.compareTo(mLatestVersion) <= 0;
    }

    // ---------------------------------------------------------------------
    // Network
    // ---------------------------------------------------------------------

    @Override
    public boolean isCaptivePortal()
    {
        return mNetworkListener.isCaptivePortal();
    }

    /**
     * A captive portal pauses the queues; once it is gone they go on.
     *
     * @param isCaptivePortal true if a captive portal now restricts the network
     */
    void onCaptivePortal(boolean isCaptivePortal)
    {
        // Pausing applies to every queue; waking happens only if the listener no longer reports a
        // captive portal.
        for (WorkType workType : mWorkTypes)
        {
            if (isCaptivePortal)
            {
                workType.pause();
            }
            else if (!isCaptivePortal())
            {
                workType.wake();
            }
        }
    }

    @Override
    public void connectionLost()
    {
        sLog.info("Connection lost");
        // Listener sets its captive flag before calling here, so a captive portal pauses the
        // queues; a plain interface loss only logs.
        if (isCaptivePortal())
        {
            onCaptivePortal(true);
        }
    }

    @Override
    public void onNetworkRestored()
    {
        sLog.info("Network restored");
        // Queues are woken first (if no captive portal remains), then retried, so waiting requests
        // go out straight away instead of after their backoff.
        onCaptivePortal(false);
        retryConnection();
    }

    @Override
    public void retryConnection()
    {
        for (WorkType workType : mWorkTypes)
        {
            // Clears each queue's backoff as if the last request had succeeded, then wakes its
            // thread to retry.
            workType.getBackoff().onSuccess();
            workType.notifyThread();
        }
    }

    @Override
    public boolean attemptGrWorkAround(CPNetworkError errorType, CPOnNetworkErrorCallback callback)
    {
        sLog.info("Network error " + errorType + " left to the caller");
        // Always returns false, so every caller handles its own network error.
        return false;
    }

    @Override
    public void increaseConnections()
    {
        // Count is used only for this debug log.
        sLog.debug("Long polls: " + mConnections.incrementAndGet());
    }

    @Override
    public void decreaseConnections()
    {
        sLog.debug("Long polls: " + mConnections.decrementAndGet());
    }

    // ---------------------------------------------------------------------
    // Class of service failures
    // ---------------------------------------------------------------------

    @Override
    public void handleCosServiceError()
    {
        // Only logged; the service takes no other action.
        sLog.warn("The class of service could not be fetched");
    }

    @Override
    public void handleCosConfigError(boolean cosDataTooOld)
    {
        // True means the class of service could not be read; false means it was read but does not
        // allow the application.
        sLog.error(cosDataTooOld ? "The class of service could not be read" :
                                   "The class of service does not allow the application");
    }

    // ---------------------------------------------------------------------
    // Emergency location
    // ---------------------------------------------------------------------

    @Override
    public LocationMapping getLatestLocationMapping()
    {
        EmergencyLocationsDataHandler handler = getEmergencyLocationsDataHandler();
        // Null before the emergency locations handler is started.
        return handler == null ? null : handler.getLocationMapping();
    }

    @Override
    public boolean isMissingEmergencyLocationInformation()
    {
        return EmergencyLocation.isMissingLocation();
    }

    @Override
    public void addMissingLocationUpdateListener(PropertyChangeListener listener)
    {
        mMissingLocationListeners.addPropertyChangeListener(listener);
    }

    @Override
    public void onMissingLocationUpdated(boolean oldMissingLocation, boolean newMissingLocation)
    {
        // PropertyChangeSupport sends nothing when the old and new values are equal, so listeners
        // hear only real changes.
        mMissingLocationListeners.firePropertyChange("missingLocation",
                                                     oldMissingLocation,
                                                     newMissingLocation);
    }

    @Override
    public boolean doesCallRequireLocationInformation(String number)
    {
        // When none are configured, no number needs location information.
        String configured = ConfigurationUtils.numbersRequiringLocationInfo();
        if (configured == null)
        {
            return false;
        }

        // Configured list is turned into patterns again on every call, so config changes apply at
        // once.
        String[] numbers =
            EmergencyLocation.processNumbersRequiringLocationInfoIntoRegexes(configured);
        return EmergencyLocation.isNumberThatRequiresLocationInfo(numbers, number);
    }

    @Override
    public boolean isEmergencyLocationSupportNeeded()
    {
        EmergencyLocationsDataHandler handler = getEmergencyLocationsDataHandler();
        // False until the emergency locations handler has been started.
        return handler != null && handler.isEmergencyLocationSupportNeeded();
    }
}
