/*
 * Installs or upgrades the meeting client on a background task and notifies the callback when it
 * is done. start() schedules a task that runs the subclass's doInstall, waits for the install to
 * finish, then runs the client's post-install and configuration steps. On failure it shows an
 * error dialog whose Retry button schedules a new task. mRunnable holds the current task and
 * mDialog the shown dialog. stop() cancels the task, disposes the dialog and wakes any wait on
 * this object's monitor.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

abstract class ZoomInstaller {

    private static final Logger sLog = Logger.getLogger(ZoomInstaller.class);

    /**
     * The time in millis after an install to wait for the app before giving up.
     */
    private static final long MAX_INSTALL_WAIT_TIME = 30000;

    private static final AnalyticsService sAnalyticsService = ZoomActivator.getAnalyticsService();
    private static final ConfigurationService sConfigService = ZoomActivator.getConfigService();
    private static final ThreadingService sThreadingService = ZoomActivator.getThreadingService();
    private static final ResourceManagementService sResources = ZoomActivator.getResources();

    private final ZoomClientInfo mClientInfo;
    private final ConferenceClientInstalledCallback mInstallerCallback;

    /**
     * The task currently scheduled or running, or null. It is cleared by stop() and by the task's
     * own finally block, without locking.
     */
    private CancellableRunnable mRunnable;

    /**
     * The last error dialog shown. stop() disposes it on the event dispatch thread.
     */
    private SIPCommDialog mDialog;

    public ZoomInstaller(ConferenceClientInstalledCallback installerCallback, ZoomClientInfo clientInfo)
    {
        sLog.info("Creating ZoomInstaller " + this);
        mClientInfo = clientInfo;
        mInstallerCallback = installerCallback;
    }

    public void start()
    {
        sLog.debug("Start " + this);
        installClient();
    }

    public void stop()
    {
        sLog.debug("Stop " + this);
        final CancellableRunnable runnable = mRunnable;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                if (mDialog != null) {
                    mDialog.dispose();
                    mDialog = null;
                }
            }
        });

        // Rather than locking the class we just attempt to grab the local reference before it is set
        // to null. If a new message is sent at this point it is considered a new request and allowed to
        // proceed if the old runnable hasn't started running yet.
        if (runnable != null) {
            runnable.cancel();
            mRunnable = null;
        }
        // notifyAll needs this object's monitor, which is the one waitForInstall waits on, so a
        // cancelled wait wakes at once.
        synchronized(this) {
            notifyAll();
        }
    }

    /**
     * Does nothing only while the current task is cancelled but stop() has not yet cleared it.
     * Otherwise it replaces mRunnable, after which an older task's finally no longer clears the
     * field.
     */
    private void installClient()
    {
        CancellableRunnable runnable = mRunnable;
        if (runnable != null && runnable.isCancelled()) {
            return;
        }

        mRunnable = new CancellableRunnable() {
            @Override
            public void run()
            {
                // Read before installing, so the failure text can say upgrade or install.
                boolean oldClient = mClientInfo.isInstalled();
                String title = oldClient ? "plugin.conference.UPGRADE_FAILED_TITLE" : "plugin.conference.INSTALL_FAILED_TITLE";
                String text = oldClient ? "plugin.conference.UPGRADE_FAILED_TEXT" : "plugin.conference.INSTALL_FAILED_TEXT";
                try {
                    // A failure to start the installer or a non-zero Windows exit code shows the
                    // error dialog. A cancelled or interrupted wait is only logged, and so is a
                    // timeout while waiting for the user.
                    Process process = doInstall();
                    waitForInstall(process);

                    mClientInfo.performPostInstall();
                    sLog.info("Client successfully installed!");
                    sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_INSTALLED);
                    // The same callback goes to both consumers, and if it is ever invoked it only
                    // logs an error.
                    ConferenceClientNotInstalledCallback installFailedCallback = new ConferenceClientNotInstalledCallback() {
                        @Override
                        public void onConferenceClientNotInstalled()
                        {
                            sLog.error("Expected client to be installed following installation!");
                        }
                    };
                    mClientInfo.initializeConfiguration(installFailedCallback);
                    mInstallerCallback.onConferenceClientInstalled(installFailedCallback);
                }
                catch (IOException e) {
                    sLog.error("Unable to install", e);
                    showInstallError(title, text);
                }
                catch (InterruptedException e) {
                    sLog.error("Interupted exception", e);
                }
                catch (InstallProcessFailedException e) {
                    sLog.error("Error code from installer " + e.mResult);
                    showInstallError(title, text);
                }
                catch (InstallNotCompletedException e) {
                    sLog.warn("User ignored the install pop-up");
                }
                finally {
                    // Cleared on every outcome unless a newer task has replaced it, so a later
                    // retry is not blocked by a finished task.
                    if (mRunnable == this) {
                        mRunnable = null;
                    }
                }
            }
        };
        sLog.debug("Scheduling install");
        sThreadingService.submit("ZoomInstaller.install", mRunnable);
    }

    /**
     * On Windows the exit code decides the result. Elsewhere isUpgraded() is polled every 2.5 s
     * for up to 30 s. The deadline is checked after each wait, so a timeout comes after about 12
     * or 13 waits. If the task is cancelled or cleared first, an InterruptedException is thrown
     * unless the client is already upgraded.
     */
    private void waitForInstall(Process process) throws InterruptedException, InstallNotCompletedException, InstallProcessFailedException {
        sLog.debug("Waiting for install");
        int result = process.waitFor();
        sLog.info("Install completed with result: " + result);
        if (OSUtils.IS_WINDOWS) {
            if (result != 0) {
                sLog.warn("Installation failed to complete " + result);
                throw new InstallProcessFailedException(result);
            }
            sLog.debug("Install process complete on Windows");
        }
        else {
            // On Mac we get a success result if the user ignores an install popup but we want
            // to give them a chance to install so if we see the process exits we just wait for
            // MAX_INSTALL_WAIT_TIME before assuming the command completed.
            sLog.debug("Waiting for user to install the application");
            long endTime = System.currentTimeMillis() + MAX_INSTALL_WAIT_TIME;
            CancellableRunnable runnable = mRunnable;
            while (!mClientInfo.isUpgraded() && runnable != null && !runnable.isCancelled()) {
                synchronized (this) {
                    // Releases the monitor while waiting, so stop() can enter and call notifyAll.
                    wait(2500);
                }
                if (System.currentTimeMillis() > endTime) {
                    sLog.warn("Application failed to be installed");
                    throw new InstallNotCompletedException();
                }
                // Reads the field again, so a stop() that cleared it ends the loop on the next
                // check.
                runnable = mRunnable;
            }
            if (!mClientInfo.isUpgraded()) {
                throw new InterruptedException("Install wait cancelled");
            }
        }
    }

    /**
     * Must start the installer and return its process. waitForInstall uses it only through
     * waitFor().
     */
    protected abstract Process doInstall() throws IOException;

    /**
     * The app name fills the message's placeholder. The dialog is saved in mDialog so that stop()
     * can dispose it.
     */
    private void showInstallError(String titleRes, String msgRes)
    {
        String appName = sConfigService.global().getString("plugin.conference.accessionmeeting.MEETING_NAME");

        String title = sResources.getI18NString(titleRes);
        String msg = sResources.getI18NString(msgRes, new String[] { appName });
        ErrorDialog dialog = new ErrorDialog(null, title, msg) {
            private static final long serialVersionUID = 1L;

            private static final String RETRY_NAME = "Retry";

            @Override
            protected TransparentPanel getButtonsPanel()
            {
                TransparentPanel buttonsPanel = super.getButtonsPanel();
                String retry = sResources.getI18NString("service.gui.RETRY");
                SIPCommBasicTextButton retryBtn = new SIPCommBasicTextButton(retry);
                retryBtn.setName(RETRY_NAME);
                retryBtn.addActionListener(this);
                buttonsPanel.add(retryBtn);
                return buttonsPanel;
            }

            @Override
            public void actionPerformed(ActionEvent e)
            {
                JButton button = (JButton) e.getSource();
                // Buttons are told apart by component name. Any button other than Retry gets the
                // ErrorDialog's own handling.
                if (RETRY_NAME.equals(button.getName())) {
                    sLog.user("Retry installation selected");
                    setVisible(false);
                    // Hides the dialog before scheduling a fresh install task.
                    installClient();
                }
                else {
                    super.actionPerformed(e);
                }
            }
        };
        mDialog = dialog;
        dialog.setVisible(true);
    }

    /**
     * Carries the installer's non-zero exit code so it can be logged.
     */
    private static final class InstallProcessFailedException extends Exception {
        private static final long serialVersionUID = 1L;

        private final int mResult;

        public InstallProcessFailedException(int result)
        {
            mResult = result;
        }
    }

    /**
     * Thrown when the wait for the user to finish installing runs out of time.
     */
    private static final class InstallNotCompletedException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
