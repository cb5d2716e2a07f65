/*
 * Implements the certificate service with in-memory placeholder behaviour. Client-auth certificate
 * configurations live in a plain list that lasts only as long as this object. Every SSL context
 * request ignores its arguments and returns the platform default context. Trust manager and WISPA
 * store lookups return null, the trust and key store setters do nothing, and no key store types
 * are reported, so callers receive only null, empty or default results.
 */
package net.java.dalvinix.communicator.service.certificate;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * A dummy implementation of certificate service.
 */
public class DummyCertificateService
    implements CertificateService
{
    /**
     * Shared by the three client-auth config methods without synchronization; entries keep
     * insertion order, and duplicates are allowed because setting only appends.
     */
    List<CertificateConfigEntry> entries =
            new ArrayList<CertificateConfigEntry>();

    @Override
    public List<CertificateConfigEntry> getClientAuthCertificateConfigs()
    {
        // Returns a copy, so a caller changing the returned list leaves the stored entries
        // untouched; an empty store yields an empty list.
        return new ArrayList<>(entries);
    }

    @Override
    public void removeClientAuthCertificateConfig(String id)
    {
        // Drops every entry whose id equals the given one, not just the first; an id that matches
        // nothing leaves the list unchanged.
        entries.removeIf(entry -> entry.getId().equals(id));
    }

    @Override
    public void setClientAuthCertificateConfig(CertificateConfigEntry entry)
    {
        // Appends without checking for an existing id, so setting "a" twice stores two entries,
        // and a later removal of "a" drops both.
        entries.add(entry);
    }

    @Override
    public List<KeyStoreType> getSupportedKeyStoreTypes()
    {
        // A fresh empty list on each call, so callers may modify it freely.
        return new ArrayList<>();
    }

    @Override
    public SSLContext getSSLContext() throws GeneralSecurityException
    {
        // SSLContext.getDefault() gives the JVM's default context; the overloads below return the
        // same, disregarding any supplied trust manager, key managers or client certificate
        // config.
        return SSLContext.getDefault();
    }

    @Override
    public SSLContext getSSLContext(X509TrustManager trustManager)
        throws GeneralSecurityException
    {
        return SSLContext.getDefault();
    }

    @Override
    public SSLContext getSSLContext(String clientCertConfig,
                                    X509TrustManager trustManager)
        throws GeneralSecurityException
    {
        return SSLContext.getDefault();
    }

    @Override
    public SSLContext getSSLContext(KeyManager[] keyManagers,
                                    X509TrustManager trustManager)
        throws GeneralSecurityException
    {
        return SSLContext.getDefault();
    }

    @Override
    public X509TrustManager getTrustManager()
        throws GeneralSecurityException
    {
        // Null rather than a trust manager; each overload below also ignores its identities and
        // matchers and returns null.
        return null;
    }

    @Override
    public X509TrustManager getTrustManager(Iterable<String> identitiesToTest)
        throws GeneralSecurityException
    {
        return null;
    }

    @Override
    public X509TrustManager getTrustManager(String identityToTest)
        throws GeneralSecurityException
    {
        return null;
    }

    @Override
    public X509TrustManager getTrustManager(String identityToTest,
                                            CertificateMatcher clientVerifier,
                                            CertificateMatcher serverVerifier)
        throws GeneralSecurityException
    {
        return null;
    }

    @Override
    public X509TrustManager getTrustManager(Iterable<String> identitiesToTest,
                                            CertificateMatcher clientVerifier,
                                            CertificateMatcher serverVerifier)
        throws GeneralSecurityException
    {
        return null;
    }

    /**
     * The certificate is not recorded anywhere.
     */
    @Override
    public void addCertificateToTrust(Certificate cert, String trustFor,
                                      int trustMode)
            throws CertificateException
    {

    }

    /**
     * The given key store is not kept, so it has no effect on the contexts returned above.
     */
    @Override
    public void setCustomKeyStore(KeyStore ks)
            throws GeneralSecurityException
    {

    }

    /**
     * The WISPA connection is never secured.
     */
    @Override
    public boolean useSecureWispa()
    {
        return false;
    }

    /**
     * Like the password and format accessors below, this returns null.
     */
    @Override
    public InputStream getWispaKeyStore()
    {
        return null;
    }

    @Override
    public InputStream getWispaTrustStore()
    {
        return null;
    }

    @Override
    public String getWispaStorePassword()
    {
        return null;
    }

    @Override
    public String getWispaStoreFormat()
    {
        return null;
    }
}
