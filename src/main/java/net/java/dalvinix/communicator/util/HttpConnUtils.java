package net.java.dalvinix.communicator.util;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.jitsi.service.configuration.ConfigurationService;

import org.apache.http.NameValuePair;

public class HttpConnUtils
{
    private static final Logger logger = Logger.getLogger(HttpConnUtils.class);

    /**
     * Configuration keys read by getHttpProxy.
     */
    public static final String TAG_USE_PROXY = "plugin.generalconfig.USE_HTTP_PROXY";
    public static final String TAG_WITHOUT_PROXY_FOR_LOCAL = "plugin.generalconfig.WITHOUT_HTTP_PROXY_FOR_LOCAL";
    public static final String TAG_PROXY_SERVER = "plugin.generalconfig.HTTP_PROXY_SERVER";
    public static final String TAG_PROXY_PORT = "plugin.generalconfig.HTTP_PROXY_PORT";

    /**
     * Both values are in milliseconds. READ_TIMEOUT is the value the public senders pass as
     * readTimeout.
     */
    private static final int CONN_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    public static enum Method {
        GET,
        POST
    }

    public static enum Scheme {
        HTTP,
        HTTPS
    }

    /**
     * postOptions must be non-null, and charCode names the charset used both for URL-encoding the
     * pairs and for writing the body. A null for either makes a call throw inside sendRequest, and
     * that exception is caught and turned into null.
     */
    public static InputStream sendPostRequest(Scheme scheme, String host, String path,
            List<NameValuePair> postOptions, String charCode)
    {
        return sendRequest(Method.POST, scheme, host, path, postOptions, charCode, READ_TIMEOUT);
    }

    public static InputStream sendGetRequest(Scheme scheme, String host, String path)
    {
        return sendRequest(Method.GET, scheme, host, path, null, null, READ_TIMEOUT);
    }

