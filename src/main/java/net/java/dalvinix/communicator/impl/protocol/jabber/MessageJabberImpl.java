package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.UUID;

import net.java.dalvinix.communicator.service.protocol.ImMessage;

/**
 * An instant message of the Jabber protocol. Its UID is the stanza ID it is
 * sent with.
 */
public class MessageJabberImpl
    implements ImMessage
{
    private final String content;

    private final String contentType;

    private final String encoding;

    private final String subject;

    private final String messageUID;

    /**
     * @param content the text
     * @param contentType "text/plain" or "text/html"
     * @param encoding the encoding
     * @param subject the subject, or null
     * @param messageUID the UID, or null for a new one
     */
    public MessageJabberImpl(String content, String contentType, String encoding,
                             String subject, String messageUID)
    {
        this.content = content;
        this.contentType = contentType == null ? DEFAULT_MIME_TYPE : contentType;
        this.encoding = encoding;
        this.subject = subject;
        this.messageUID = messageUID == null ? UUID.randomUUID().toString() : messageUID;
    }

    @Override
    public String getContent()
    {
        return content;
    }

    @Override
    public String getContentType()
    {
        return contentType;
    }

    @Override
    public String getMessageUID()
    {
        return messageUID;
    }

    @Override
    public String getSubject()
    {
        return subject;
    }

    @Override
    public int getSize()
    {
        return content == null ? 0 : content.length();
    }

    /**
     * @return the encoding
     */
    public String getEncoding()
    {
        return encoding;
    }

    @Override
    public String toString()
    {
        return "MessageJabberImpl[" + messageUID + "]";
    }
}
