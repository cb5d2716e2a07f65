package net.java.dalvinix.communicator.impl.notification;

import net.java.dalvinix.communicator.service.notification.*;
import net.java.dalvinix.communicator.service.systray.PopupMessage;
import net.java.dalvinix.communicator.service.systray.SystrayService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleContext;

/**
 * Shows the popups of notifications through the SystrayService: the
 * notification's title, its message (the action's default message where it
 * gives none) and its icon.
 */
public class PopupMessageNotificationHandlerImpl
    implements PopupMessageNotificationHandler
{
    private static final Logger logger = Logger.getLogger(PopupMessageNotificationHandlerImpl.class);

    private final BundleContext context;

    /**
     * @param context the bundle context the systray service is looked up in
     */
    public PopupMessageNotificationHandlerImpl(BundleContext context)
    {
        this.context = context;
    }

    @Override
    public String getActionType()
    {
        return PopupMessageNotificationAction.ACTION_POPUP_MESSAGE;
    }

    @Override
    public void popupMessage(PopupMessageNotificationAction action, NotificationData data)
    {
        SystrayService systray = ServiceUtils.getService(context, SystrayService.class);
        if (systray == null)
        {
            logger.info("No systray service: popup of " + data.getEventType() + " not shown");
            return;
        }
        String message = data.getMessage() != null ? data.getMessage() : action.getDefaultMessage();
        systray.showPopupMessage(new PopupMessage(data.getTitle(), message,
            data.getIcon() != null ? data.getIcon().getBytes() : null));
    }
}
