package net.java.dalvinix.communicator.plugin.provisioning;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.provisioning.ProvisioningService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * Fetches the user's configuration from the provisioning server, at the URL
 * in the global config with the user's credentials filled in, and stores it:
 * the active user is set from the CommPortal account it names, passwords go
 * to the credentials storage and the rest to the user's config. When the
 * server can't be reached the configuration stored at the last login is used.
 */
public class ProvisioningServiceImpl
    implements ProvisioningService
{
    /**
     * The errors the provisioning server reports a refused login with.
     */
    public enum ErrorResponse
    {
        AuthFailed,
        NoPasswordSupplied,
        MissingUsername,
        MissingUsernameEmail,
        SubNotFound,
        MissingParameter,
        BadSPID,
        BadCos,
        BadSubscriberType,
        ClientOutOfDate,
        FailedGet,
        InternalError,
        RetryExceeded,
        SubscriberBlocked
    }

    private static final Logger sLog = Logger.getLogger(ProvisioningServiceImpl.class);

    private static final String PREFIX = "net.java.dalvinix.communicator.plugin.provisioning.";

    private static final String PROPERTY_URL = PREFIX + "URL";

    private static final String PROPERTY_METHOD = PREFIX + "METHOD";

    private static final String PROPERTY_APPLICATION_ID = PREFIX + "APPLICATION_ID";

    private static final String PROPERTY_ACTIVE_USER = PREFIX + "auth.ACTIVE_USER";

    private static final String PROPERTY_USERNAME = PREFIX + "auth.USERNAME";

    /**
     * The credentials storage key of the provisioning password.
     */
    private static final String PROPERTY_PASSWORD = PREFIX + "auth";

    private static final String PROPERTY_CONTACT_STORE =
        "net.java.dalvinix.communicator.PERSONAL_CONTACT_STORE";

    private static final String PROPERTY_3GPP_MEDIA_HEADERS =
        "net.java.dalvinix.communicator.ENABLE_3GPP_MEDIA_HEADERS";

    private static final String JABBER_ACCOUNTS_PREFIX =
        "net.java.dalvinix.communicator.impl.protocol.jabber";

    private static final String PASSWORD_SUFFIX = ".PASSWORD";

    /**
     * A line of config whose name ends in PASSWORD.
     */
    private static final Pattern PASSWORD_LINE =
        Pattern.compile("(?m)^([^=\\n]*PASSWORD=)([^\\n]*)$");

    /**
     * The CommPortal account in a config; its number is the user's.
     */
    private static final Pattern COMMPORTAL_ACCOUNT =
        Pattern.compile("net\\.java\\.dalvinix\\.communicator\\.impl\\.protocol\\.commportal\\.acc(\\d+)");

    private static final int TIMEOUT_MS = 30000;

    /**
     * Whether the last fetch failed in a way a retry can't mend (the server
     * refused the credentials).
     */
    private boolean mTerminalError;

    /**
     * Whether a config stored at an earlier login may be used.
     */
    private boolean mStoredConfig;

    private ScopedConfigurationService global()
    {
        return ProvisioningActivator.getConfigurationService().global();
    }

    private ScopedConfigurationService user()
    {
        return ProvisioningActivator.getConfigurationService().user();
    }

    @Override
    public String getProvisioningMethod()
    {
        return global().getString(PROPERTY_METHOD);
    }

    @Override
    public void setProvisioningMethod(String provisioningMethod)
    {
        global().setProperty(PROPERTY_METHOD, provisioningMethod);
    }

    /**
     * @return the user's number (directory number) the config was fetched for
     */
    @Override
    public String getProvisioningNumber()
    {
        return global().getString(PROPERTY_USERNAME);
    }

    @Override
    public String getProvisioningUrl()
    {
        return global().getString(PROPERTY_URL);
    }

    /**
     * @return whether a user is logged in or logging in through a login link
     */
    boolean hasLoginCredentials()
    {
        return global().getString(PROPERTY_ACTIVE_USER) != null ||
               ProvisioningParams.shouldAutomaticallyLoginViaLink();
    }

    @Override
    public void getAndStoreConfig()
    {
        getAndStoreConfig(true);
    }

    @Override
    public void getAndStoreFreshConfig()
    {
        getAndStoreConfig(false);
    }

    /**
     * @param allowStoredConfig whether the config stored at an earlier login
     * may be used if the server can't be reached
     */
    private synchronized void getAndStoreConfig(boolean allowStoredConfig)
    {
        String url = getProvisioningUrl();
        if (url == null)
        {
            sLog.warn("No provisioning URL configured");
            return;
        }

        CredentialsStorageService creds =
            ProvisioningActivator.getCredentialsStorageService();
        String username = global().getString(PROPERTY_USERNAME);
        String password = creds.user().loadPassword(PROPERTY_PASSWORD);
        boolean linkLogin = password == null && ProvisioningParams.shouldAutomaticallyLoginViaLink();
        if (linkLogin)
        {
            sLog.info("Logging in with the login link's credentials");
            username = ProvisioningParams.getSubscriber();
            password = ProvisioningParams.getPassword();
            global().setProperty(PROPERTY_USERNAME, username);
            creds.storePasswordLocally(PROPERTY_PASSWORD, password);
        }

        boolean haveStoredConfig =
            allowStoredConfig && global().getString(PROPERTY_ACTIVE_USER) != null;

        try
        {
            String config = fetch(fillInUrl(url, username, password));
            processReceivedConfig(config);
            global().setProperty(PREFIX + "COMPLETED", true);
            user().storeConfigurationNow(true);
            global().storeConfigurationNow(true);
            sendAnalyticsEvent();
            if (linkLogin)
            {
                // The link's login is the user's: the CommPortal login waiting for one goes on.
                PreLoginUtils.currentUsername = username;
                PreLoginUtils.currentPassword = password;
                PreLoginUtils.notifyEvent(PreLoginUtils.EventType.LOGIN);
            }
        }
        catch (CredentialsRefusedException e)
        {
            sLog.error("Provisioning server refused the credentials: " + e.getMessage());
            setTerminalError(true);
            setStoredConfig(false);
            handleConfigError();
        }
        catch (IOException e)
        {
            sLog.error("Failed to fetch the config from the provisioning server", e);
            setTerminalError(false);
            setStoredConfig(haveStoredConfig);
            handleConfigError();
        }
    }

    /**
     * Fills the user's details into the URL's ${...} fields.
     */
    private String fillInUrl(String url, String username, String password)
    {
        String device;
        try
        {
            device = InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e)
        {
            device = "unknown";
        }

        return url.replace("${directorynumber}", encode(username))
                  .replace("${password}", encode(password))
                  .replace("${device}", encode(device))
                  .replace("${deviceos}", encode(System.getProperty("os.name") + " " +
                                                 System.getProperty("os.version")))
                  .replace("${computerid}", encode(ConfigurationUtils.getUuid()))
                  .replace("${applicationid}",
                           encode(global().getString(PROPERTY_APPLICATION_ID, "")));
    }

    private static String encode(String value)
    {
        return (value == null) ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Gets the config from the server, over TLS with the certificate
     * service's context where the URL is https.
     */
    private String fetch(String url)
        throws IOException
    {
        sLog.info("Fetching config from " + url.replaceAll("(?i)(password=)[^&]*", "$1****"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        CertificateService certificateService = ProvisioningActivator.getCertificateService();
        if (connection instanceof HttpsURLConnection && certificateService != null)
        {
            try
            {
                ((HttpsURLConnection) connection).setSSLSocketFactory(
                    certificateService.getSSLContext().getSocketFactory());
            }
            catch (java.security.GeneralSecurityException e)
            {
                throw new IOException("No TLS context", e);
            }
        }

        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED ||
            status == HttpURLConnection.HTTP_FORBIDDEN)
        {
            connection.disconnect();
            throw new CredentialsRefusedException("HTTP " + status);
        }
        if (status != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            throw new IOException("Provisioning server answered HTTP " + status);
        }
        try (InputStream in = connection.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Escapes the backslashes in the config's passwords, so they survive
     * being read as properties, sets the active user from the config's
     * CommPortal account, and stores the config.
     *
     * @param config the config as the server sent it
     * @return the config with the passwords escaped
     */
    String processReceivedConfig(String config)
    {
        Matcher passwords = PASSWORD_LINE.matcher(config);
        StringBuilder escaped = new StringBuilder();
        while (passwords.find())
        {
            String value = passwords.group(2).replace("\\", "\\\\");
            passwords.appendReplacement(escaped,
                Matcher.quoteReplacement(passwords.group(1) + value));
        }
        passwords.appendTail(escaped);
        String processed = escaped.toString();

        Matcher account = COMMPORTAL_ACCOUNT.matcher(processed);
        if (account.find())
        {
            String number = account.group(1);
            sLog.info("Config is for user " + number);
            global().setProperty(PROPERTY_ACTIVE_USER, number);
            global().setProperty(PROPERTY_USERNAME, number);
            ProvisioningActivator.getCredentialsStorageService().setActiveUser();
        }
        else
        {
            sLog.warn("Config names no CommPortal account");
        }

        storeConfig(processed);
        return processed;
    }

    /**
     * Stores the config's values in the user's config, and its passwords in
     * the user's credentials storage.
     */
    private void storeConfig(String config)
    {
        Properties properties = new Properties();
        try
        {
            properties.load(new StringReader(config));
        }
        catch (IOException e)
        {
            sLog.error("Failed to read the received config", e);
            return;
        }

        CredentialsStorageService creds =
            ProvisioningActivator.getCredentialsStorageService();
        for (String name : properties.stringPropertyNames())
        {
            String value = properties.getProperty(name);
            if (name.endsWith(PASSWORD_SUFFIX))
            {
                creds.user().storePassword(
                    name.substring(0, name.length() - PASSWORD_SUFFIX.length()), value);
            }
            else
            {
                user().setProperty(name, value);
            }
        }
        sLog.info("Stored " + properties.size() + " config values");
    }

    /**
     * Acts on a failed fetch: a stored config is used if there is one (in QA
     * builds the user is told in an error report frame); refused credentials
     * log the user out.
     */
    void handleConfigError()
    {
        if (mTerminalError)
        {
            sLog.error("Credentials refused, logging out");
            ConfigurationUtils.clearCredentialsAndLogout(true);
        }
        else if (mStoredConfig)
        {
            sLog.warn("Using the config stored at the last login");
            if (ConfigurationUtils.isQaMode())
            {
                ServiceUtils.getService(ProvisioningActivator.bundleContext,
                    DiagnosticsService.class,
                    new ServiceUtils.ServiceCallback<DiagnosticsService>()
                    {
                        @Override
                        public void onServiceRegistered(DiagnosticsService service)
                        {
                            service.openErrorReportFrame(
                                ReportReason.UNACKNOWLEDGED_USE_OF_STORED_CONFIG);
                        }
                    });
            }
        }
        else
        {
            sLog.error("No config fetched and none stored, cannot log in");
        }
    }

    void setTerminalError(boolean terminalError)
    {
        mTerminalError = terminalError;
    }

    void setStoredConfig(boolean storedConfig)
    {
        mStoredConfig = storedConfig;
    }

    /**
     * Sends the CONFIG_RETRIEVED analytics event with the number of IM
     * accounts, the contact source and whether 3GPP media headers are on.
     */
    void sendAnalyticsEvent()
    {
        AnalyticsService analytics = ProvisioningActivator.getAnalyticsService();
        if (analytics == null)
        {
            return;
        }

        List<String> parameters = new ArrayList<>();
        parameters.add("Nb IM Acc");
        parameters.add(String.valueOf(
            user().getPropertyNamesByPrefix(JABBER_ACCOUNTS_PREFIX, true).size()));
        parameters.add("Contact source");
        parameters.add(user().getString(PROPERTY_CONTACT_STORE));
        if (user().getBoolean(PROPERTY_3GPP_MEDIA_HEADERS, false))
        {
            parameters.add("3GPP media headers");
            parameters.add("enabled");
        }
        analytics.onEvent(AnalyticsEventType.CONFIG_RETRIEVED,
                          parameters.toArray(new String[0]));
    }

    /**
     * The server refused the user's credentials.
     */
    private static class CredentialsRefusedException
        extends IOException
    {
        private static final long serialVersionUID = 1L;

        CredentialsRefusedException(String message)
        {
            super(message);
        }
    }
}
