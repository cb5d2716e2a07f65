package net.java.dalvinix.communicator.util.account;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.protocol.ProtocolNames;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Static helpers to find the user's accounts and their protocol providers.
 */
public class AccountUtils
{
    private static final Logger sLog = Logger.getLogger(AccountUtils.class);

    /**
     * @return all protocol providers registered in the framework
     */
    public static List<ProtocolProviderService> getRegisteredProviders()
    {
        List<ProtocolProviderService> providers = new ArrayList<>();
        BundleContext context = UtilActivator.bundleContext;
        if (context == null)
        {
            return providers;
        }

        try
        {
            ServiceReference<?>[] refs = context.getServiceReferences(
                ProtocolProviderService.class.getName(), null);
            if (refs != null)
            {
                for (ServiceReference<?> ref : refs)
                {
                    providers.add((ProtocolProviderService) context.getService(ref));
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            sLog.error("Failed to get protocol providers", e);
        }

        return providers;
    }

    /**
     * @param opSetClass an operation set
     * @return the registered providers that offer that operation set
     */
    public static List<ProtocolProviderService> getRegisteredProviders(
        Class<? extends net.java.dalvinix.communicator.service.protocol.OperationSet> opSetClass)
    {
        List<ProtocolProviderService> providers = new ArrayList<>();
        for (ProtocolProviderService provider : getRegisteredProviders())
        {
            if (provider.isRegistered() && provider.getOperationSet(opSetClass) != null)
            {
                providers.add(provider);
            }
        }
        return providers;
    }

    /**
     * @param protocolName the protocol, e.g. {@link ProtocolNames#SIP}
     * @return the provider of that protocol, or null
     */
    private static ProtocolProviderService getProvider(String protocolName)
    {
        for (ProtocolProviderService provider : getRegisteredProviders())
        {
            if (protocolName.equals(provider.getProtocolName()))
            {
                return provider;
            }
        }
        return null;
    }

    /**
     * @return the SIP account, or null if there is none
     */
    public static AccountID getSipAccount()
    {
        ProtocolProviderService provider = getProvider(ProtocolNames.SIP);
        return provider == null ? null : provider.getAccountID();
    }

    /**
     * @return the IM (XMPP) provider, or null if there is none
     */
    public static ProtocolProviderService getImProvider()
    {
        return getProvider(ProtocolNames.JABBER);
    }

    /**
     * @return the IM (XMPP) account, or null if there is none
     */
    public static AccountID getImAccount()
    {
        ProtocolProviderService provider = getImProvider();
        return provider == null ? null : provider.getAccountID();
    }

    /**
     * @return whether the IM provider is registered with its server
     */
    public static boolean isImProviderRegistered()
    {
        ProtocolProviderService provider = getImProvider();
        return provider != null && provider.isRegistered();
    }

    /**
     * Enables an account that was disabled and loads it, so that it signs in.
     *
     * @param accountID the account
     */
    public static void enableAccount(AccountID accountID)
    {
        if (accountID == null)
        {
            sLog.warn("No account to enable");
            return;
        }

        accountID.putAccountProperty(ProtocolProviderFactory.IS_ACCOUNT_DISABLED, false);
        AccountManager accountManager =
            ServiceUtils.getService(UtilActivator.bundleContext, AccountManager.class);
        try
        {
            accountManager.loadAccount(accountID);
        }
        catch (OperationFailedException e)
        {
            sLog.error("Failed to load account " + accountID, e);
        }
    }
}
