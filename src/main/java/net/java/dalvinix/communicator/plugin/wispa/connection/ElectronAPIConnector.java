package net.java.dalvinix.communicator.plugin.wispa.connection;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.processing.*;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The WISPA connector of the front-end UI program (the Electron UI): one socket.io server on the
 * configured host and port with one handler per namespace. It launches the configured UI binary
 * and, once every UI client has gone for 30 seconds, raises the ELECTRON_DOWN analytic.
 */
public class ElectronAPIConnector extends AbstractAPIConnector
{
    private static final Logger sLog = Logger.getLogger(ElectronAPIConnector.class);

    /**
     * System property holding the port (or "host:port") the server listens on; the launcher sets
     * its default.
     */
    public static final String PNAME_HOSTPORT =
        "net.java.dalvinix.communicator.plugin.wispa.HOSTPORT";

    /**
     * System property holding the command line of the UI program to launch. None set: no UI is
     * launched and the server waits for one to connect.
     */
    public static final String PNAME_UI_COMMAND =
        "net.java.dalvinix.communicator.plugin.wispa.UI_COMMAND";

    /**
     * The host the server listens on when the configured value names none.
     */
    private static final String DEFAULT_HOSTNAME = "localhost";

    /**
     * Largest frame payload and HTTP content the server accepts (a contact list with avatars is
     * sent as one message).
     */
    private static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;
    private static final int MAX_HTTP_LENGTH = 16 * 1024 * 1024;

    /**
     * How long the UI may be gone before ELECTRON_DOWN is raised.
     */
    private static final long NO_COMMUNICATION_DELAY_MS = 30000;

    /**
     * The single instance.
     */
    private static ElectronAPIConnector sInstance;

    /**
     * The running UI process, null when none was launched.
     */
    private Process mUIProcess;

    /**
     * Whether the UI may be launched again by {@link #checkAndRestartElectronUI()}.
     */
    private boolean mAllowRelaunch = true;

    /**
     * Timer started when a UI client disconnects and stopped when one connects.
     */
    private Timer mNoCommunicationTimer;

    /**
     * Lock for the timer and the UI process.
     */
    private final Object mLock = new Object();

    private ElectronAPIConnector(String hostname, int port)
    {
        super(hostname, port, MAX_FRAME_LENGTH, MAX_HTTP_LENGTH);
    }

    /**
     * @return the connector, made on first use with the configured host and port
     */
    public static synchronized ElectronAPIConnector getOrCreateInstance()
    {
        if (sInstance == null)
        {
            String hostPort = System.getProperty(PNAME_HOSTPORT);
            String hostname = DEFAULT_HOSTNAME;
            int colon = hostPort.lastIndexOf(':');
            if (colon >= 0)
            {
                hostname = hostPort.substring(0, colon);
                hostPort = hostPort.substring(colon + 1);
            }

            sInstance = new ElectronAPIConnector(hostname, Integer.parseInt(hostPort.trim()));
        }

        return sInstance;
    }

    /**
     * Forgets the single instance, so the next {@link #getOrCreateInstance()} makes a new one.
     */
    public static synchronized void tearDownSingleton()
    {
        sInstance = null;
    }

    /**
     * Makes the namespace handlers, starts the server and launches the UI.
     */
    @Override
    public void start()
    {
        synchronized (mHandlersLock)
        {
            mAssociatedHandlers.put(WISPANamespace.CORE, new CoreNamespaceHandler(this));
            mAssociatedHandlers.put(WISPANamespace.ANALYTICS, new AnalyticsNamespaceHandler(this));
            mAssociatedHandlers.put(WISPANamespace.EVENTS, new EventsNamespaceHandler(this));
            mAssociatedHandlers.put(WISPANamespace.VOICEMAILS, new VoicemailsNamespaceHandler(this));
            mAssociatedHandlers.put(WISPANamespace.ACTIVE_CALLS, new ActiveCallsNamespaceHandler(this));
            mAssociatedHandlers.put(WISPANamespace.CONTACTS, new ContactsNamespaceHandler(this));
            mAssociatedHandlers.put(WISPANamespace.BRANDING, new BrandingNamespaceHandler(this));
            mAssociatedHandlers.put(WISPANamespace.MESSAGING, new MessagingNamespaceHandler(this));
            mAssociatedHandlers.put(WISPANamespace.SETTINGS, new SettingsNamespaceHandler(this));
            mAssociatedHandlers.put(WISPANamespace.MEETINGS, new MeetingsNamespaceHandler(this));
            mAssociatedHandlers.put(WISPANamespace.USER, new UserNamespaceHandler(this));
            mAssociatedHandlers.put(WISPANamespace.LDAP_SEARCHING,
                                    new LdapSearchingNamespaceHandler(this));
            mAssociatedHandlers.put(WISPANamespace.CALL_HISTORY,
                                    new CallHistoryNamespaceHandler(this));
        }

        mSocketIOServer.addConnectListener(this::onClientConnected);
        mSocketIOServer.addDisconnectListener(this::onClientDisconnected);

        super.start();

        launchUI();
    }

