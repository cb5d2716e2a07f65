package net.java.dalvinix.communicator.service.protocol;

/**
 * An instant message.
 */
public interface ImMessage
    extends Message
{
    /** The MIME type of plain text messages. */
    String DEFAULT_MIME_TYPE = "text/plain";

    /** The MIME type of HTML messages. */
    String HTML_MIME_TYPE = "text/html";

    /**
     * Returns the subject of the message.
     *
     * @return the subject, may be null
     */
    String getSubject();

    /**
     * Returns the size of the content, in bytes.
     *
     * @return the size
     */
    int getSize();
}
