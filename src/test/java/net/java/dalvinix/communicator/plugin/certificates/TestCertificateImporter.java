/*
 * Checks that constructing a CertificateImporter changes what the certificate service trusts. A
 * PEM certificate from the stubs folder is refused by the localhost trust manager before the
 * import, accepted after it, and still refused for another host name. The activators' static
 * getters are mocked only inside a try-with-resources block, so the importer and the service see
 * the test's objects only while those mocks are open.
 */
package net.java.dalvinix.communicator.plugin.certificates;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import net.java.dalvinix.communicator.impl.certificate.CertificateServiceImpl;
import net.java.dalvinix.communicator.impl.certificate.CertificateVerificationActivator;

import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.MockedStatic;

/**
 * The branded key store named by the settings is loaded into the certificate
 * service, whose trust managers then trust the stand-in servers' certificate.
 */
public class TestCertificateImporter
{
    @Test
    public void testBrandedKeyStoreTrusted() throws Exception
    {
        CertificateServiceImpl certificateService = new CertificateServiceImpl();
        ConfigurationService config = mock(ConfigurationService.class);
        // Every setting read through global() returns Mockito's defaults: null, false or 0.
        when(config.global()).thenReturn(mock(ScopedConfigurationService.class));

        X509Certificate cert;
        // The path is relative to the working directory.
        try (InputStream in = new FileInputStream("stubs/certs/localhost.pem"))
        {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(in);
        }
        X509Certificate[] chain = new X509Certificate[] {cert};

        // Each MockedStatic is closed when the block ends, which restores the real static methods.
        // All steps that use the activators therefore sit inside this block.
        try (MockedStatic<CertificateActivator> activator =
                 mockStatic(CertificateActivator.class);
             MockedStatic<CertificateVerificationActivator> verification =
                 mockStatic(CertificateVerificationActivator.class))
        {
            activator.when(CertificateActivator::getResources)
                .thenReturn(new ResourceManagementServiceImpl());
            activator.when(CertificateActivator::getCertificateService)
                .thenReturn(certificateService);
            verification.when(CertificateVerificationActivator::getConfigurationService)
                .thenReturn(config);

            X509TrustManager before = certificateService.getTrustManager("localhost");
            try
            {
                // This call must throw; reaching Assert.fail means the certificate was already
                // trusted before the import.
                before.checkServerTrusted(chain, "RSA");
                Assert.fail("Trusted before the key store was loaded");
            }
            catch (CertificateException expected)
            {
            }

            // The constructor alone performs the import; the object itself is not kept.
            new CertificateImporter();

            certificateService.getTrustManager("localhost").checkServerTrusted(chain, "RSA");
            Assert.assertNotNull(certificateService.getSSLContext());
            try
            {
                // The same chain must still fail for a different host name, so the new trust has
                // to apply to localhost only.
                certificateService.getTrustManager("other.example")
                    .checkServerTrusted(chain, "RSA");
                Assert.fail("Certificate accepted for another host");
            }
            catch (CertificateException expected)
            {
            }
        }
    }
}
