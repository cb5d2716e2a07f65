/*
 * Runs a WebSocket server on the loopback address that keeps at most one application connection
 * and passes that connection's text messages to WebSocketApiConnector. Each message carries a flag
 * saying whether configInit has been seen. The active connection and its initiated flag are shared
 * between the server's callbacks, the init timer and callers of sendMessage and
 * initiateConnection, so every read and write of them happens under mConnectionLock. Opening a
 * connection schedules a timer check that closes it if initiateConnection has not been called by
 * then. The constructor sets up the port and the optional TLS, start begins listening, and stop
 * ends both the timer and the server.
 */
package net.java.dalvinix.communicator.plugin.websocketserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.jitsi.service.configuration.ConfigurationService;

/**
 * The local WebSocket server of the WebSocket (CRM) API. It listens on the loopback address and
 * serves one connection at a time: a second application is turned away while one is connected.
 * A connection must open with a configInit request within {@link #CONFIG_INIT_TIMEOUT_MS}, else it
 * is told so and closed. With a key store configured it serves WSS, else plain WS.
 */
class LocalWebSocketServer
{
    private static final Logger sLog = Logger.getLogger(LocalWebSocketServer.class);

    /**
     * Global settings: the port, and the key store (PKCS12 file) and its password for WSS
     */
    private static final String PROPERTY_PORT =
        "net.java.dalvinix.communicator.plugin.websocketserver.PORT";
    private static final String PROPERTY_KEY_STORE =
        "net.java.dalvinix.communicator.plugin.websocketserver.KEY_STORE";
    private static final String PROPERTY_KEY_STORE_PASSWORD =
        "net.java.dalvinix.communicator.plugin.websocketserver.KEY_STORE_PASSWORD";

    /**
     * Used when the global config has no PROPERTY_PORT value.
     */
    private static final int DEFAULT_PORT = 9099;

    /**
     * How long a new connection has to send its configInit request
     */
    private static final long CONFIG_INIT_TIMEOUT_MS = 10000;

    /**
     * Receives each message and is told when the connection closes or misses its configInit
     * deadline.
     */
    private final WebSocketApiConnector mConnector = WebSocketApiConnector.getInstance();

    private final WebSocketServer mServer;

    /**
     * Guards both fields below. It is held only briefly, and the connector is always called after
     * the lock is released.
     */
    private final Object mConnectionLock = new Object();

    /**
     * The one active connection, or null
     */
    private WebSocket mActiveConnection;

    /**
     * Whether the active connection has been initiated by a configInit request
     */
    private boolean mConnectionInitiated;

    /**
     * Daemon timer, so it never keeps the JVM alive. A single thread runs every pending init check
     * in turn.
     */
    private final Timer mInitTimer = new Timer("WebSocketConfigInitTimer", true);

