/*
 * Records JMockit expectations so that each static service getter of ProvisioningActivator returns
 * a service taken from a test ServiceMap. The constructor mocks the activator class, looks up
 * seven services by name, then records one getter call per service with its result.
 */
package net.java.dalvinix.communicator.plugin.provisioning;

import mockit.Expectations;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

public class ProvisioningActivatorExpectations extends Expectations
{

    public ProvisioningActivatorExpectations(ServiceMap serviceMap) {
        // Passing the class to the Expectations constructor mocks ProvisioningActivator, so the
        // static calls recorded below return the given results.
        super(new Object[] { ProvisioningActivator.class });
        // Each lookup key must match the name under which the test stored that service, and the
        // cast throws ClassCastException if the stored object has another type.
        ConfigurationService configService = (ConfigurationService) serviceMap.get(
                "ConfigurationService" );
        AnalyticsService analyticsService = (AnalyticsService) serviceMap.get(
                "AnalyticsService" );
        AccountManager accountManager = (AccountManager) serviceMap.get(
                "AccountManager" );
        ResourceManagementService resourceService = (ResourceManagementService) serviceMap.get(
                "ResourceManagementService" );
        CredentialsStorageService credsService = (CredentialsStorageService) serviceMap.get(
                "CredentialsStorageService" );
        UpdateService updateService = (UpdateService) serviceMap.get( "UpdateService" );
        ThreadingService threadingService = (ThreadingService) serviceMap.get( "ThreadingService" );

        // Setting minTimes to 0 makes each recorded call optional, so a test passes whether or not
        // the code under test asks for that service.
        ProvisioningActivator.getConfigurationService(); result = configService; minTimes = 0;
        ProvisioningActivator.getAnalyticsService(); result = analyticsService; minTimes = 0;
        ProvisioningActivator.getAccountManager(); result = accountManager; minTimes = 0;
        ProvisioningActivator.getResourceService(); result = resourceService; minTimes = 0;
        ProvisioningActivator.getCredentialsStorageService(); result = credsService; minTimes = 0;
        ProvisioningActivator.getUpdateService(); result = updateService; minTimes = 0;
        ProvisioningActivator.getThreadingService(); result = threadingService; minTimes = 0;
    }
}
