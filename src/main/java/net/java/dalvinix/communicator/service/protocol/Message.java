package net.java.dalvinix.communicator.service.protocol;

/**
 * A message sent or received through a provider.
 */
public interface Message
{
    /**
     * Returns the content of the message.
     *
     * @return the content
     */
    String getContent();

    /**
     * Returns the MIME type of the content.
     *
     * @return the content type
     */
    String getContentType();

    /**
     * Returns the unique ID of the message.
     *
     * @return the ID
     */
    String getMessageUID();
}
