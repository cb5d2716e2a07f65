package net.java.dalvinix.communicator.impl.protocol.groupcontacts;

import java.awt.Dimension;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.ContactResource;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ContactResourceListener;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing a group contact within the group contacts provider.
 *
 */
public class GroupContact implements Contact
{
    private static final Logger sLog =
                                   Logger.getLogger( GroupContact.class );

    // Strings to define the information for the persisted json data.
    private static final String JSON_NAME_MEMBERS = "Members";
    private static final String JSON_NAME_DISPLAY_NAME = "DisplayName";

    /**
     * The address of the contact.
     */
    private String mAddress;

    /**
     * The name to show in the UI, not necessarily the same
     * as the address or uid.
     */
    private String mDisplayName;

    /**
     * The set of MetaContacts that comprise this group contact.
     */
    private final Set<MetaContact> mMetaContactSet =
                                   Collections
                                        .newSetFromMap( new ConcurrentHashMap<>() );

    /**
     * The set of IMContacts that comprise this group contact.
     */
    private final Set<Contact> mIMContactSet =
                               Collections
                                    .newSetFromMap( new ConcurrentHashMap<>() );

    /**
     * The associated protocol provider.
     */
    private final ProtocolProviderService mProvider;

    /** The group that this contact is part of */
    private GroupContactGroup mGroup;

    /** Whether the contact has been resolved */
    private boolean mResolved;


    /**
     * Create a GroupContact from the address.
     * @param address the address
     * @param provider the protocol provider
     * @param group the ContactGroup that this contact belongs to
     */
    public GroupContact( String address,
                         ProtocolProviderService provider,
                         GroupContactGroup group )
    {
        // Both member sets start empty, and the display name stays null until setDisplayName is
        // called.
        sLog.debug( "Creating new group contact " + address );
        mAddress = address;
        mProvider = provider;
        mGroup = group;
    }


    /**
     * Create a GroupContact from the persistence data
     * @param data the JSONObject of persistence data
     * @param address the address / UID of the contact
     * @param provider the provider
     * @param group the ContactGroup that this contact belongs to
     */
    public GroupContact( JSONObject data,
                         String address,
                         ProtocolProviderService provider,
                         GroupContactGroup group )
    {
        mAddress = address;
        mProvider = provider;
        mGroup = group;
        // A missing display name key gives the library's default value instead of an exception.
        mDisplayName = createDisplayName( data );
        // Members are looked up through the IM provider available at this moment. Any member that
        // cannot be found is dropped and will not appear in the next persisted data.
        populateMetaContactSet( data );
        sLog.debug( "Created new group contact " + this );
    }


    /**
     * Set the display name for this contact.
     * @param displayName the display name
     */
    public void setDisplayName( String displayName )
    {
        sLog.debug( "Setting display name to " + Hasher.logHasher( displayName ) );
        mDisplayName = displayName;
    }


    /**
     * Set the MetaContacts that belong to this contact.
     * Also sets up the IM contact list from the MetaContacts
     * otherwise we wouldn't have any state updates etc.
     * @param metaContacts the new members of the group contact
     */
    public void setMetaContactMembers( Set<MetaContact> metaContacts)
    {
        sLog.debug( "Replacing members of group contact" );
        // Both sets are cleared first so that members absent from the new set do not remain. A
        // concurrent reader may briefly see an empty group between the clear and the refill.
        mMetaContactSet.clear();
        mIMContactSet.clear();
        updateContactSetsFromMetaContacts( metaContacts );
    }

    /**
     * Add a MetaContact to this contact.
     * @param metaContact the metaContact to add
     */
    public void addMetaContactMember( MetaContact metaContact )
    {
        sLog.debug( "Adding MetaContact to group contact" );
        // The MetaContact is added first and removed again if it has no IM contact. This keeps the
        // rule that a MetaContact stays only when its IM contact is also held.
        mMetaContactSet.add( metaContact );

        // Also add to the IMContacts
        Contact imContact = metaContact.getIMContact();
        if (imContact != null)
        {
            sLog.debug( "Adding IM contact to group contact" );
            mIMContactSet.add( imContact );
        }
        else
        {
            sLog.error( "MetaContact did not have an IM contact" );
            mMetaContactSet.remove( metaContact );
        }
    }

