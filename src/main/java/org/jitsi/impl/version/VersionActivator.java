package org.jitsi.impl.version;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.version.Version;
import org.jitsi.service.version.VersionService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the VersionService. The running version is the system property
 * {@code sip-communicator.version}, which the build or the installer sets.
 */
public class VersionActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(VersionActivator.class);

    /**
     * The system property that holds the running version.
     */
    public static final String PNAME_VERSION = "sip-communicator.version";

    @Override
    public void start(BundleContext context)
    {
        final String version = System.getProperty(PNAME_VERSION, "0.0.0");
        logger.info("Running version " + version);

        final Version current = new Version()
        {
            @Override
            public String toString()
            {
                return version;
            }
        };

        context.registerService(VersionService.class.getName(),
                                (VersionService) () -> current,
                                null);
    }

    @Override
    public void stop(BundleContext context)
    {
    }
}
