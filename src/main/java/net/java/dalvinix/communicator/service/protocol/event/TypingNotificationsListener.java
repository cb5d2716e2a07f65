package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told of the typing states contacts send.
 */
public interface TypingNotificationsListener
    extends EventListener
{
    /**
     * A contact sent its typing state.
     *
     * @param event the event
     */
    void typingNotificationReceived(TypingNotificationEvent event);
}
