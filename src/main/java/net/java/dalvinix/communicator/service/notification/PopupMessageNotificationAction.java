package net.java.dalvinix.communicator.service.notification;

/**
 * A notification action that shows a popup message.
 */
public class PopupMessageNotificationAction
    extends NotificationAction
{
    /** The kind of this action. */
    public static final String ACTION_POPUP_MESSAGE = "PopupMessageAction";

    /** The default message. */
    private final String defaultMessage;

    /**
     * Creates an action.
     *
     * @param defaultMessage the message shown when the event gives none
     */
    public PopupMessageNotificationAction(String defaultMessage)
    {
        super(ACTION_POPUP_MESSAGE);
        this.defaultMessage = defaultMessage;
    }

    /**
     * Returns the default message.
     *
     * @return the message
     */
    public String getDefaultMessage()
    {
        return defaultMessage;
    }
}
