package net.java.dalvinix.communicator.plugin.errorreport;

import mockit.Expectations;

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
 * Records results for the activator's static getters so tests get services from a ServiceMap
 * without a running bundle context.
 */
public class ErrorReportActivatorExpectations extends Expectations
{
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
        // Passing the class makes it partially mocked: only the getters recorded below are
        // replaced.
        super(ErrorReportActivator.class);
        // Map keys are the service interface simple names. A missing key yields a null result.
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

        ErrorReportActivator.getConfigurationService();
        result = configService;
        // minTimes = 0 makes every recorded call optional, so tests that never touch a service
        // still pass.
        minTimes = 0;
        ErrorReportActivator.getResources();
        result = resourceManagementService;
        minTimes = 0;

        ErrorReportActivator.getDiagnosticsService();
        result = diagsService;
        minTimes = 0;

        ErrorReportActivator.getAnalyticsService();
        result = analyticsService;
        minTimes = 0;
        ErrorReportActivator.getPacketLoggingService();
        result = packetLoggingService;
        minTimes = 0;
        ErrorReportActivator.getUpdateService();
        result = updateService;
        minTimes = 0;

        // Normally returns the field set in start. Recording it gives tests the mock without
        // calling start.
        ErrorReportActivator.getThreadDumpService();
        result = threadDumpService;
        minTimes = 0;

        ErrorReportActivator.getThreadingService();
        result = threadingService;
        minTimes = 0;

        ErrorReportActivator.getHeadsetManager();
        result = headsetManager;
        minTimes = 0;
    }
}
