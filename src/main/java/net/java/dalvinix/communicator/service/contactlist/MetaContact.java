package net.java.dalvinix.communicator.service.contactlist;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;

/**
 * A person in the contact list: the protocol contacts that stand for the
 * same person (e.g. a personal contact, a business-group directory entry and
 * an IM contact), merged, with details of its own (e.g. whether it is a
 * favourite).
 */
public interface MetaContact
{
    /**
     * Returns the unique ID of the meta contact.
     *
     * @return the ID
     */
    String getMetaUID();

    /**
     * Returns the name to show for the meta contact.
     *
     * @return the name
     */
    String getDisplayName();

    /**
     * Returns the protocol contacts of the meta contact.
     *
     * @return the contacts
     */
    Iterator<Contact> getContacts();

    /**
     * Returns the number of protocol contacts.
     *
     * @return the number
     */
    int getContactCount();

    /**
     * Returns the protocol contact of an address and a provider.
     *
     * @param contactAddress the address
     * @param ownerProvider the provider
     * @return the contact, or null
     */
    Contact getContact(String contactAddress, ProtocolProviderService ownerProvider);

    /**
     * Returns the protocol contacts of a provider.
     *
     * @param provider the provider
     * @return the contacts
     */
    Iterator<Contact> getContactsForProvider(ProtocolProviderService provider);

    /**
     * Whether a protocol contact is part of the meta contact.
     *
     * @param protocolContact the contact
     * @return whether it is
     */
    boolean containsContact(Contact protocolContact);

    /**
     * Returns the contact to use by default (the most available one).
     *
     * @return the contact, or null
     */
    Contact getDefaultContact();

    /**
     * Returns the contact to use by default for an operation.
     *
     * @param operationSet the operation set the contact's provider must offer
     * @return the contact, or null
     */
    Contact getDefaultContact(Class<? extends OperationSet> operationSet);

    /**
     * Returns the IM (XMPP) contact.
     *
     * @return the contact, or null
     */
    Contact getIMContact();

    /**
     * Returns the business-group directory contact.
     *
     * @return the contact, or null
     */
    Contact getBGContact();

    /**
     * Returns the personal contact.
     *
     * @return the contact, or null
     */
    Contact getPersonalContact();

    /**
     * Returns the group contact.
     *
     * @return the contact, or null
     */
    Contact getGroupContact();

    /**
     * Returns the contact an SMS number belongs to.
     *
     * @param smsNumber the number
     * @return the contact, or null
     */
    Contact getContactForSmsNumber(String smsNumber);

    /**
     * Returns the numbers SMS can be sent to.
     *
     * @return the numbers
     */
    Set<String> getSmsNumbers();

    /**
     * Returns the group holding the meta contact.
     *
     * @return the group
     */
    MetaContactGroup getParentMetaContactGroup();

    /**
     * Whether the meta contact can chat.
     *
     * @return whether it can
     */
    boolean isImCapable();

    /**
     * Whether the meta contact can be sent a message (chat or SMS).
     *
     * @return whether it can
     */
    boolean canBeMessaged();

    /**
     * Returns the avatar of the meta contact.
     *
     * @return the avatar, or null
     */
    BufferedImageFuture getAvatar();

    /**
     * Returns the avatar of the meta contact.
     *
     * @param isLazy true to return only an avatar known already
     * @return the avatar, or null
     */
    BufferedImageFuture getAvatar(boolean isLazy);

    /**
     * Draws the overlay of the meta contact (e.g. the business-group badge)
     * on an avatar.
     *
     * @param avatar the avatar
     * @return the avatar with the overlay, or the avatar as it was
     */
    ImageIconFuture addOverlayToAvatar(ImageIconFuture avatar);

    /**
     * Adds a value to a detail of the meta contact.
     *
     * @param name the name of the detail
     * @param value the value
     */
    void addDetail(String name, String value);

    /**
     * Sets the value of a detail, replacing any values it had.
     *
     * @param name the name of the detail
     * @param value the value
     */
    void setDetail(String name, String value);

    /**
     * Replaces a value of a detail.
     *
     * @param name the name of the detail
     * @param oldValue the value to replace
     * @param newValue the new value
     */
    void changeDetail(String name, String oldValue, String newValue);

    /**
     * Returns the first value of a detail.
     *
     * @param name the name of the detail
     * @return the value, or null
     */
    String getDetail(String name);

    /**
     * Returns the values of a detail.
     *
     * @param name the name of the detail
     * @return the values
     */
    List<String> getDetails(String name);

    /**
     * Returns all details of the meta contact.
     *
     * @return the values, by detail name
     */
    Map<String, List<String>> getAllDetails();

    /**
     * Whether the meta contact is a favourite.
     *
     * @return whether it is
     */
    boolean isFavourite();

    /**
     * Returns the first name, from the server-stored details.
     *
     * @return the first name, or null
     */
    String getFirstName();

    /**
     * Returns the last name, from the server-stored details.
     *
     * @return the last name, or null
     */
    String getLastName();

    /**
     * Returns the nickname, from the server-stored details.
     *
     * @return the nickname, or null
     */
    String getNickname();

    /**
     * Returns the job title, from the server-stored details.
     *
     * @return the job title, or an empty string
     */
    String getJobTitle();

    /**
     * Returns the organisation, from the server-stored details.
     *
     * @return the organisation, or an empty string
     */
    String getOrganisation();

    /**
     * Returns the e-mail addresses, from the server-stored details.
     *
     * @return the addresses
     */
    List<String> getEmails();

    /**
     * Returns the home address lines, from the server-stored details.
     *
     * @return the lines
     */
    List<String> getHomeAddress();

    /**
     * Returns the work address lines, from the server-stored details.
     *
     * @return the lines
     */
    List<String> getWorkAddress();

    /**
     * Returns the IM address.
     *
     * @return the address, or null
     */
    String getIMAddress();

    /**
     * Returns the phone number details of all contacts.
     *
     * @return the details
     */
    Set<GenericDetail> getPhoneNumberDetails();

    /**
     * Returns the preferred phone number.
     *
     * @return the number, or null
     */
    String getPreferredPhoneNumber();

    /**
     * Returns the presence status of the IM contact.
     *
     * @return the status, or null
     */
    PresenceStatus getPresence();

    /**
     * Returns the status message of the IM contact.
     *
     * @return the message, or null
     */
    String getCustomStatus();

    /**
     * Whether the meta contact is typing to the user.
     *
     * @return whether it is
     */
    boolean isTyping();
}
