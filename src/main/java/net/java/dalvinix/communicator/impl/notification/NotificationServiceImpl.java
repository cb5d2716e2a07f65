/*
 * Dispatches notifications: each event type maps to its actions, at most one per action kind, and
 * each action kind maps to its handlers. Firing an event copies the event's actions under the
 * lock, then, outside it, gives each action to every handler of its kind, calling start on sound
 * handlers and popupMessage on popup handlers; handlers of any other interface are skipped.
 * stopNotification reaches only the sound handlers.
 */
package net.java.dalvinix.communicator.impl.notification;

import java.util.*;

import net.java.dalvinix.communicator.service.notification.*;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * Keeps the actions of each event type and hands each action of a fired
 * event to the handlers of its kind.
 */
public class NotificationServiceImpl
    implements NotificationService
{
    private static final Logger logger = Logger.getLogger(NotificationServiceImpl.class);

    /** The actions of each event type. */
    private final Map<String, List<NotificationAction>> actions = new HashMap<>();

    /** The handlers of each action kind. */
    private final Map<String, List<NotificationHandler>> handlers = new HashMap<>();

    /**
     * Adds a handler of the actions of its kind.
     *
     * @param handler the handler
     */
    public synchronized void addActionHandler(NotificationHandler handler)
    {
        // There is no duplicate check, so adding one handler twice makes it run twice per action.
        handlers.computeIfAbsent(handler.getActionType(), k -> new ArrayList<>()).add(handler);
    }

    @Override
    public NotificationData fireNotification(String eventType, String messageTitle,
                                             String message, BufferedImageFuture icon)
    {
        return fireNotification(eventType, messageTitle, message, icon, null);
    }

    @Override
    public NotificationData fireNotification(String eventType, String messageTitle,
                                             String message, BufferedImageFuture icon,
                                             Map<String, Object> extras)
    {
        List<NotificationAction> eventActions;
        synchronized (this)
        {
            // The actions are copied under the lock, so actions registered meanwhile neither
            // change this loop nor wait while handlers run; an unknown event type gives an empty
            // list.
            eventActions = new ArrayList<>(actions.getOrDefault(eventType, List.of()));
        }
        if (eventActions.isEmpty())
        {
            logger.debug("No actions for event " + eventType);
            // Callers get null, not data, when the event type has no actions.
            return null;
        }

        NotificationData data =
            new NotificationData(eventType, messageTitle, message, icon, extras);
        for (NotificationAction action : eventActions)
        {
            List<NotificationHandler> actionHandlers = getActionHandlers(action.getActionType());
            if (actionHandlers.isEmpty())
            {
                logger.info("Event " + eventType + ": no handler for " + action.getActionType());
            }
            for (NotificationHandler handler : actionHandlers)
            {
                // The casts need each action to be of the class that matches its action type, or
                // they throw ClassCastException.
                if (handler instanceof SoundNotificationHandler)
                {
                    ((SoundNotificationHandler) handler)
                        .start((SoundNotificationAction) action, data);
                }
                else if (handler instanceof PopupMessageNotificationHandler)
                {
                    ((PopupMessageNotificationHandler) handler)
                        .popupMessage((PopupMessageNotificationAction) action, data);
                }
            }
        }
        return data;
    }

    @Override
    public void stopNotification(NotificationData data)
    {
        // Each handler filed under the sound type must be a SoundNotificationHandler, or the cast
        // throws.
        for (NotificationHandler handler : getActionHandlers(SoundNotificationAction.ACTION_SOUND))
        {
            ((SoundNotificationHandler) handler).stop(data);
        }
    }

    /**
     * Sets the action of its kind for an event type, in place of any action
     * of that kind set before.
     */
    @Override
    public synchronized void registerDefaultNotificationForEvent(String eventType,
                                                                 NotificationAction action)
    {
        List<NotificationAction> eventActions =
            actions.computeIfAbsent(eventType, k -> new ArrayList<>());
        // Example: with sound action A and popup action P for an event, registering sound action B
        // removes A and appends B, leaving P then B.
        eventActions.removeIf(a -> a.getActionType().equals(action.getActionType()));
        eventActions.add(action);
    }

    @Override
    public synchronized List<NotificationHandler> getActionHandlers(String actionType)
    {
        // A copy is returned, so callers iterate it without holding the lock.
        return new ArrayList<>(handlers.getOrDefault(actionType, List.of()));
    }
}
