package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.io.IOException;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.jabberconstants.JabberStatusEnum;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.jitsi.service.configuration.ConfigurationService;
import org.jivesoftware.smack.*;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * The provider of a Jabber (XMPP) account, on Smack. It signs in with the
 * account's stored password (or one the security authority gives); a
 * failure is retried with a doubling back-off, and authentication failures
 * stop once the back-off has hit its cap, which is reported to analytics.
 */
public class ProtocolProviderServiceJabberImpl
    extends AbstractProtocolProviderService
{
    private static final Logger logger
        = Logger.getLogger(ProtocolProviderServiceJabberImpl.class);

    private static final String PREFIX = "net.java.dalvinix.communicator.impl.protocol.jabber.";

    /** Config: the number of times the retry back-off doubles at most. */
    static final String MAX_FAILURE_DOUBLES_PROP = PREFIX + "maxnumberfailuredoubles";

    /** Config: the first retry back-off in ms. */
    static final String INITIAL_BACKOFF_PROP = PREFIX + "intialfailbackoff";

    /** Account property: the port of the server. */
    public static final String SERVER_PORT = "SERVER_PORT";

    /** Account property: the resource to sign in with. */
    public static final String RESOURCE = "RESOURCE";

    /** Account property: whether to sign in without TLS where the server offers none. */
    public static final String ALLOW_NON_SECURE = "ALLOW_NON_SECURE";

    /** The name of the retry tasks. */
    private static final String REREGISTER_TASK = "ReregisterJabber";

    /** The path of the protocol's icons and status icons. */
    private static final String ICON_PATH = "service.protocol.jabber";

    private AccountID accountID;

    private JabberStatusEnum jabberStatusEnum;

    private ProtocolIconJabberImpl jabberIcon;

    private volatile XMPPTCPConnection connection;

    private volatile RegistrationState registrationState = RegistrationState.UNREGISTERED;

    private SecurityAuthority authority;

    private ServerBackoff backoff;

    /** Whether the back-off cap has been reported since the last success. */
    private boolean maxBackoffReported;

    /** The retry that is scheduled, if any. */
    private CancellableRunnable scheduledRetry;

    /** Whether the user has signed out since the last call to register. */
    private volatile boolean userSignedOut;

    private OperationSetPersistentPresenceJabberImpl opSetPresence;

    private OperationSetMultiUserChatJabberImpl opSetMuc;

    /** Whether the contact list has loaded the stored (unresolved) contacts. */
    private boolean unresolvedContactsLoaded;

    /**
     * Prepares the provider for an account and creates its operation sets.
     *
     * @param screenname the user ID
     * @param accountID the account
     */
    public void initialize(String screenname, AccountID accountID)
    {
        this.accountID = accountID;
        jabberIcon = new ProtocolIconJabberImpl(ICON_PATH);
        jabberStatusEnum = JabberStatusEnum.getJabberStatusEnum(ICON_PATH);

        ConfigurationService config = JabberActivator.getConfigurationService();
        int maxDoubles = config == null ? 5 : config.global().getInt(MAX_FAILURE_DOUBLES_PROP, 5);
        long initial = config == null ? 5000 : config.global().getLong(INITIAL_BACKOFF_PROP, 5000);
        backoff = new ServerBackoff("Jabber", maxDoubles, initial);

        InfoRetreiver infoRetreiver = new InfoRetreiver(this);
        opSetPresence = new OperationSetPersistentPresenceJabberImpl(this, infoRetreiver);
        addSupportedOperationSet(OperationSetPresence.class, opSetPresence);
        addSupportedOperationSet(OperationSetPersistentPresence.class, opSetPresence);
        addSupportedOperationSet(OperationSetExtendedAuthorizations.class, opSetPresence);

        addSupportedOperationSet(OperationSetBasicInstantMessaging.class,
            new OperationSetBasicInstantMessagingJabberImpl(this));
        addSupportedOperationSet(OperationSetSpecialMessaging.class,
            new OperationSetSpecialMessagingJabberImpl());
        addSupportedOperationSet(OperationSetTypingNotifications.class,
            new OperationSetTypingNotificationsJabberImpl(this));
        opSetMuc = new OperationSetMultiUserChatJabberImpl(this);
        addSupportedOperationSet(OperationSetMultiUserChat.class, opSetMuc);
        addSupportedOperationSet(OperationSetServerStoredContactInfo.class,
            new OperationSetServerStoredContactInfoJabberImpl(infoRetreiver));
    }

    /**
     * The contact list has loaded the stored contacts, so the roster can be
     * merged with them.
     */
    public void onAllUnresovledContactsLoaded()
    {
        unresolvedContactsLoaded = true;
    }

    /**
     * @return whether the contact list has loaded its stored contacts
     */
    public boolean isUnresolvedContactsLoaded()
    {
        return unresolvedContactsLoaded;
    }

    @Override
    public void register(SecurityAuthority authority)
        throws OperationFailedException
    {
        this.authority = authority;
        userSignedOut = false;
        connectAndLogin();
    }

    /**
     * Signs in, or hands the failure to the retry logic.
     */
    private synchronized void connectAndLogin()
    {
        if (isRegistered() || userSignedOut)
            return;
        setState(RegistrationState.REGISTERING, RegistrationStateChangeEvent.REASON_NOT_SPECIFIED, null);

        String password = loadPassword();
        if (password == null)
        {
            logger.warn("No password for " + accountID.getLoggableAccountID());
            setState(RegistrationState.AUTHENTICATION_FAILED,
                RegistrationStateChangeEvent.REASON_AUTHENTICATION_FAILED, "No password");
            return;
        }

        try
        {
            XMPPTCPConnection con = new XMPPTCPConnection(createConfiguration(password));
            Roster.getInstanceFor(con).setSubscriptionMode(Roster.SubscriptionMode.manual);
            con.addConnectionListener(connectionListener);
            connection = con;
            con.connect();
            setState(RegistrationState.AUTHENTICATING, RegistrationStateChangeEvent.REASON_NOT_SPECIFIED, null);
            con.login();
            ReconnectionManager.getInstanceFor(con).enableAutomaticReconnection();

            backoff.onSuccess();
            maxBackoffReported = false;
            storePassword(password);
            setState(RegistrationState.REGISTERED, RegistrationStateChangeEvent.REASON_NOT_SPECIFIED, null);
        }
        catch (SASLErrorException e)
        {
            logger.warn("Authentication failed for " + accountID.getLoggableAccountID() + ": " + e.getMessage());
            disconnect();
            onLoginFailed(true);
        }
        catch (SmackException | IOException | XMPPException | InterruptedException e)
        {
            logger.warn("Failed to sign in " + accountID.getLoggableAccountID() + ": " + e);
            disconnect();
            onLoginFailed(false);
        }
    }

    /**
     * Retries a failed sign-in: at once after the first failure, then after a
     * doubling back-off. Once the back-off has hit its cap it is reported;
     * an authentication failure after that is final.
     *
     * @param authFailure whether the server refused the credentials
     */
    private void onLoginFailed(boolean authFailure)
    {
        if (userSignedOut)
            return;
        backoff.onError();
        if (backoff.hasHitMaxDoubles())
        {
            if (maxBackoffReported && authFailure)
            {
                setState(RegistrationState.AUTHENTICATION_FAILED,
                    RegistrationStateChangeEvent.REASON_AUTHENTICATION_FAILED, "Authentication failed");
                return;
            }
            if (!maxBackoffReported)
            {
                maxBackoffReported = true;
                reportMaxBackoff();
            }
        }

        setState(authFailure ? RegistrationState.AUTHENTICATION_FAILED
                             : RegistrationState.CONNECTION_FAILED,
            authFailure ? RegistrationStateChangeEvent.REASON_AUTHENTICATION_FAILED
                        : RegistrationStateChangeEvent.REASON_SERVER_NOT_FOUND,
            null);

        ThreadingService threading = JabberActivator.getThreadingService();
        if (threading == null)
        {
            logger.error("No threading service, not retrying");
            return;
        }
        if (!backoff.shouldWait())
        {
            threading.submit(REREGISTER_TASK, this::connectAndLogin);
            return;
        }
        scheduledRetry = new CancellableRunnable()
        {
            @Override
            public void run()
            {
                if (!isCancelled())
                    connectAndLogin();
            }
        };
        logger.info("Retrying sign-in in " + backoff.getBackOffTime() + " ms");
        threading.schedule(REREGISTER_TASK, scheduledRetry, backoff.getBackOffTime());
    }

    /**
     * Tells analytics that the back-off hit its cap.
     */
    private void reportMaxBackoff()
    {
        AnalyticsService analytics = JabberActivator.getAnalyticsService();
        if (analytics == null)
            return;
        ConfigurationService config = JabberActivator.getConfigurationService();
        long initial = config == null ? 5000 : config.global().getLong(INITIAL_BACKOFF_PROP, 5000);
        analytics.onEvent(AnalyticsEventType.XMPP_AUTHENTICATION_BACKOFF_HIT_MAX_FAILURES,
            new String[]{"Initial backoff ms", String.valueOf(initial),
                         "Final backoff ms", String.valueOf(backoff.getBackOffTime())});
    }

    /**
     * Builds the connection's configuration from the account's properties.
     */
    private XMPPTCPConnectionConfiguration createConfiguration(String password)
        throws IOException
    {
        String userID = accountID.getUserID();
        int at = userID.indexOf('@');
        String user = at < 0 ? userID : userID.substring(0, at);

        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword(user, password)
            .setXmppDomain(accountID.getService())
            .setResource(accountID.getAccountPropertyString(RESOURCE, "desktop"))
            .setSendPresence(false)
            .setSecurityMode(accountID.getAccountPropertyBoolean(ALLOW_NON_SECURE, false)
                ? SecurityMode.ifpossible : SecurityMode.required);
        String server = accountID.getAccountPropertyString(ProtocolProviderFactory.SERVER_ADDRESS);
        if (server != null && !server.isEmpty())
        {
            builder.setHost(server);
            builder.setPort(accountID.getAccountPropertyInt(SERVER_PORT, 5222));
        }
        return builder.build();
    }

    /**
     * @return the account's password: the stored one, or one the security
     * authority gives; null if there is none
     */
    private String loadPassword()
    {
        CredentialsStorageService credentials = JabberActivator.getCredentialsStorageService();
        String prefix = getAccountPrefix();
        if (credentials != null && prefix != null)
        {
            String password = credentials.user().loadPassword(prefix);
            if (password != null)
                return password;
        }
        if (authority == null)
            return null;
        UserCredentials defaults = new UserCredentials();
        defaults.setUserName(accountID.getUserID());
        UserCredentials entered = authority.obtainCredentials(accountID.getService(), defaults);
        if (entered == null || entered.getPassword() == null)
            return null;
        if (entered.isPasswordPersistent() && credentials != null && prefix != null)
            credentials.user().storePassword(prefix, entered.getPasswordAsString());
        return entered.getPasswordAsString();
    }

    /**
     * Keeps a password that worked where none is stored.
     */
    private void storePassword(String password)
    {
        CredentialsStorageService credentials = JabberActivator.getCredentialsStorageService();
        String prefix = getAccountPrefix();
        if (credentials != null && prefix != null && credentials.user().loadPassword(prefix) == null)
            credentials.user().storePassword(prefix, password);
    }

    /**
     * @return the configuration node of the account, or null
     */
    private String getAccountPrefix()
    {
        ProtocolProviderFactoryJabberImpl factory = JabberActivator.getProtocolProviderFactory();
        return factory == null ? null : factory.findAccountPrefix(accountID);
    }

    /** Follows the connection once it is up. */
    private final ConnectionListener connectionListener = new ConnectionListener()
    {
        @Override
        public void connectionClosedOnError(Exception e)
        {
            logger.warn("Connection closed on error: " + e);
            setState(RegistrationState.CONNECTION_FAILED,
                RegistrationStateChangeEvent.REASON_NOT_SPECIFIED, e.getMessage());
        }

        @Override
        public void authenticated(XMPPConnection con, boolean resumed)
        {
            if (registrationState != RegistrationState.REGISTERED
                && registrationState != RegistrationState.AUTHENTICATING
                && registrationState != RegistrationState.REGISTERING)
            {
                logger.info("Reconnected");
                setState(RegistrationState.REGISTERED,
                    RegistrationStateChangeEvent.REASON_NOT_SPECIFIED, null);
            }
        }
    };

    @Override
    public void unregister()
        throws OperationFailedException
    {
        userSignedOut = true;
        if (scheduledRetry != null)
            scheduledRetry.cancel();
        opSetPresence.cleanUp();
        opSetMuc.cleanUp();
        setState(RegistrationState.UNREGISTERING, RegistrationStateChangeEvent.REASON_USER_REQUEST, null);
        disconnect();
        setState(RegistrationState.UNREGISTERED, RegistrationStateChangeEvent.REASON_USER_REQUEST, null);
    }

    /**
     * Closes the connection, if any.
     */
    private void disconnect()
    {
        XMPPTCPConnection con = connection;
        connection = null;
        if (con != null)
        {
            con.removeConnectionListener(connectionListener);
            ReconnectionManager.getInstanceFor(con).disableAutomaticReconnection();
            con.disconnect();
        }
    }

    /**
     * Changes the registration state and tells the listeners.
     */
    private void setState(RegistrationState newState, int reasonCode, String reason)
    {
        RegistrationState oldState = registrationState;
        registrationState = newState;
        if (!newState.equals(oldState) || newState == RegistrationState.AUTHENTICATION_FAILED)
            fireRegistrationStateChanged(oldState, newState, reasonCode, reason);
    }

    /**
     * @return the connection, null when not signed in
     */
    public XMPPConnection getConnection()
    {
        return connection;
    }

    /**
     * @return the bare JID of the account
     */
    public String getOurJID()
    {
        return accountID.getUserID();
    }

    /**
     * @return the account's full JID (with resource) when signed in, else its
     * bare JID
     */
    public String getOurFullJID()
    {
        XMPPConnection con = connection;
        return (con != null && con.getUser() != null) ? con.getUser().toString() : getOurJID();
    }

    /**
     * Whether an entity supports all of some features (service discovery).
     *
     * @param jid the entity
     * @param features the features
     * @return whether it does; false when not known
     */
    public boolean isFeatureListSupported(String jid, String... features)
    {
        XMPPConnection con = connection;
        if (con == null)
            return false;
        try
        {
            return ServiceDiscoveryManager.getInstanceFor(con)
                .supportsFeatures(JidCreate.from(jid), features);
        }
        catch (Exception e)
        {
            logger.debug("Feature discovery failed for " + jid + ": " + e);
            return false;
        }
    }

    /**
     * @return the statuses of the protocol
     */
    public JabberStatusEnum getJabberStatusEnum()
    {
        return jabberStatusEnum;
    }

    /**
     * @return the nickname to join chat rooms with
     */
    public Resourcepart getOurNickname()
    {
        String userID = accountID.getUserID();
        int at = userID.indexOf('@');
        return Resourcepart.fromOrThrowUnchecked(at < 0 ? userID : userID.substring(0, at));
    }

    @Override
    public RegistrationState getRegistrationState()
    {
        return registrationState;
    }

    @Override
    public String getProtocolName()
    {
        return ProtocolNames.JABBER;
    }

    @Override
    public ProtocolIcon getProtocolIcon()
    {
        return jabberIcon;
    }

    @Override
    public void shutdown()
    {
        try
        {
            unregister();
        }
        catch (OperationFailedException e)
        {
            logger.error("Failed to unregister", e);
        }
    }

    @Override
    public AccountID getAccountID()
    {
        return accountID;
    }

    @Override
    public boolean isSignalingTransportSecure()
    {
        XMPPTCPConnection con = connection;
        return con != null && con.isSecureConnection();
    }

    @Override
    public TransportProtocol getTransportProtocol()
    {
        return TransportProtocol.TCP;
    }

    @Override
    public boolean supportsStatus()
    {
        return true;
    }

    @Override
    public boolean useRegistrationForStatus()
    {
        return true;
    }

    @Override
    public boolean supportsReconnection()
    {
        return true;
    }
}
