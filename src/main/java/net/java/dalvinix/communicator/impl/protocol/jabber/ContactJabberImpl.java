package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.awt.Dimension;
import java.util.*;

import net.java.dalvinix.communicator.service.imageloader.BufferedImageAvailableFromBytes;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.ContactResourceListener;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;

/**
 * A contact of a Jabber account: a roster entry, or (volatile) someone not
 * in the roster who wrote to us. Its status is the best of its resources'.
 */
public class ContactJabberImpl
    implements Contact
{
    /** The value of the offline status, which a contact has until its presence is known. */
    private static final int OFFLINE_STATUS = 1;

    /** The bare JID. */
    private final String address;

    /** The contact list that holds the contact. */
    protected final ServerStoredContactListJabberImpl ssclCallback;

    /** The provider. */
    private final ProtocolProviderServiceJabberImpl provider;

    /** The name shown, null for the address. */
    private String displayName;

    private PresenceStatus status;

    private String statusMessage;

    /** The contact's resources by name. */
    private final Map<String, ContactResource> resources = new LinkedHashMap<>();

    /** Whether the contact is in the roster (not volatile). */
    private boolean persistent;

    /** Whether the contact has been seen in the roster since loading. */
    private boolean resolved;

    /** The avatar (vCard photo), if read. */
    private byte[] image;

    /**
     * Creates a contact.
     *
     * @param address the bare JID
     * @param ssclCallback the contact list that holds it
     * @param persistent whether it is in the roster
     * @param displayName the name, or null
     */
    public ContactJabberImpl(String address,
                             ServerStoredContactListJabberImpl ssclCallback,
                             boolean persistent,
                             String displayName)
    {
        this.address = address;
        this.ssclCallback = ssclCallback;
        this.persistent = persistent;
        this.resolved = persistent;
        this.displayName = displayName;
        provider = ssclCallback.getParentProvider();
        status = provider.getJabberStatusEnum().getStatus(OFFLINE_STATUS);
    }

    @Override
    public String getAddress()
    {
        return address;
    }

    @Override
    public String getDisplayName()
    {
        return (displayName == null || displayName.isEmpty()) ? address : displayName;
    }

    /**
     * @param displayName the new name
     */
    void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    @Override
    public BufferedImageFuture getImage()
    {
        return BufferedImageAvailableFromBytes.fromBytes(image);
    }

    /**
     * @return the avatar's bytes, or null
     */
    public byte[] getImageBytes()
    {
        return image;
    }

    /**
     * @param image the avatar's bytes
     */
    void setImage(byte[] image)
    {
        this.image = image;
    }

    @Override
    public ImageIconFuture getOverlay(Dimension size)
    {
        return null;
    }

    @Override
    public PresenceStatus getPresenceStatus()
    {
        return status;
    }

    /**
     * @param status the new status
     */
    void updatePresenceStatus(PresenceStatus status)
    {
        this.status = status;
    }

    @Override
    public ContactGroup getParentContactGroup()
    {
        return ssclCallback.findContactGroup(this);
    }

    @Override
    public ProtocolProviderService getProtocolProvider()
    {
        return provider;
    }

    @Override
    public boolean isPersistent()
    {
        return persistent;
    }

    /**
     * @param persistent whether the contact is in the roster
     */
    void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }

    @Override
    public boolean isResolved()
    {
        return resolved;
    }

    /**
     * @param resolved whether the contact was seen in the roster
     */
    void setResolved(boolean resolved)
    {
        this.resolved = resolved;
    }

    @Override
    public String getPersistentData()
    {
        return null;
    }

    @Override
    public String getStatusMessage()
    {
        return statusMessage;
    }

    /**
     * @param statusMessage the contact's status text
     */
    void setStatusMessage(String statusMessage)
    {
        this.statusMessage = statusMessage;
    }

    @Override
    public boolean supportResources()
    {
        return true;
    }

    @Override
    public Collection<ContactResource> getResources()
    {
        synchronized (resources)
        {
            return new ArrayList<>(resources.values());
        }
    }

    /**
     * Sets (or, with a null status, removes) one of the contact's resources.
     *
     * @param name the resource
     * @param status its status, or null if it went offline
     * @param priority its priority
     */
    void setResource(String name, PresenceStatus status, int priority)
    {
        synchronized (resources)
        {
            if (status == null)
                resources.remove(name);
            else
                resources.put(name, new ContactResource(this, name, status, priority, false));
        }
    }

    /**
     * Removes all resources (the contact went offline, or we did).
     */
    void clearResources()
    {
        synchronized (resources)
        {
            resources.clear();
        }
    }

    @Override
    public void addResourceListener(ContactResourceListener listener)
    {
    }

    @Override
    public void removeResourceListener(ContactResourceListener listener)
    {
    }

    @Override
    public boolean supportsIMAutoPopulation()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return "ContactJabberImpl[" + address + "]";
    }
}
