/*
 * Builds TLS contexts and X.509 trust managers that accept a peer's chain when the platform's
 * default trust store accepts it, else when the branded key store's manager does, else when the
 * user has trusted the leaf certificate's SHA-256 fingerprint for the first expected identity, for
 * this session or in a global property. Once the chain passes, an optional matcher checks the leaf
 * against the expected identities; getTrustManager(identities) plugs in HostMatcher, which
 * compares host names and IP addresses with the certificate's subject alternative names or common
 * name. Trust added through addCertificateToTrust is read by the same managers on their next
 * check. The branded store set by setCustomKeyStore is also read on each check, so managers
 * already handed out pick it up. Client certificate configurations and the paths, password and
 * format of the WISPA stores come from global configuration.
 */
package net.java.dalvinix.communicator.impl.certificate;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.java.dalvinix.communicator.service.certificate.CertificateConfigEntry;
import net.java.dalvinix.communicator.service.certificate.CertificateMatcher;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.certificate.KeyStoreType;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.commons.codec.binary.Hex;
import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * The certificate service: TLS contexts whose trust managers accept a server
 * certificate chain that the system trust store, the branded key store (see
 * {@link #setCustomKeyStore(KeyStore)}) or the user's own trust decisions
 * vouch for, and that belongs to the identities the caller expects.
 */
public class CertificateServiceImpl
    implements CertificateService
{
    private static final Logger sLog =
        Logger.getLogger(CertificateServiceImpl.class);

    private static final String PREFIX =
        "net.java.dalvinix.communicator.impl.certificate.";

    /**
     * Prefix of the global properties that hold the certificates the user
     * trusts always: prefix + SHA-256 fingerprint = what it is trusted for.
     */
    private static final String PNAME_TRUSTED = PREFIX + "trusted.";

    /**
     * Prefix of the global properties naming the client certificate
     * configurations.
     */
    private static final String PNAME_CLIENT_AUTH = PREFIX + "clientauth";

    /**
     * Global properties that point at the key and trust stores of the secure
     * UI connection, their password and format.
     */
    private static final String PNAME_WISPA_KEY_STORE = PREFIX + "WISPA_KEY_STORE";
    private static final String PNAME_WISPA_TRUST_STORE = PREFIX + "WISPA_TRUST_STORE";
    private static final String PNAME_WISPA_STORE_PASSWORD = PREFIX + "WISPA_STORE_PASSWORD";
    private static final String PNAME_WISPA_STORE_FORMAT = PREFIX + "WISPA_STORE_FORMAT";

    /**
     * A trust mode of this value trusts a certificate for this session only;
     * any other value also stores the trust.
     */
    private static final int TRUST_THIS_SESSION_ONLY = 0;

    /**
     * Certificates trusted for this session: "trustFor|fingerprint".
     */
    private final Set<String> mSessionTrust =
        Collections.synchronizedSet(new HashSet<>());

    /**
     * The trust manager of the branded key store, null until one is set.
     */
    private volatile X509TrustManager mCustomTrustManager;

    private ScopedConfigurationService global()
    {
        // The configuration service is fetched through the activator on every call, so the
        // activator must have started before any property-backed method runs.
        return CertificateVerificationActivator.getConfigurationService().global();
    }

    @Override
    public List<CertificateConfigEntry> getClientAuthCertificateConfigs()
    {
        List<CertificateConfigEntry> entries = new ArrayList<>();
        // Each matching property's value is turned into one configuration entry, in the order the
        // configuration returns the names.
        for (String name : global().getPropertyNamesByPrefix(PNAME_CLIENT_AUTH, true))
        {
            entries.add(new CertificateConfigEntry(global().getString(name)));
        }
        return entries;
    }

    @Override
    public void removeClientAuthCertificateConfig(String id)
    {
        // Property names are the prefix, a dot and the entry id, matching what
        // setClientAuthCertificateConfig writes.
        global().removeProperty(PNAME_CLIENT_AUTH + "." + id);
    }

    @Override
    public void setClientAuthCertificateConfig(CertificateConfigEntry entry)
    {
        // The value written is the id itself, so reading the entries back builds each one from its
        // id.
        global().setProperty(PNAME_CLIENT_AUTH + "." + entry.getId(), entry.getId());
    }

    /**
     * No key store types carry client certificates here.
     */
    @Override
    public List<KeyStoreType> getSupportedKeyStoreTypes()
    {
        // A new empty list each call, so callers may change it freely.
        return new ArrayList<>();
    }

    @Override
    public SSLContext getSSLContext() throws GeneralSecurityException
    {
        // No identities and no matchers, so only the chain check runs.
        return getSSLContext(getTrustManager());
    }

    @Override
    public SSLContext getSSLContext(X509TrustManager trustManager)
        throws GeneralSecurityException
    {
        // Null key managers make SSLContext.init fall back to the installed providers' default key
        // manager factory.
        return getSSLContext((KeyManager[]) null, trustManager);
    }

    /**
     * The client certificate configurations hold no key material, so the
     * context presents no client certificate.
     */
    @Override
    public SSLContext getSSLContext(String clientCertConfig,
                                    X509TrustManager trustManager)
        throws GeneralSecurityException
    {
        sLog.debug("TLS context for client certificate config " + clientCertConfig);
        // The configuration name is only logged; the context is the same as with no configuration.
        return getSSLContext((KeyManager[]) null, trustManager);
    }

    @Override
    public SSLContext getSSLContext(KeyManager[] keyManagers,
                                    X509TrustManager trustManager)
        throws GeneralSecurityException
    {
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider use its default source of randomness.
        context.init(keyManagers, new TrustManager[] {trustManager}, null);
        return context;
    }

    @Override
    public X509TrustManager getTrustManager() throws GeneralSecurityException
    {
        // With no identities the user-trust lookup uses a null trustFor, which matches trust
        // stored for a null trustFor, since both sides render it as "null".
        return getTrustManager((Iterable<String>) null, null, null);
    }

    @Override
    public X509TrustManager getTrustManager(Iterable<String> identitiesToTest)
        throws GeneralSecurityException
    {
        // HostMatcher only checks server chains; client chains get no identity check here.
        return getTrustManager(identitiesToTest, null, new HostMatcher());
    }

    @Override
    public X509TrustManager getTrustManager(String identityToTest)
        throws GeneralSecurityException
    {
        // A null identity still gives a one-element list, so HostMatcher runs, skips it and throws
        // because nothing matched.
        return getTrustManager(Collections.singletonList(identityToTest));
    }

    @Override
    public X509TrustManager getTrustManager(String identityToTest,
                                            CertificateMatcher clientVerifier,
                                            CertificateMatcher serverVerifier)
        throws GeneralSecurityException
    {
        // Either matcher may be null to skip that direction's identity check.
        return getTrustManager(Collections.singletonList(identityToTest),
                               clientVerifier, serverVerifier);
    }

    @Override
    public X509TrustManager getTrustManager(
        final Iterable<String> identitiesToTest,
        final CertificateMatcher clientVerifier,
        final CertificateMatcher serverVerifier)
        throws GeneralSecurityException
    {
        // Built once per returned manager from the platform's default trust store.
        final X509TrustManager system = systemTrustManager(null);

        return new X509TrustManager()
        {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
            {
                // The chain is vouched for before names are compared, so an untrusted chain fails
                // even if its names match; the matcher looks only at the leaf, chain[0].
                checkChain(chain, authType, false);
                if (clientVerifier != null && identitiesToTest != null)
                {
                    clientVerifier.verify(identitiesToTest, chain[0]);
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
            {
                checkChain(chain, authType, true);
                if (serverVerifier != null && identitiesToTest != null)
                {
                    serverVerifier.verify(identitiesToTest, chain[0]);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers()
            {
                // Only the system store's issuers are advertised, not the branded store's or
                // user-trusted certificates.
                return system.getAcceptedIssuers();
            }

            /**
             * Accepts the chain if the system trust store, the branded key
             * store or the user's trust vouches for it.
             */
            private void checkChain(X509Certificate[] chain,
                                    String authType,
                                    boolean server)
                throws CertificateException
            {
                CertificateException failure;
                try
                {
                    check(system, chain, authType, server);
                    return;
                }
                catch (CertificateException e)
                {
                    // The system store's failure is kept as the exception to throw if no other
                    // source vouches for the chain.
                    failure = e;
                }

                // The volatile field is read once, so a concurrent setCustomKeyStore cannot swap
                // managers during this check.
                X509TrustManager custom = mCustomTrustManager;
                if (custom != null)
                {
                    try
                    {
                        check(custom, chain, authType, server);
                        return;
                    }
                    catch (CertificateException e)
                    {
                        // A branded failure is only logged; the exception thrown at the end stays
                        // the system one.
                        sLog.debug("Branded key store does not vouch for the chain");
                    }
                }

                // Only the first identity keys the user's trust: for identities sip.example.org
                // and sip2.example.org, trust stored for sip2.example.org alone is not found.
                String trustFor =
                    (identitiesToTest == null || !identitiesToTest.iterator().hasNext()) ?
                    null : identitiesToTest.iterator().next();
                // User trust is looked up for the leaf certificate only.
                if (isTrustedByUser(chain[0], trustFor))
                {
                    return;
                }

                sLog.warn("Certificate not trusted: " +
                          chain[0].getSubjectX500Principal());
                throw failure;
            }
        };
    }

    private static void check(X509TrustManager manager,
                              X509Certificate[] chain,
                              String authType,
                              boolean server)
        throws CertificateException
    {
        // The same helper serves both directions, so the system and branded stores apply the same
        // order of checks to clients and servers.
        if (server)
        {
            manager.checkServerTrusted(chain, authType);
        }
        else
        {
            manager.checkClientTrusted(chain, authType);
        }
    }

    /**
     * @param keyStore the trusted certificates, or null for the system's
     * @return the X.509 trust manager of the key store
     */
    private static X509TrustManager systemTrustManager(KeyStore keyStore)
        throws GeneralSecurityException
    {
        TrustManagerFactory factory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store initialises the factory from the platform's default trust store.
        factory.init(keyStore);
        for (TrustManager manager : factory.getTrustManagers())
        {
            if (manager instanceof X509TrustManager)
            {
                // The first X.509 manager the factory returns is used; a factory with none makes
                // this throw.
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("No X.509 trust manager");
    }

    private boolean isTrustedByUser(X509Certificate cert, String trustFor)
        throws CertificateException
    {
        String fingerprint = fingerprint(cert);
        // Session trust keys are the trustFor value, a bar and the hex fingerprint, as
        // addCertificateToTrust builds them.
        if (mSessionTrust.contains(trustFor + "|" + fingerprint))
        {
            return true;
        }

        String stored = global().getString(PNAME_TRUSTED + fingerprint);
        if (stored == null)
        {
            return false;
        }
        // The stored value is a comma-separated list of trustFor values; only an exact match
        // counts, so sip.example.org does not match SIP.example.org.
        for (String entry : stored.split(","))
        {
            if (entry.equals(String.valueOf(trustFor)))
            {
                return true;
            }
        }
        return false;
    }

    private static String fingerprint(Certificate cert)
        throws CertificateException
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 over the DER encoding gives 32 bytes, written as 64 lowercase hex
            // characters, which form the property name suffix.
            return Hex.encodeHexString(digest.digest(cert.getEncoded()));
        }
        catch (GeneralSecurityException e)
        {
            // Digest and encoding failures surface as a CertificateException, so the caller's
            // check fails.
            throw new CertificateException(e);
        }
    }

    @Override
    public void addCertificateToTrust(Certificate cert,
                                      String trustFor,
                                      int trustMode)
        throws CertificateException
    {
        String fingerprint = fingerprint(cert);
        sLog.info("Trusting certificate " + fingerprint + " for " + trustFor);
        // Session trust is added for every mode, so the certificate is accepted at once, even when
        // it is also stored.
        mSessionTrust.add(trustFor + "|" + fingerprint);
        if (trustMode != TRUST_THIS_SESSION_ONLY)
        {
            String stored = global().getString(PNAME_TRUSTED + fingerprint);
            // Each new trustFor is appended to the stored list after a comma.
            String value = (stored == null) ? trustFor : stored + "," + trustFor;
            global().setProperty(PNAME_TRUSTED + fingerprint, value);
        }
    }

    @Override
    public void setCustomKeyStore(KeyStore ks) throws GeneralSecurityException
    {
        // Replaces any earlier branded store; a store that does not yield an X.509 manager throws
        // here and leaves the earlier one in place.
        mCustomTrustManager = systemTrustManager(ks);
        sLog.info("Branded key store set, " + ks.size() + " entries");
    }

    @Override
    public boolean useSecureWispa()
    {
        // Secure WISPA needs both store paths; the password and format have defaults.
        return global().getString(PNAME_WISPA_KEY_STORE) != null &&
               global().getString(PNAME_WISPA_TRUST_STORE) != null;
    }

    @Override
    public InputStream getWispaKeyStore()
    {
        // Null when the path is unset or the file is missing; a returned stream belongs to the
        // caller, who must close it.
        return open(global().getString(PNAME_WISPA_KEY_STORE));
    }

    @Override
    public InputStream getWispaTrustStore()
    {
        return open(global().getString(PNAME_WISPA_TRUST_STORE));
    }

    @Override
    public String getWispaStorePassword()
    {
        return global().getString(PNAME_WISPA_STORE_PASSWORD, "");
    }

    @Override
    public String getWispaStoreFormat()
    {
        // PKCS12 is assumed when no format is configured.
        return global().getString(PNAME_WISPA_STORE_FORMAT, "PKCS12");
    }

    private static InputStream open(String path)
    {
        if (path == null)
        {
            return null;
        }
        try
        {
            return new FileInputStream(path);
        }
        catch (FileNotFoundException e)
        {
            sLog.error("WISPA store not found: " + path);
            // A missing file gives the same null as an unset path, so callers handle both alike.
            return null;
        }
    }

    /**
     * Checks that a certificate names one of the expected host names or IP
     * addresses, in its subject alternative names or else its common name.
     */
    static class HostMatcher
        implements CertificateMatcher
    {
        /**
         * Passes as soon as any expected identity matches any certificate name, both lowercased;
         * an identity with a colon is taken as an IPv6 literal and put in the same form as the
         * certificate's IP entries, so ::1 matches 0:0:0:0:0:0:0:1.
         */
        @Override
        public void verify(Iterable<String> identitiesToTest, X509Certificate cert)
            throws CertificateException
        {
            List<String> names = namesOf(cert);
            for (String identity : identitiesToTest)
            {
                if (identity == null)
                {
                    // Null identities are skipped; when every identity is null the method ends by
                    // throwing.
                    continue;
                }
                String wanted = identity.toLowerCase(Locale.ROOT);
                if (wanted.indexOf(':') >= 0)
                {
                    wanted = normalise(wanted, 7);
                }
                for (String name : names)
                {
                    if (matches(name.toLowerCase(Locale.ROOT), wanted))
                    {
                        return;
                    }
                }
            }
            throw new CertificateException(
                "Certificate names " + names + " do not match " + identitiesToTest);
        }

        private static boolean matches(String name, String wanted)
        {
            if (name.startsWith("*."))
            {
                // A wildcard covers exactly one leading label: *.example.com matches
                // sip.example.com, but not a.b.example.com (suffix .b.example.com) or example.com
                // (suffix .com); dot > 0 also rejects a name starting with a dot.
                int dot = wanted.indexOf('.');
                return dot > 0 && wanted.substring(dot).equals(name.substring(1));
            }
            return name.equals(wanted);
        }

        private static List<String> namesOf(X509Certificate cert)
            throws CertificateParsingException
        {
            List<String> names = new ArrayList<>();
            // Each alternative name is a list of an Integer type and a value; the result is null
            // when the certificate has none.
            Collection<List<?>> alternatives = cert.getSubjectAlternativeNames();
            if (alternatives != null)
            {
                for (List<?> alternative : alternatives)
                {
                    // Type 2 is a DNS name, 7 an IP address.
                    int type = (Integer) alternative.get(0);
                    if (type == 2 || type == 7)
                    {
                        // IP entries are normalised so that different textual forms of one address
                        // compare equal.
                        names.add(normalise(alternative.get(1).toString(), type));
                    }
                }
            }
            // The common name is used only when no DNS or IP alternative name was found, and every
            // CN in the subject is collected.
            if (names.isEmpty())
            {
                try
                {
                    LdapName subject =
                        new LdapName(cert.getSubjectX500Principal().getName());
                    for (Rdn rdn : subject.getRdns())
                    {
                        if ("CN".equalsIgnoreCase(rdn.getType()))
                        {
                            names.add(rdn.getValue().toString());
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure reading the subject becomes a CertificateParsingException, which
                    // is a CertificateException, so verification fails.
                    throw new CertificateParsingException(e);
                }
            }
            return names;
        }

        private static String normalise(String name, int type)
        {
            // Only IP entries are normalised; DNS names are returned as they are.
            if (type != 7)
            {
                return name;
            }
            try
            {
                return InetAddress.getByName(name).getHostAddress();
            }
            catch (Exception e)
            {
                // Text that InetAddress cannot parse is kept unchanged and then compared as a
                // plain string.
                return name;
            }
        }
    }
}
