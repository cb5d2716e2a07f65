package net.java.dalvinix.communicator.service.certificate;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * Gives the TLS contexts and trust managers the program's connections use, and keeps the client
 * certificates and the certificates the user trusts.
 */
public interface CertificateService
{
    List<CertificateConfigEntry> getClientAuthCertificateConfigs();

    void removeClientAuthCertificateConfig(String id);

    void setClientAuthCertificateConfig(CertificateConfigEntry entry);

    List<KeyStoreType> getSupportedKeyStoreTypes();

    SSLContext getSSLContext() throws GeneralSecurityException;

    SSLContext getSSLContext(X509TrustManager trustManager) throws GeneralSecurityException;

    SSLContext getSSLContext(String clientCertConfig, X509TrustManager trustManager)
        throws GeneralSecurityException;

    SSLContext getSSLContext(KeyManager[] keyManagers, X509TrustManager trustManager)
        throws GeneralSecurityException;

    X509TrustManager getTrustManager() throws GeneralSecurityException;

    X509TrustManager getTrustManager(Iterable<String> identitiesToTest)
        throws GeneralSecurityException;

    X509TrustManager getTrustManager(String identityToTest) throws GeneralSecurityException;

    X509TrustManager getTrustManager(String identityToTest,
                                     CertificateMatcher clientVerifier,
                                     CertificateMatcher serverVerifier)
        throws GeneralSecurityException;

    X509TrustManager getTrustManager(Iterable<String> identitiesToTest,
                                     CertificateMatcher clientVerifier,
                                     CertificateMatcher serverVerifier)
        throws GeneralSecurityException;

    void addCertificateToTrust(Certificate cert, String trustFor, int trustMode)
        throws CertificateException;

    void setCustomKeyStore(KeyStore ks) throws GeneralSecurityException;

    /**
     * @return whether the connection to the UI (WISPA) is secured with TLS and
     * client certificates
     */
    boolean useSecureWispa();

    /**
     * @return the key store the WISPA server presents, or null if there is none
     */
    InputStream getWispaKeyStore();

    /**
     * @return the trust store the WISPA server checks client certificates
     * against, or null if there is none
     */
    InputStream getWispaTrustStore();

    /**
     * @return the password of the WISPA key and trust stores
     */
    String getWispaStorePassword();

    /**
     * @return the format of the WISPA key and trust stores, e.g. "PKCS12"
     */
    String getWispaStoreFormat();
}
