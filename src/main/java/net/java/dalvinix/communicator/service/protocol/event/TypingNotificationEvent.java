package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications.TypingState;

/**
 * A contact's typing state.
 */
public class TypingNotificationEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    private final TypingState typingState;

    /**
     * @param sourceContact the contact
     * @param typingState its typing state
     */
    public TypingNotificationEvent(Contact sourceContact, TypingState typingState)
    {
        super(sourceContact);
        this.typingState = typingState;
    }

    /**
     * @return the contact
     */
    public Contact getSourceContact()
    {
        return (Contact) getSource();
    }

    /**
     * @return the typing state
     */
    public TypingState getTypingState()
    {
        return typingState;
    }
}
