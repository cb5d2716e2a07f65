/*
 * Registers a browser panel service when the bundle starts and keeps the bundle context in a
 * static field, so the static getters can look up the resource and CommPortal services on first
 * use. Each getter caches what the lookup returns. Both depend on start having run first, because
 * the context is null until then. Stopping only logs.
 */
package net.java.dalvinix.communicator.impl.browserpanel;

import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class BrowserPanelActivator implements BundleActivator
{

    private static final Logger sLog = Logger.getLogger(BrowserPanelActivator.class);
    private static BundleContext sContext;
    private static ResourceManagementService sResourceService;
    private static CommPortalService sCommPortalService;

    @Override
    public void start(BundleContext context)
    {
        sLog.info("Starting browser panel activator");
        this.sContext = context;

        // The registration passes null as its properties, so the service is published without any
        // service properties.
        sContext.
                registerService(BrowserPanelService.class.getName(),
                                new BrowserPanelServiceImpl(),
                                null);
        sLog.info("Activation complete");
    }

    @Override
    public void stop(BundleContext arg0)
    {
        sLog.entry();
        sLog.exit();
    }

    /**
     * Returns the <tt>ResourceManagementService</tt> obtained from the bundle context.
     *
     * @return the <tt>ResourceManagementService</tt> obtained from the bundle context
     */
    public static ResourceManagementService getResources()
    {
        // A null lookup result is not cached, so a later call looks the service up again.
        if(sResourceService == null) {
            sResourceService = (ResourceManagementService)
                    ServiceUtils.getService(
                    sContext, ResourceManagementService.class);
        }
        return sResourceService;
    }

    public static CommPortalService getCommPortalService() {
        if(sCommPortalService == null)
        {
            sCommPortalService = (CommPortalService)ServiceUtils.getService(sContext, CommPortalService.class);
        }
        return sCommPortalService;
    }
}
