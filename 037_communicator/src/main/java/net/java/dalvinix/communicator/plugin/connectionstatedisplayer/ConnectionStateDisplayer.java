package net.java.dalvinix.communicator.plugin.connectionstatedisplayer;

import java.awt.Dialog;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.netaddr.event.ChangeEvent;
import net.java.dalvinix.communicator.service.netaddr.event.NetworkConfigurationChangeListener;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * The service to display connection issues to the user if a protocol provider is unregistered, or it is deemed
 * that they are out of network connectivity.
 *
 */
public class ConnectionStateDisplayer
        extends MouseAdapter
        implements NetworkConfigurationChangeListener,
                   GlobalStatusService.GlobalStatusChangeListener,
                   StateDumper
{
    private static final Logger sLog = Logger.getLogger(ConnectionStateDisplayer.class);

    private static final String CFG_POPUP_DISPLAY_DELAY = "plugin.connectionstatedisplayer.DELAY";
    private static final String CFG_POPUP_UPDATE_DELAY = "plugin.connectionstatedisplayer.UPDATE_DELAY";
    private static final String CFG_DONT_SHOW_AGAIN = "plugin.connectionstatedisplayer.DO_NOT_SHOW_AGAIN";

    private static final ConfigurationService sConfig = ConnectionStateNotifierActivator.getConfigurationService();

    private static final ResourceManagementService sRes = UtilActivator.getResources();

    private static final GlobalStatusService sGlobalStatusService = ConnectionStateNotifierActivator.getGlobalStatusService();

    // i18n stuff
    private static final String TITLE_RES = "plugin.sipregistrationnotifier.TITLE.";
    private static final String CAPTIVE_PORTAL_MESSAGE_RES = "plugin.sipregistrationnotifier.CAPTIVE_PORTAL_TEXT";
    private static final String CAPTIVE_PORTAL_TITLE_RES = "plugin.sipregistrationnotifier.CAPTIVE_PORTAL_TITLE";
    private static final String MESSAGE_RES_STUB = "plugin.sipregistrationnotifier.MESSAGE.";
    private static final String MAIN_WINDOW_RES_STUB = "plugin.sipregistrationnotifier.MAIN_WINDOW.";

    /**
     * Delays in milliseconds, as Timer.schedule takes them. For example, 20000 waits 20 s before a
     * first popup, and 2000 refreshes an existing one after 2 s.
     */
    private static final int DEFAULT_DISPLAY_DELAY = 20000;
    private static final int DEFAULT_UPDATE_DELAY = 2000;

    /**
     * Names of providers that are currently unregistered. Because it is a set, a repeated report
     * of the same state makes add/remove return false, and nothing is redrawn.
     */
    private final HashSet<String> mUnregisteredProviders = new HashSet<>();
    /**
     * Copy of mUnregisteredProviders taken when a popup is shown. The banner is driven by this
     * copy, not the live set, so its provider text only changes when a show or dismiss task runs.
     */
    private final HashSet<String> mDisplayedProviders = new HashSet<>();

    private ErrorDialog mErrorDialog;

    /**
     * Daemon timer, so it never keeps the JVM alive. Its single thread runs the show, dismiss and
     * click tasks one at a time in the order they come due.
     */
    private final Timer mTimer = new Timer("SIP registration notifier", true);

    /**
     * Pending show task, if any. dismissDialog cancels it and clears this field.
     */
    private TimerTask mShowTask;

    private final ConnectionStateNotificationComponent mComponent;

    private boolean mIsStandBy = false;

    // True if we're currently in do not disturb mode
    private boolean mIsDnd;

    // True if we're currently in forwarding mode
    private boolean mIsForward;

    // True if the current network is captive
    private boolean mIsCaptivePortal = false;

    /**
     * Start up the connection state displayer. This registers for network configuration changes (including
     * stand-by events) and global status changes, and registers as a state dumper.
     */
    public ConnectionStateDisplayer(ConnectionStateNotificationComponent comp)
    {
        mComponent = comp;
        mComponent.setClickListener(this);
        NetworkAddressManagerService networkService = ConnectionStateNotifierActivator.getNetworkService();
        networkService.addNetworkConfigurationChangeListener(this);
        sGlobalStatusService.addStatusChangeListener(this);
        DiagnosticsServiceRegistrar.registerStateDumper(this, ConnectionStateNotifierActivator.getBundleContext());
    }

    /**
     * Called when a protocol comes online (specified by {@link RegistrationStateListener}).
     *
     * @param providerName the protocol that has come online
     */
    public synchronized void protocolProviderRegistered(String providerName)
    {
        boolean changed = mUnregisteredProviders.remove(providerName);
        sLog.debug("Provider now registered " + providerName + ", unregisteredProviders: " +
                           mUnregisteredProviders.size());

        if (changed) {
            updateDisplay(); // Update the text message
        }
    }

    /**
     * Called when a protocol goes offline (specified by {@link RegistrationStateListener}).
     *
     * @param providerName the protocol that has gone offline
     */
    public synchronized void protocolProviderUnregistered(String providerName)
    {
        boolean changed = mUnregisteredProviders.add(providerName);
        sLog.debug("Provider now unregistered " + providerName + ", unregisteredProviders: " +
                           mUnregisteredProviders.size());

        if (changed) {
            updateDisplay(); // Update the text message
        }
    }

    /**
     * Called when the status of the global status changes
     */
    @Override
    public void onStatusChanged()
    {
        mIsDnd = sGlobalStatusService.isDoNotDisturb();
        mIsForward = sGlobalStatusService.isForwarding();
        updateWarningMessage();
    }

    /**
     * Update the display (in-window warning messages and popups) when we have learned the current state
     * has changed in any way (but not standby related).
     */
    private void updateDisplay()
    {
        // There is nothing to warn about only when every provider is registered and the network is
        // not captive.
        if (mUnregisteredProviders.isEmpty() && !mIsCaptivePortal) {
            sLog.info("Now registered");
            // false keeps the timer running so later popups can still be scheduled.
            dismissDialog(false);
        } else {
            sLog.info("Connection has changed - inform the user. Unregistered providers: " +
                              mUnregisteredProviders + ". Connected to captive portal: " + mIsCaptivePortal);
            dismissDialog(false); // We don't know whether to show the dialog yet, as we may be under the standby timeout
            // No popup is scheduled during standby. configurationChanged schedules one on leaving
            // standby if providers are still unregistered.
            if (!mIsStandBy) {
                sLog.info("Showing dialog");
                scheduleDisplayUpdate();
            } else {
                sLog.debug("Not showing dialog as in standby");
            }
        }

        // The banner reads mDisplayedProviders, so its provider text only changes once the queued
        // show or dismiss task updates that set. DND and forwarding are picked up immediately.
        updateWarningMessage();
    }

    /**
     * Maps a provider set to a resource suffix. SIP and Jabber together give MANY, and one of them
     * gives its own name. Neither of them, including an empty set or only other names, gives null.
     */
    private String getNetworkConnectionResSuffix(HashSet<String> providers)
    {
        boolean sipInactive = providers.contains("SIP");
        boolean jabberInactive = providers.contains("Jabber");

        String networkConnectionResSuffix;

        if (sipInactive && jabberInactive) {
            networkConnectionResSuffix = "MANY";
        }
        else if (sipInactive) {
            networkConnectionResSuffix = "SIP";
        }
        else if (jabberInactive) {
            networkConnectionResSuffix = "Jabber";
        }
        else {
            networkConnectionResSuffix = null;
        }

        return networkConnectionResSuffix;
    }

    /**
     * Called only from synchronized methods, since it reads mUnregisteredProviders and replaces
     * mShowTask. The keys are chosen now, so the popup text reflects the state at scheduling time.
     */
    private void scheduleDisplayUpdate()
    {
        String messageRes;
        String titleRes;
        if (mIsCaptivePortal) {
            messageRes = CAPTIVE_PORTAL_MESSAGE_RES;
            titleRes = CAPTIVE_PORTAL_TITLE_RES;
        }
        else {
            String networkConnectionResSuffix = getNetworkConnectionResSuffix(mUnregisteredProviders);
            // For example, with only "SIP" unregistered this gives MESSAGE.SIP and TITLE.SIP. Any
            // other provider names give GENERAL.
            String resSuffix = networkConnectionResSuffix != null ? networkConnectionResSuffix : "GENERAL";
            messageRes = MESSAGE_RES_STUB + resSuffix;
            titleRes = TITLE_RES + resSuffix;
        }

        sLog.debug("Scheduling messageRes = " + messageRes + "; titleRes = " + titleRes);
        mShowTask = new TimerTask()
        {
            @Override
            public void run()
            {
                sLog.debug("Showing the warning: " + messageRes);
                showWarningDialog(titleRes, messageRes);

                // The copy is made under the displayer's monitor because the synchronized provider
                // callbacks change mUnregisteredProviders from other threads.
                synchronized (ConnectionStateDisplayer.this) {
                    mDisplayedProviders.clear();
                    mDisplayedProviders.addAll(mUnregisteredProviders);
                    sLog.debug("Displayed providers now " + mDisplayedProviders);
                }

                updateWarningMessage();
            }
        };

        // Use a shorter delay when a dialog already exists, so that it updates more frequently
        boolean dialogExists = mErrorDialog != null;
        // mErrorDialog is only set by a show task, so it is null until the first popup. With
        // defaults, a first warning appears 20 s after the change, and later changes refresh it
        // after 2 s.
        long delay = dialogExists ? sConfig.user().getLong(CFG_POPUP_UPDATE_DELAY, DEFAULT_UPDATE_DELAY) :
        sConfig.user().getLong(CFG_POPUP_DISPLAY_DELAY, DEFAULT_DISPLAY_DELAY);

        // Timer.schedule throws IllegalStateException once stop() has cancelled the timer.
        mTimer.schedule(mShowTask, delay);
    }

    private synchronized void updateWarningMessage()
    {
        sLog.debug("Update warning message - providers to display: " + mUnregisteredProviders);
        // The key is MAIN_WINDOW.<suffix>. SIP, Jabber or MANY are shown as an error, and
        // otherwise DND or FWD as a plain warning. With none of these, the banner is hidden and no
        // text is looked up.
        String messageRes = MAIN_WINDOW_RES_STUB;

        boolean visible = true;
        boolean error = true;

        String networkConnectionResSuffix = getNetworkConnectionResSuffix(mDisplayedProviders);
        if (networkConnectionResSuffix != null) {
            messageRes += networkConnectionResSuffix;
        }
        else if (mIsDnd) {
            error = false;
            messageRes += "DND";
        }
        else if (mIsForward) {
            error = false;
            messageRes += "FWD";
        }
        else {
            visible = false;
        }

        sLog.debug("Setting component to be visible: " + visible);
        mComponent.setVisible(visible);

        if (visible) {
            String message = sRes.getI18NString(messageRes);
            sLog.info("Message is: '" + message + "'; error=" + error);
            mComponent.setText(message);
            mComponent.setError(error);
        }
    }

    /**
     * Hide the error dialog if it is displayed.
     */
    private void dismissDialog(boolean killTimer)
    {
        if (mShowTask != null) {
            mShowTask.cancel();
            mShowTask = null;
            sLog.debug("Canceled outstanding 'show' task");
        }

        // NOTE: This whole thing will break if the in-panel display and pop-up display mechanisms are ever
        // split into standalone classes, as it currently relies on the two components being synchronised.
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                synchronized (ConnectionStateDisplayer.this) {
                    sLog.debug("dismissDialog timer task runs");
                    mDisplayedProviders.clear();
                    updateWarningMessage();
                }

                // Cancelling from inside a task lets this task finish. After that the timer
                // rejects all further schedule calls.
                if (killTimer) {
                    mTimer.cancel();
                }

                if (mErrorDialog != null) {
                    sLog.debug("Disposing of dialog");
                    mErrorDialog.dispose();
                    mErrorDialog = null;
                }
            }
        }, 0L);
    }

    /**
     * Show the warning dialog.
     */
    private void showWarningDialog(String titleRes, String messageRes)
    {
        String title = sRes.getI18NString(titleRes);
        String message = sRes.getI18NString(messageRes);
        if (mIsCaptivePortal) {
            mErrorDialog = new CaptivePortalDialog(title, message, CFG_DONT_SHOW_AGAIN);
        }
        else {
            mErrorDialog = new ErrorDialog(null, title, message, CFG_DONT_SHOW_AGAIN);
        }
        mErrorDialog.setAlwaysOnTop(true);
        mErrorDialog.setResizable(false);
        // Exclude the error dialog from any modal dialog.
        mErrorDialog.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

        // The dialog is still built and kept in mErrorDialog when the user has opted out, so a
        // banner click can still show it.
        boolean dontShow = sConfig.user().getBoolean(CFG_DONT_SHOW_AGAIN, false);
        if (dontShow) {
            sLog.info("Not showing error message as config denies it");
        }
        else {
            mErrorDialog.showDialog();
        }
    }

    /**
     * Clears the banner, disposes the dialog and then stops the timer. After this the displayer
     * can no longer schedule any popup.
     */
    @SuppressWarnings("unused")
    public void stop()
    {
        dismissDialog(true);
    }

    /**
     * Display the pop-up when the in-window warning is clicked on. This allows us to display the dialog without
     * relying upon a protocol service being available.
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
        // Runs on the timer thread so that reading mErrorDialog is ordered with the show and
        // dismiss tasks that set and clear it.
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (mErrorDialog != null) {
                    sLog.info("User clicked connection banner - display dialog");
                    mErrorDialog.setVisible(true);
                } else {
                    sLog.info("User clicked connection banner, but there's no error to show");
                }
            }
        }, 0L);
    }

    /**
     * Called when the network configuration changes. This includes notifications about whether the current interface
     * is behind a captive wifi portal and when the computer starts going into standby. We don't display pop-ups if
     * the computer is going into standby.
     *
     * @param event the {@link ChangeEvent} that has taken place
     */
    @Override
    public synchronized void configurationChanged(ChangeEvent event)
    {
        // The user has just gone into standby mode so, if there were any warning boxes displayed, get rid of them.
        // The user will see them when they come back if there is still something to nag them about.
        boolean isStandBy = event.isStandby();

        // Only changes of the standby flag act. Entering standby hides the popup, and leaving it
        // reschedules one if providers are still unregistered or a captive portal is present.
        // Repeated events with the same flag do nothing here.
        if (isStandBy && !mIsStandBy) {
            sLog.info("Going into standby");
            dismissDialog(false);
        }
        else if (!isStandBy && mIsStandBy) {
            sLog.info("No longer in standby");

            if (!mUnregisteredProviders.isEmpty() || mIsCaptivePortal) {
                scheduleDisplayUpdate();
            }
        }

        mIsStandBy = isStandBy;

        int type = event.getType();
        if (type == 5) {
            // Restricted by a captive portal
            sLog.info("Restricted by a captive wifi portal");
            // updateDisplay then schedules the captive portal popup, unless the machine is in
            // standby.
            mIsCaptivePortal = true;
            updateDisplay();
        }
        else if (type == 6) {
            // No longer restricted by a captive portal
            sLog.info("No longer restricted by captive wifi");
            mIsCaptivePortal = false;
            // Disposed on the timer thread, in order with the show and dismiss tasks. updateDisplay then
            // either clears the banner or schedules the regular popup for providers still unregistered.
            mTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (mErrorDialog != null) {
                        sLog.debug("Disposing of dialog");
                        mErrorDialog.dispose();
                        mErrorDialog = null;
                    }
                }
            }, 0L);
            updateDisplay();
        }
    }

    @Override
    public String getStateDumpName() {
        return "Interfaces";
    }

    @Override
    public String getState() {
        // Lists the interfaces and their addresses, then the captive and provider state. On
        // SocketException the text built so far is returned.
        StringBuilder builder = new StringBuilder();

        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netint : Collections.list(nets)) {
                builder.append(String.format("Display name: %s\n", netint.getDisplayName()));
                Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                    builder.append(String.format("InetAddress: %s\n", inetAddress));
                }
            }

            builder.append("\n");
            synchronized (this) {
                builder.append(String.format("Connected to a captive wifi portal: %s\n", mIsCaptivePortal));
                builder.append(String.format("Unregistered service provides: %s\n", mUnregisteredProviders));
            }
        } catch (SocketException e) {
            sLog.error("Failed to get network information", e);
        }

        return builder.toString();
    }

    @Override
    public boolean isPrivate() {
        return false;
    }
}
