package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Window;

import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

/**
 * An error dialog that a part of the program asks for: a title, a text, a
 * button and what is done when the user dismisses it. Where the front end is
 * there (a UI client registered on the events namespace) the front end
 * shows it and acts on its dismissal; else it is shown here and acts on its
 * dismissal itself.
 */
public class ErrorDialog
    extends LegacyErrorDialog
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(ErrorDialog.class);

    /**
     * What is done when the user dismisses the dialog.
     */
    public enum OnDismiss
    {
        /**
         * The dialog just closes.
         */
        DO_NOTHING,

        /**
         * The program quits.
         */
        FORCE_EXIT,

        /**
         * The user is logged out and the program restarts.
         */
        FORCE_LOGOUT_RESTART
    }

    /**
     * The icon the dialog shows.
     */
    public enum Icon
    {
        ERROR_ICON,
        SUCCESS_ICON
    }

    private final String mTitle;

    private final String mMessage;

    private final OnDismiss mOnDismiss;

    private Icon mIcon = Icon.ERROR_ICON;

    private String mButtonText;

    private String mConfigOption;

    public ErrorDialog(String title, String message)
    {
        this(title, message, OnDismiss.DO_NOTHING);
    }

    /**
     * @param title the title of the dialog
     * @param message the text of the dialog
     * @param onDismiss what is done when the user dismisses the dialog
     */
    public ErrorDialog(String title, String message, OnDismiss onDismiss)
    {
        super(title, message);
        mTitle = title;
        mMessage = message;
        mOnDismiss = onDismiss;
    }

    public ErrorDialog(String title, String message, Window owner)
    {
        super(title, message, owner);
        mTitle = title;
        mMessage = message;
        mOnDismiss = OnDismiss.DO_NOTHING;
    }

    public ErrorDialog(String title,
                       String message,
                       String configOption,
                       String buttonText,
                       Window owner)
    {
        super(title, message, configOption, buttonText, owner);
        mTitle = title;
        mMessage = message;
        mOnDismiss = OnDismiss.DO_NOTHING;
        mConfigOption = configOption;
        mButtonText = buttonText;
    }

    public ErrorDialog(Window owner, String title, String message)
    {
        super(owner, title, message);
        mTitle = title;
        mMessage = message;
        mOnDismiss = OnDismiss.DO_NOTHING;
    }

    public ErrorDialog(Window owner, String title, String message, ErrorType type)
    {
        super(owner, title, message, type);
        mTitle = title;
        mMessage = message;
        mOnDismiss = OnDismiss.DO_NOTHING;
    }

    public ErrorDialog(Window owner,
                       String title,
                       String message,
                       ErrorType type,
                       String buttonText)
    {
        super(owner, title, message, type, buttonText);
        mTitle = title;
        mMessage = message;
        mOnDismiss = OnDismiss.DO_NOTHING;
        mButtonText = buttonText;
    }

    public ErrorDialog(Window owner,
                       String title,
                       String message,
                       String configOption)
    {
        super(owner, title, message, configOption);
        mTitle = title;
        mMessage = message;
        mOnDismiss = OnDismiss.DO_NOTHING;
        mConfigOption = configOption;
    }

    /**
     * @param type the kind of message as a number: the position of its
     * {@link ErrorType}
     */
    public ErrorDialog(Window owner, String title, String message, int type)
    {
        this(owner, title, message, ErrorType.values()[type]);
    }

    public ErrorDialog(Window owner,
                       String title,
                       String message,
                       int type,
                       String buttonText)
    {
        this(owner, title, message, ErrorType.values()[type], buttonText);
    }

    /**
     * @param icon the icon the dialog shows
     */
    public void setIcon(Icon icon)
    {
        mIcon = icon;
        setImage(icon == Icon.SUCCESS_ICON
                     ? "service.gui.icons.SUCCESS_ICON"
                     : "service.gui.icons.ERROR_ICON");
    }

    /**
     * @param buttonText the text of the button that dismisses the dialog
     */
    public void setButtonText(String buttonText)
    {
        mButtonText = buttonText;
        okButton.setText(buttonText);
    }

    /**
     * @param configOption the user config option that, set to true, stops
     * the front end showing this dialog again
     */
    public void setConfigOption(String configOption)
    {
        mConfigOption = configOption;
    }

    /**
     * Has the front end show the dialog where there is one (a UI client
     * registered on the events namespace), else shows it here.
     */
    @Override
    public void showDialog()
    {
        WISPAService wispaService = DesktopUtilActivator.getWISPAService();
        if (wispaService == null || wispaService.hasNoClient(WISPANamespace.EVENTS))
        {
            super.showDialog();
            return;
        }

        logger.info("Sending error dialog to the front end: " + mTitle);
        ErrorInfo errorInfo = new ErrorInfo(mTitle,
                                            mMessage,
                                            mConfigOption,
                                            mButtonText,
                                            mOnDismiss,
                                            mIcon);
        wispaService.notify(WISPANamespace.EVENTS,
                            WISPAAction.MOTION,
                            new WISPAMotion(WISPAMotionType.ERROR, errorInfo));
    }

    /**
     * Closes the dialog and does what its dismissal asks.
     */
    @Override
    protected void dismiss()
    {
        super.dismiss();
        doDismissAction(mOnDismiss, mTitle);
    }

    /**
     * Does what a dismissal asks: quits the program, logs out and restarts it,
     * or nothing.
     *
     * @param onDismiss what the dismissal asks
     * @param title the title of the dismissed dialog, for the log
     */
    static void doDismissAction(OnDismiss onDismiss, String title)
    {
        switch (onDismiss)
        {
        case FORCE_EXIT:
            logger.info("Error dialog dismissed: quitting " + title);
            ServiceUtils.shutdownAll(DesktopUtilActivator.bundleContext);
            break;
        case FORCE_LOGOUT_RESTART:
            logger.info("Error dialog dismissed: logging out " + title);
            ServiceUtils.shutdownAll(DesktopUtilActivator.bundleContext, true, false);
            break;
        default:
            break;
        }
    }
}
