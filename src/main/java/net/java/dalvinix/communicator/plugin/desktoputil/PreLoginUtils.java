package net.java.dalvinix.communicator.plugin.desktoputil;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.cdap.CDAPServiceProviderNotFoundException;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.provisioning.SsoError;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * What the user gave at login, before the program is logged in, and the events the login steps
 * wait for.
 */
public class PreLoginUtils
{
    private static final Logger sLog = Logger.getLogger(PreLoginUtils.class);

    /**
     * The events of the login that code can wait for.
     */
    public enum EventType
    {
        /** The user has entered a username and password. */
        LOGIN,

        /** The user has chosen (or logged in with) a service provider. */
        SERVICE_PROVIDER
    }

    /**
     * The prefix of the remembered login: the remembered password is stored
     * under it in the credentials storage.
     */
    private static final String CREDENTIALS_PREFIX
        = "net.java.dalvinix.communicator.plugin.desktoputil.credentials";

    /** The global property that holds the remembered username. */
    private static final String PNAME_REMEMBERED_USERNAME
        = CREDENTIALS_PREFIX + ".REMEMBERED_USERNAME";

    /** The global property that says whether the user asked to save the password. */
    private static final String PNAME_SAVE_PASSWORD_TICKED
        = "net.java.dalvinix.communicator.util.swing.auth.SAVE_PASSWORD_TICKED";

    /** The single sign-on token, or null if not logged in through SSO. */
    public static volatile String currentSSOToken;

    /** The username the user entered. */
    public static volatile String currentUsername;

    /** The password the user entered. */
    public static volatile String currentPassword;

    /** The token for the Microsoft Graph API, or null if there is none. */
    public static volatile String currentGraphAPIToken;

    /** True if the user typed in a username and password rather than being logged in for them. */
    public static volatile boolean didLoginManually = false;

    /** True once the branding of the service provider has been checked. */
    public static volatile boolean isBrandingChecked = false;

    /** True once the program has begun to shut down. */
    public static volatile boolean isShutdownInitiated = false;

    private static final Map<EventType, Integer> sEventCounts = new EnumMap<>(EventType.class);

    /** The count of each event that the last wait for it returned on. */
    private static final Map<EventType, Integer> sAwaitedCounts = new EnumMap<>(EventType.class);

    /**
     * @return true if the user logged in through single sign-on
     */
    public static boolean isLoggedInViaSSO()
    {
        return currentSSOToken != null;
    }

    /**
     * @return true if a single sign-on token has been given
     */
    public static boolean hasSSOToken()
    {
        return currentSSOToken != null;
    }

    /**
     * @return true if a user is logged in: there is an active user in the global configuration
     */
    public static boolean isLoggedIn()
    {
        ConfigurationService config = DesktopUtilActivator.getConfigurationService();
        return config != null
               && config.global().getString(ConfigurationService.PROPERTY_ACTIVE_USER) != null;
    }

    /**
     * Keeps the username and password the user typed in, and remembers them (the password in the
     * credentials storage) or forgets them as the user asked.
     *
     * @param username the username
     * @param password the password; where it is empty and the user asked to use the remembered
     * login, the remembered password is used
     * @param rememberPassword whether the login is remembered for the next time
     * @param useRememberedLogin whether the user asked to use the remembered login
     */
    public static void setManualLoginData(String username,
                                          String password,
                                          boolean rememberPassword,
                                          boolean useRememberedLogin)
    {
        sLog.info("Manual login data set, remember password: " + rememberPassword);
        didLoginManually = true;
        currentUsername = username;
        currentPassword = password;

        ConfigurationService config = DesktopUtilActivator.getConfigurationService();
        CredentialsStorageService credentials = DesktopUtilActivator.getCredentialsService();
        if (useRememberedLogin && (password == null || password.isEmpty()) && credentials != null)
        {
            currentPassword = credentials.global().loadPassword(CREDENTIALS_PREFIX);
        }

        if (config != null)
        {
            config.global().setProperty(PNAME_SAVE_PASSWORD_TICKED, rememberPassword);
            if (rememberPassword)
            {
                config.global().setProperty(PNAME_REMEMBERED_USERNAME, username);
            }
            else
            {
                config.global().removeProperty(PNAME_REMEMBERED_USERNAME);
            }
        }

        if (credentials != null)
        {
            if (rememberPassword && currentPassword != null)
            {
                credentials.global().storePassword(CREDENTIALS_PREFIX, currentPassword);
            }
            else if (!rememberPassword)
            {
                credentials.global().removePassword(CREDENTIALS_PREFIX);
            }
        }
    }

