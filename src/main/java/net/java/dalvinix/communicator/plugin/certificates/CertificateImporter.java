/*
 * Loads a key store shipped as a settings resource and hands it to the certificate service as its
 * custom key store, all inside the constructor. Both services come from the activator's static
 * getters, so it must be built only after the activator has stored its bundle context. Failures
 * are logged, not thrown, and once the stream is opened it is closed on every path.
 */
package net.java.dalvinix.communicator.plugin.certificates;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Enumeration;

import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Load certificates from specified key store to custom trust chain used by the
 * CertificateService.
 *
 */
public class CertificateImporter
{
    private static final Logger logger = Logger
            .getLogger(CertificateImporter.class);

    /**
     * Constructor. Does all the work, namely importing certificates.
     */
    public CertificateImporter()
    {
        ResourceManagementService resources = CertificateActivator
                .getResources();
        InputStream inputStream = resources
                .getSettingsInputStream("plugin.certificate.KEY_STORE_FILE");
        // Returns before the certificate service is fetched, so no custom key store is set.
        if (inputStream == null)
        {
            logger.error("Failed to open certificates resource file");
            return;
        }

        CertificateService certificateService = CertificateActivator
                .getCertificateService();
        // This fixed passphrase is what load uses to check the integrity of the key store data.
        char[] passphrase = "123456".toCharArray();

        try
        {
            // The type comes from the platform's configured default, so the resource must be in
            // that format.
            KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
            ts.load(inputStream, passphrase);
            // The store is handed over before the aliases are read; the loop after it only logs
            // them.
            certificateService.setCustomKeyStore(ts);
            for (Enumeration<String> aliases = ts.aliases(); aliases
                    .hasMoreElements();)
            {
                String aliasName = aliases.nextElement().toString();
                logger.info("Loaded certificate for alias: " + aliasName);
            }
        }
        catch (GeneralSecurityException e1)
        {
            // Covers failures from getInstance and load, such as an unknown type or unreadable
            // certificates.
            logger.error("Failed to create custom trust store");
        }
        catch (Exception e2)
        {
            // An IOException from load, for example from bad data or a wrong password, lands here.
            logger.error("Failed to read key store resource " + e2);
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e3)
            {
                logger.error("Failed to close key store resource " + e3);
            }
        }
    }
}
