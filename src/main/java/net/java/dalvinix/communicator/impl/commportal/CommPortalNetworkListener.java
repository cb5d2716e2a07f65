package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.netaddr.event.ChangeEvent;
import net.java.dalvinix.communicator.service.netaddr.event.NetworkConfigurationChangeListener;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Watches the network for the CommPortal service: tells it when the machine goes off or comes
 * back onto the network, and knows whether a captive wifi portal restricts the network.
 */
public class CommPortalNetworkListener implements NetworkConfigurationChangeListener
{
    private static final Logger sLog = Logger.getLogger(CommPortalNetworkListener.class);

    private final InternalCommPortalService mCommPortalService;

    private volatile boolean mIsCaptivePortal = false;

    /**
     * Starts listening to the network address manager, where there is one.
     *
     * @param commPortalService the service to tell
     */
    public CommPortalNetworkListener(InternalCommPortalService commPortalService)
    {
        mCommPortalService = commPortalService;
        NetworkAddressManagerService networkService = CommPortalActivator.getNetworkService();
        if (networkService != null)
        {
            networkService.addNetworkConfigurationChangeListener(this);
        }
        else
        {
            sLog.info("No network address manager: network changes are not watched");
        }
    }

    @Override
    public void configurationChanged(ChangeEvent event)
    {
        switch (event.getType())
        {
        case ChangeEvent.CAPTIVE_WIFI_APPLIED:
            sLog.info("Restricted by a captive wifi portal");
            mIsCaptivePortal = true;
            mCommPortalService.connectionLost();
            break;

        case ChangeEvent.CAPTIVE_WIFI_REMOVED:
            sLog.info("No longer restricted by a captive wifi portal");
            mIsCaptivePortal = false;
            mCommPortalService.onNetworkRestored();
            break;

        case ChangeEvent.IFACE_DOWN:
            mCommPortalService.connectionLost();
            break;

        case ChangeEvent.IFACE_UP:
            mCommPortalService.onNetworkRestored();
            break;

        default:
            break;
        }
    }

    /**
     * @return true if a captive wifi portal restricts the network
     */
    public boolean isCaptivePortal()
    {
        return mIsCaptivePortal;
    }

    /**
     * Stops listening to the network.
     */
    public void stop()
    {
        NetworkAddressManagerService networkService = CommPortalActivator.getNetworkService();
        if (networkService != null)
        {
            networkService.removeNetworkConfigurationChangeListener(this);
        }
    }
}
