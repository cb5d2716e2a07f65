/*
 * On bundle start, builds a FileAccessServiceImpl around the ConfigurationService found through
 * the bundle context and registers it under the FileAccessService name with no properties. stop
 * does nothing itself; the OSGi framework unregisters a stopping bundle's services.
 */
package org.jitsi.impl.fileaccess;

import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.fileaccess.FileAccessService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the FileAccessService.
 */
public class FileAccessActivator
    implements BundleActivator
{
    @Override
    public void start(BundleContext context)
    {
        context.registerService(FileAccessService.class.getName(),
            new FileAccessServiceImpl(
                ServiceUtils.getService(context, ConfigurationService.class)),
            null);
    }

    @Override
    public void stop(BundleContext context)
    {
    }
}
