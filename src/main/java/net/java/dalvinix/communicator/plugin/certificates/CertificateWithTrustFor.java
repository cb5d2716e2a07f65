package net.java.dalvinix.communicator.plugin.certificates;

import java.security.cert.Certificate;

/**
 * Data structure that associates a certificate with methods for which
 * we want to trust it.
 */
public class CertificateWithTrustFor
{
    /** The certificate we want to trust */
    Certificate cert;
    
    /** What type of trust */
    String trustFor;
    
    /**
     * c'tor
     * @param cert the Certificate we want to trust.
     * @param trustFor the type of trust.
     */
    public CertificateWithTrustFor(
        Certificate cert, String trustFor)
    {
        // Both values are stored as given, with no null checks. The fields are package-private and
        // are read directly within this package.
        this.cert = cert;
        this.trustFor = trustFor;
    }

    
}
