package net.java.dalvinix.communicator.plugin.connectionstatedisplayer;

import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Listener that gets connection events for protocols.
 *
 */
public class RegistrationStateListener implements ServiceListener, RegistrationStateChangeListener
{
    /**
     * Logs event.
     */
    private final Logger mLog;
    /**
     * OSGI bundle context.
     */
    private final BundleContext mContext;
    /**
     * Name of protocol listener refers to.
     */
    private final String mProtocolName;
    /**
     * Whose methods are called to display states.
     */
    private final ConnectionStateDisplayer mDisplayer;
    /**
     * Provides details about the protocol.
     */
    private ProtocolProviderService mProtocolProvider;

    /**
     * Creates registration listener.
     * @param context OSGI bundle context.
     * @param protocolName Name of protocol listener refers to.
     * @param displayer Whose methods are called to display states.
     */
    public RegistrationStateListener(BundleContext context, String protocolName,
                                     ConnectionStateDisplayer displayer)
    {
        this.mContext = context;
        this.mProtocolName = protocolName;
        this.mDisplayer = displayer;

        // One logger per protocol, for example "RegistrationStateListener-SIP".
        mLog = Logger.getLogger(RegistrationStateListener.class.getSimpleName()
                + "-" + this.mProtocolName);

        // Registered before the existing providers are looked up, so a provider that appears in
        // between still gets an event. The null checks here and in the REGISTERED branch keep that
        // provider from being added twice.
        this.mContext.addServiceListener(this);

        ServiceReference<?>[] ppsRefs = null;
        try
        {
            ppsRefs =
                    context.getServiceReferences(ProtocolProviderService.class
                            .getName(), null);
        }
        catch (InvalidSyntaxException ex)
        {
            // With no references, only providers registered later are picked up.
            mLog.error("Error while retrieving service refs", ex);
        }

        if (ppsRefs != null)
        {
            for (ServiceReference<?> ppsRef : ppsRefs)
            {
                // get the protocol provider service corresponding to the
                // current protocol (e.g. "AIM", "SIP", "MSN" etc).
                ProtocolProviderService pps =
                        (ProtocolProviderService) context.getService(ppsRef);

                if (this.mProtocolProvider == null
                        && pps.getProtocolName().equals(this.mProtocolName))
                {
                    mLog.debug("Provider already registered.");
                    handleProviderAdded(pps);
                    // Only the first matching provider is tracked. Further providers of the same
                    // protocol are ignored.
                    return;
                }
            }
        }
    }

    /**
     * Detects when protocol providers register and unregister.
     * @param event Containing registered/unregistered service.
     */
    public void serviceChanged(ServiceEvent event)
    {
        // ignore services whose bundle is stopping
        ServiceReference<?> serviceRef = event.getServiceReference();
        Bundle bundle = serviceRef.getBundle();
        // Services of a stopping bundle are skipped, so neither add nor remove is handled for
        // them.
        if (bundle.getState() == Bundle.STOPPING)
        {
            return;
        }

        // don't listen for services that are not protocol providers
        Object service = this.mContext.getService(serviceRef);
        this.mContext.ungetService(serviceRef);
        if (!(service instanceof ProtocolProviderService))
        {
            return;
        }

        ProtocolProviderService pps = (ProtocolProviderService) service;

        // don't listen for other protocols than the one we are interested in.
        if (!this.mProtocolName.equals(pps.getProtocolName()))
        {
            return;
        }

        switch (event.getType())
        {
        case ServiceEvent.REGISTERED:
            // Ignored while a provider is already tracked.
            if (this.mProtocolProvider == null)
            {
                handleProviderAdded(pps);
            }
            break;
        case ServiceEvent.UNREGISTERING:
            if (this.mProtocolProvider == pps)
            {
                handleProviderRemoved(pps);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Keeps track of provider instance, adds self as state change listener, and
     * initializes state to unregistered.
     * @param pps Provider implementation.
     */
    private void handleProviderAdded(ProtocolProviderService pps)
    {
        String protocolDisplayName = pps.getProtocolDisplayName();
        mLog.debug("Provider added: " + protocolDisplayName);
        this.mProtocolProvider = pps;

        // After adding provider, initialize self to unregistered.
        // We only know that somebody is logging in, but not yet if it
        // succeeds.
        if (this.mProtocolProvider.getAccountID().isEnabled())
        {
            mLog.debug("Initialize provider to unregistered: "
                    + protocolDisplayName);
            // Only enabled accounts are shown as unregistered. Disabled ones keep whatever the
            // displayer last showed.
            this.mDisplayer.protocolProviderUnregistered(this.mProtocolName);
        }

        // Add self as listener.
        mLog.info("Adding a registration state listener to "
                + protocolDisplayName);
        // The listener is added before the current state is read, so a change between the two
        // calls is still delivered.
        this.mProtocolProvider.addRegistrationStateChangeListener(this);

        if (isStateRegistered(this.mProtocolProvider.getRegistrationState()))
        {
            mLog.debug("Already registered: " + protocolDisplayName);
            this.mDisplayer.protocolProviderRegistered(this.mProtocolName);
        }
    }

    /**
     * Stops tracking provider that is being removed.
     * @param pps Provider implementation.
     */
    private void handleProviderRemoved(ProtocolProviderService pps)
    {
        // The provider being unregistered is the tracked one, so its own listener is the one that
        // gets removed.
        this.mProtocolProvider = pps;

        String protocolDisplayName =
                this.mProtocolProvider.getProtocolDisplayName();

        boolean isReloading =
                this.mProtocolProvider.getAccountID().isReloading();
        mLog.info("Provider removed: " + protocolDisplayName
                + ". Is reloading? " + isReloading);

        if (!isReloading)
        {
            // When the account is not reloading, it is reported as registered, the same call
            // stop() makes. During a reload, the last shown state is kept.
            this.mDisplayer.protocolProviderRegistered(this.mProtocolName);
        }
        this.mProtocolProvider.removeRegistrationStateChangeListener(this);
        this.mProtocolProvider = null;
    }

    /**
     * Triggers methods of displayer when protocol registered.
     * @param evt Notifies of state change.
     */
    public void registrationStateChanged(RegistrationStateChangeEvent evt)
    {
        RegistrationState newState = evt.getNewState();
        mLog.debug("Registration state has changed, now " + newState);
        if (isStateRegistered(newState))
        {
            this.mDisplayer.protocolProviderRegistered(this.mProtocolName);
        }
        else
        {
            // A state event can arrive after the provider was removed, when the field is null.
            // Accounts that are not enabled are never reported as unregistered.
            if (this.mProtocolProvider != null
                    && this.mProtocolProvider.getAccountID().isEnabled())
            {
                this.mDisplayer.protocolProviderUnregistered(this.mProtocolName);
            }
        }
    }

    /**
     * Are we registered?
     * @param state Current state.
     * @return Whether state is registered.
     */
    private boolean isStateRegistered(RegistrationState state)
    {
        // Only REGISTERED counts. Any other state, such as one still in progress, is handled as
        // not registered.
        return state.equals(RegistrationState.REGISTERED);
    }

    /**
     * Just make sure to remove self as listener.
     */
    public void stop()
    {
        // Leaves the displayer in the registered state before detaching.
        this.mDisplayer.protocolProviderRegistered(this.mProtocolName);
        this.mContext.removeServiceListener(this);
        if (this.mProtocolProvider != null)
        {
            this.mProtocolProvider.removeRegistrationStateChangeListener(this);
        }
    }
}
