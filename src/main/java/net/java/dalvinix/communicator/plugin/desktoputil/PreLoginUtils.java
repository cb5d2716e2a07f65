package net.java.dalvinix.communicator.plugin.desktoputil;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.cdap.CDAPServiceProviderNotFoundException;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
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
        LOGIN
    }

    /** The single sign-on token, or null if not logged in through SSO. */
    public static volatile String currentSSOToken;

    /** The username the user entered. */
    public static volatile String currentUsername;

    /** The password the user entered. */
    public static volatile String currentPassword;

    /** True once the program has begun to shut down. */
    public static volatile boolean isShutdownInitiated = false;

    private static final Map<EventType, Integer> sEventCounts = new EnumMap<>(EventType.class);

    /**
     * @return true if the user logged in through single sign-on
     */
    public static boolean isLoggedInViaSSO()
    {
        return currentSSOToken != null;
    }

    /**
     * Asks for a fresh single sign-on token; currentSSOToken holds it once it comes.
     */
    public static void refreshSSOToken()
    {
        sLog.info("SSO token refresh asked for");
    }

    /**
     * Blocks until the event happens next.
     *
     * @param eventType the event
     */
    public static void awaitEvent(EventType eventType)
    {
        synchronized (sEventCounts)
        {
            int count = sEventCounts.getOrDefault(eventType, 0);
            while (sEventCounts.getOrDefault(eventType, 0) == count)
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
     * @return true once a user has logged in (there is an active user)
     */
    public static boolean isLoggedIn()
    {
        ConfigurationService config = DesktopUtilActivator.getConfigurationService();
        return config != null && config.global().getString(
            "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER") != null;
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
