package net.java.dalvinix.communicator.service.contactsource;

import java.util.*;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * A source contact holding the name and details it was created with.
 */
public class GenericSourceContact
    implements SourceContact
{
    /** The source the contact was found in. */
    private final ContactSourceService contactSource;

    /** The name of the contact. */
    private String displayName;

    /** The details of the contact. */
    private final List<ContactDetail> contactDetails;

    /** The data attached to the contact. */
    private final Map<String, Object> data = new HashMap<>();

    /** The text to show under the name. */
    private String displayDetails;

    /** The avatar. */
    private BufferedImageFuture image;

    /** Whether the contact can be acted on. */
    private boolean enabled = true;

    /**
     * Creates a contact.
     *
     * @param contactSource the source it was found in, may be null
     * @param displayName the name
     * @param contactDetails the details
     */
    public GenericSourceContact(ContactSourceService contactSource,
                                String displayName,
                                List<ContactDetail> contactDetails)
    {
        this.contactSource = contactSource;
        this.displayName = displayName;
        this.contactDetails = contactDetails == null ? new ArrayList<>() : contactDetails;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @param displayName the new name of the contact
     */
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    @Override
    public ContactSourceService getContactSource()
    {
        return contactSource;
    }

    @Override
    public List<ContactDetail> getContactDetails()
    {
        return contactDetails;
    }

    /**
     * A generic contact's details are all held for any operation set.
     */
    @Override
    public List<ContactDetail> getContactDetails(
        Class<? extends net.java.dalvinix.communicator.service.protocol.OperationSet> operationSet)
    {
        return contactDetails;
    }

    @Override
    public List<ContactDetail> getContactDetails(ContactDetail.Category category)
    {
        List<ContactDetail> result = new ArrayList<>();
        for (ContactDetail detail : contactDetails)
        {
            if (detail.getCategory() == category)
                result.add(detail);
        }
        return result;
    }

    @Override
    public String getDisplayDetails()
    {
        return displayDetails;
    }

    /**
     * Sets the text to show under the name.
     *
     * @param displayDetails the text
     */
    public void setDisplayDetails(String displayDetails)
    {
        this.displayDetails = displayDetails;
    }

    @Override
    public BufferedImageFuture getImage()
    {
        return image;
    }

    /**
     * Sets the avatar.
     *
     * @param image the avatar
     */
    public void setImage(BufferedImageFuture image)
    {
        this.image = image;
    }

    @Override
    public Object getData(String key)
    {
        synchronized (data)
        {
            return data.get(key);
        }
    }

    /**
     * Attaches data to the contact.
     *
     * @param key the key of the data
     * @param value the data, null to remove it
     */
    public void setData(String key, Object value)
    {
        synchronized (data)
        {
            if (value == null)
                data.remove(key);
            else
                data.put(key, value);
        }
    }

    /**
     * Whether the contact can be acted on.
     *
     * @return whether it can
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Sets whether the contact can be acted on.
     *
     * @param enabled whether it can
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
