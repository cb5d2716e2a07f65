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
 * The {@link RegistrationStateListener} class is responsible for providing offline state information for a protocol.
 *
 */
public class RegistrationStateListener
        implements ServiceListener, RegistrationStateChangeListener
{
    private final Logger mLog;
    private final BundleContext mContext;
    private final String mProtocolName;
    private final ConnectionStateDisplayer mDisplayer;
    private ProtocolProviderService mProtocolProvider;

    /**
     * Start up a new state displayer object on the specified protocol.
     *
     * @param context the bundle context to use for service registration
     * @param protocolName the protocol to create a displayer for
     * @param displayer the ConnectionStateDisplayer the object needs to report to
     */
    public RegistrationStateListener(BundleContext context, String protocolName, ConnectionStateDisplayer displayer)
    {
        mContext = context;
        mProtocolName = protocolName;
        mDisplayer = displayer;

        mLog = Logger.getLogger(RegistrationStateListener.class.getSimpleName() + "-" + mProtocolName);

        // The service listener is added before the scan of existing services, so a provider
        // registered between the two is not missed.
        mContext.addServiceListener(this);

        ServiceReference<?>[] ppsRefs = null;

        try {
            // A null filter matches every ProtocolProviderService. OSGi returns null rather than
            // an empty array when nothing matches.
            ppsRefs = context.getServiceReferences(ProtocolProviderService.class.getName(), null);
        }
        catch (InvalidSyntaxException ex) {
            mLog.error("Error while retrieving service refs", ex);
        }

        if (ppsRefs == null)
            return;

        // Only the first provider whose protocol name matches is tracked.
        for (ServiceReference<?> ppsRef : ppsRefs) {
            ProtocolProviderService pps = (ProtocolProviderService) context.getService(ppsRef);
            if (pps.getProtocolName().equals(mProtocolName)) {
                mLog.debug("Provider already registered.");
                handleProviderAdded(pps);
                return;
            }
        }
    }

    /**
     * Called when a new service is registered in the OSGi bundle context. We're only interested in {@link
     * ProtocolProviderService} objects with protocols matching {@link #mProtocolName}.
     *
     * @param event the {@link ServiceEvent} that has taken place
     */
    public void serviceChanged(ServiceEvent event)
    {
        ServiceReference<?> serviceRef = event.getServiceReference();

        // if the event is caused by a bundle being stopped, then
        // this protocol provider will not be valid anymore
        if (serviceRef.getBundle().getState() == Bundle.STOPPING) {
            return;
        }

        Object service = mContext.getService(serviceRef);

        // we don't care if the source service is not a protocol provider
        if (!(service instanceof ProtocolProviderService)) {
            return;
        }

        ProtocolProviderService pps = (ProtocolProviderService) service;
        if (!mProtocolName.equals(pps.getProtocolName())) {
            return;
        }

        // One provider per protocol is tracked. A second REGISTERED event is ignored while one is
        // held, and UNREGISTERING of the tracked provider clears it.
        switch (event.getType()) {
            case ServiceEvent.REGISTERED:
                if (mProtocolProvider == null) {
                    handleProviderAdded(pps);
                }

                break;
            case ServiceEvent.UNREGISTERING:
                if (mProtocolProvider == pps) {
                    handleProviderRemoved(pps);
                }

                break;
        }
    }

    /**
     * Handles the initial interaction with new instances of {@link ProtocolProviderService}s. We add the state
     * listeners, ready to handle what to do when their status information changes.
     *
     * @param pps the new protocol provider added
     */
    private void handleProviderAdded(ProtocolProviderService pps)
    {
        mLog.debug("Provider added");
        mProtocolProvider = pps;

        // If the account is enabled, start by treating it as unregistered.
        if (mProtocolProvider.getAccountID().isEnabled()) {
            mLog.debug("Initialize provider to unregistered");
            mDisplayer.protocolProviderUnregistered(mProtocolName);
        }

        mLog.info("Adding a registration state listener");
        // The listener is added before the state check so that a switch to REGISTERED after the
        // check is still delivered. If the provider is already registered, the unregistered mark
        // set above is cleared at once.
        mProtocolProvider.addRegistrationStateChangeListener(this);

        if (isStateRegistered(mProtocolProvider.getRegistrationState())) {
            mLog.debug("Already registered");
            mDisplayer.protocolProviderRegistered(mProtocolName);
        }
    }

    /**
     * Handles the removal of {@link ProtocolProviderService}s from the OSGi bundle context.
     *
     * @param pps the removed protocol provider
     */
    private void handleProviderRemoved(ProtocolProviderService pps)
    {
        mLog.debug("Provider removed");

        // Treat it as registered so that the removed provider no longer counts as a connection problem.
        mProtocolProvider = pps;
        mDisplayer.protocolProviderRegistered(mProtocolName);
        mProtocolProvider.removeRegistrationStateChangeListener(this);
        mProtocolProvider = null;
    }

    /**
     * Keep an eye on when the protocol provider changes state.
     *
     * @param evt the {@link RegistrationStateChangeEvent} that has taken place
     */
    public void registrationStateChanged(RegistrationStateChangeEvent evt)
    {
        RegistrationState newState = evt.getNewState();
        mLog.debug("Registration state has changed, now " + newState);

        // Any state other than REGISTERED counts as unregistered, but only for an enabled account.
        // A disabled account is never reported as unregistered.
        if (isStateRegistered(newState)) {
            mDisplayer.protocolProviderRegistered(mProtocolName);
        }
        else if (mProtocolProvider != null && mProtocolProvider.getAccountID().isEnabled()) {
            mDisplayer.protocolProviderUnregistered(mProtocolName);
        }
    }

    /**
     * Return true if the {@link RegistrationState} passed is deemed to be completely registered.
     *
     * @param state the new {@link RegistrationState} of the provider
     *
     * @return true if we should treat the protocol as registered
     */
    private boolean isStateRegistered(RegistrationState state)
    {
        return state.equals(RegistrationState.REGISTERED);
    }

    /**
     * Remove this listener and stop us getting state update events. We also mark the service as being
     * registered so that if the OSGi service gets stopped, the {@link ConnectionStateDisplayer} doesn't think we are
     * still trying to register the account.
     */
    public void stop()
    {
        mDisplayer.protocolProviderRegistered(mProtocolName);
        mContext.removeServiceListener(this);

        // Null when no matching provider was found or after it was removed.
        if (mProtocolProvider != null) {
            mProtocolProvider.removeRegistrationStateChangeListener(this);
        }
    }
}
