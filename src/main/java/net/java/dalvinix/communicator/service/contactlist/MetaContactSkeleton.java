/*
 * Implements MetaContact with no fields, so each getter gives the same placeholder whatever was
 * set before. Identity, contacts, details, avatar and presence come back null, counts come back 0
 * and capability checks come back false. The detail setters keep nothing, so getDetail returns
 * null right after addDetail or setDetail. A subclass overrides only the members its caller reads,
 * and any collection or iterator it inherits is null and cannot be iterated.
 */
package net.java.dalvinix.communicator.service.contactlist;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;

/**
 * A meta contact with no data: every method returns null, false or 0, or
 * does nothing. Tests extend it to make meta contacts with only the
 * behaviour they need.
 */
public class MetaContactSkeleton
    implements MetaContact
{
    @Override
    public String getMetaUID()
    {
        // With a null ID, two instances cannot be told apart by getMetaUID, so override it
        // wherever meta contacts are compared or looked up by ID.
        return null;
    }

    @Override
    public String getDisplayName()
    {
        return null;
    }

    @Override
    public Iterator<Contact> getContacts()
    {
        return null;
    }

    @Override
    public int getContactCount()
    {
        // A count of 0 agrees with the null from getContacts, so a caller that checks the count
        // before iterating does not reach that null.
        return 0;
    }

    @Override
    public Contact getContact(String contactAddress, ProtocolProviderService ownerProvider)
    {
        return null;
    }

    @Override
    public Iterator<Contact> getContactsForProvider(ProtocolProviderService provider)
    {
        return null;
    }

    @Override
    public boolean containsContact(Contact protocolContact)
    {
        // False for any contact, even one returned by an overridden getContacts, unless this
        // method is overridden too.
        return false;
    }

    @Override
    public Contact getDefaultContact()
    {
        return null;
    }

    @Override
    public Contact getDefaultContact(Class<? extends OperationSet> operationSet)
    {
        // The operation set class is ignored, so no operation set finds a contact.
        return null;
    }

    @Override
    public Contact getIMContact()
    {
        return null;
    }

    @Override
    public Contact getBGContact()
    {
        return null;
    }

    @Override
    public Contact getPersonalContact()
    {
        return null;
    }

    @Override
    public Contact getGroupContact()
    {
        return null;
    }

    @Override
    public Contact getContactForSmsNumber(String smsNumber)
    {
        // Null for any number, in line with getSmsNumbers giving no set.
        return null;
    }

    @Override
    public Set<String> getSmsNumbers()
    {
        return null;
    }

    @Override
    public MetaContactGroup getParentMetaContactGroup()
    {
        return null;
    }

    @Override
    public boolean isImCapable()
    {
        return false;
    }

    @Override
    public boolean canBeMessaged()
    {
        // Both checks say no, so the meta contact reads as neither IM capable nor able to receive
        // messages.
        return false;
    }

    @Override
    public BufferedImageFuture getAvatar()
    {
        return null;
    }

    @Override
    public BufferedImageFuture getAvatar(boolean isLazy)
    {
        // The lazy flag is ignored, so both avatar getters give null.
        return null;
    }

    @Override
    public ImageIconFuture addOverlayToAvatar(ImageIconFuture avatar)
    {
        // Returns null, not the avatar passed in, so a caller that passes an image through this
        // gets nothing back.
        return null;
    }

    /**
     * Nothing is kept, so getDetail, getDetails and getAllDetails do not see the value afterwards.
     */
    @Override
    public void addDetail(String name, String value)
    {
    }

    @Override
    public void setDetail(String name, String value)
    {
    }

    /**
     * Neither the old value nor the new one is checked or stored.
     */
    @Override
    public void changeDetail(String name, String oldValue, String newValue)
    {
    }

    @Override
    public String getDetail(String name)
    {
        return null;
    }

    @Override
    public List<String> getDetails(String name)
    {
        return null;
    }

    @Override
    public Map<String, List<String>> getAllDetails()
    {
        // A null map, not an empty one.
        return null;
    }

    @Override
    public boolean isFavourite()
    {
        return false;
    }

    @Override
    public String getFirstName()
    {
        return null;
    }

    @Override
    public String getLastName()
    {
        return null;
    }

    @Override
    public String getNickname()
    {
        return null;
    }

    @Override
    public String getJobTitle()
    {
        return null;
    }

    @Override
    public String getOrganisation()
    {
        return null;
    }

    @Override
    public List<String> getEmails()
    {
        return null;
    }

    @Override
    public List<String> getHomeAddress()
    {
        return null;
    }

    @Override
    public List<String> getWorkAddress()
    {
        return null;
    }

    @Override
    public String getIMAddress()
    {
        return null;
    }

    @Override
    public Set<GenericDetail> getPhoneNumberDetails()
    {
        // No phone details, and getPreferredPhoneNumber gives no number either.
        return null;
    }

    @Override
    public String getPreferredPhoneNumber()
    {
        return null;
    }

    @Override
    public PresenceStatus getPresence()
    {
        // A caller that compares presence statuses must handle this null or override the method.
        return null;
    }

    @Override
    public String getCustomStatus()
    {
        return null;
    }

    @Override
    public boolean isTyping()
    {
        // Reports not typing, just as getCustomStatus reports no status text.
        return false;
    }
}
