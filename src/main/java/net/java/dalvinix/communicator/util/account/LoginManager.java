package net.java.dalvinix.communicator.util.account;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.SecurityAuthority;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Signs the user's accounts in and out: each protocol provider that is
 * registered as a service is handed to the renderer and signed in; one that
 * goes away is taken from the renderer.
 */
public class LoginManager
    implements ServiceListener
{
    private static final Logger logger = Logger.getLogger(LoginManager.class);

    /**
     * Shows the accounts being signed in (e.g. the main window).
     */
    public interface LoginRenderer
    {
        /**
         * An account is being signed in.
         *
         * @param protocolProvider the account's provider
         */
        void addProtocolProvider(ProtocolProviderService protocolProvider);

        /**
         * An account went away.
         *
         * @param accountID the account
         */
        void removeProtocolProvider(AccountID accountID);
    }

    private final LoginRenderer renderer;

    private final SecurityAuthority securityAuthority;

    private BundleContext bundleContext;

    /**
     * @param renderer shows the accounts
     * @param securityAuthority asks the user for credentials the providers lack
     */
    public LoginManager(LoginRenderer renderer, SecurityAuthority securityAuthority)
    {
        this.renderer = renderer;
        this.securityAuthority = securityAuthority;
    }

    /**
     * Signs in the providers registered now and those registered later.
     *
     * @param context the bundle context to follow the providers in
     */
    public void runLogin(BundleContext context)
    {
        bundleContext = context;
        context.addServiceListener(this);
        try
        {
            ServiceReference<?>[] references = context.getServiceReferences(
                ProtocolProviderService.class.getName(), null);
            if (references != null)
            {
                for (ServiceReference<?> reference : references)
                {
                    login((ProtocolProviderService) context.getService(reference));
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Cannot look up the protocol providers", e);
        }
    }

    /**
     * Stops following the providers.
     */
    public void stop()
    {
        if (bundleContext != null)
        {
            bundleContext.removeServiceListener(this);
        }
    }

    /**
     * Hands a provider to the renderer and signs it in, away from the
     * caller's thread.
     *
     * @param protocolProvider the provider
     */
    public void login(final ProtocolProviderService protocolProvider)
    {
        renderer.addProtocolProvider(protocolProvider);
        new Thread(() ->
        {
            try
            {
                logger.info("Signing in " + protocolProvider.getAccountID().getLoggableAccountID());
                protocolProvider.register(securityAuthority);
            }
            catch (OperationFailedException e)
            {
                logger.error("Failed to sign in "
                             + protocolProvider.getAccountID().getLoggableAccountID(), e);
            }
        }, "LoginManager.login").start();
    }

    /**
     * Signs a provider out.
     *
     * @param protocolProvider the provider
     */
    public void logoff(ProtocolProviderService protocolProvider)
    {
        try
        {
            logger.info("Signing out " + protocolProvider.getAccountID().getLoggableAccountID());
            protocolProvider.unregister();
        }
        catch (OperationFailedException e)
        {
            logger.error("Failed to sign out", e);
        }
    }

    @Override
    public void serviceChanged(ServiceEvent event)
    {
        Object service = bundleContext.getService(event.getServiceReference());
        bundleContext.ungetService(event.getServiceReference());
        if (!(service instanceof ProtocolProviderService))
        {
            return;
        }

        ProtocolProviderService protocolProvider = (ProtocolProviderService) service;
        if (event.getType() == ServiceEvent.REGISTERED)
        {
            login(protocolProvider);
        }
        else if (event.getType() == ServiceEvent.UNREGISTERING)
        {
            renderer.removeProtocolProvider(protocolProvider.getAccountID());
        }
    }
}
