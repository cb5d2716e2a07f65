package net.java.dalvinix.communicator.service.protocol;

import java.awt.Dimension;
import java.util.Collection;

import net.java.dalvinix.communicator.service.protocol.event.ContactResourceListener;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;

/**
 * A contact of a protocol provider's contact list.
 */
public interface Contact
{
    /**
     * Returns the address of the contact (e.g. a number or a JID).
     *
     * @return the address
     */
    String getAddress();

    /**
     * Returns the name to show for the contact.
     *
     * @return the name
     */
    String getDisplayName();

    /**
     * Returns the contact's avatar.
     *
     * @return the avatar, or null
     */
    BufferedImageFuture getImage();

    /**
     * Returns an overlay to draw on the contact's avatar.
     *
     * @param size the size of the avatar
     * @return the overlay, or null
     */
    ImageIconFuture getOverlay(Dimension size);

    /**
     * Returns the contact's presence status.
     *
     * @return the status
     */
    PresenceStatus getPresenceStatus();

    /**
     * Returns the group holding the contact.
     *
     * @return the group
     */
    ContactGroup getParentContactGroup();

    /**
     * Returns the provider of the contact.
     *
     * @return the provider
     */
    ProtocolProviderService getProtocolProvider();

    /**
     * Whether the contact is stored (on the server or locally).
     *
     * @return whether it is
     */
    boolean isPersistent();

    /**
     * Whether the contact has been confirmed by the server.
     *
     * @return whether it has
     */
    boolean isResolved();

    /**
     * Returns data the provider needs to recreate the contact.
     *
     * @return the data, may be null
     */
    String getPersistentData();

    /**
     * Returns the contact's status message.
     *
     * @return the message, may be null
     */
    String getStatusMessage();

    /**
     * Whether the contact has resources (clients).
     *
     * @return whether it has
     */
    boolean supportResources();

    /**
     * Returns the contact's resources.
     *
     * @return the resources, may be null
     */
    Collection<ContactResource> getResources();

    /**
     * Adds a listener for the contact's resources.
     *
     * @param listener the listener
     */
    void addResourceListener(ContactResourceListener listener);

    /**
     * Removes a listener for the contact's resources.
     *
     * @param listener the listener
     */
    void removeResourceListener(ContactResourceListener listener);

    /**
     * Whether the contact may be added to the IM list automatically.
     *
     * @return whether it may
     */
    boolean supportsIMAutoPopulation();

    /**
     * Whether the contact may be merged with other contacts of the same
     * person.
     *
     * @return true unless the contact says otherwise
     */
    default boolean canBeMerged()
    {
        return true;
    }

    /**
     * Returns the kind of the contact, from its provider's protocol.
     *
     * @return the kind, or null if the protocol is not known
     */
    default ContactType getContactType()
    {
        ProtocolProviderService provider = getProtocolProvider();
        String protocol = provider == null ? null : provider.getProtocolName();
        if (protocol == null)
            return null;
        switch (protocol)
        {
            case "CommPortal":
                return ContactType.COMMPORTAL;
            case "BG_CommPortal":
                return ContactType.BG_CONTACT;
            case ProtocolNames.JABBER:
                return isPersistent() ? ContactType.JABBER : ContactType.VOLATILE_JABBER;
            case ProtocolNames.SIP:
                return ContactType.SIP;
            default:
                return null;
        }
    }

    /**
     * Returns a unique ID of the contact: its provider's account and its
     * address.
     *
     * @return the ID
     */
    default String getUid()
    {
        ProtocolProviderService provider = getProtocolProvider();
        String account = (provider == null || provider.getAccountID() == null)
            ? "" : provider.getAccountID().getAccountUniqueID();
        return account + "/" + getAddress();
    }
}
