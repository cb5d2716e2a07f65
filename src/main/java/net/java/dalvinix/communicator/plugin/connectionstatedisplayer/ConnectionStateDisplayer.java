package net.java.dalvinix.communicator.plugin.connectionstatedisplayer;

import java.awt.event.MouseAdapter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.commportal.ConnectionState;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.netaddr.event.ChangeEvent;
import net.java.dalvinix.communicator.service.netaddr.event.NetworkConfigurationChangeListener;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Registers for network change notifications and shows a dialog after a grace
 * period if there has been a configuration change that prevents registration.
 *
 */
public class ConnectionStateDisplayer
        extends MouseAdapter
        implements NetworkConfigurationChangeListener, StateDumper
{
    /** The Log entry for this class */
    private static final Logger sLog
            = Logger.getLogger(ConnectionStateDisplayer.class);

    /** Configuration variable for popup display delay */
    private static final String CFG_POPUP_DISPLAY_DELAY =
            "plugin.connectionstatedisplayer.DELAY";

    /** Configuration variable for popup update delay */
    private static final String CFG_POPUP_UPDATE_DELAY =
            "plugin.connectionstatedisplayer.UPDATE_DELAY";

    /** Configuration variable for to disable "Don't show again" button */
    private static final String CFG_DONT_SHOW_AGAIN =
            "plugin.connectionstatedisplayer.DO_NOT_SHOW_AGAIN";

    /* Configuration service */
    private static final ConfigurationService sConfig =
            ConnectionStateNotifierActivator.getConfigurationService();

    /* Localised resource string service */
    private static final ResourceManagementService sRes =
            UtilActivator.getResources();

    /** Network address manager service service */
    private final NetworkAddressManagerService
            mNetworkAddressManagerService;

    /** Resource file prefix string for dialog box title */
    private static final String TITLE_RES = "plugin.sipregistrationnotifier.TITLE.";

    /** Resource string for captive portal message  */
    private static final String CAPTIVE_PORTAL_MESSAGE_RES =
            "plugin.sipregistrationnotifier.CAPTIVE_PORTAL_TEXT";

    /** Resource string for captive portal title  */
    private static final String CAPTIVE_PORTAL_TITLE_RES =
            "plugin.sipregistrationnotifier.CAPTIVE_PORTAL_TITLE";

    /** Resource file prefix string for dialog box message */
    private static final String MESSAGE_RES_STUB =
            "plugin.sipregistrationnotifier.MESSAGE.";

    /** Default time in ms to delay the initial popup display */
    private static final int DEFAULT_DISPLAY_DELAY = 60000;

    /** Default time in ms to delay the popup update once it's showing */
    private static final int DEFAULT_UPDATE_DELAY = 2000;

    /** Set of unregistered providers */
    private final HashSet<String> mUnregisteredProviders =
            new HashSet<String>();

    /** The timer used to schedule display and hide events */
    private final Timer mTimer = new Timer("SIP registration notifier", true);

    /** The UI component to show in the status bar */
    private final ConnectionStateNotificationComponent mComponent;

    /** The current dialog box - to be disposed on a change */
    private ErrorDialog mErrorDialog;

    /** Scheduled task to show the dialog box */
    private TimerTask mShowTask;

    /** True if the device is in a standby state */
    private boolean mIsStandBy = false;

    /** True if the device is connected to a captive portal */
    private boolean mIsCaptivePortal = false;

    private WISPAService sWispaService;

    /**
     * Constructor
     *
     * @param comp     The UI component to use for displaying
     */
    public ConnectionStateDisplayer(final ConnectionStateNotificationComponent comp)
    {
        // Get the services we need
        mComponent = comp;
        mNetworkAddressManagerService =
                ConnectionStateNotifierActivator.getNetworkService();

        // Set up the listeners for changes
        mComponent.setClickListener(this);
        mNetworkAddressManagerService.addNetworkConfigurationChangeListener(this);

        // Register state dumper so we can get the state of the interfaces
        DiagnosticsServiceRegistrar.registerStateDumper(this,
                ConnectionStateNotifierActivator.getBundleContext());

        ServiceUtils.ServiceCallback<WISPAService> listener =
                new ServiceUtils.ServiceCallback<WISPAService>()
                {
                    @Override public void onServiceRegistered(WISPAService service)
                    {
                        // The activator getter caches its lookup, so later calls reuse the same
                        // reference.
                        sWispaService = ConnectionStateNotifierActivator.getWISPAService();
                        sendElectronUpdatedConnectivityState();
                    }
                };
        ServiceUtils.getService(ConnectionStateNotifierActivator.getBundleContext(), WISPAService.class, listener);

    }

    /**
     * Messaged when a protocol provider instance is registered.
     *
     * @param providerClass name of the provider class
     */
    public synchronized void protocolProviderRegistered(final String providerClass)
    {
        // remove() returns true only if the provider was in the set, so a repeated registration
        // for the same provider does not redraw or reschedule anything.
        final boolean changed = mUnregisteredProviders.remove(providerClass);
        sLog.debug("Provider now registered " + providerClass
                   + ", unregisteredProviders: "
                   + mUnregisteredProviders.size());

        if (changed)
        {
            updateDisplay();
        }
    }

    /**
     * Messaged when a protocol provider instance is unregistered.
     *
     * @param providerClass name of the provider class
     */
    public synchronized void protocolProviderUnregistered(final String providerClass)
    {
        // add() returns false for a provider already marked unregistered, so repeated notices
        // leave the pending show task, and its delay, as they were.
        final boolean changed = mUnregisteredProviders.add(providerClass);
        sLog.debug("Provider now unregistered " + providerClass
                + ", unregisteredProviders: "
                + mUnregisteredProviders.size());

        if (changed)
        {
            updateDisplay();
        }
    }

    /**
     * Update the display based on current state
     */
    private void updateDisplay()
    {
        // A captive portal alone is enough to warn the user, even when every provider is
        // registered.
        if (!mUnregisteredProviders.isEmpty() || mIsCaptivePortal)
        {
            sLog.info("Connection has changed - inform the user."
                      + " Unregistered providers: " + mUnregisteredProviders
                      + ". Connected to captive portal: "
                      + mIsCaptivePortal);

            // Remove any existing dialog
            dismissDialog(false);

            // We may be in a standby state where we cannot display right now.
            if (!mIsStandBy)
            {
                // Show a new dialog
                sLog.info("Showing dialog");
                // dismissDialog above has already cancelled any earlier show task, so at most one
                // show task is pending at a time.
                scheduleDisplayUpdate();
            }
            else
            {
                sLog.debug("Not showing dialog as in standby");
            }
        }
        else
        {
            sLog.info("Now registered");
            dismissDialog(false);
        }

        // Electron is told the current state even in standby, when no dialog is scheduled.
        sendElectronUpdatedConnectivityState();
    }

    /**
     * Returns "MANY" if both SIP and Jabber are unregistered, the protocol name if only one is,
     * and null otherwise. For example {"SIP"} gives "SIP", and {"SIP", "Jabber"} gives "MANY".
     */
    private String getNetworkConnectionResSuffix(HashSet<String> providers)
    {
        // Find out which providers are unregistered and choose the
        // appropriate resource files.
        final boolean sipInactive = providers.contains(ConnectionStateNotifierActivator.SIP_PROTOCOL_NAME);
        final boolean jabberInactive = providers.contains(ConnectionStateNotifierActivator.IM_PROTOCOL_NAME);

        String networkConnectionResSuffix;

        // If we have SIP, IM or MANY use that suffix
        if (sipInactive && jabberInactive)
        {
            networkConnectionResSuffix = "MANY";
        }
        else if (sipInactive)
        {
            networkConnectionResSuffix = ConnectionStateNotifierActivator.SIP_PROTOCOL_NAME;
        }
        else if (jabberInactive)
        {
            networkConnectionResSuffix = ConnectionStateNotifierActivator.IM_PROTOCOL_NAME;
        }
        else
        {
            networkConnectionResSuffix = null;
        }

        return networkConnectionResSuffix;
    }

    /**
     * Schedule the display to appear after a short delay (if not already
     * displaying)
     */
    private void scheduleDisplayUpdate()
    {
        final String messageRes;
        final String titleRes;

        // The captive portal text takes precedence over any provider state.
        if (mIsCaptivePortal)
        {
            messageRes = CAPTIVE_PORTAL_MESSAGE_RES;
            titleRes = CAPTIVE_PORTAL_TITLE_RES;
        }
        else
        {
            // Only null versus non-null matters here. Any known provider gives "CONNECTION_ISSUE",
            // for example MESSAGE_RES_STUB + "CONNECTION_ISSUE" =
            // "plugin.sipregistrationnotifier.MESSAGE.CONNECTION_ISSUE".
            String networkConnectionResSuffix =
                    getNetworkConnectionResSuffix(mUnregisteredProviders);

            // If no known provider is unregistered then use "GENERAL"
            final String resSuffix = (networkConnectionResSuffix != null)
                    ? "CONNECTION_ISSUE" : "GENERAL";

            // Set message resource
            messageRes = MESSAGE_RES_STUB + resSuffix;

            // Set title resource
            titleRes = TITLE_RES + resSuffix;
        }

        sLog.debug("Scheduling messageRes = " + messageRes + "; "
                   + "titleRes = " + titleRes);

        // The task captures the resource names chosen now. A later change in state must reschedule
        // to show different text.
        mShowTask = new TimerTask()
        {
            @Override
            public void run()
            {
                sLog.debug("Showing the warning: " + messageRes);
                showWarningDialog(titleRes, messageRes);
            }
        };

        // Update rather than display if we have a dialog that's already up
        final boolean dialogExists = mErrorDialog != null;
        // With no dialog the default wait is 60000 ms, and with one already held it is 2000 ms.
        // The clearing queued by dismissDialog runs later on the timer thread, so a dialog may
        // still count as existing here.
        final long delay = dialogExists
                ? sConfig.user().getLong(
                        CFG_POPUP_UPDATE_DELAY, DEFAULT_UPDATE_DELAY)
                : sConfig.user().getLong(
                        CFG_POPUP_DISPLAY_DELAY, DEFAULT_DISPLAY_DELAY);

        // The task runs on the timer's single background thread, not the caller's. Once stop() has
        // cancelled the timer, schedule throws IllegalStateException.
        mTimer.schedule(mShowTask, delay);

        // Tell Electron we have updated connectivity state
        sendElectronUpdatedConnectivityState();
    }

    /**
     * Every message carries the full state, so one sent once the service is found covers any
     * changes made while it was absent.
     */
    private void sendElectronUpdatedConnectivityState()
    {
        if (sWispaService != null)
        {
            ConnectionState connectionState = new ConnectionState();
            connectionState.chatDisconnected = mUnregisteredProviders.contains(ConnectionStateNotifierActivator.IM_PROTOCOL_NAME);
            connectionState.callsDisconnected = mUnregisteredProviders.contains(ConnectionStateNotifierActivator.SIP_PROTOCOL_NAME);

            sWispaService.notify(WISPANamespace.CORE, WISPAAction.DATA, connectionState);
        }
        else
        {
            sLog.debug("WispaService was null, send connectivity state when" +
                       "the service has been registered instead.");
        }
    }

    /**
     * Cancel any scheduled display and dismiss any active dialog box
     *
     * @param killTimer kill the timer?  This sets to true when stopping completely
     */
    private void dismissDialog(final boolean killTimer)
    {
        sendElectronUpdatedConnectivityState();

        // Cancel any pending 'show' task
        if (mShowTask != null)
        {
            // cancel() stops a show that has not started yet. It cannot stop one already running.
            mShowTask.cancel();
            mShowTask = null;
            sLog.debug("Canceled outstanding 'show' task");
        }

        // Dispose of the old dialog, if we have one, on the timer thread.
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Cancelling from inside a timer task makes this the last task the timer runs, and
                // the rest of run() still completes.
                if (killTimer)
                {
                    mTimer.cancel();
                }

                synchronized (ConnectionStateDisplayer.this)
                {
                    if (mErrorDialog != null)
                    {
                        sLog.debug("Disposing of dialog");
                        SwingUtilities.invokeLater(mErrorDialog::dispose);
                        // With the reference cleared, the next schedule uses the longer display
                        // delay.
                        mErrorDialog = null;
                    }
                }
            }
        }, /* delay= */0);
    }

    /**
     * Show dialog box with message
     *
     * @param titleRes localised resource name for dialog title
     * @param messageRes localised resource name for dialog message
     */
    private void showWarningDialog(final String titleRes, final String messageRes)
    {
        // Localise the title and message
        final String title = sRes.getI18NString(titleRes);
        final String message = sRes.getI18NString(messageRes);

        // Creat the dialog box object. It is used through a local, as a captive portal change may
        // clear the field from another thread meanwhile.
        final ErrorDialog dialog = new ErrorDialog(title, message);
        dialog.setConfigOption(CFG_DONT_SHOW_AGAIN);
        synchronized (this)
        {
            mErrorDialog = dialog;
        }

        // Show the dialog box message unless the configuration says no ..
        if (sConfig.user().getBoolean(CFG_DONT_SHOW_AGAIN, false))
        {
            // The dialog is still created and stored while suppressed, so later schedules use the
            // shorter update delay.
            sLog.info("Not showing error message as config denies it");
        }
        else
        {
            dialog.showDialog();
        }
    }

    /**
     * Cancel any scheduled display, dismiss any dialog and stop the timer.
     */
    public void stop()
    {
        // true also cancels the timer, so this object cannot schedule again afterwards.
        dismissDialog(true);
    }

    /**
     * Handler for network configuration changes. We are interested in
     * standby changes and in entering or leaving a captive portal.
     *
     * @param event - the networkConfigurationChange event
     */
    public synchronized void configurationChanged(final ChangeEvent event)
    {
        // Check for standby
        final boolean isStandBy = event.isStandby();
        // Only a change in standby state acts here. Repeated standby events do not dismiss again.
        if (isStandBy && !mIsStandBy)
        {
            sLog.info("Going into standby");
            dismissDialog(false);
        }
        else if (!isStandBy && mIsStandBy)
        {
            // Waking up
            sLog.info("No longer in standby");

            // If the interfaces are down or a captive portal is present, show the warning
            if (!mUnregisteredProviders.isEmpty() || mIsCaptivePortal)
            {
                scheduleDisplayUpdate();
            }
        }
        // This must come after the checks above, which compare against the old value.
        mIsStandBy = isStandBy;

        // Check for captive portal
        final int type = event.getType();
        // Standby is handled before the captive portal types, so updateDisplay sees the new
        // mIsStandBy. Type 5 is treated as entering a captive portal and type 6 as leaving one.
        if (type == 5)
        {
            // Entering captive portal
            sLog.info("Restricted by a captive wifi portal");
            mIsCaptivePortal = true;
            updateDisplay();
        }
        else if (type == 6)
        {
            // Leaving captive portal
            sLog.info("No longer restricted by captive wifi");
            mIsCaptivePortal = false;

            // Forcibly remove any dialog
            if (mErrorDialog != null)
            {
                sLog.debug("Disposing of dialog");
                // The reference is cleared at once rather than through the timer, so updateDisplay
                // below applies the full display delay to any remaining warning.
                SwingUtilities.invokeLater(mErrorDialog::dispose);
                mErrorDialog = null;
            }
            updateDisplay();
        }
    }

    @Override
    public String getStateDumpName()
    {
        return "Interfaces";
    }

    @Override
    public String getState()
    {
        // Cycle through the active interfaces and get the addresses associated with them
        StringBuilder builder = new StringBuilder();

        // On SocketException the partial text is returned without the captive portal and provider
        // lines.
        try
        {
            List<NetworkInterface> nets = mNetworkAddressManagerService.getNetworkInterfaces(false);
            for (NetworkInterface netint: nets)
            {
                builder.append(String.format("Display name: %s\n", netint.getDisplayName()));
                Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                for (InetAddress inetAddress : Collections.list(inetAddresses))
                {
                    builder.append(String.format("InetAddress: %s\n", inetAddress));
                }
            }
            builder.append("\n");
            synchronized (this)
            {
                builder.append(String.format("Connected to a captive wifi portal: %s\n", mIsCaptivePortal));
                builder.append(String.format("Unregistered service provides: %s\n", mUnregisteredProviders));
            }
        }
        catch (SocketException e)
        {
            sLog.error("Failed to get network information", e);
        }

        return builder.toString();
    }
}
