package net.java.dalvinix.communicator.service.certificate;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Checks that a certificate belongs to one of the identities a connection expects.
 */
public interface CertificateMatcher
{
    /**
     * @param identitiesToTest the identities expected
     * @param cert the certificate
     * @throws CertificateException if the certificate matches none of them
     */
    void verify(Iterable<String> identitiesToTest, X509Certificate cert)
        throws CertificateException;
}
