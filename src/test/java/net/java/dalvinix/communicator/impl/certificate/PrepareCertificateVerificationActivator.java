/*
 * Creates a Mockito static mock of CertificateVerificationActivator whose resource, configuration,
 * credentials-storage and analytics getters return the services stored under matching names in a
 * ServiceMap. Code under test that reaches services through those static getters then receives the
 * test's instances.
 */
package net.java.dalvinix.communicator.impl.certificate;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * A helper class whose sole purpose is to prepare the static mocking of
 * {@link CertificateVerificationActivator}.
 */
public class PrepareCertificateVerificationActivator {
    public static MockedStatic<CertificateVerificationActivator> prepareMocks(ServiceMap serviceMap) {
        // Services are looked up by fixed string keys, so the map must hold them under exactly
        // these names.
        ResourceManagementService resourceService = serviceMap.get("ResourceManagementService");
        ConfigurationService configurationService = serviceMap.get("ConfigurationService");
        CredentialsStorageService credentialsStorageService = serviceMap.get("CredentialsStorageService");
        AnalyticsService analyticsService = serviceMap.get("AnalyticsService");

        // The static mock applies only on the current thread, and any unstubbed static method of
        // the activator returns Mockito defaults, such as null.
        MockedStatic<CertificateVerificationActivator> certificateVerificationActivatorMockedStatic = Mockito.mockStatic(CertificateVerificationActivator.class);
        certificateVerificationActivatorMockedStatic.when(CertificateVerificationActivator::getResources).thenReturn(resourceService);
        certificateVerificationActivatorMockedStatic.when(CertificateVerificationActivator::getConfigurationService).thenReturn(configurationService);
        certificateVerificationActivatorMockedStatic.when(CertificateVerificationActivator::getCredService).thenReturn(credentialsStorageService);
        certificateVerificationActivatorMockedStatic.when(CertificateVerificationActivator::getAnalyticsService).thenReturn(analyticsService);

        // The caller must close the returned mock to restore the real static methods.
        return certificateVerificationActivatorMockedStatic;
    }
}
