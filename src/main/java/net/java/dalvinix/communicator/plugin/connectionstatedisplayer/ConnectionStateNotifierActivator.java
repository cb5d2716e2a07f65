package net.java.dalvinix.communicator.plugin.connectionstatedisplayer;

import java.util.Hashtable;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * OSGi bundle activator. Handles getting references to system services and
 * starts the class that listens for registration events.
 *
 */
public class ConnectionStateNotifierActivator
        implements BundleActivator
{
    /* The Log entry for this class */
    private static final Logger sLog = Logger.getLogger(
            ConnectionStateNotifierActivator.class);

    /** SIP provider prefix */
    protected static final String SIP_PROTOCOL_NAME = "SIP";

    /** Jabber provider prefix */
    protected static final String IM_PROTOCOL_NAME = "Jabber";

    /** The context to use */
    private static BundleContext sContext;

    private static WISPAService wispaService;

    /** Configuration service */
    private static ConfigurationService sConfig;

    /** Class of Service Service */
    private static ClassOfServiceService sCosService;

    /** Network address manager service */
    private static NetworkAddressManagerService sNetworkService;

    /** Comm portal service */
    private static CommPortalService sCommPortalService;

    /** Global status service */
    private static GlobalStatusService sGlobalStatusService;

    /** Displays the connection state of the protocol providers */
    private ConnectionStateDisplayer mDisplayer;

    /** Class to track SIP registration */
    private RegistrationStateListener mSipListener;

    /** Class to track IM registration */
    private RegistrationStateListener mIMListener;

    /** Callback to the Class of Service, starts or stops SIP tracking */
    private final CPCosGetterCallback mCosCallback = new CPCosGetterCallback()
    {
        // This can be called again whenever the class of service changes. The SIP listener is
        // created or stopped only when the enabled state actually flips.
        @Override
        public synchronized void onCosReceived(final CPCos classOfService)
        {
            // Check if voip is allowed by CoS
            final boolean voipEnabledInCoS = classOfService.getSubscribedMashups().isVoipAllowed();
            final boolean voipEnabledByUser = ConfigurationUtils.isVoIPEnabledByUser();
            // SIP is tracked only when VoIP is allowed by the class of service and also enabled by
            // the user.
            final boolean voipEnabled = voipEnabledInCoS && voipEnabledByUser;
            sLog.info("Cos received, voip enabled in CoS? " + voipEnabledInCoS +
                      ", voip enabled by user? " + voipEnabledByUser);

            // Use voip enabled status to start/stop SIP tracking
            if (voipEnabled && (mSipListener == null))
            {
                sLog.debug("VoIP allowed, but no SIP listener");
                // mDisplayer is already set, because start() creates it before asking for the
                // class of service.
                mSipListener = new RegistrationStateListener(sContext,
                                                             SIP_PROTOCOL_NAME,
                                                             mDisplayer);
            }
            else if (!voipEnabled && (mSipListener != null))
            {
                sLog.debug("VoIP not allowed but have listener");
                mSipListener.stop();
                // Set to null so that a later class of service enabling VoIP creates a fresh
                // listener.
                mSipListener = null;
            }
        }
    };

    @Override
    public void start(BundleContext context)
    {
        sLog.info("Activator starting");
        ConnectionStateNotificationComponent statusBarComp = null;
        // Save the context
        sContext = context;

        // Create the status bar component
        statusBarComp = new ConnectionStateNotificationComponent();

        // Get the configuration service
        sConfig = ServiceUtils.getService(context,
                ConfigurationService.class);

        // Create the listener for IM registration state and start tracking
        mDisplayer = new ConnectionStateDisplayer(statusBarComp);
        // The displayer above is built only after sConfig is set. Its class copies the
        // configuration service into a static field when first initialised, so building it earlier
        // would leave that field null. IM is always tracked, while SIP waits for the class of
        // service callback.
        mIMListener = new RegistrationStateListener(
                                           context,
                                           IM_PROTOCOL_NAME,
                                           mDisplayer);

        // Get the class of service before we create the SIP listener
        getCosService().getClassOfService(mCosCallback);

        // Register the UI component as a service
        final Hashtable<String, String> filter = new Hashtable<String, String>();
        // This places the component only in the main window container.
        filter.put(Container.CONTAINER_ID,
                   Container.CONTAINER_MAIN_WINDOW.getID());

        final BundleContext finalContext = context;
        // final copies so the anonymous Runnable can capture them, since statusBarComp is assigned
        // twice.
        final ConnectionStateNotificationComponent finalStatusBarComp = statusBarComp;
        // Registration is deferred to the Swing event thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                sLog.info("Registering service");
                finalContext.registerService(
                        PluginComponent.class.getName(),
                        finalStatusBarComp,
                        filter);
            }
        });
    }

    /**
     * The listeners and displayer are stopped before the class of service callback is
     * unregistered.
     */
    @Override
    public void stop(BundleContext bundleContext)
    {
        // Stop all of the listeners
        if (mSipListener != null)
        {
            mSipListener.stop();
        }

        if (mIMListener != null)
        {
            mIMListener.stop();
        }

        if (mDisplayer != null)
        {
            mDisplayer.stop();
        }

        // Stop listening for Class of Service changes
        getCosService().unregisterCallback(mCosCallback);
    }

    /**
     * Looked up lazily from sContext, so it is only valid after start(). A null result is not
     * cached and is retried on the next call.
     */
    public static WISPAService getWISPAService()
    {
        if (wispaService == null)
        {
            wispaService = ServiceUtils.getService(sContext, WISPAService.class);
        }

        return wispaService;
    }

    /**
     * @return configuration service reference
     */
    public static ConfigurationService getConfigurationService()
    {
        // null until start() has run.
        return sConfig;
    }

    /**
     * Get the Class of Service service, looking it up lazily
     * @return class of service service
     */
    public static ClassOfServiceService getCosService()
    {
        if (sCosService == null)
        {
            sCosService = ServiceUtils.getService(sContext,
                                                  ClassOfServiceService.class);
        }

        return sCosService;
    }

    /**
     * Gets a reference to the Commportal Service
     *
     * @return The CommPortal service
     */
    public static CommPortalService getCommPortalService()
    {
        if (sCommPortalService == null)
        {
            sCommPortalService = ServiceUtils.getService(sContext, CommPortalService.class);
        }

        return sCommPortalService;
    }

    /**
     * Gets a reference to the NetworkAddressManager Service
     *
     * @return The NetworkAddressManager
     */
    public static NetworkAddressManagerService getNetworkService()
    {
        if (sNetworkService == null)
        {
            sNetworkService = ServiceUtils.getService(sContext,
                    NetworkAddressManagerService.class);
        }

        return sNetworkService;
    }

    /**
     * Gets a reference to the Global Status Service
     * @return The global status service
     */
    public static GlobalStatusService getGlobalStatusService()
    {
        if (sGlobalStatusService == null)
        {
            sGlobalStatusService =
                    ServiceUtils.getService(sContext, GlobalStatusService.class);
        }

        return sGlobalStatusService;
    }

    /**
     * Gets a reference to the bundle context
     *
     * @return a reference to the bundle context
     */
    public static BundleContext getBundleContext()
    {
        // null until start() has run.
        return sContext;
    }
}
