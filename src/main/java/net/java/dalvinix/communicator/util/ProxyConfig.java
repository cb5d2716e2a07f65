/*
 * Reads the current user's Internet Settings on Windows by running `reg query` and parsing its
 * text output, then holds the result in one lazily created instance. The constructor parses once,
 * and every getter returns the cached value, so later registry changes are not seen. Each output
 * line is split into name, registry type and value: ProxyEnable sets the on/off flag, ProxyServer
 * fills the host and port for HTTP, HTTPS, FTP and SOCKS, and ProxyOverride sets the local-bypass
 * flag. On other systems nothing is read, so the proxy stays off, hosts stay null and ports stay
 * -1.
 */
package net.java.dalvinix.communicator.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jitsi.util.OSUtils;

public class ProxyConfig {
    private static final Logger logger = Logger.getLogger(ProxyConfig.class);
    private static final int DEFAULT_PORT = 8080;

    private boolean useProxy = false;
    private boolean withoutLocal = false;
    private String httpProxyServer;
    /**
     * A port of -1 with a null server means no ProxyServer entry covered that protocol.
     */
    private int httpProxyPort = -1;
    private String httpsProxyServer;
    private int httpsProxyPort = -1;
    private String ftpProxyServer;
    private int ftpProxyPort = -1;
    private String socksProxyServer;
    private int socksProxyPort = -1;

    private static ProxyConfig sInstance = null;
    /**
     * The instance is built, and the registry read, on the first call only.
     */
    public static ProxyConfig getInstance(){
        if (sInstance == null) {
            sInstance = new ProxyConfig();
        }
        return sInstance;
    }

    private ProxyConfig() {
        getProxyConfig();
    }

    public boolean isUse() {
        return useProxy;
    }

    public boolean useWithoutForLocal() {
        return withoutLocal;
    }

    /**
     * @return proxy server host, e.g. xxx.xxx.xxx.xxx
     */
    public String getHttpProxyServer() {
        return httpProxyServer;
    }

    public int getHttpProxyPort() {
        return httpProxyPort;
    }

    /**
     * @return proxy server host, e.g. xxx.xxx.xxx.xxx
     */
    public String getHttpsProxyServer() {
        return httpsProxyServer;
    }

    public int getHttpsProxyPort() {
        return httpsProxyPort;
    }

    public String getFtpProxyServer() {
        return ftpProxyServer;
    }

    public int getFtpProxyPort() {
        return ftpProxyPort;
    }

    public String getSocksProxyServer() {
        return socksProxyServer;
    }

    public int getSocksProxyPort() {
        return socksProxyPort;
    }

