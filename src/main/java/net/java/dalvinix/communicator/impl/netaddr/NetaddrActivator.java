/*
 * Starts the network address manager service when the bundle starts and stops its interface checks
 * when the bundle stops.
 */
package net.java.dalvinix.communicator.impl.netaddr;

import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the network address manager service and starts its checks of the
 * network interfaces.
 */
public class NetaddrActivator
    implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(NetaddrActivator.class);

    private NetworkAddressManagerServiceImpl mService;

    @Override
    public void start(BundleContext bundleContext)
    {
        mService = new NetworkAddressManagerServiceImpl();
        // The service is started before registration, so the first connectivity reading and the
        // timer exist before any listener can find it.
        mService.start();
        bundleContext.registerService(
            NetworkAddressManagerService.class.getName(), mService, null);
        sLog.info("Network address manager service registered");
    }

    @Override
    public void stop(BundleContext bundleContext)
    {
        // mService is null if start never ran, so there is then nothing to stop.
        if (mService != null)
        {
            mService.stop();
        }
    }
}
