package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.*;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.*;
import net.java.dalvinix.communicator.util.Logger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Reads the contacts' details from their vCards on the server, and keeps
 * them until read again.
 */
public class InfoRetreiver
{
    private static final Logger logger = Logger.getLogger(InfoRetreiver.class);

    /** The provider, whose connection the vCards are read through. */
    private final ProtocolProviderServiceJabberImpl jabberProvider;

    /** The details read, by contact address. */
    private final Map<String, List<GenericDetail>> retreivedDetails = new HashMap<>();

    /**
     * A work pager number.
     */
    public static class WorkPagerDetail
        extends WorkPhoneDetail
    {
        /**
         * @param number the number
         */
        public WorkPagerDetail(String number)
        {
            super(number);
        }
    }

    /**
     * @param jabberProvider the provider
     */
    public InfoRetreiver(ProtocolProviderServiceJabberImpl jabberProvider)
    {
        this.jabberProvider = jabberProvider;
    }

    /**
     * Reads a contact's details from the server (and keeps them).
     *
     * @param contactAddress the contact's bare JID
     * @return the details; empty if they could not be read
     */
    public List<GenericDetail> getContactDetails(String contactAddress)
    {
        List<GenericDetail> details = new ArrayList<>();
        XMPPConnection con = jabberProvider.getConnection();
        if (con == null || !con.isAuthenticated())
            return details;
        try
        {
            VCard card = VCardManager.getInstanceFor(con)
                .loadVCard(JidCreate.entityBareFrom(contactAddress));
            addDetails(card, details);
        }
        catch (Exception e)
        {
            logger.warn("Failed to read the vCard of " + contactAddress + ": " + e);
        }
        synchronized (retreivedDetails)
        {
            retreivedDetails.put(contactAddress, details);
        }
        return details;
    }

    /**
     * @param contactAddress the contact's bare JID
     * @return the details read last, or null if none were read
     */
    public List<GenericDetail> getCachedContactDetails(String contactAddress)
    {
        synchronized (retreivedDetails)
        {
            return retreivedDetails.get(contactAddress);
        }
    }

    /**
     * Turns a vCard's fields into details.
     */
    private static void addDetails(VCard card, List<GenericDetail> details)
    {
        add(details, card.getFirstName(), FirstNameDetail::new);
        add(details, card.getLastName(), LastNameDetail::new);
        add(details, card.getNickName(), NicknameDetail::new);
        add(details, card.getField("FN"), DisplayNameDetail::new);
        add(details, card.getField("TITLE"), WorkTitleDetail::new);
        add(details, card.getOrganization(), WorkOrganizationNameDetail::new);
        add(details, card.getEmailHome(), EmailAddressDetail::new);
        add(details, card.getEmailWork(), EmailAddressDetail::new);
        add(details, card.getPhoneHome("VOICE"), HomePhoneDetail::new);
        add(details, card.getPhoneHome("CELL"), MobilePhoneDetail::new);
        add(details, card.getPhoneHome("FAX"), FaxDetail::new);
        add(details, card.getPhoneWork("VOICE"), WorkPhoneDetail::new);
        add(details, card.getPhoneWork("CELL"), MobilePhoneDetail::new);
        add(details, card.getPhoneWork("FAX"), FaxDetail::new);
        add(details, card.getPhoneWork("PAGER"), WorkPagerDetail::new);
        add(details, card.getAddressFieldHome("STREET"), AddressDetail::new);
        add(details, card.getAddressFieldHome("LOCALITY"), CityDetail::new);
        add(details, card.getAddressFieldHome("REGION"), ProvinceDetail::new);
        add(details, card.getAddressFieldHome("PCODE"), PostalCodeDetail::new);
        add(details, card.getAddressFieldWork("STREET"), WorkAddressDetail::new);
        add(details, card.getAddressFieldWork("LOCALITY"), WorkCityDetail::new);
        add(details, card.getAddressFieldWork("REGION"), WorkProvinceDetail::new);
        add(details, card.getAddressFieldWork("PCODE"), WorkPostalCodeDetail::new);
        byte[] avatar = card.getAvatar();
        if (avatar != null && avatar.length > 0)
            details.add(new ImageDetail("Image", avatar));
    }

    private static void add(List<GenericDetail> details,
                            String value,
                            java.util.function.Function<String, GenericDetail> maker)
    {
        if (value != null && !value.trim().isEmpty())
            details.add(maker.apply(value.trim()));
    }
}
