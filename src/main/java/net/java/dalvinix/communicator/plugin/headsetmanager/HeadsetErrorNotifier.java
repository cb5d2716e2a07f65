package net.java.dalvinix.communicator.plugin.headsetmanager;

import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
* Headset Error Notifier.
* Encapsulates all the logic and displays an error dialog about
* the headset.
*/
public class HeadsetErrorNotifier {
    /**
     * Our logger.
     */
    private static final Logger logger =
            Logger.getLogger(HeadsetErrorNotifier.class);

    /**
     * The name of the property to check if the error dialog should not
     * be shown.
     */
    private static final String CFG_DONT_SHOW_AGAIN =
            "plugin.headseterrornotifier.DO_NOT_SHOW_AGAIN";

    /**
     * Resource key.
     */
    public static final String TITLE_RES =
            "plugin.headseterrornotifier.TITLE";

    /**
     * Resource key.
     */
    public static final String MESSAGE_RES =
            "plugin.headseterrornotifier.MESSAGE";

    /**
     * The configuration service.
     * Used for checking if the user wants to show the error message again.
     */
    private static ConfigurationService configurationService = null;

    /**
     * The resource service.
     * Used to resolve the message key to the string.
     */
    private static ResourceManagementService resourceService = null;

    /**
     * Timer that schedules execution of the show dialog task.
     */
    private final Timer mTimer = new Timer("Headset Error Notifier", true);

    /**
     * Task object that shows the dialog after a delay.
     */
    private TimerTask mShowTask;

    /**
     * The dialog currently shown, if any.
     */
    private ErrorDialog mErrorDialog = null;

    /**
     * The services go into static fields, so every new instance overwrites them for all instances.
     */
    public HeadsetErrorNotifier() {
        configurationService = HeadsetManagerActivator.getConfigurationService();
        resourceService = HeadsetManagerActivator.getResources();
    }

    /**
     * Creates a dialog and displays it.
     *
     * @param headsetName the name of the headset
     * @param headsetType the type of the headset
     */
    private void showDialog(String headsetName, String headsetType)
    {
        // Only show the dialog if the user hasn't disabled it.
        if(!configurationService.user().getBoolean(CFG_DONT_SHOW_AGAIN, false))
        {
            String title = resourceService.getI18NString(TITLE_RES);
            String message
                = resourceService.getI18NString(
                        MESSAGE_RES,
                        new String[]{headsetName});
            // headsetType must not be null. For example, type "x" looks up
            // "plugin.headseterrornotifier.MESSAGE.X".
            String subMessage =
                    resourceService.getI18NString(MESSAGE_RES + "." + headsetType.toUpperCase());
            // The per-type text is optional. It is appended directly, with no separator, only when
            // that resource exists.
            if (subMessage != null) {
                message += subMessage;
            }
            // The same property key checked above is handed to the dialog.
            mErrorDialog =
                    new ErrorDialog(
                            null,
                            title,
                            message,
                            CFG_DONT_SHOW_AGAIN);

            mErrorDialog.setAlwaysOnTop(true);
            mErrorDialog.setResizable(false);
            mErrorDialog.showDialog();

            logger.debug("Created headset error dialog");
        }
        else
        {
            logger.info("Not showing headset error message as "
                        + "user configured not to show again");
        }
    }

    /**
     * Delayed execution of the show dialog task.
     * @param headsetName the name of the headset
     * @param headsetType the type of the headset
     * @param delay the delay in milliseconds before task is to be executed
     */
    public void showDialogWithDelay(final String headsetName, final String headsetType, int delay) {
        // Any pending show is cancelled and a visible dialog disposed first, so this notifier has
        // at most one pending show task.
        dismissDialog();

        mShowTask = new TimerTask() {
            @Override
            public void run() {
                showDialog(headsetName, headsetType);
            }
        };
        // Timer runs its tasks in order on one daemon thread. The delay is in milliseconds, and a
        // negative value makes schedule throw IllegalArgumentException.
        mTimer.schedule(mShowTask, delay);
        logger.debug(
                "Scheduled a task to show the headset error dialog "
                        + "in " + delay + " ms.");
    }

    /**
     * Cancels the task that displays the headset error dialog if still pending
     * execution. Also, disposes the headset error dialog if currently displayed
     * on screen. This method is safe to call even if the notification
     * has already been shown or disposed.
     */
    public void dismissDialog() {
        // cancel only stops a task that has not started yet. If the show task is already running,
        // the dispose task queued next runs after it on the same timer thread.
        if (mShowTask != null) {
            mShowTask.cancel();
            mShowTask = null;
            logger.debug("Canceled the task to show the headset error dialog");
        }

        // Schedule on the timer to serialise it with the show task
        mTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // mErrorDialog is read and written only on the timer thread, by showDialog
                        // and by this task.
                        if (mErrorDialog != null) {
                            logger.debug("Disposing the headset error dialog");
                            mErrorDialog.dispose();
                            mErrorDialog = null;
                        }
                    }
                },
                0);
    }
}
