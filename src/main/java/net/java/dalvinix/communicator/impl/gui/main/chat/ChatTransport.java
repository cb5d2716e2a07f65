package net.java.dalvinix.communicator.impl.gui.main.chat;

import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications.TypingState;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

/**
 * The way a chat reaches its other side: a protocol contact through the
 * messaging operation sets of its provider.
 */
public interface ChatTransport
{
    /**
     * @return the name of the other side as this transport knows it
     */
    String getName();

    /**
     * @return the protocol provider the messages go through
     */
    ProtocolProviderService getProtocolProvider();

    /**
     * @return whether messages can be sent now (the provider has messaging)
     */
    boolean allowsInstantMessage();

    /**
     * Sends a message to the other side.
     *
     * @param message the text
     * @throws IllegalStateException if the provider offers no messaging
     */
    void sendInstantMessage(String message);

    /**
     * Tells the other side whether the user is typing.
     *
     * @param typingState the user's typing state
     */
    void sendTypingNotification(TypingState typingState);
}