    /**
     * Remove a MetaContact from this contact.
     * @param metaContact the metaContact to remove
     */
    public void removeMetaContactMember( MetaContact metaContact )
    {
        sLog.debug( "Removing MetaContact from group contact" );
        // The MetaContact is removed even when its IM contact cannot be found.
        mMetaContactSet.remove( metaContact );

        // Also remove the IMContact
        Contact imContact = metaContact.getIMContact();
        if (imContact != null)
        {
            sLog.debug( "Removing IM contact from group contact" );
            mIMContactSet.remove( imContact );
        }
        else
        {
            sLog.debug( "MetaContact did not have an IM contact" );
        }
    }

    /**
     * Remove an IMContact from this contact.
     * @param imContact the imContact to remove
     */
    public void removeIMContactMember( Contact imContact )
    {
        sLog.debug( "Removing IM contact from group contact" );
        // Only the IM set changes here. A MetaContact that owns this IM contact stays in the
        // MetaContact set.
        mIMContactSet.remove( imContact );
    }


    /**
     * Get a set of the IM contacts that are part of this contact.
     * @return the members
     */
    public Set<Contact> getIMContactMembers()
    {
        sLog.debug( "Returning set of IM Contacts for " + this );
        // Returns a copy, so callers can iterate or modify it without affecting the membership.
        return new HashSet<>( mIMContactSet );
    }


    /**
     * Get a set of the MetaContacts that are part of this contact.
     * @return the members
     */
    public Set<MetaContact> getMetaContactMembers()
    {
        sLog.debug( "Returning set of MetaContacts for " + this );
        return new HashSet<>( mMetaContactSet );
    }


    /**
     * Update the MetaContact and IM contact sets.
     * @param metaContacts the set of MetaContacts to use
     */
    private void updateContactSetsFromMetaContacts( Set<MetaContact> metaContacts)
    {
        for (MetaContact metaContact : metaContacts)
        {
            updateContactSetsFromMetaContact( metaContact );
        }
    }


    /**
     * Update the IM contact set from the MetaContact
     * @param metaContact the MetaContact to add
     */
    private void updateContactSetsFromMetaContact( MetaContact metaContact )
    {
        // MetaContacts without an IM contact are skipped silently, unlike in addMetaContactMember,
        // which logs an error.
        Contact imContact = metaContact.getIMContact();
        if (imContact != null)
        {
            sLog.debug( "Adding contact to group contact sets" );
            mMetaContactSet.add( metaContact );
            mIMContactSet.add( imContact );
        }
    }


    /**
     * Get the display name from persistent data.
     * @param data the persistent data
     * @return the display name
     */
    private String createDisplayName( JSONObject data )
    {
        return data.optString( JSON_NAME_DISPLAY_NAME );
    }


    /**
     * Fill the IMContact and MetaContact sets from persistent data.
     * @param data the persistent data
     */
    private void populateMetaContactSet( JSONObject data )
    {
        JSONArray jsonMembers = null;

        try
        {
            // Throws if the members entry is missing or is not an array. The catch below then
            // leaves both sets empty.
            jsonMembers = data.getJSONArray( JSON_NAME_MEMBERS );
            int length = jsonMembers.length();

            // Work out the MetaContacts from the JSONObject
            ProtocolProviderService imProvider = AccountUtils.getImProvider();
            for (int memberNumber=0; memberNumber<length; ++memberNumber)
            {
                // Get the address/ID of the contact
                String contactAddress = jsonMembers.optString( memberNumber );
                // When no IM provider is available, every persisted member is skipped.
                if (contactAddress != null && imProvider != null)
                {
                    // Get the IM Contact
                    OperationSetPersistentPresence opSetPP =
                                imProvider.getOperationSet( OperationSetPersistentPresence.class );
                    Contact contact = opSetPP.findContactByID( contactAddress );
                    if (contact != null)
                    {
                        // The IM contact is kept even when no MetaContact is found for it, so the
                        // two sets can differ in size after loading.
                        mIMContactSet.add( contact );
                        // Get the MetaContact for this IMContact
                        MetaContactListService contactList = GroupContactsProtocolActivator.getMetaContactListService();
                        MetaContact metaContact =
                                           contactList.findMetaContactByContact( contact );
                        if (metaContact != null)
                        {
                            mMetaContactSet.add( metaContact );
                        }
                    }
                }
            }
        } catch ( JSONException e )
        {
            sLog.error( "Exception trying get JSON array from data: " +
                        data.toString(),
                        e );
        }
    }


    @Override
    public String getAddress()
    {
        return mAddress;
    }


    @Override
    public String getDisplayName()
    {
        return mDisplayName;
    }