    /**
     * Keeps what a single sign-on login gave.
     *
     * @param username the username
     * @param token the SSO token; not kept if the login failed
     * @param ssoError why the login failed, or null if it succeeded
     */
    public static void setSSOData(String username, String token, SsoError ssoError)
    {
        sLog.info("SSO login data set, error: " + ssoError);
        didLoginManually = false;
        currentUsername = username;
        currentSSOToken = ssoError == null ? token : null;
    }

    /**
     * Asks the front end for a fresh single sign-on token; currentSSOToken holds it once it
     * comes.
     */
    public static void refreshSSOToken()
    {
        sLog.info("SSO token refresh asked for");
        WISPAService wispaService = DesktopUtilActivator.getWISPAService();
        if (wispaService != null)
        {
            wispaService.notify(WISPANamespace.CORE,
                                WISPAAction.MOTION,
                                new WISPAMotion(WISPAMotionType.REFRESH_SSO_TOKEN, null));
        }
    }

    /**
     * Blocks until the event has happened since the last wait for it returned, so an event that
     * happened before the wait began (e.g. a login link's login while the user is being asked)
     * is not missed.
     *
     * @param eventType the event
     */
    public static void awaitEvent(EventType eventType)
    {
        synchronized (sEventCounts)
        {
            while (sEventCounts.getOrDefault(eventType, 0) ==
                   sAwaitedCounts.getOrDefault(eventType, 0))
            {
                try
                {
                    sEventCounts.wait();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            sAwaitedCounts.put(eventType, sEventCounts.get(eventType));
        }
    }

    /**
     * Releases those waiting for the event.
     *
     * @param eventType the event
     */
    public static void notifyEvent(EventType eventType)
    {
        synchronized (sEventCounts)
        {
            sEventCounts.merge(eventType, 1, Integer::sum);
            sEventCounts.notifyAll();
        }
    }

    /**
     * Forgets the branding fetched for the chosen service provider, so the stock branding is used
     * until it is fetched again.
     *
     * @param clearServiceProvider whether the chosen service provider is forgotten too
     */
    public static void clearBrandingInfo(boolean clearServiceProvider)
    {
        sLog.info("Clearing branding, service provider too: " + clearServiceProvider);
        ConfigurationService config = DesktopUtilActivator.getConfigurationService();
        String prefix = "net.java.dalvinix.communicator.plugin.";
        config.global().removeProperty(prefix + "cdap.BRANDING_INFO");
        config.global().removeProperty(prefix + "cdap.version_number");
        config.global().removeProperty(prefix + "provisioning.SERVICE_PROVIDER_NAME");
        if (clearServiceProvider)
        {
            config.global().removeProperty(prefix + "cdap.service_provider_id");
        }

        isBrandingChecked = false;
    }

    /**
     * @return true if a login link names a service provider other than the one already chosen
     */
    public static boolean loginLinkMismatchesSelectedProvider()
    {
        String linkId = ProvisioningParams.getCdapID();
        ConfigurationService config = DesktopUtilActivator.getConfigurationService();
        if (linkId == null || config == null)
        {
            return false;
        }
        String selected = config.global().getString(
            "net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1");
        return selected != null && !"-1".equals(selected) && !selected.equals(linkId);
    }

    /**
     * Tells the user that the login link is for another service provider than the chosen one.
     */
    public static void showCDAPIdNotMatchingError()
    {
        sLog.info("Login link is for another service provider");
        ResourceManagementService res = DesktopUtilActivator.getResources();
        new ErrorDialog(res.getI18NString("service.gui.ERROR"),
                        res.getI18NString("plugin.cdap.LINK_MISMATCH")).showDialog();
    }

    /**
     * Fetches the branding of the service provider a login link names, and tells the front end
     * that the branding has changed.
     */
    public static void fetchBrandingAndPushToElectron()
    {
        String linkId = ProvisioningParams.getCdapID();
        CDAPService cdapService = DesktopUtilActivator.getCdapService();
        if (linkId != null && cdapService != null)
        {
            try
            {
                cdapService.fetchAndSaveBrandingInfo(linkId, false);
            }
            catch (IOException | CDAPServiceProviderNotFoundException e)
            {
                sLog.error("Failed to fetch the branding of " + linkId, e);
            }
        }

        WISPAService wispaService = DesktopUtilActivator.getWISPAService();
        if (wispaService != null)
        {
            wispaService.notify(WISPANamespace.BRANDING, WISPAAction.DATA);
        }
    }
}
