package net.java.dalvinix.communicator.plugin.desktoputil;

/**
 * What an error dialog shows and does, as it is sent to the front end to show.
 */
public class ErrorInfo
{
    private final String mTitle;

    private final String mMessage;

    private final String mConfigOption;

    private final String mButtonText;

    private final ErrorDialog.OnDismiss mDismissAction;

    private final ErrorDialog.Icon mIcon;

    /**
     * @param title the title of the dialog
     * @param message the text of the dialog
     * @param configOption the user config option that, once set to true,
     * stops the dialog being shown; null if it can't be suppressed
     * @param buttonText the text of the button that dismisses the dialog
     * @param dismissAction what is done when the dialog is dismissed
     * @param icon the icon of the dialog
     */
    public ErrorInfo(String title,
                     String message,
                     String configOption,
                     String buttonText,
                     ErrorDialog.OnDismiss dismissAction,
                     ErrorDialog.Icon icon)
    {
        mTitle = title;
        mMessage = message;
        mConfigOption = configOption;
        mButtonText = buttonText;
        mDismissAction = dismissAction;
        mIcon = icon;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public String getConfigOption()
    {
        return mConfigOption;
    }

    public String getButtonText()
    {
        return mButtonText;
    }

    public ErrorDialog.OnDismiss getDismissAction()
    {
        return mDismissAction;
    }

    public ErrorDialog.Icon getIcon()
    {
        return mIcon;
    }
}
