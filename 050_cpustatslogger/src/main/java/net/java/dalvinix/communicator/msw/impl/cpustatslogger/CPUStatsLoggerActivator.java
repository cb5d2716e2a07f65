package net.java.dalvinix.communicator.msw.impl.cpustatslogger;

import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Start the CPU stats logging.
 */
public class CPUStatsLoggerActivator implements BundleActivator
{
    private static final Logger sLog =
            Logger.getLogger(CPUStatsLoggerActivator.class);

    /**
     * The OSGi BundleContext of this bundle
     */
    private static BundleContext sBundleContext;

    /**
     * Probe for logging call-related events.
     */
    private static CPUStatsLogger sCPUStatsLogger;

    @Override
    public void start(BundleContext context)
    {
        sBundleContext = context;
        // One logger is shared by every provider, so its call count covers calls on all accounts.
        sCPUStatsLogger  = new CPUStatsLogger();
        registerListenerWithProtocolProviderService();
    }

    @Override
    public void stop(BundleContext context)
    {

    }

    /**
     * Get the currently registered ProtocolProviderService(s) and add call
     * listeners to them.
     */
    public void registerListenerWithProtocolProviderService() {
        ServiceReference<?>[] ppsRefs = null;
        try
        {
            // This finds only providers already registered when the bundle starts.
            ppsRefs =
                    sBundleContext.getServiceReferences(
                            ProtocolProviderService.class.getName(), null);
        }
        catch (InvalidSyntaxException ise)
        {
            sLog.error("Failed to get ProtocolProviderService ServiceReferences",
                    ise);
        }

        // The array is null when no provider is registered or the lookup failed; there is then
        // nothing to listen to.
        if (ppsRefs == null) return;

        ProtocolProviderService pps;

        for (ServiceReference<?> ppsRef : ppsRefs)
        {
            pps = (ProtocolProviderService)sBundleContext.getService(ppsRef);

            @SuppressWarnings("unchecked")
            OperationSetBasicTelephony<?> opSet =
                    pps.getOperationSet(OperationSetBasicTelephony.class);

            // Providers without basic telephony have no calls to count, so they get no listener.
            if (opSet != null)
            {
                opSet.addCallListener(sCPUStatsLogger);
            }
        }
    }
}