    /**
     * Stops the server and the no-communication timer.
     */
    @Override
    public void stop()
    {
        synchronized (mLock)
        {
            cancelNoCommunicationTimer();
        }

        super.stop();
    }

    @Override
    public void addEventListener(final WISPANamespace aNamespace,
                                 final WISPAAction aActionName,
                                 final MultiTypeEventListener aListener)
    {
        SocketIONamespace namespace = mSocketIOServer.getNamespace(aNamespace.toString());
        // Every message is the protobuf bytes and a correlator.
        namespace.addMultiTypeEventListener(aActionName.toString(),
                                            aListener,
                                            byte[].class,
                                            int.class);
    }

    @Override
    public void removeEventListener(final WISPANamespace aNamespace,
                                    final WISPAAction aActionName)
    {
        mSocketIOServer.getNamespace(aNamespace.toString())
                       .removeAllListeners(aActionName.toString());
    }

    /**
     * Sets whether the UI may be launched again.
     *
     * @param allowRelaunch true to allow it
     */
    public void allowElectronRelaunch(boolean allowRelaunch)
    {
        sLog.info("Allow UI relaunch: " + allowRelaunch);
        synchronized (mLock)
        {
            mAllowRelaunch = allowRelaunch;
        }
    }

    /**
     * Launches the UI again if that is allowed and the one launched is no longer running.
     */
    public void checkAndRestartElectronUI()
    {
        synchronized (mLock)
        {
            if (!mAllowRelaunch)
            {
                sLog.info("UI relaunch not allowed");
                return;
            }

            if (mUIProcess != null && mUIProcess.isAlive())
            {
                sLog.debug("UI still running");
                return;
            }
        }

        launchUI();
    }

    /**
     * Launches the configured UI program. A UI that can't be started counts as a UI gone.
     */
    private void launchUI()
    {
        String command = System.getProperty(PNAME_UI_COMMAND);
        if (command == null || command.isBlank())
        {
            sLog.info("No UI program configured (" + PNAME_UI_COMMAND +
                      "), waiting for a UI to connect");
            return;
        }

        sLog.info("Launching UI: " + command);
        ProcessBuilder processBuilder = new ProcessBuilder(command.trim().split("\\s+"));
        processBuilder.inheritIO();

        synchronized (mLock)
        {
            try
            {
                mUIProcess = processBuilder.start();
            }
            catch (IOException e)
            {
                sLog.error("Could not launch UI: " + command, e);
                mUIProcess = null;
                startNoCommunicationTimer();
            }
        }
    }

    /**
     * A UI client connected: the UI is back.
     */
    private void onClientConnected(SocketIOClient client)
    {
        sLog.wispa("UI client connected: ", client.getSessionId());
        synchronized (mLock)
        {
            cancelNoCommunicationTimer();
        }
    }

    /**
     * A UI client disconnected: if it was the last one, unless one connects within 30 seconds,
     * the UI has gone.
     */
    private void onClientDisconnected(SocketIOClient client)
    {
        sLog.wispa("UI client disconnected: ", client.getSessionId());
        synchronized (mLock)
        {
            if (!isAnyClientConnected())
            {
                startNoCommunicationTimer();
            }
        }
    }

    /**
     * Starts the no-communication timer unless it is already running. Called holding mLock.
     */
    private void startNoCommunicationTimer()
    {
        if (mNoCommunicationTimer != null)
        {
            return;
        }

        mNoCommunicationTimer = new Timer();
        mNoCommunicationTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                sLog.error("No communication with the UI for " +
                           NO_COMMUNICATION_DELAY_MS + " ms");
                synchronized (mLock)
                {
                    cancelNoCommunicationTimer();
                }

                AnalyticsService analyticsService = WISPAActivator.getAnalyticsService();
                if (analyticsService != null)
                {
                    analyticsService.onEvent(AnalyticsEventType.ELECTRON_DOWN);
                }

                // With no UI connected again, the UI is launched again (if allowed).
                if (!isAnyClientConnected())
                {
                    checkAndRestartElectronUI();
                }
            }
        }, NO_COMMUNICATION_DELAY_MS);
    }

    /**
     * @return whether any UI client's channel is open
     */
    private boolean isAnyClientConnected()
    {
        for (SocketIOClient client : mSocketIOClients.values())
        {
            if (client.isChannelOpen())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Stops the no-communication timer if it is running. Called holding mLock.
     */
    private void cancelNoCommunicationTimer()
    {
        if (mNoCommunicationTimer != null)
        {
            mNoCommunicationTimer.cancel();
            mNoCommunicationTimer = null;
        }
    }
}
