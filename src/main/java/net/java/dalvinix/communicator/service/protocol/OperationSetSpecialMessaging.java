package net.java.dalvinix.communicator.service.protocol;

import java.util.Date;

/**
 * Sends and receives hidden messages of special types (e.g. meeting
 * invitations), each type handled by the handler registered for it.
 */
public interface OperationSetSpecialMessaging
    extends OperationSet
{
    /**
     * Handles the special messages of the types it is registered for.
     */
    interface SpecialMessageHandler
    {
        /**
         * A special message arrived from a contact.
         *
         * @param data the content of the message
         * @param delay when it was sent, if it was delayed
         */
        void handleSpecialMessage(String data, Date delay);

        /**
         * A special message arrived in a chat room.
         *
         * @param data the content of the message
         * @param delay when it was sent, if it was delayed
         * @param chatRoom the chat room
         */
        void handleSpecialMessage(String data, Date delay, ChatRoom chatRoom);
    }

    /**
     * Creates a special message.
     *
     * @param type the type of the message
     * @param content the content
     * @return the message
     */
    ImMessage createSpecialMessage(String type, String content);

    /**
     * Registers a handler for message types.
     *
     * @param handler the handler
     * @param types the types
     */
    void registerSpecialMessageHandler(SpecialMessageHandler handler, String... types);

    /**
     * Removes the handler of message types.
     *
     * @param types the types
     */
    void removeSpecialMessageHandler(String... types);
}