    private static InputStream sendRequest(Method method, Scheme scheme, String host,
            String path, List<NameValuePair> postOptions, String postCharCode, int readTimeout)
    {
        StringBuilder buf = new StringBuilder(scheme.toString().toLowerCase());
        buf.append("://").append(host).append("/").append(path);
        HttpURLConnection urlConnection = null;
        try {
            Proxy proxy = getHttpProxy(host);
            logger.info("******** PROXY: " + proxy + " ******** ");
            URL url = new URL(buf.toString());
            urlConnection = (HttpURLConnection)url.openConnection(proxy);
            urlConnection.setRequestMethod(method.toString());
            urlConnection.setConnectTimeout(CONN_TIMEOUT);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setDoOutput(true);
            // If getSSLContext returns null, getSocketFactory throws. That exception is caught
            // below, so the request returns null.
            if (urlConnection instanceof HttpsURLConnection) {
                HttpsURLConnection sslConnection = (HttpsURLConnection)urlConnection;
                SSLContext sslContext = getSSLContext();
                SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                sslConnection.setSSLSocketFactory(socketFactory);
            }
            // The form-encoded body is written and the streams are closed before connect() and
            // before the response code is read.
            if (method == Method.POST) {
                urlConnection.setDoInput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, postCharCode));
                writer.write(getQuery(postOptions, postCharCode));
                writer.close();
                os.close();
            }
            urlConnection.connect();
            // Any other status, including other 2xx codes such as 204, disconnects the connection
            // and returns null.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                urlConnection.disconnect();
                return null;
            }
            return urlConnection.getInputStream();
        } catch (Exception ex) {
            logger.error("failed to connect uri[" + buf.toString() + "]: \n" + ex);
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    /**
     * Loads an empty keystore of the platform default type and copies in certificates from the
     * "Windows-MY" and "Windows-ROOT" stores. It then uses that keystore as the only trust source.
     * A store type the platform lacks throws inside its own try, so the loop moves on and the
     * trust store can end up empty. Returns null if the base keystore, the trust manager or the
     * context cannot be set up.
     */
    private static SSLContext getSSLContext()
    {
        String keyStoreType = KeyStore.getDefaultType();
        CertificateFactory cf = null;
        KeyStore keyStore = null;
        try {
            cf = CertificateFactory.getInstance("X.509");
            keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
        } catch (Exception ex) {
            logger.error("initialize CertificateFactory/KeyStore error: " + ex);
            return null;
        }

        // add system-built-in CA
        String[] types = {
                "Windows-MY",
                "Windows-ROOT",
        };
        for (String type : types) {
            try {
                KeyStore defaultCAs = KeyStore.getInstance(type);

                if(defaultCAs != null) {
                    defaultCAs.load(null, null);
                    Enumeration<String> keyAliases = defaultCAs.aliases();
                    while (keyAliases.hasMoreElements()) {
                        String alias = keyAliases.nextElement();
                        Certificate cert = defaultCAs.getCertificate(alias);
                        try {
                            // When an alias appears in both stores, the certificate from the
                            // earlier store, Windows-MY, is kept.
                            if (!keyStore.containsAlias(alias)) {
                                keyStore.setCertificateEntry(alias, cert);
                            }
                        } catch (Exception ex) {
                            logger.error("add default CA("+alias+") failed: " + ex);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("add default CAs failed: " + ex);
            }
        }

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = null;

        try {
            tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
        } catch (Exception e) {
            logger.error("get TrustManager error: " + e);
            return null;
        }

        try {
            KeyManager[] keyManagers = null;
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // selects the default source.
            sslContext.init(keyManagers, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            logger.error("get SSLContext error: " + e);
            return null;
        }
    }

    /**
     * For example, [("a","1 2"),("b","x&y")] with UTF-8 gives "a=1+2&b=x%26y". An empty list gives
     * "".
     */
    private static String getQuery(List<NameValuePair> params, String charCode)
            throws UnsupportedEncodingException
    {
        StringBuilder buf = new StringBuilder();
        for (NameValuePair pair : params) {
            if (buf.length() > 0)
                buf.append("&");
            buf.append(URLEncoder.encode(pair.getName(), charCode));
            buf.append("=");
            buf.append(URLEncoder.encode(pair.getValue(), charCode));
        }
        return buf.toString();
    }

    /**
     * Returns NO_PROXY unless USE_HTTP_PROXY is true. When WITHOUT_HTTP_PROXY_FOR_LOCAL is set, a
     * target that NetworkUtils reports as link-local IPv4 also gets NO_PROXY. Otherwise an HTTP
     * proxy is built from the configured or fallback server and port.
     */
    private static Proxy getHttpProxy(String target)
    {
        Proxy proxy = Proxy.NO_PROXY;
        ConfigurationService configService = UtilActivator.getConfigurationService();
        boolean useProxy = configService.getBoolean(TAG_USE_PROXY, false);
        boolean withoutLocal = configService.getBoolean(TAG_WITHOUT_PROXY_FOR_LOCAL, false);
        if (useProxy)
        {
            if (withoutLocal)
            {
                try {
                    int p = target.indexOf(":");
                    String host;
                    if (p > 0)
                        host = target.substring(0, p);
                    else
                        host = target;
                    InetAddress addr = NetworkUtils.getInetAddress(host);
                    if (NetworkUtils.isLinkLocalIPv4Address(addr))
                        return proxy;
                } catch (Exception ex) {
                    logger.error("check LocalAddr(" + target + ") failed: " + ex);
                }
            }

            String proxyServer = configService.getString(TAG_PROXY_SERVER);
            int proxyPort = configService.getInt(TAG_PROXY_PORT, -1);

            // The ProxyConfig fallback applies only when the server is empty and the port is also
            // unset. With a server set but port -1, there is no fallback, and the port check below
            // then yields NO_PROXY.
            if ((proxyServer == null || proxyServer.isEmpty()) && proxyPort <= 0)
            {
                ProxyConfig proxyCfg = ProxyConfig.getInstance();
                if (proxyCfg != null) {
                    proxyServer = proxyCfg.getHttpProxyServer();
                    proxyPort = proxyCfg.getHttpProxyPort();
                }
            }

            if (proxyServer != null && !proxyServer.isEmpty() && InputCheckUtils.isValidPort(proxyPort))
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort));
        }

        return proxy;
    }
}
