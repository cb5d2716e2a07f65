package net.java.dalvinix.communicator.service.notification;

/**
 * An action carried out when an event is notified (show a popup, play a
 * sound...).
 */
public abstract class NotificationAction
{
    /** The kind of the action. */
    private final String actionType;

    /**
     * Creates an action.
     *
     * @param actionType the kind of the action
     */
    protected NotificationAction(String actionType)
    {
        this.actionType = actionType;
    }

    /**
     * Returns the kind of the action.
     *
     * @return the kind
     */
    public String getActionType()
    {
        return actionType;
    }
}