    @Override
    public String toString()
    {
        return "DisplayName: " +
               Hasher.logHasher( mDisplayName ) +
               ", Address: " +
               Hasher.logHasher( mAddress );
    }


    @Override
    public BufferedImageFuture getImage()
    {
        return null;
    }


    @Override
    public ImageIconFuture getOverlay(Dimension size)
    {
        return null;
    }


    @Override
    public PresenceStatus getPresenceStatus()
    {
        // The status reflects a snapshot of the IM members. For example, 2 of 5 online gives the
        // multi-online name with "2".
        int nbOnlineContacts = 0;
        // Copy the members in case we modify the list as we read
        Set<Contact> imContacts = new HashSet<Contact>(mIMContactSet);
        for (Contact contact : imContacts)
        {
            if (contact.getPresenceStatus().isOnline())
            {
                ++nbOnlineContacts;
            }
        }
        // The total comes from the same snapshot as the online count, so the online count can
        // never exceed it.
        return new GroupContactPresenceStatus( nbOnlineContacts, imContacts.size() );
    }


    @Override
    public ContactGroup getParentContactGroup()
    {
        return mGroup;
    }


    @Override
    public ProtocolProviderService getProtocolProvider()
    {
        return mProvider;
    }


    @Override
    public boolean isPersistent()
    {
        return true;
    }


    @Override
    public boolean isResolved()
    {
        // False from construction until setResolved is called. Nothing shown here resets it.
        return mResolved;
    }


    /**
     * Method to indicate that the contact has been resolved.
     */
    void setResolved()
    {
        mResolved = true;
    }


    @Override
    public String getPersistentData()
    {
        JSONObject data = new JSONObject();
        JSONArray members = new JSONArray();
        // Only IM contact addresses are saved. On reload, each one is resolved again with
        // findContactByID, and its MetaContact is found from that contact.
        for ( Contact imContact : mIMContactSet )
        {
            members.put( imContact.getAddress() );
        }
        try
        {
            data.put( JSON_NAME_DISPLAY_NAME, getDisplayName() );
            data.put( JSON_NAME_MEMBERS, members );
        } catch ( JSONException e )
        {
            sLog.error( "Unable to create persistent data for contact " +
                        this, e );
        }
        // If a put failed, this returns whatever was added before the failure.
        return data.toString();
    }


    @Override
    public String getStatusMessage()
    {
        return "";
    }


    @Override
    public boolean supportResources()
    {
        return false;
    }


    @Override
    public Collection<ContactResource> getResources()
    {
        return null;
    }


    @Override
    public void addResourceListener(ContactResourceListener l)
    {
    }


    @Override
    public void removeResourceListener(ContactResourceListener l)
    {
    }


    @Override
    public boolean supportsIMAutoPopulation()
    {
        return false;
    }


    /**
     * Class to hold the aggregated state of a group contact.
     * Currently only deals with online/offline.
     */
    private static class GroupContactPresenceStatus extends PresenceStatus
    {
        private final int mNbOnlineContacts;
        private final int mNbContacts;


        /**
         * Create the presence status.
         * @param onlineContacts the number of online contacts
         * @param nbContacts the total number of contacts
         */
        public GroupContactPresenceStatus(int onlineContacts,
                                          int nbContacts)
        {
            // The name passed here is fixed, but getStatusName is overridden to build the shown
            // name from the counts.
            super( 0, "Online" );
            mNbOnlineContacts = onlineContacts;
            mNbContacts = nbContacts;
        }


        @Override
        public String getStatusName()
        {
            ResourceManagementService res = GroupContactsProtocolActivator.getResourceService();

            // The order of checks matters. An empty group (0 of 0) reports none online rather than
            // all online, and 1 of 1 reports all online rather than one online.
            if (mNbOnlineContacts == 0)
            {
                return res.getI18NString( "service.gui.groupcontact.presence.NO_ONLINE" );
            }
            else if (mNbOnlineContacts == mNbContacts)
            {
                return res.getI18NString( "service.gui.groupcontact.presence.ALL_ONLINE" );
            }
            else if (mNbOnlineContacts == 1)
            {
                return res.getI18NString( "service.gui.groupcontact.presence.ONE_ONLINE" );
            }
            else
            {
                return res.getI18NString( "service.gui.groupcontact.presence.MULTI_ONLINE",
                                          new String[] {String.valueOf( mNbOnlineContacts ) } );
            }
        }

    }

}
