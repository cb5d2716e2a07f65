/*
 * Registers a file-backed history service when the bundle starts, handing it the file access
 * service found in the bundle context; stopping the bundle does nothing here.
 */
package net.java.dalvinix.communicator.impl.history;

import net.java.dalvinix.communicator.service.history.HistoryService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.fileaccess.FileAccessService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the history service.
 */
public class HistoryActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(HistoryActivator.class);

    @Override
    public void start(BundleContext context)
    {
        // The file access service is looked up once here, and the history service keeps it to work
        // out every history folder.
        context.registerService(HistoryService.class.getName(),
            new HistoryServiceImpl(ServiceUtils.getService(context, FileAccessService.class)),
            null);
        logger.info("History service [REGISTERED]");
    }

    @Override
    public void stop(BundleContext context)
    {
    }
}
