package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.service.protocol.event.MessageListener;

/**
 * Sends and receives instant messages.
 */
public interface OperationSetBasicInstantMessaging
    extends OperationSet
{
    /**
     * Makes a plain-text message to send.
     *
     * @param content the text
     * @return the message
     */
    ImMessage createMessage(String content);

    /**
     * Sends a message to a contact.
     *
     * @param to the contact
     * @param toResource the contact's resource, or BASE_RESOURCE
     * @param message the message
     * @param fireEvent whether to tell the listeners of the delivery
     */
    void sendInstantMessage(Contact to, ContactResource toResource,
                            ImMessage message, boolean fireEvent);

    /**
     * Sends a message that corrects an earlier one.
     *
     * @param to the contact
     * @param toResource the contact's resource, or BASE_RESOURCE
     * @param message the new message
     * @param correctedMessageUID the ID of the message it corrects
     */
    void correctMessage(Contact to, ContactResource toResource,
                        ImMessage message, String correctedMessageUID);

    /**
     * Whether messages of a content type can be sent.
     *
     * @param contentType the MIME type
     * @return whether they can
     */
    boolean isContentTypeSupported(String contentType);

    /**
     * Whether messages of a content type can be sent to a contact.
     *
     * @param contentType the MIME type
     * @param contact the contact
     * @return whether they can
     */
    boolean isContentTypeSupported(String contentType, Contact contact);

    /**
     * Whether messages can be sent to offline contacts.
     *
     * @return whether they can
     */
    boolean isOfflineMessagingSupported();

    /**
     * Whether a contact can receive instant messages.
     *
     * @param contact the contact
     * @return whether it can
     */
    boolean isContactImCapable(Contact contact);

    /**
     * Adds a listener for messages.
     *
     * @param listener the listener
     */
    void addMessageListener(MessageListener listener);

    /**
     * Removes a listener for messages.
     *
     * @param listener the listener
     */
    void removeMessageListener(MessageListener listener);
}
