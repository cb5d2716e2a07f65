package net.java.dalvinix.communicator.msw.impl.cpustatslogger;

import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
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

        // Providers are registered as their accounts load, mostly after this bundle starts.
        try
        {
            context.addServiceListener(event ->
                {
                    if (event.getType() == ServiceEvent.REGISTERED)
                    {
                        addCallListener((ProtocolProviderService)
                            sBundleContext.getService(event.getServiceReference()));
                    }
                },
                "(" + Constants.OBJECTCLASS + "=" + ProtocolProviderService.class.getName() + ")");
        }
        catch (InvalidSyntaxException ise)
        {
            sLog.error("Failed to listen for ProtocolProviderServices", ise);
        }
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
            // This finds only providers already registered when the bundle starts; later ones
            // reach the service listener added in start.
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

        for (ServiceReference<?> ppsRef : ppsRefs)
        {
            addCallListener((ProtocolProviderService)sBundleContext.getService(ppsRef));
        }
    }

    /**
     * Adds the call listener to a provider. Providers without basic telephony have no calls to
     * count, so they get no listener.
     */
    private static void addCallListener(ProtocolProviderService pps)
    {
        @SuppressWarnings("unchecked")
        OperationSetBasicTelephony<?> opSet =
                pps.getOperationSet(OperationSetBasicTelephony.class);

        if (opSet != null)
        {
            opSet.addCallListener(sCPUStatsLogger);
        }
    }
}