    LocalWebSocketServer()
        throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException,
               UnrecoverableKeyException, KeyManagementException
    {
        ConfigurationService cfg = UtilActivator.getConfigurationService();
        int port = cfg.global().getInt(PROPERTY_PORT, DEFAULT_PORT);

        mServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", port))
        {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake)
            {
                handleOpen(conn);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote)
            {
                handleClose(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message)
            {
                handleMessage(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex)
            {
                sLog.error("WebSocket server error", ex);
            }

            @Override
            public void onStart()
            {
                sLog.info("WebSocket server listening on port " + getPort());
            }
        };
        // Lets the port be bound again right after a restart, while the old socket may still be in
        // TIME_WAIT.
        mServer.setReuseAddr(true);

        String keyStorePath = cfg.global().getString(PROPERTY_KEY_STORE);
        // An absent or empty key store path leaves the server on plain WS.
        if (keyStorePath != null && !keyStorePath.isEmpty())
        {
            // A missing password becomes an empty array. The same password unlocks both the PKCS12
            // file and its keys.
            char[] password = cfg.global().getString(PROPERTY_KEY_STORE_PASSWORD, "").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // A missing file or a wrong password makes the constructor throw, so the server is
            // never built.
            try (InputStream in = new FileInputStream(keyStorePath))
            {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source select the JSSE defaults.
            sslContext.init(kmf.getKeyManagers(), null, null);
            mServer.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
            sLog.info("WebSocket server uses TLS");
        }
    }

    void start()
    {
        mServer.start();
    }

    void stop() throws InterruptedException
    {
        // The timer is cancelled first, so no pending init check fires during shutdown. A
        // cancelled Timer cannot take new tasks, so this object cannot be started again after
        // stop.
        mInitTimer.cancel();
        // Waits up to 1000 ms for connections to close.
        mServer.stop(1000);
    }

    /**
     * @return whether an application is connected
     */
    boolean connectionsAvailable()
    {
        synchronized (mConnectionLock)
        {
            // A connection that is closing, but whose onClose has not yet run, already counts as
            // unavailable here.
            return mActiveConnection != null && mActiveConnection.isOpen();
        }
    }

    /**
     * Marks the active connection as initiated by its configInit request.
     */
    void initiateConnection()
    {
        synchronized (mConnectionLock)
        {
            // Marks whichever connection is active at the time of the call.
            mConnectionInitiated = true;
        }
    }

    /**
     * Sends a message to the connected application, if one is connected.
     */
    void sendMessage(String message)
    {
        synchronized (mConnectionLock)
        {
            if (mActiveConnection != null && mActiveConnection.isOpen())
            {
                // Sending under the lock keeps the connection from being swapped or cleared
                // mid-send.
                mActiveConnection.send(message);
            }
            else
            {
                sLog.debug("No connection to send the message on");
            }
        }
    }

    private void handleOpen(final WebSocket conn)
    {
        synchronized (mConnectionLock)
        {
            // A leftover reference to a closed connection does not block a new one; it is simply
            // replaced.
            if (mActiveConnection != null && mActiveConnection.isOpen())
            {
                sLog.info("Refusing a second WebSocket connection");
                // The refused connection never becomes active, so handleClose and handleMessage
                // ignore it later through their identity checks.
                conn.close();
                return;
            }
            mActiveConnection = conn;
            // Reset so each new connection must send its own configInit.
            mConnectionInitiated = false;
        }

        sLog.info("WebSocket connection opened");
        // Each accepted connection gets its own check, scheduled outside the lock.
        mInitTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                boolean notInitiated;
                synchronized (mConnectionLock)
                {
                    // The identity check stops a stale task from closing a newer connection.
                    // Example: A opens at 0 s, closes at 3 s, and B opens at 4 s. A's task at 10 s
                    // sees B is active and does nothing, and B's own task runs at 14 s.
                    notInitiated = (mActiveConnection == conn) && !mConnectionInitiated;
                }
                if (notInitiated)
                {
                    sLog.info("No configInit request in time, closing the connection");
                    // The connector is told before the close, while the connection is still open.
                    mConnector.handleConnectionNotInitiated();
                    conn.close();
                }
            }
        }, CONFIG_INIT_TIMEOUT_MS);
    }

    private void handleClose(WebSocket conn)
    {
        synchronized (mConnectionLock)
        {
            // Closes of refused or already replaced connections change nothing.
            if (mActiveConnection != conn)
            {
                return;
            }
            mActiveConnection = null;
            mConnectionInitiated = false;
        }
        sLog.info("WebSocket connection closed");
        mConnector.handleConnectionClosed();
    }

    private void handleMessage(WebSocket conn, String message)
    {
        boolean initiated;
        synchronized (mConnectionLock)
        {
            if (mActiveConnection != conn)
            {
                return;
            }
            // A snapshot of the flag. The configInit message itself therefore arrives with false,
            // unless initiateConnection has already been called.
            initiated = mConnectionInitiated;
        }
        mConnector.receiveMessage(message, initiated);
    }
}
