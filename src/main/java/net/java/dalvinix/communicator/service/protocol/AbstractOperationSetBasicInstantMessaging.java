/*
 * Keeps a list of message listeners with no duplicates, guarded by a lock on that list, and passes
 * each message event to them by its event class, on the caller's thread.
 */
package net.java.dalvinix.communicator.service.protocol;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Base of the instant messaging operation sets: keeps their listeners and
 * tells them of messages received, delivered and failed.
 */
public abstract class AbstractOperationSetBasicInstantMessaging
    implements OperationSetBasicInstantMessaging
{
    private static final Logger logger
        = Logger.getLogger(AbstractOperationSetBasicInstantMessaging.class);

    /** The listeners. */
    private final List<MessageListener> messageListeners = new LinkedList<>();

    @Override
    public void addMessageListener(MessageListener listener)
    {
        synchronized (messageListeners)
        {
            // Adding the same listener twice has no effect, so it receives each event once.
            if (!messageListeners.contains(listener))
                messageListeners.add(listener);
        }
    }

    @Override
    public void removeMessageListener(MessageListener listener)
    {
        synchronized (messageListeners)
        {
            messageListeners.remove(listener);
        }
    }

    /**
     * Tells the listeners of a message event.
     *
     * @param evt a MessageReceivedEvent, MessageDeliveredEvent or
     * MessageDeliveryFailedEvent
     */
    protected void fireMessageEvent(EventObject evt)
    {
        List<MessageListener> listeners;
        synchronized (messageListeners)
        {
            // Copying under the lock lets listeners add or remove listeners while being notified
            // without a ConcurrentModificationException, and keeps the lock free while listener
            // code runs.
            listeners = new ArrayList<>(messageListeners);
        }

        for (MessageListener listener : listeners)
        {
            try
            {
                // Events of any other class match no branch and reach no listener.
                if (evt instanceof MessageReceivedEvent)
                    listener.messageReceived((MessageReceivedEvent) evt);
                else if (evt instanceof MessageDeliveredEvent)
                    listener.messageDelivered((MessageDeliveredEvent) evt);
                else if (evt instanceof MessageDeliveryFailedEvent)
                    listener.messageDeliveryFailed((MessageDeliveryFailedEvent) evt);
            }
            catch (RuntimeException e)
            {
                // Catching here means one failing listener is logged and the remaining listeners
                // are still notified.
                logger.error("Listener failed on " + evt, e);
            }
        }
    }
}
