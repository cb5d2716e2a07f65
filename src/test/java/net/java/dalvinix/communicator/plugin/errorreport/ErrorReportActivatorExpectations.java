/*
 * Test double for the activator's static service getters. The constructor takes each service once
 * from a ServiceMap, keyed by its interface's simple name, and keeps it in a field; each mocked
 * getter then returns that field. A JMockit MockUp takes effect when it is constructed, so create
 * it before the code under test calls the getters.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Fakes the activator's static getters (JMockit MockUp) so tests get services from a ServiceMap
 * without a running bundle context. A getter need not be called.
 */
public class ErrorReportActivatorExpectations extends MockUp<ErrorReportActivator>
{
    /**
     * Package-private, so tests in this package can read or swap a service after construction; the
     * mocked getters read these fields on every call.
     */
    ConfigurationService configService;
    ResourceManagementService resourceManagementService;
    DiagnosticsService diagsService;
    AnalyticsService analyticsService;
    PacketLoggingService packetLoggingService;
    UpdateService updateService;
    ThreadDumpService threadDumpService;
    ThreadingService threadingService;
    HeadsetManagerService headsetManager;

    public ErrorReportActivatorExpectations(ServiceMap serviceMap)
    {
        // Each cast throws ClassCastException if the map holds an object of another type under
        // that key.
        configService = (ConfigurationService)
            serviceMap.get("ConfigurationService");
        resourceManagementService = (ResourceManagementService)
            serviceMap.get("ResourceManagementService");
        diagsService = (DiagnosticsService)
            serviceMap.get("DiagnosticsService");
        analyticsService = (AnalyticsService)
            serviceMap.get("AnalyticsService");
        packetLoggingService = (PacketLoggingService)
            serviceMap.get("PacketLoggingService");
        updateService = (UpdateService)
            serviceMap.get("UpdateService");
        threadDumpService = (ThreadDumpService)
            serviceMap.get("ThreadDumpService");
        threadingService = (ThreadingService)
            serviceMap.get("ThreadingService");
        headsetManager = (HeadsetManagerService)
            serviceMap.get("HeadsetManagerService");
    }

    @Mock
    public ConfigurationService getConfigurationService()
    {
        return configService;
    }

    @Mock
    public ResourceManagementService getResources()
    {
        return resourceManagementService;
    }

    @Mock
    public DiagnosticsService getDiagnosticsService()
    {
        return diagsService;
    }

    @Mock
    public AnalyticsService getAnalyticsService()
    {
        // Unlike the real getter, which falls back to a no-op service, this returns the map's
        // value unchanged, even if null.
        return analyticsService;
    }

    @Mock
    public PacketLoggingService getPacketLoggingService()
    {
        return packetLoggingService;
    }

    @Mock
    public UpdateService getUpdateService()
    {
        return updateService;
    }

    @Mock
    public ThreadDumpService getThreadDumpService()
    {
        // Returns the map's instance rather than the activator's static field set in start.
        return threadDumpService;
    }

    @Mock
    public ThreadingService getThreadingService()
    {
        return threadingService;
    }

    /**
     * getCommPortalService, getUIService and getCPCos are not mocked, so calls to them still run
     * the activator's real code.
     */
    @Mock
    public HeadsetManagerService getHeadsetManager()
    {
        return headsetManager;
    }
}
