/*
 * Holds one chat message: sender name, timestamp, type, optional title, body, content type,
 * optional meta contact, unique id, status and a published flag. The constructors chain into each
 * other, and each leaves the fields it does not take at their defaults of null, 0 or false. After
 * construction, only the body can be changed, through setMessage.
 */
package net.java.dalvinix.communicator.impl.gui.main.chat;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;

/**
 * Represents a Chat message.
 *
 */
public class ChatMessage
{
    private final String contactName;

    /**
     * Stored exactly as given. No unit or time zone is applied here.
     */
    private final long date;

    private final String messageType;

    private String messageTitle;

    private String message;

    private final String contentType;

    /**
     * Null unless one of the constructors taking a MetaContact was used.
     */
    private MetaContact contact;
    
    private String messageUID;

    /**
     * Zero unless the constructor taking a status was used.
     */
    private int status;

    public ChatMessage(String from,
        long date,
        String messageType,
        String message,
        String contentType,
        boolean isPublished)
    {
        this.contactName = from;
        this.date = date;
        this.messageType = messageType;
        this.message = message;
        this.contentType = contentType;
        this.isPublished = isPublished;
    }

    /**
     * Chains to the six-argument constructor with isPublished false, then attaches the contact.
     */
    public ChatMessage(MetaContact contact, String from,
        long date,
        String messageType,
        String message,
        String contentType)
    {
        this(from, date, messageType, message, contentType, false);
        this.contact = contact;
    }

    public MetaContact getContact() { return contact; }


    /**
     * The initializer sets false before any constructor body runs. The constructors that take a
     * flag overwrite it, and the others leave it false.
     */
    private boolean isPublished = false;


    /**
     * Adds the UID and overwrites the published flag that the chained constructor left false.
     */
    public ChatMessage( final MetaContact contact, final String from,
                        final long date, final String messageType,
                        final String message, final String contentType, final String messageUID, final boolean isPublished )
    {
        this( contact, from, date, messageType, message, contentType );

        this.messageUID = messageUID;
        this.isPublished = isPublished;
    }

    /**
     * Sets the UID and status after the chained constructor has filled the rest. The contact and
     * the title stay null.
     */
    public ChatMessage(String from,
        long date,
        String messageType,
        String message,
        String contentType,
        String messageUID,
        int status,
        boolean isPublished)
    {
        this( from, date, messageType, message, contentType, isPublished );

        this.messageUID = messageUID;
        this.status = status;
    }

    public String getMessageUID()
    {
        return messageUID;
    }

    public int getStatus()
    {
        return status;
    }

    public boolean isPublished()
    {
        return isPublished;
    }
    
    /**
     * The only constructor that sets a title. It is told apart from the first constructor by its
     * sixth parameter being a String rather than a boolean. Contact, UID and status keep their
     * defaults and isPublished stays false.
     */
    public ChatMessage(String from,
        long date,
        String messageType,
        String messageTitle,
        String message,
        String contentType)
    {
        this.contactName = from;
        this.date = date;
        this.messageType = messageType;
        this.messageTitle = messageTitle;
        this.message = message;
        this.contentType = contentType;
    }

    public String getContactName()
    {
        return contactName;
    }

    public long getDate()
    {
        return date;
    }

    public String getMessageType()
    {
        return messageType;
    }

    public String getMessageTitle()
    {
        return messageTitle;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * Replaces only the body. Sender, timestamp, UID and the other fields keep their values.
     */
    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getContentType()
    {
        return contentType;
    }
}
