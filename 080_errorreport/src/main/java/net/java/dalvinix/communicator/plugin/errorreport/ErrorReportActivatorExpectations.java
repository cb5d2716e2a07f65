/*
 * JMockit expectations that partially mock ErrorReportActivator so that getConfigurationService
 * returns the test service map's ConfigurationService, allowing any number of calls, including
 * none.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import mockit.Expectations;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;

public class ErrorReportActivatorExpectations extends Expectations {
    ConfigurationService configService;

    public ErrorReportActivatorExpectations(final ServiceMap serviceMap) {
        super(new Object[]{ErrorReportActivator.class});

        configService = (ConfigurationService) serviceMap.get("ConfigurationService");

        ErrorReportActivator.getConfigurationService();
        result = configService;
        minTimes = 0;
    }
}