    /**
     * Get proxy server address and port number.
     */
    private void getProxyConfig() {

        if (OSUtils.IS_WINDOWS) {
            String regKey = "\"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\"";
            String[] command = { "reg", "query",  regKey};
            String[] result = OSUtils.execCmd(command);
            // If the command gives no output, parsing is skipped and all fields keep their
            // defaults.
            if (result[0] == null) {
                return;
            }
            String CRLF = System.getProperty("line.separator");
            String[] lines = result[0].split(CRLF);

            // Group 1 is the value name, trimmed by the lazy match, group 2 is the REG_ type token
            // and group 3 is the rest of the line. For example, "ProxyEnable    REG_DWORD    0x1"
            // gives key "ProxyEnable" and value "0x1". Lines without a REG_ token, such as the key
            // header, do not match and are ignored.
            Pattern p = Pattern.compile("^\\s*(.*?)\\s+(REG_.+?)\\s+(.*)$");
            /*
            <name>          <REG_TYPE>    <value>
            ProxyServer     REG_SZ     xxx.xxx.xxx.xxx:8080
            ProxyEnable     REG_DWORD      0x1
            ProxyOverride   REG_SZ   <local> ...
            ...
            */
            for (String line : lines) {
                Matcher m = p.matcher(line);
                if (m.matches()) {
                    String key = m.group(1);
                    if (key.equals("ProxyEnable")) {
                        // 1=use proxy
                        try {
                            // Integer.decode accepts the 0x prefix that reg prints for DWORD
                            // values, so "0x1" gives 1 (proxy on) and "0x0" gives 0 (off). A value
                            // that fails to parse turns the proxy off.
                            int val = Integer.decode(m.group(3));
                            useProxy = (val > 0);
                        } catch (Exception ex) {
                            logger.error("Exception: "+ex);
                            useProxy = false;
                        }
                    } else if (key.equals("ProxyServer")) {
                        // xxx.xxx.xxx.xxx:8080
                        // {protocol}={server}:{port}[;{protocol}={server}:{port}]...
                        String [] servers = m.group(3).split(";");

                        for (String server: servers) {
                            // protocol=server:port
                            Pattern p2 = Pattern.compile("^((http|https|ftp|socks)=)?(.*?):(\\d+)$");
                            Matcher m2 = p2.matcher(server);
                            if (m2.matches()) {
                                String protocol = m2.group(2);    // http/https/ftp/socks
                                String proxyServer = m2.group(3); // xxx.xxx.xxx.xxx
                                int proxyPort = DEFAULT_PORT;
                                try {
                                    // The regex already guarantees digits, so this fails only on a
                                    // number too large for an int, which leaves 8080.
                                    proxyPort = Integer.parseInt(m2.group(4));
                                } catch (Exception e) {}

                                // An unprefixed entry overwrites all four protocols. Entries are
                                // applied in order, so a prefixed entry placed before an
                                // unprefixed one is replaced by it.
                                if (protocol == null || protocol.isEmpty()){
                                    // for all
                                    socksProxyServer = proxyServer;
                                    ftpProxyServer = proxyServer;
                                    httpsProxyServer = proxyServer;
                                    httpProxyServer = proxyServer;

                                    socksProxyPort = proxyPort;
                                    ftpProxyPort = proxyPort;
                                    httpsProxyPort = proxyPort;
                                    httpProxyPort = proxyPort;
                                } else if (protocol.equals("http")) {
                                    httpProxyServer = proxyServer;
                                    httpProxyPort = proxyPort;
                                } else if (protocol.equals("https")) {
                                    httpsProxyServer = proxyServer;
                                    httpsProxyPort = proxyPort;
                                } else if (protocol.equals("ftp")) {
                                    ftpProxyServer = proxyServer;
                                    ftpProxyPort = proxyPort;
                                } else if (protocol.equals("socks")) {
                                    socksProxyServer = proxyServer;
                                    socksProxyPort = proxyPort;
                                }
                            }
                        }
                    } else if (key.equals("ProxyOverride")) {
                        // "<local>" means the proxy is bypassed for local addresses
                        logger.error("ProxyOveride: "+m.group(3));
                        // The flag is only ever set to true, never cleared.
                        if (m.group(3) != null && m.group(3).contains("<local>")) {
                            withoutLocal = true;
                        }
                    }
                }
            }

        }
        // TODO get proxy on Linux
    }

    @Override
    public String toString () {
        // The result lists each protocol's server and port, showing null and -1 for protocols that
        // no entry set.
        StringBuilder buf = new StringBuilder(getClass().getCanonicalName());
        buf.append("[enable:").append(isUse())
            .append("(withoutLocal:").append(withoutLocal).append(")")
            .append("\n [HTTP]server=").append(httpProxyServer).append(" : ").append(httpProxyPort)
            .append("\n [HTTPS]server=").append(httpsProxyServer).append(" : ").append(httpsProxyPort)
            .append("\n [FTP]server=").append(ftpProxyServer).append(" : ").append(ftpProxyPort)
            .append("\n [SOCKS]server=").append(socksProxyServer).append(" : ").append(socksProxyPort);
        return buf.toString();
    }
}
