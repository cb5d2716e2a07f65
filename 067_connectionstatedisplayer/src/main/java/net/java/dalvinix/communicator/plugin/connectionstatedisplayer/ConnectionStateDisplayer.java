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

import net.java.dalvinix.communicator.plugin.connectionstatedisplayer.ConnectionStateNotificationComponent.Level;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.netaddr.event.ChangeEvent;
import net.java.dalvinix.communicator.service.netaddr.event.NetworkConfigurationChangeListener;
import net.java.dalvinix.communicator.service.protocol.ProtocolNames;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * This class will show one of two dialogs which explains to the user that they
 * have registered (or not) - if there is not registration, they have the
 * option to record that setting, in which case they won't see this information
 * dialog again.
 */
public class ConnectionStateDisplayer extends MouseAdapter implements NetworkConfigurationChangeListener,
        GlobalStatusService.GlobalStatusChangeListener, StateDumper
{
    /**
     * The class logger.
     */
    private static final Logger sLog = Logger.getLogger(ConnectionStateDisplayer.class);
    /**
     * The name of the property which is interrogated to determine for how long we wait before
     * showing the unregistered dialog.
     */
    private static final String CFG_POPUP_DISPLAY_DELAY =
            "plugin.connectionstatedisplayer.DELAY";
    /**
     * A shortened delay for when the dialog is updated while a dialog already exists.
     */
    private static final String CFG_POPUP_UPDATE_DELAY = "plugin.connectionstatedisplayer.UPDATE_DELAY";
    /**
     * The name of the property which is interrogated to determine if the user does not want to see
     * further dialogs.
     */
    private static final String CFG_DONT_SHOW_AGAIN = "plugin.connectionstatedisplayer.DO_NOT_SHOW_AGAIN";
    /**
     * The configuration service.
     */
    private static final ConfigurationService sConfig =
            ConnectionStateNotifierActivator.getConfigurationService();
    /**
     * The resource service.
     */
    private static final ResourceManagementService sRes = UtilActivator.getResources();
    /**
     * Global status service.
     */
    private static final GlobalStatusService sGlobalStatusService =
            ConnectionStateNotifierActivator.getGlobalStatusService();
    /**
     * The title stub of resources to look up for this message.
     */
    private static final String TITLE_RES = "plugin.sipregistrationnotifier.TITLE.";
    /**
     * The message and title resources to look up for the captive portal warning.
     */
    private static final String CAPTIVE_PORTAL_MESSAGE_RES = "plugin.sipregistrationnotifier.CAPTIVE_PORTAL_TEXT";
    private static final String CAPTIVE_PORTAL_TITLE_RES = "plugin.sipregistrationnotifier.CAPTIVE_PORTAL_TITLE";
    /**
     * The message stub of resources to look up for this message.
     */
    private static final String MESSAGE_RES_STUB = "plugin.sipregistrationnotifier.MESSAGE.";
    /**
     * The main window stub of resources to look up for this message.
     */
    private static final String MAIN_WINDOW_RES_STUB = "plugin.sipregistrationnotifier.MAIN_WINDOW.";
    /**
     * The default delay before displaying the dialog.
     */
    private static final int DEFAULT_DISPLAY_DELAY = 60000;
    /**
     * The default delay before displaying an updated dialog.
     */
    private static final int DEFAULT_UPDATE_DELAY = 2000;

    /**
     * The set of providers that are currently not registered.
     */
    private final HashSet<String> mUnregisteredProviders = new HashSet<String>();

    /**
     * The set of providers that are displayed in the current dialog.
     */
    private final HashSet<String> mDisplayedProviders = new HashSet<String>();

    /**
     * The timer that we schedule for display of the dialog.
     */
    private final Timer mTimer = new Timer("SIP registration notifier", true);

    /**
     * Interaction with the user.
     */
    private final ConnectionStateNotificationComponent mComponent;

    /**
     * Created on the first click on a location banner, reused on later clicks, and disposed by
     * stop.
     */
    private MissingLocationDialog missingLocationDialog;

    /**
     * Set on the timer thread by showWarningDialog and cleared by the dismiss task or on captive
     * portal removal. While it is non-null, scheduleDisplayUpdate uses the shorter update delay
     * and a banner click re-shows it.
     */
    private ErrorDialog mErrorDialog;
    /**
     * Holds only the most recently scheduled show task, which is the one dismissDialog cancels.
     */
    private TimerTask mShowTask;
    /**
     * Set to true when the client is in standby.
     */
    private boolean mIsStandBy = false;
    /**
     * Cached global status flags that only choose the DND and FWD banners. They rank below a
     * provider error banner.
     */
    private boolean mIsDnd;
    private boolean mIsForward;

    /**
     * True between CAPTIVE_WIFI_APPLIED and CAPTIVE_WIFI_REMOVED events. While true, a dialog is
     * scheduled even when every provider is registered.
     */
    private boolean mIsCaptivePortal = false;
    /**
     * Level of the last banner shown, which decides what mouseClicked opens. It keeps its last
     * value when the banner is hidden.
     */
    private Level mLevel;

    /**
     * Create the object. Just ensure we've started listening.
     */
    public ConnectionStateDisplayer(ConnectionStateNotificationComponent comp)
    {
        mComponent = comp;
        // The component stores the listener if its panel has not been built yet, so this can run
        // before the panel exists.
        mComponent.setClickListener(this);

        // Listen for network changes
        NetworkAddressManagerService networkService =
                ConnectionStateNotifierActivator.getNetworkService();
        networkService.addNetworkConfigurationChangeListener(this);

        // Listen for global status changes
        sGlobalStatusService.addStatusChangeListener(this);
        // The diagnostics dump comes from getStateDumpName and getState.
        DiagnosticsServiceRegistrar.registerStateDumper(
                this,
                ConnectionStateNotifierActivator.getBundleContext());
    }

    /**
     * Called to indicate that a provider of the given protocol has just been registered.  Clear this
     * provider from the mUnregisteredProviders set and update the display.
     */
    public synchronized void protocolProviderRegistered(String protocolServiceName)
    {
        // The function is called for all listeners, so just remove it if it was there before.
        boolean changed = mUnregisteredProviders.remove(protocolServiceName);

        sLog.debug("Provider now registered " + protocolServiceName +
                   ", unregisteredProviders: " + mUnregisteredProviders.size());

        // Only a real change calls updateDisplay. A repeated event would otherwise cancel the
        // pending dialog and restart its delay.
        if (changed)
        {
            updateDisplay();
        }
    }

    /**
     * Called to indicate that a provider of the given protocol has just been unregistered.  Add this
     * provider to the mUnregisteredProviders set and update the display.
     */
    public synchronized void protocolProviderUnregistered(String protocolServiceName)
    {
        // The function is called for all listeners, so just add it if it wasn't there before.
        boolean changed = mUnregisteredProviders.add(protocolServiceName);

        sLog.debug("Provider now unregistered " + protocolServiceName +
                   ", unregisteredProviders: " + mUnregisteredProviders.size());

        // Only a real change calls updateDisplay. A repeated unregistration would otherwise push
        // the dialog back by another full delay.
        if (changed)
        {
            updateDisplay();
        }
    }

    /**
     * Called when the global status of Do Not Disturb or Forward Always changes.  Update the main
     * banner appropriately.
     */
    @Override
    public void onStatusChanged()
    {
        // These flags affect only the banner, never the dialog, so only updateWarningMessage runs.
        mIsDnd = sGlobalStatusService.isDoNotDisturb();
        mIsForward = sGlobalStatusService.isForwarding();
        updateWarningMessage();
    }

    /**
     * Update the display if the top level status has changed, either because a protocol provider has
     * changed registration state, or because we've gone into or out of standby, or because our captive
     * portal state has changed.
     *
     * Dismiss any warning dialog, and, if necessary, schedule a new one for display.  Also update the
     * persistent warning messages.
     */
    private void updateDisplay()
    {
        // Callers are all synchronized methods, so this runs under this object's lock.
        if ((mUnregisteredProviders.isEmpty()) && (!mIsCaptivePortal))
        {
            // Nothing is unregistered, display nothing.
            sLog.info("Now registered");
            dismissDialog(false);
        }
        else
        {
            // Something is unregistered.  Dismiss any presently showing dialog, and start a timer to
            // display a new one with this new information after the suppression interval expires.
            sLog.info("Connection has changed - inform the user. Unregistered providers: " +
                    mUnregisteredProviders + ". Connected to captive portal: " + mIsCaptivePortal);

            // Each change cancels the pending show task and restarts the delay, so a burst of
            // changes gives one dialog after the last. For example, with no dialog up, changes at
            // 0 s and 30 s show it at 90 s. dismissDialog only queues the disposal, so
            // mErrorDialog may still be set when the delay is chosen, which gives the shorter
            // update delay.
            dismissDialog(false);

            // In standby nothing is scheduled. configurationChanged schedules the dialog when
            // standby ends, if providers are still unregistered or a captive portal is present.
            if (!mIsStandBy)
            {
                sLog.info("Showing dialog");
                scheduleDisplayUpdate();
            }
            else
            {
                sLog.debug("Not showing dialog as in standby");
            }
        }
        // The banner follows mDisplayedProviders, so it changes only once the queued show or
        // dismiss task has run.
        updateWarningMessage();
    }

    /**
     * Translate a set of unregistered services into a resource identifier string stub.
     *
     * @param unregisteredProviders the set of providers that are not registered
     * @return                      a suffix for the resource string which identifies which providers and
     *                              protocols are not registered
     */
    private String getNetworkConnectionResSuffix(HashSet<String> unregisteredProviders)
    {
        // Only SIP and Jabber are recognised, and any other protocol in the set is ignored. For
        // example, {SIP, Jabber} gives "MANY", which builds
        // "plugin.sipregistrationnotifier.MESSAGE.MANY".
        boolean sipUnregistered = unregisteredProviders.contains(ProtocolNames.SIP);
        boolean jabberUnregistered = unregisteredProviders.contains(ProtocolNames.JABBER);
        String resSuffix;

        if (sipUnregistered && jabberUnregistered)
        {
            resSuffix = "MANY";
        }
        else if (sipUnregistered)
        {
            resSuffix = "SIP";
        }
        else if (jabberUnregistered)
        {
            resSuffix = "Jabber";
        }
        else
        {
            // Null means neither SIP nor Jabber is in the set. scheduleDisplayUpdate then uses
            // "GENERAL", and updateWarningMessage moves on to the DND, FWD and location banners.
            resSuffix = null;
        }

        return resSuffix;
    }

    /**
     * Schedule the display of a popup.  If a dialog already exists, use a shorter delay; otherwise,
     * use the default.
     */
    private void scheduleDisplayUpdate()
    {
        // The message to be shown depends upon whether we're a captive portal or not. A captive
        // portal warning overrides any individual interface warnings.
        final String messageRes;
        final String titleRes;

        // Captive portal state takes precedence over the provider set when picking text.
        if (mIsCaptivePortal)
        {
            messageRes = CAPTIVE_PORTAL_MESSAGE_RES;
            titleRes = CAPTIVE_PORTAL_TITLE_RES;
        }
        else
        {
            // Determine the suffix to use for the message displayed to the user.
            String resSuffix = getNetworkConnectionResSuffix(mUnregisteredProviders);
            // For example, a set holding only another protocol gives MESSAGE.GENERAL and
            // TITLE.GENERAL.
            resSuffix = ((resSuffix != null) ? resSuffix : "GENERAL");
            messageRes = MESSAGE_RES_STUB + resSuffix;
            titleRes = TITLE_RES + resSuffix;
        }

        sLog.debug("Scheduling messageRes = " + messageRes + "; titleRes = " + titleRes);

        // The resource names are fixed when scheduling, but mDisplayedProviders is copied when the
        // task runs. The banner can therefore reflect a newer set than the dialog text.
        mShowTask = new TimerTask()
        {
            @Override
            public void run()
            {
                sLog.debug("Showing the warning: " + messageRes);

                // This runs on the timer thread.
                showWarningDialog(titleRes, messageRes);

                // Note the now-displayed providers.
                synchronized (ConnectionStateDisplayer.this)
                {
                    mDisplayedProviders.clear();
                    mDisplayedProviders.addAll(mUnregisteredProviders);
                    sLog.debug("Displayed providers now " + mDisplayedProviders);
                }
                updateWarningMessage();
            }
        };
        // If a dialog already exists, schedule our task with a shorter delay; otherwise use the
        // longer delay.
        boolean dialogExists = (mErrorDialog != null);
        // Both delays are re-read from user config on every call. The defaults are 60000 ms for a
        // first dialog and 2000 ms when one already exists.
        long delay = (dialogExists ?
                sConfig.user().getLong(CFG_POPUP_UPDATE_DELAY, DEFAULT_UPDATE_DELAY) :
                sConfig.user().getLong(CFG_POPUP_DISPLAY_DELAY, DEFAULT_DISPLAY_DELAY));
        // Once stop has cancelled the timer, this schedule call throws IllegalStateException.
        mTimer.schedule(mShowTask, delay);
    }

    /**
     * Update the main-window warning message to reflect which (if any) providers are unregistered.
     * When a provider is registered, only remove them from the msg if we were displaying them.
     */
    private synchronized void updateWarningMessage()
    {
        // A missing network service is treated as no missing location.
        NetworkAddressManagerService networkService = ConnectionStateNotifierActivator.getNetworkService();
        boolean isMissingLocation = (networkService != null) ? networkService.isMissingLocation() : false;
        sLog.debug("Update warning message - providers to display: " + mUnregisteredProviders +
                ", mIsDnd: " + mIsDnd + ", mIsForward: " + mIsForward +
                ", isMissingLocation: " + isMissingLocation);

        String messageRes = MAIN_WINDOW_RES_STUB;
        boolean visible = true;
        // This uses the displayed set, not the unregistered set, so the error banner appears only
        // after the dialog task has run. The priority order is provider error, then DND, then
        // forward, then missing location.
        String resSuffix = getNetworkConnectionResSuffix(mDisplayedProviders);

        if (resSuffix != null)
        {
            // We've displayed a dialog for one or more unregistered providers. Show an error banner.
            mLevel = Level.error;
            // For example, this gives "plugin.sipregistrationnotifier.MAIN_WINDOW.SIP" or
            // "...MAIN_WINDOW.MANY".
            messageRes = messageRes + resSuffix;
        }
        else if (mIsDnd)
        {
            mLevel = Level.warn;
            messageRes = messageRes + "DND";
        }
        else if (mIsForward)
        {
            mLevel = Level.warn;
            messageRes = messageRes + "FWD";
        }
        else if (isMissingLocation)
        {
            mLevel = Level.location;
            messageRes = messageRes + "LOCATION";
        }
        else
        {
            visible = false;
        }

        sLog.debug("Setting component to be visible: " + visible);
        // The component stores visibility and text if its panel is not built yet, so this order
        // works before creation.
        mComponent.setVisible(visible);
        if (visible)
        {
            String message = sRes.getI18NString(messageRes);
            sLog.info("Message is: '" + message + "'; level=" + mLevel);

            mComponent.setText(message);
            mComponent.setLevel(mLevel);
        }
    }

    /**
     * Cancel any task to display the error dialog, and remove any presently visible unregistered
     * provider warning.
     *
     * @param killTimer indicates if the 'timer' thread should also exit.  Only true when we're
     *                  shutting down this object.
     */
    private void dismissDialog(final boolean killTimer)
    {
        // Stop our display scheduler.
        if (mShowTask != null)
        {
            // Cancelling prevents a run that has not started, but does not stop a task already
            // running.
            mShowTask.cancel();
            mShowTask = null;
            sLog.debug("Canceled outstanding 'show' task");
        }

        // Do the actual shutdown in the timer thread.
        mTimer.schedule(new TimerTask()
        {
            // Queued with zero delay on the single timer thread. It runs after any task already
            // executing there, so clearing stays ordered with show tasks.
            @Override
            public void run()
            {
                // Remove any displayed state.
                synchronized (ConnectionStateDisplayer.this)
                {
                    sLog.debug("dismissDialog timer task runs");
                    mDisplayedProviders.clear();
                    updateWarningMessage();
                }

                // If we've been asked to shut down the timer task, then do so.
                if (killTimer)
                {
                    // A task that cancels its own timer still finishes, so the disposal below
                    // still happens.
                    mTimer.cancel();
                }

                synchronized (ConnectionStateDisplayer.this)
                {
                    if (mErrorDialog != null)
                    {
                        sLog.debug("Disposing of dialog");
                        mErrorDialog.dispose();
                        mErrorDialog = null;
                    }
                }
            }
        }, 0);
    }

    /**
     * Display an error to the user indicating issues with their transport.
     *
     * @param titleRes   the title of resource to look up for the displayed message. The result is
     *                   translated by the resource service for localization
     * @param messageRes the message to resource to look up for the displayed message. The result is
     *                   translated by the resource service for localization
     */
    private void showWarningDialog(String titleRes, String messageRes)
    {
        // The dialog is built and stored even when the don't-show-again setting suppresses it. A
        // banner click can still open it, and later schedules use the update delay.
        String title = sRes.getI18NString(titleRes);
        String message = sRes.getI18NString(messageRes);

        final ErrorDialog dialog;
        if (mIsCaptivePortal)
        {
            // Both dialog types share the don't-show-again key checked below.
            dialog = new CaptivePortalDialog(title, message, CFG_DONT_SHOW_AGAIN);
        }
        else
        {
            dialog = new ErrorDialog(null, title, message, CFG_DONT_SHOW_AGAIN);
        }
        dialog.setAlwaysOnTop(true);
        dialog.setResizable(false);

        // Exclude this dialog from application modality so that other dialogs aren't blocked by it.
        dialog.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

        synchronized (this)
        {
            mErrorDialog = dialog;
        }

        if (sConfig.user().getBoolean(CFG_DONT_SHOW_AGAIN, false))
        {
            // User has asked not to see this kind of message again.
            sLog.info("Not showing error message as config denies it");
        }
        else
        {
            dialog.showDialog();
        }
    }

    /**
     * Release all resources used.  After this point, objects of this class are defunct.
     */
    public void stop()
    {
        // Passing true makes the queued dismiss task cancel the timer. stop must therefore be the
        // last call on this object.
        dismissDialog(true);

        if (missingLocationDialog != null)
        {
            sLog.debug("Disposing of missing location dialog");
            missingLocationDialog.dispose();
            missingLocationDialog = null;
        }
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        // Handle the click on the timer thread.
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {

                // Read once, as leaving a captive portal may clear the field from another thread.
                ErrorDialog errorDialog = mErrorDialog;

                // The location dialog opens only when the last banner shown was a location banner.
                if (mLevel == Level.location)
                {
                    sLog.user("User clicked on emergency location message");
                    if (missingLocationDialog == null)
                    {
                        missingLocationDialog = new MissingLocationDialog(
                                sRes.getI18NString("plugin.sipregistrationnotifier.LOCATION_TITLE"), // title
                                sRes.getI18NString("plugin.sipregistrationnotifier.LOCATION_TEXT"), // message
                                sRes.getI18NString("BRAND_EMERGENCY_LOCATION_INSTRUCTIONS")); // moreInfoLink
                    }
                    missingLocationDialog.showDialog();
                    missingLocationDialog.requestFocus();
                }
                else if (errorDialog != null)
                {
                    sLog.user("User clicked connection banner - display dialog");
                    errorDialog.setVisible(true);
                }
                else
                {
                    sLog.user("User clicked connection banner, but there's no details to show");
                }
            }
        }, 0);
    }

    @Override
    public synchronized void configurationChanged(ChangeEvent event)
    {
        boolean isStandBy = event.isStandby();

        // Only transitions act here, so repeated events with the same standby value change
        // nothing.
        if (isStandBy && !mIsStandBy)
        {
            sLog.info("Going into standby");
            dismissDialog(false);
        }
        else if (!isStandBy && mIsStandBy)
        {
            sLog.info("No longer in standby");
            // The dialog is rescheduled only while providers remain unregistered or a captive
            // portal is present.
            if (!mUnregisteredProviders.isEmpty() || mIsCaptivePortal)
            {
                scheduleDisplayUpdate();
            }
        }
        // The standby flag is recorded only after the comparisons above.
        mIsStandBy = isStandBy;

        // Also watch for captive wifi restrictions being applied or removed.
        int type = event.getType();
        // A single event may carry both a standby change and a captive portal change, and both are
        // handled.
        if (type == ChangeEvent.CAPTIVE_WIFI_APPLIED)
        {
            sLog.info("Restricted by a captive wifi portal");
            mIsCaptivePortal = true;
            updateDisplay();
        }
        else if (type == ChangeEvent.CAPTIVE_WIFI_REMOVED)
        {
            sLog.info("No longer restricted by captive wifi");
            mIsCaptivePortal = false;
            if (mErrorDialog != null)
            {
                // Captive Portal errors should be immediately overwritten by a real error.
                sLog.debug("Disposing of dialog");
                // Clearing the dialog here means any dialog rescheduled by updateDisplay below
                // uses the full display delay, not the update delay.
                mErrorDialog.dispose();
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
        final StringBuilder result = new StringBuilder();

        try
        {
            final Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netint : Collections.list(networks))
            {
                result.append(String.format("Display name: %s\n", netint.getDisplayName()));
                final Enumeration<InetAddress> addresses = netint.getInetAddresses();
                for (InetAddress inetAddress : Collections.list(addresses))
                {
                    result.append(String.format("InetAddress: %s\n", inetAddress));
                }
            }

            result.append("\n");
            synchronized (this)
            {
                result.append(String.format("Connected to a captive wifi portal: %s\n", mIsCaptivePortal));
                result.append(String.format("Unregistered service provides: %s\n", mUnregisteredProviders));
            }
        }
        catch (SocketException e)
        {
            // If listing interfaces fails, the returned text lacks the captive portal and provider
            // lines.
            sLog.error("Failed to get network information", e);
        }

        return result.toString();
    }
}
